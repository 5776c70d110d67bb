/*
 * Fixes the algorithm of the typed secret key base class to DESede; the clear-key constructor
 * requires 24 bytes, three 8-byte DES keys, and the typed one passes token or label bytes on
 * unchecked here.
 */
package com.ibm.crypto.hdwrCCA.provider;

import java.security.InvalidKeyException;

/**
 * A DESede secret key of this provider.
 */
public final class DESedeKey extends TypedSecretKey
{
    private static final long serialVersionUID = 1L;

    /** Makes a clear key; the key must be 24 bytes long. */
    public DESedeKey(byte[] key) throws InvalidKeyException
    {
        super("DESede", CLEAR_KEY, checkLength(key, 24));
    }

    /** Makes a key of the given type from a clear key, a token or a label. */
    public DESedeKey(String type, byte[] keyOrLabel) throws InvalidKeyException
    {
        super("DESede", type, keyOrLabel);
    }
}
