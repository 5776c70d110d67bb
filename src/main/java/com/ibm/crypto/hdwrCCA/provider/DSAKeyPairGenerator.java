/*
 * Supplies DSA key pairs through the KeyPairGeneratorSpi contract, with the keys made by
 * KeyPairUtils under a DSAKeyHWAttributes object. Either initialize method records the key size,
 * random source, domain parameters, attributes and an optional label in instance fields.
 * generateKeyPair then fills any gaps with defaults and hands those fields to KeyPairUtils. Domain
 * parameters come from the caller's spec, from fixed 512-, 768- or 1024-bit sets in
 * DSAParameterGenerator, or, for other allowed sizes, from newly generated parameters. Later
 * initialize calls overwrite earlier settings, though not every field on every path.
 */
package com.ibm.crypto.hdwrCCA.provider;

import java.security.AlgorithmParameterGenerator;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidParameterException;
import java.security.KeyPair;
import java.security.KeyPairGeneratorSpi;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.DSAParameterSpec;
import java.security.spec.InvalidParameterSpecException;

public class DSAKeyPairGenerator extends KeyPairGeneratorSpi
{
    /**
     * This default applies when generateKeyPair runs without any initialize call. It only selects
     * domain parameters while paramSpec is null, since key generation itself uses the bit length
     * of p.
     */
    private int keySize = 512;
    /**
     * Package-visible field. It stays null until initialize supplies a source or generateKeyPair
     * creates a new SecureRandom.
     */
    java.security.SecureRandom random = null;
    /**
     * Null means the next generateKeyPair chooses parameters from keySize.
     */
    private DSAParameterSpec paramSpec;
    /**
     * Set with the fixed pair (0, 3) unless a DSAHWKeyParameterSpec supplies its own attributes.
     */
    private DSAKeyHWAttributes attributes = null;
    /**
     * Set only from a DSAHWKeyParameterSpec and cleared by initialize(int, ...). It is passed to
     * KeyPairUtils as is, possibly null.
     */
    private byte[] label;
    
    /**
     * Every trace call is guarded by a null check, so a null instance turns tracing off.
     */
    private static Debug debug;
    private static String debugTag;
    /**
     * Holds the messages and trace names that the methods below index into, filled once by the
     * static initializer.
     */
    private static final String[] strings;

    // Decodes the obfuscated string table, the debug component name and the debug tag.
    static {
        final String[] array = new String[25];
        array[0] = decode("");
        array[1] = decode("");
        array[2] = decode("");
        array[3] = decode("");
        array[4] = decode("");
        array[5] = decode("");
        array[6] = decode("");
        array[7] = decode("");
        array[8] = decode("");
        array[9] = decode("");
        array[10] = decode("");
        array[11] = decode("");
        array[12] = decode("");
        array[13] = decode("");
        array[14] = decode("");
        array[15] = decode("");
        array[16] = decode("");
        array[17] = decode("");
        array[18] = decode("");
        array[19] = decode("");
        array[20] = decode("");
        array[21] = decode("");
        array[22] = decode("");
        array[23] = decode("");
        array[24] = decode("");
        strings = array;
        debug = Debug.getInstance(decode(""));
        debugTag = decode("");
    }

    // XORs each character with a repeating five-value mask.
    private static String decode(final String s) {
        final char[] chars = s.toCharArray();
        int n = 0;
        while (n < chars.length) {
            int mask;
            // n % 5 cycles through the masks, so position 7 uses the case 2 value, like position
            // 2.
            switch (n % 5) {
                case 0:
                    mask = 12;
                    break;
                case 1:
                    mask = 26;
                    break;
                case 2:
                    mask = 13;
                    break;
                case 3:
                    mask = 45;
                    break;
                default:
                    mask = 72;
                    break;
            }
            chars[n] = (char)(chars[n] ^ mask);
            ++n;
        }
        // Interning lets equal decoded strings share one instance.
        return new String(chars).intern();
    }
    
    /**
     * Only traces entry and exit. All state keeps its field defaults until initialize or
     * generateKeyPair runs.
     */
    public DSAKeyPairGenerator() {
        if (DSAKeyPairGenerator.debug != null) {
            DSAKeyPairGenerator.debug.entry(Debug.TYPE_FINE, DSAKeyPairGenerator.debugTag, DSAKeyPairGenerator.strings[20]);
            DSAKeyPairGenerator.debug.exit(Debug.TYPE_FINE, DSAKeyPairGenerator.debugTag, DSAKeyPairGenerator.strings[19]);
        }
    }
    
