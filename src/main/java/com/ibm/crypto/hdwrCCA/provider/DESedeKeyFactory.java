/*
 * Turns several kinds of key spec into DESedeKey objects, reports a key back as a provider
 * DESedeKeySpec, and converts foreign keys by chaining those two steps. engineTranslateKey calls
 * engineGetKeySpec and then engineGenerateSecret, so its behavior depends on both. The constructor
 * and all three engine methods read algorithm names, format names, a class name, and exception and
 * trace text from a static table that the static initializer builds once through decode. Tracing
 * goes through an optional static Debug instance, and each call to it is skipped when that
 * instance is null.
 */
package com.ibm.crypto.hdwrCCA.provider;

import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactorySpi;
import javax.crypto.spec.SecretKeySpec;

public final class DESedeKeyFactory extends SecretKeyFactorySpi {

    private static Debug debug;
    private static String sourceName;
    /**
     * Read only by fixed index throughout the class, so reordering or removing an entry silently
     * changes which name or message a check uses.
     */
    private static final String[] strings;

    static {
        // Assigned before debug and sourceName, and final, so it is filled exactly once when the
        // class initializes.
        strings = new String[] {
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode("")
        };
        debug = Debug.getInstance(decode(""));
        sourceName = decode("");
    }

    /* Reverses the XOR masking applied to the string table. */
    private static String decode(String s) {
        // Each character is XORed with one of five masks chosen by its position modulo 5; for
        // example, index 7 gives 7 % 5 = 2 and mask 91. Because XOR undoes itself, masking the
        // output again restores the input. The result is interned, so equal decoded values share
        // one String instance.
        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 5) {
                case 0:
                    mask = 11;
                    break;
                case 1:
                    mask = 122;
                    break;
                case 2:
                    mask = 91;
                    break;
                case 3:
                    mask = 41;
                    break;
                default:
                    mask = 78;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars).intern();
    }

    public DESedeKeyFactory()
    {
        if (debug != null) {
            debug.entry(Debug.TYPE_FINE, sourceName, strings[11]);
        }

        // If checkCaller throws, the exception propagates and no factory instance is created.
        IBMJCECCA.checkCaller();

        if (debug != null) {
            debug.exit(Debug.TYPE_FINE, sourceName, strings[10]);
        }

    }

    @Override
    protected SecretKey engineGenerateSecret(KeySpec keySpec) throws InvalidKeySpecException {
        if (debug != null) {
            debug.entry(Debug.TYPE_FINE, sourceName, strings[13], keySpec);
        }

        DESedeKey secretKey = null;

        try {
            // A null spec takes the same trace and exception as an unsupported spec type.
            if (keySpec == null) {
                if (debug != null) {
                    debug.text(Debug.TYPE_PUBLIC, sourceName, strings[16], strings[12]);
                    debug.exit(Debug.TYPE_FINE, sourceName, strings[19]);
                }
                throw new InvalidKeySpecException(strings[15]);
            } else {
                // Exactly four spec types are accepted; anything else falls to the else branch and
                // is rejected with InvalidKeySpecException.
                if ((keySpec instanceof DESedeKeySpec)
                    || (keySpec instanceof javax.crypto.spec.DESedeKeySpec)
                    || (keySpec instanceof SecretKeySpec)
                    || (keySpec instanceof KeyLabelKeySpec)) {

                    if (keySpec instanceof SecretKeySpec) {
                        // The raw bytes are passed through a javax DESedeKeySpec, which rejects
                        // inputs shorter than 24 bytes and keeps only the first 24. For example, a
                        // 32-byte encoding yields a 24-byte key.
                        byte[] key = ((SecretKeySpec)keySpec).getEncoded();
                        javax.crypto.spec.DESedeKeySpec spec =
                                new javax.crypto.spec.DESedeKeySpec(key);
                        secretKey = new DESedeKey(spec.getKey());

                    } else if (keySpec instanceof KeyLabelKeySpec) {
                        byte[] label = ((KeyLabelKeySpec)keySpec).getLabelBytes();
                        // Builds a key that refers to a label rather than carrying key bytes,
                        // passing a fixed type name from the table instead of a type taken from
                        // the spec.
                        secretKey = new DESedeKey(strings[18], label);

                    } else if (keySpec instanceof DESedeKeySpec) {
                        DESedeKeySpec spec = (DESedeKeySpec)keySpec;
                        // Keeps the type carried by the provider spec alongside its key bytes.
                        secretKey = new DESedeKey(spec.getType(), spec.getKey());

                    } else {
                        javax.crypto.spec.DESedeKeySpec spec =
                                (javax.crypto.spec.DESedeKeySpec)keySpec;
                        secretKey = new DESedeKey(spec.getKey());
                    }
                } else {
                    if (debug != null) {
                        debug.text(Debug.TYPE_PUBLIC, sourceName, strings[16], strings[12]);
                        debug.exit(Debug.TYPE_FINE, sourceName, strings[19]);
                    }
                    throw new InvalidKeySpecException(strings[15]);
                }
            }

        } catch (InvalidKeyException ike) {
            if (debug != null) {
                debug.exception(Debug.TYPE_PUBLIC, sourceName, strings[14], ike);
            }
            // Keeps the original InvalidKeyException as the cause, such as a javax DESedeKeySpec
            // rejecting a too-short key.
            throw new InvalidKeySpecException(ike.getMessage(), ike);
        }
        if (debug != null) {
            debug.exit(Debug.TYPE_FINE, sourceName, strings[17], secretKey);
        }

        return secretKey;

    }

    @Override
    protected KeySpec engineGetKeySpec(SecretKey key, Class keySpecClass) throws
            InvalidKeySpecException {
        DESedeKeySpec desKeySpec = null;

        if (debug != null) {
            debug.entry(Debug.TYPE_FINE, sourceName, strings[28], key, keySpecClass);
        }

        try {
            // The key's algorithm must match a fixed name from the table, ignoring case; otherwise
            // the outermost else rejects it.
            if (key != null && (key instanceof SecretKey)
                    && (key.getAlgorithm().equalsIgnoreCase(strings[26]))) {
                // The only supported spec class is loaded by name. If loading fails, the
                // ClassNotFoundException handler below reports it.
                Class supportedSpecClass = Class.forName(strings[33]);
                String format = key.getFormat();

                // A null keySpecClass, or one that is not the supported class or a subclass of it,
                // is rejected here.
                if ((keySpecClass != null) && supportedSpecClass.isAssignableFrom(keySpecClass)) {

                    // Only three key formats are accepted, compared case-sensitively. The chosen
                    // format is passed to the new spec together with the encoded bytes.
                    if (strings[27].equals(format)
                            || strings[36].equals(format)
                            || strings[24].equals(format)) {
                        desKeySpec = new DESedeKeySpec(key.getEncoded(), format);

                    } else {
                        if (debug != null) {
                            debug.text(Debug.TYPE_PUBLIC, sourceName, strings[29], strings[35]);
                        }
                        throw new InvalidKeySpecException(strings[25]);
                    }
                } else {
                    if (debug != null) {
                        debug.text(Debug.TYPE_PUBLIC, sourceName, strings[34], strings[38]);
                    }
                    throw new InvalidKeySpecException(strings[21]);
                }

            } else {
                if (debug != null) {
                    debug.text(Debug.TYPE_PUBLIC, sourceName, strings[39], strings[23]);
                }
                throw new InvalidKeySpecException(strings[31]);
            }

        } catch (InvalidKeyException ike) {
            if (debug != null) {
                debug.exception(Debug.TYPE_PUBLIC, sourceName, strings[32], ike);
            }
            // The InvalidKeyException is replaced without keeping it as the cause, so only the
            // fixed message reaches the caller.
            throw new InvalidKeySpecException(strings[30]);

        } catch (ClassNotFoundException cnfe) {
            if (debug != null) {
                debug.exception(Debug.TYPE_PUBLIC, sourceName, strings[22], cnfe);
            }
            // The loader's message is appended to a fixed prefix from the table.
            throw new InvalidKeySpecException(strings[37] + cnfe.getMessage());
        }

        if (debug != null) {
            debug.exit(Debug.TYPE_FINE, sourceName, strings[20]);
        }

        return desKeySpec;
    }

    @Override
    protected SecretKey engineTranslateKey(SecretKey key)
            throws InvalidKeyException {

        if (debug != null) {
            debug.entry(Debug.TYPE_FINE, sourceName, strings[7], key);
        }

        try {
            // The null check comes first so getAlgorithm and getFormat are never called on a null
            // key. Unlike engineGetKeySpec, the format check here ignores case.
            if ((key == null)
                || (!key.getAlgorithm().equalsIgnoreCase(strings[9]))
                || (!key.getFormat().equalsIgnoreCase(strings[3]))) {
                if (debug != null) {
                    debug.text(Debug.TYPE_PUBLIC, sourceName, strings[8], strings[2]);
                }
                throw new InvalidKeyException(strings[6]);

            } else {
                // Keys that are already DESedeKey are returned unchanged. Any other key is rebuilt
                // by a round trip through a spec and back into a new DESedeKey.
                if (!(key instanceof DESedeKey)) {
                    key = engineGenerateSecret((javax.crypto.spec.DESedeKeySpec)
                                engineGetKeySpec(key,
                                javax.crypto.spec.DESedeKeySpec.class));

                    if (debug != null) {
                        debug.exit(Debug.TYPE_FINE, sourceName, strings[4], key);
                    }

                    return key;

                } else {
                    if (debug != null) {
                        debug.exit(Debug.TYPE_FINE, sourceName, strings[5], key);
                    }

                    return key;
                }
            }

        } catch (InvalidKeySpecException ikse) {
            if (debug != null) {
                debug.exception(Debug.TYPE_PUBLIC, sourceName, strings[0], ikse);
            }
            // Any spec failure during the round trip surfaces as InvalidKeyException with a fixed
            // message, and the original exception is not attached as the cause.
            throw new InvalidKeyException(strings[1]);

        }

    }

}
