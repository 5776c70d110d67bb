/*
 * Fixes the algorithm of the typed secret key base class to AES, for clear keys and for typed
 * tokens or labels alike.
 */
package com.ibm.crypto.hdwrCCA.provider;

import java.security.InvalidKeyException;

/**
 * A AES secret key of this provider.
 */
public final class AESKey extends TypedSecretKey
{
    private static final long serialVersionUID = 1L;

    /** Makes a clear key; the key must be 16, 24 or 32 bytes long. */
    public AESKey(byte[] key) throws InvalidKeyException
    {
        super("AES", CLEAR_KEY, checkLength(key, 16, 24, 32));
    }

    /** Makes a key of the given type from a clear key, a token or a label. */
    public AESKey(String type, byte[] keyOrLabel) throws InvalidKeyException
    {
        // The bytes go to the base class without a length check in this class, since a token or
        // label is passed the same way.
        super("AES", type, keyOrLabel);
    }
}
