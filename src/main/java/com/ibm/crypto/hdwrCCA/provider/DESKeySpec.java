/*
 * Holds a cloned copy of DES key bytes with a key-type string, and offers a static parity check on
 * the eight bytes at any offset of an array.
 */
package com.ibm.crypto.hdwrCCA.provider;

import java.security.InvalidKeyException;
import java.security.spec.KeySpec;

/**
 * The key material of a DES key and its key type. Like
 * <code>DESedeKeySpec</code>, it does not check for DES-weak keys.
 */
public class DESKeySpec implements KeySpec
{
    /** DES key length constant -- value is <code>8</code>. */
    public static final int DES_KEY_LEN = 8;

    private final byte[] key;
    private final String type;

    /**
     * Creates a <code>DESKeySpec</code> of the given key type.
     *
     * @exception InvalidKeyException if <code>key</code> is <code>null</code> or empty.
     */
    public DESKeySpec(byte[] key, String type) throws InvalidKeyException
    {
        // Only null and empty input is rejected; the 8-byte length is not checked here.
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

    /**
     * Checks if the DES key at <code>offset</code> is parity-adjusted: each of
     * its eight bytes has an odd number of set bits.
     *
     * @exception InvalidKeyException if fewer than 8 bytes follow <code>offset</code>.
     */
    public static boolean isParityAdjusted(byte[] key, int offset) throws InvalidKeyException
    {
        // offset must be zero or more, and a null key throws NullPointerException.
        if (key.length - offset < DES_KEY_LEN) throw new InvalidKeyException("Fewer than 8 key bytes");
        for (int i = offset; i < offset + DES_KEY_LEN; i++)
        {
            // Masking keeps the count to the byte's own eight bits; for example 0x01 has one set
            // bit and passes, while 0x03 has two and makes the method return false.
            if (Integer.bitCount(key[i] & 0xFF) % 2 == 0) return false;
        }
        return true;
    }
}
