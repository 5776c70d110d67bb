/*
 * Serves as the DES secret-key factory of the provider: it builds provider DESKey objects from
 * several key spec types, exports keys back as provider DESKeySpec objects, and translates other
 * DES keys by exporting and regenerating them. engineTranslateKey calls the other two engine
 * methods, so their checks also apply to translation. The constructor and all three methods share
 * the static tracer, class name and string table set up in the static initializer, and they trace
 * only when the tracer is non-null. Checked failures from an inner step are rethrown as the
 * exception type the calling method declares.
 */
package com.ibm.crypto.hdwrCCA.provider;

import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactorySpi;
import javax.crypto.spec.SecretKeySpec;

final public class DESKeyFactory
    extends SecretKeyFactorySpi
{
    /**
     * A null value turns tracing off, because every trace call in the class is guarded by a null
     * check on this field.
     */
    private static Debug debug;
    /**
     * Passed as the source name to every trace call.
     */
    private static String className;


    /**
     * Runs the provider's caller check on each instantiation, between the entry and exit traces;
     * anything that check throws propagates out of the constructor.
     */
    public DESKeyFactory()
    {
        if (DESKeyFactory.debug != null)
            DESKeyFactory.debug.entry(Debug.TYPE_FINE, DESKeyFactory.className,
                                      strings[32]);
        IBMJCECCA.checkCaller();
        if (DESKeyFactory.debug != null)
            DESKeyFactory.debug.exit(Debug.TYPE_FINE, DESKeyFactory.className,
                                     strings[31]);
    }


    @Override
    protected SecretKey engineTranslateKey(SecretKey key)
        throws InvalidKeyException
    {
        if (DESKeyFactory.debug != null)
        {
            DESKeyFactory.debug.entry(Debug.TYPE_FINE, DESKeyFactory.className,
                                      strings[25], key);
        }
        try
        {
            // Rejects null keys and keys whose algorithm or format differs, ignoring case, from
            // the expected entries of the string table.
            if (key == null || !key.getAlgorithm().equalsIgnoreCase(strings[30]) || !key.getFormat().equalsIgnoreCase(strings[28]))
            {
                if (DESKeyFactory.debug != null)
                    DESKeyFactory.debug.text(Debug.TYPE_PUBLIC, DESKeyFactory.className,
                                             strings[23], strings[20]);
                throw new InvalidKeyException(strings[27]);
            }
            // A provider DESKey that passes the checks is returned as the same object; only other
            // key classes are rebuilt.
            if (!(key instanceof DESKey))
            {
                // Other keys make a round trip: engineGetKeySpec exports the encoded bytes and
                // format, and engineGenerateSecret builds a new provider key from the result, so
                // the checks of both methods apply.
                javax.crypto.spec.DESKeySpec spec = (javax.crypto.spec.DESKeySpec)
                    engineGetKeySpec(key, javax.crypto.spec.DESKeySpec.class);
                SecretKey translated = engineGenerateSecret(spec);
                if (DESKeyFactory.debug != null)
                {
                    DESKeyFactory.debug.exit(Debug.TYPE_FINE,
                                             DESKeyFactory.className,
                                             strings[26],
                                             translated);
                }
                return translated;
            } // if (!(key instanceof DESKey))
            if (DESKeyFactory.debug != null)
                DESKeyFactory.debug.exit(Debug.TYPE_FINE, DESKeyFactory.className,
                                         strings[22], key);
            return key;
        } // try
        catch (InvalidKeySpecException ikse)
        {
            if (DESKeyFactory.debug != null)
                DESKeyFactory.debug.text(Debug.TYPE_PUBLIC, DESKeyFactory.className,
                                         strings[24], strings[29]);
            // A spec failure from either step of the round trip becomes InvalidKeyException with a
            // message from the table, and the original exception is not attached as its cause.
            throw new InvalidKeyException(strings[21]);
        }
    } // engineTranslateKey


    @Override
    protected KeySpec engineGetKeySpec(SecretKey key,
                                       Class keySpecClass)
        throws InvalidKeySpecException
    {
        // Either a branch assigns this or the method throws, so the method never returns null.
        DESKeySpec keySpec = null;
        Class supportedSpecClass;
        String format;
        if (DESKeyFactory.debug != null)
        {
            DESKeyFactory.debug.entry(Debug.TYPE_FINE, DESKeyFactory.className,
                                      strings[9], key, keySpecClass);
        }
        try
        {
            if (key == null || !(key instanceof SecretKey) || !key.getAlgorithm().equalsIgnoreCase(strings[10]))
            {
                if (DESKeyFactory.debug != null)
                    DESKeyFactory.debug.text(Debug.TYPE_PUBLIC, DESKeyFactory.className,
                                             strings[18], strings[0]);
                throw new InvalidKeySpecException(strings[12]);
            } // if (key ==
            // The supported spec class is loaded by name on every call; if loading fails, the
            // loader's message is appended to the InvalidKeySpecException.
            supportedSpecClass = Class.forName(strings[6]);
            format = key.getFormat();
            // The requested class must be non-null and be the supported class or a subtype of it;
            // isAssignableFrom is called in this direction, so a request for a supertype is
            // refused.
            if (keySpecClass != null && supportedSpecClass.isAssignableFrom(keySpecClass))
            {
                // Only three formats from the table are exported, and the key's format string is
                // passed to the new spec along with its encoded bytes.
                if (strings[15].equalsIgnoreCase(format) || strings[14].equalsIgnoreCase(format) || strings[2].equalsIgnoreCase(format))
                {
                    if (DESKeyFactory.debug != null)
                        DESKeyFactory.debug.exit(Debug.TYPE_FINE, DESKeyFactory.className,
                                                 strings[3]);
                    keySpec = new DESKeySpec(key.getEncoded(), format);
                }
                else
                {
                    if (DESKeyFactory.debug != null)
                        DESKeyFactory.debug.text(Debug.TYPE_PUBLIC, DESKeyFactory.className,
                                                 strings[7], strings[19]);
                    throw new InvalidKeySpecException(strings[1]);
                }
            }
            else
            {
                if (DESKeyFactory.debug != null)
                    DESKeyFactory.debug.text(Debug.TYPE_PUBLIC, DESKeyFactory.className,
                                             strings[4], strings[16]);
                throw new InvalidKeySpecException(strings[13]);
            }
        } // try
        catch (InvalidKeyException ike)
        {
            if (DESKeyFactory.debug != null)
                DESKeyFactory.debug.exception(Debug.TYPE_PUBLIC, DESKeyFactory.className,
                                              strings[17], ike);
            // An InvalidKeyException raised while building the spec is reported as
            // InvalidKeySpecException with a table message, and the cause is dropped.
            throw new InvalidKeySpecException(strings[8]);
        }
        catch (ClassNotFoundException cnfe)
        {
            if (DESKeyFactory.debug != null)
                DESKeyFactory.debug.exception(Debug.TYPE_PUBLIC, DESKeyFactory.className,
                                              strings[5], cnfe);
            throw new InvalidKeySpecException(strings[11] + cnfe.getMessage());
        }
        return keySpec;
    } // engineGetKeySpec


    @Override
    protected SecretKey engineGenerateSecret(KeySpec keySpec)
        throws InvalidKeySpecException
    {
        DESKey key = null;
        if (DESKeyFactory.debug != null)
        {
            DESKeyFactory.debug.entry(Debug.TYPE_FINE, DESKeyFactory.className,
                                      strings[33], keySpec);
        }
        // Four spec types are accepted; a null spec or any other type goes to the rejecting
        // branch.
        if (keySpec != null
            && (keySpec instanceof DESKeySpec || keySpec instanceof javax.crypto.spec.DESKeySpec || keySpec instanceof SecretKeySpec || keySpec instanceof KeyLabelKeySpec))
        {
            try
            {
                // SecretKeySpec is tested first, and its bytes go through the JCE DESKeySpec,
                // which throws InvalidKeyException for fewer than 8 bytes and keeps only the first
                // 8 of longer input; for example, a 24-byte array yields a key from bytes 0 to 7.
                if (keySpec instanceof SecretKeySpec)
                {
                    byte[] keyBytes = ((SecretKeySpec)keySpec).getEncoded();
                    javax.crypto.spec.DESKeySpec spec = new javax.crypto.spec.DESKeySpec(keyBytes);
                    key = new DESKey(spec.getKey());
                }
                else if (keySpec instanceof KeyLabelKeySpec)
                {
                    // A label spec produces a key that holds a fixed type from the table and the
                    // label bytes, with no raw key material.
                    key = new DESKey(strings[35],
                                     ((KeyLabelKeySpec)keySpec).getLabelBytes());
                }
                else if (keySpec instanceof DESKeySpec)
                {
                    // The provider spec is tested before the JCE spec, so a spec that is both
                    // takes this path and passes on its type as well as its key bytes.
                    DESKeySpec spec = (DESKeySpec)keySpec;
                    key = new DESKey(spec.getType(),
                                     spec.getKey());
                }
                else
                {
                    // A plain JCE spec supplies only key bytes, so the one-argument DESKey
                    // constructor is used.
                    javax.crypto.spec.DESKeySpec spec = (javax.crypto.spec.DESKeySpec)keySpec;
                    key = new DESKey(spec.getKey());
                }
            } // try
            catch (InvalidKeyException ike)
            {
                if (DESKeyFactory.debug != null)
                    DESKeyFactory.debug.exception(Debug.TYPE_PUBLIC, DESKeyFactory.className,
                                                  strings[38], ike);
                // Unlike the other two methods, this one keeps the original message and attaches
                // the cause.
                throw new InvalidKeySpecException(ike.getMessage(), ike);
            }
            if (DESKeyFactory.debug != null)
                DESKeyFactory.debug.exit(Debug.TYPE_FINE, DESKeyFactory.className,
                                         strings[34], key);
        }
        else
        {
            if (DESKeyFactory.debug != null)
                DESKeyFactory.debug.text(Debug.TYPE_PUBLIC, DESKeyFactory.className,
                                         strings[37], strings[39]);
            throw new InvalidKeySpecException(strings[36]);
        }
        return key;
    } // engineGenerateSecret


    /**
     * Holds the algorithm names, formats, trace labels and messages that the methods look up by
     * fixed index; it is filled once, in the static initializer.
     */
    private static final String[] strings;
    // Decodes the obfuscated string table, then the debug name and class name
    static {
        // The loop runs over result.length, so the literal array must have at least 40 entries.
        String[] result = new String[40];
        String[] encoded = {
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", ""
        };
        for (int index = 0; index < result.length; index++)
            result[index] = decode(encoded[index]);
        // The table is published only after every entry has been decoded.
        strings = result;
        // The tracer is looked up once per class load; a null result leaves tracing off for all
        // instances.
        DESKeyFactory.debug = Debug.getInstance(decode(""));
        DESKeyFactory.className = decode("");
    }

    // XOR-decodes a string
    private static String decode(String value) {
        // toCharArray returns a fresh array, so the caller's string is not changed, and the output
        // has the same length as the input.
        char[] valueChars = value.toCharArray();
        int i = 0;
        char c;
        while (i < valueChars.length) {
            c = valueChars[i];
            // The XOR constant cycles with the character position modulo 5; for example, positions
            // 0 and 5 both use 22, and position 7 uses 101.
            switch (i % 5) {
            case 0:
                c ^= 22;
                break;
            case 1:
                c ^= 112;
                break;
            case 2:
                c ^= 101;
                break;
            case 3:
                c ^= 39;
                break;
            default:
                c ^= 41;
                break;
            }
            valueChars[i] = c;
            i++;
        }
        // Interning makes equal decoded strings share one instance.
        return new String(valueChars).intern();
    }
} // class DESKeyFactory
