/*
 * Fixes the algorithm of the typed secret key base class to DES; only the clear-key constructor
 * has its 8-byte length checked, while the typed one passes token or label bytes on as given.
 */
package com.ibm.crypto.hdwrCCA.provider;

import java.security.InvalidKeyException;

/**
 * A DES secret key of this provider.
 */
public final class DESKey extends TypedSecretKey
{
    private static final long serialVersionUID = 1L;

    /** Makes a clear key; the key must be 8 bytes long. */
    public DESKey(byte[] key) throws InvalidKeyException
    {
        super("DES", CLEAR_KEY, checkLength(key, 8));
    }

    /** Makes a key of the given type from a clear key, a token or a label. */
    public DESKey(String type, byte[] keyOrLabel) throws InvalidKeyException
    {
        super("DES", type, keyOrLabel);
    }
}
