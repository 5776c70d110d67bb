/*
 * Holds a copy of AES key bytes with a key-type string; the bytes are cloned on the way in and
 * out, so later changes to the caller's array or to a returned one never reach the spec.
 */
package com.ibm.crypto.hdwrCCA.provider;

import java.security.InvalidKeyException;
import java.security.spec.KeySpec;

/**
 * The key material of an AES key and its key type.
 */
public class AESKeySpec implements KeySpec
{
    private final byte[] key;
    private final String type;

    /**
     * Creates an <code>AESKeySpec</code> of the default (clear) key type.
     *
     * @exception InvalidKeyException if <code>key</code> is <code>null</code> or empty.
     */
    public AESKeySpec(byte[] key) throws InvalidKeyException
    {
        this(key, TypedSecretKey.CLEAR_KEY);
    }

    /**
     * Creates an <code>AESKeySpec</code> of the given key type.
     *
     * @exception InvalidKeyException if <code>key</code> is <code>null</code> or empty.
     */
    public AESKeySpec(byte[] key, String type) throws InvalidKeyException
    {
        // Only null and empty input is rejected; the length and the type string, which may be
        // null, are not checked.
        if (key == null || key.length == 0) throw new InvalidKeyException("No key bytes given");
        this.key = key.clone();
        this.type = type;
    }

    public byte[] getKey()
    {
        return key.clone();
    }

    public String getType()
    {
        return type;
    }
}