    @Override
    public void initialize(final AlgorithmParameterSpec algorithmParameterSpec, final java.security.SecureRandom random) throws InvalidAlgorithmParameterException, InvalidParameterException {
        if (DSAKeyPairGenerator.debug != null) {
            final Object[] array = { algorithmParameterSpec, random };
            DSAKeyPairGenerator.debug.entry(Debug.TYPE_FINE, DSAKeyPairGenerator.debugTag, DSAKeyPairGenerator.strings[17], array);
        }
        // A DSAHWKeyParameterSpec is tested first, and its branch copies parameters, attributes,
        // label and key size together. A plain DSAParameterSpec gets default attributes and leaves
        // keySize and label as they were. Any other spec type is rejected.
        if (!(algorithmParameterSpec instanceof DSAHWKeyParameterSpec)) {
            if (algorithmParameterSpec instanceof DSAParameterSpec) {
                this.paramSpec = (DSAParameterSpec)algorithmParameterSpec;
                this.attributes = new DSAKeyHWAttributes((byte)0, (byte)3);
            }
            else {
                if (DSAKeyPairGenerator.debug != null) {
                    DSAKeyPairGenerator.debug.text(Debug.TYPE_PUBLIC, DSAKeyPairGenerator.debugTag, DSAKeyPairGenerator.strings[16], DSAKeyPairGenerator.strings[14]);
                }
                throw new InvalidAlgorithmParameterException(DSAKeyPairGenerator.strings[15]);
            }
        }
        else {
            // If this returns null, generateKeyPair later picks default parameters from the key
            // size read below.
            this.paramSpec = ((DSAHWKeyParameterSpec)algorithmParameterSpec).getDSAParamSpec();
            this.attributes = ((DSAHWKeyParameterSpec)algorithmParameterSpec).getAttributes();
            this.label = ((DSAHWKeyParameterSpec)algorithmParameterSpec).getLabel();
            this.keySize = ((DSAHWKeyParameterSpec)algorithmParameterSpec).getKeySize();
            // This is the same range rule as in initialize(int, ...). For example, 576 passes
            // since 576 % 64 is 0, while 600 (remainder 24) and 1088 (above 1024) are rejected.
            // The other fields from the spec have already been overwritten when this throws.
            if (this.keySize < 512 || this.keySize > 1024 || this.keySize % 64 != 0) {
                if (DSAKeyPairGenerator.debug != null) {
                    DSAKeyPairGenerator.debug.text(Debug.TYPE_PUBLIC, DSAKeyPairGenerator.debugTag, DSAKeyPairGenerator.strings[18], DSAKeyPairGenerator.strings[13]);
                }
                throw new InvalidParameterException(DSAKeyPairGenerator.strings[12]);
            }
        }
        // The random source is stored only after the spec is accepted. Null is allowed and gets
        // replaced in generateKeyPair.
        this.random = random;
    }
    
    @Override
    public void initialize(final int keySize, final java.security.SecureRandom random) throws InvalidParameterException {
        if (DSAKeyPairGenerator.debug != null) {
            final Object[] array = { new Integer(keySize), random };
            DSAKeyPairGenerator.debug.entry(Debug.TYPE_FINE, DSAKeyPairGenerator.debugTag, DSAKeyPairGenerator.strings[24], array);
        }
        // The size is checked before any field changes, so a rejected size leaves the previous
        // setup in place.
        if (keySize < 512 || keySize > 1024 || keySize % 64 != 0) {
            if (DSAKeyPairGenerator.debug != null) {
                DSAKeyPairGenerator.debug.text(Debug.TYPE_PUBLIC, DSAKeyPairGenerator.debugTag, DSAKeyPairGenerator.strings[22], DSAKeyPairGenerator.strings[23]);
            }
            throw new InvalidParameterException(DSAKeyPairGenerator.strings[21]);
        }
        this.keySize = keySize;
        this.random = random;
        // Clearing paramSpec makes generateKeyPair derive parameters from the new size instead of
        // reusing ones from an earlier spec.
        this.paramSpec = null;
        this.attributes = new DSAKeyHWAttributes((byte)0, (byte)3);
        this.label = null;
    }
    
