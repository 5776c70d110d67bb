/*
 * Wraps a coprocessor RSA key token with its attributes. The public constructor keeps no external
 * key token. The package constructor, which completeKey uses when importing clear keys, also keeps
 * the clear token.
 */
package com.ibm.crypto.hdwrCCA.provider;

import java.security.InvalidKeyException;

/**
 * An RSA private key held by the coprocessor.
 */
public final class RSAPrivateHWKey extends HWPrivateKey
{
    private static final long serialVersionUID = 1L;

    public RSAPrivateHWKey(byte[] token, RSAKeyHWAttributes attributes) throws InvalidKeyException
    {
        this(token, null, attributes);
    }

    RSAPrivateHWKey(byte[] token, byte[] externalKeyToken, RSAKeyHWAttributes attributes) throws InvalidKeyException
    {
        super(token, externalKeyToken, attributes);
    }

    public String getAlgorithm()
    {
        return "RSA";
    }
}
