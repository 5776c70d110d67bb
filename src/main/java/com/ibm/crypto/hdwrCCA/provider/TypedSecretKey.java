/*
 * Holds a secret key's algorithm name, type and bytes, refusing null or empty bytes and copying
 * them in and out. getFormat returns the type rather than an encoding name.
 */
package com.ibm.crypto.hdwrCCA.provider;

import java.security.InvalidKeyException;

import javax.crypto.SecretKey;

/**
 * A secret key of this provider: its bytes are either the clear key or, for the
 * types that name a key held by the coprocessor, a token or a label. The type
 * is given back as the key's format.
 */
abstract class TypedSecretKey implements SecretKey
{
    private static final long serialVersionUID = 1L;

    /** The type of clear keys made from bytes and of key specs made without a type. */
    static final String CLEAR_KEY = "CLEAR";

    private final String algorithm;
    private final String type;
    private final byte[] key;

    TypedSecretKey(String algorithm, String type, byte[] key) throws InvalidKeyException
    {
        if (key == null || key.length == 0) throw new InvalidKeyException("No key bytes given");
        this.algorithm = algorithm;
        this.type = type;
        this.key = key.clone();
    }

    /** Returns the key bytes after checking that their length is one of the given ones. */
    static byte[] checkLength(byte[] key, int... lengths) throws InvalidKeyException
    {
        // Accepts the first length that matches. For example, lengths 16, 24 and 32 with a 20-byte
        // key throw "Wrong key length 20". A null key reports 0, and a call with no lengths always
        // throws. The array itself comes back, not a copy.
        for (int length : lengths)
        {
            if (key != null && key.length == length) return key;
        }
        throw new InvalidKeyException("Wrong key length " + (key == null ? 0 : key.length));
    }

    public String getAlgorithm()
    {
        return algorithm;
    }

    public String getFormat()
    {
        return type;
    }

    public byte[] getEncoded()
    {
        return key.clone();
    }
}