    @Override
    public KeyPair generateKeyPair() throws InternalError {
        final KeyPairUtils keyPairUtils = new KeyPairUtils();
        if (DSAKeyPairGenerator.debug != null) {
            DSAKeyPairGenerator.debug.entry(Debug.TYPE_FINE, DSAKeyPairGenerator.debugTag, DSAKeyPairGenerator.strings[10]);
        }
        // Defaults are filled lazily and kept in the field, so later generateKeyPair calls reuse
        // the parameters chosen by the first call.
        if (this.paramSpec == null) {
            this.setDefaultParams();
        }
        if (this.attributes == null) {
            this.attributes = new DSAKeyHWAttributes((byte)0, (byte)3);
        }
        if (this.random == null) {
            this.random = new java.security.SecureRandom();
        }
        try {
            // The size passed is the bit length of p. With caller-supplied parameters it therefore
            // follows the spec rather than keySize.
            keyPairUtils.generateKeys(this.paramSpec.getP().bitLength(), this.random, this.attributes, this.label, this.paramSpec);
        }
        catch (InvalidParameterException ex) {
            if (DSAKeyPairGenerator.debug != null) {
                DSAKeyPairGenerator.debug.exception(Debug.TYPE_PUBLIC, DSAKeyPairGenerator.debugTag, DSAKeyPairGenerator.strings[9], ex);
            }
            throw new InternalError(DSAKeyPairGenerator.strings[11]);
        }
        // The generated keys become a KeyPair through prepareKey, completeKey and toKeyPair,
        // applied in that nested order on the same KeyPairUtils instance that ran generateKeys.
        final KeyPair keyPair = keyPairUtils.toKeyPair(keyPairUtils.completeKey(keyPairUtils.prepareKey(null)));
        if (DSAKeyPairGenerator.debug != null) {
            DSAKeyPairGenerator.debug.exit(Debug.TYPE_FINE, DSAKeyPairGenerator.debugTag, DSAKeyPairGenerator.strings[8], keyPair);
        }
        return keyPair;
    }
    
    private void setDefaultParams() throws Error {
        if (DSAKeyPairGenerator.debug != null) {
            DSAKeyPairGenerator.debug.entry(Debug.TYPE_FINE, DSAKeyPairGenerator.debugTag, DSAKeyPairGenerator.strings[1]);
        }
        // Sizes 512, 768 and 1024 use fixed parameter sets. Every other allowed size, such as 640,
        // falls to the default branch and has new parameters generated.
        switch (this.keySize) {
            case 1024: {
                this.paramSpec = new DSAParameterSpec(DSAParameterGenerator.p1024, DSAParameterGenerator.q1024, DSAParameterGenerator.g1024);
                if (DSAKeyPairGenerator.debug != null) {
                    DSAKeyPairGenerator.debug.exit(Debug.TYPE_FINE, DSAKeyPairGenerator.debugTag, DSAKeyPairGenerator.strings[2]);
                }
                return;
            }
            case 512: {
                this.paramSpec = new DSAParameterSpec(DSAParameterGenerator.p512, DSAParameterGenerator.q512, DSAParameterGenerator.g512);
                if (DSAKeyPairGenerator.debug != null) {
                    DSAKeyPairGenerator.debug.exit(Debug.TYPE_FINE, DSAKeyPairGenerator.debugTag, DSAKeyPairGenerator.strings[3]);
                }
                return;
            }
            case 768: {
                this.paramSpec = new DSAParameterSpec(DSAParameterGenerator.p768, DSAParameterGenerator.q768, DSAParameterGenerator.g768);
                if (DSAKeyPairGenerator.debug != null) {
                    DSAKeyPairGenerator.debug.exit(Debug.TYPE_FINE, DSAKeyPairGenerator.debugTag, DSAKeyPairGenerator.strings[4]);
                }
                return;
            }
            default: {
                AlgorithmParameterGenerator paramGenerator = null;
                try {
                    // The algorithm name comes from the string table. If no provider offers it,
                    // the failure becomes an unchecked Error.
                    paramGenerator = AlgorithmParameterGenerator.getInstance(DSAKeyPairGenerator.strings[7]);
                }
                catch (NoSuchAlgorithmException cause) {
                    if (DSAKeyPairGenerator.debug != null) {
                        DSAKeyPairGenerator.debug.exception(8192L, DSAKeyPairGenerator.debugTag, DSAKeyPairGenerator.strings[6], cause);
                    }
                    throw new Error();
                }
                // Requests parameters of keySize bits, drawing on the stored random source.
                paramGenerator.init(this.keySize, this.random);
                final AlgorithmParameters params = paramGenerator.generateParameters();
                try {
                    // Converts the result to a DSAParameterSpec. A result that cannot be read that
                    // way also ends in an Error.
                    this.paramSpec = params.getParameterSpec(DSAParameterSpec.class);
                }
                catch (InvalidParameterSpecException cause) {
                    if (DSAKeyPairGenerator.debug != null) {
                        DSAKeyPairGenerator.debug.exception(8192L, DSAKeyPairGenerator.debugTag, DSAKeyPairGenerator.strings[0], cause);
                    }
                    throw new Error();
                }
                if (DSAKeyPairGenerator.debug != null) {
                    DSAKeyPairGenerator.debug.exit(Debug.TYPE_FINE, DSAKeyPairGenerator.debugTag, DSAKeyPairGenerator.strings[5]);
                }
            }
        }
    }
}
