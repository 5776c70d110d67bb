/*
 * Base for coprocessor private keys: holds a required key token, an optional clear token, and the
 * type and usage attributes, and clones both token arrays on the way in and out.
 */
package com.ibm.crypto.hdwrCCA.provider;

import java.security.InvalidKeyException;
import java.security.PrivateKey;

/**
 * A private key held by the coprocessor: its token (an internal key token, or
 * the label the key is kept under), the clear token it was imported from, if
 * any, and its type and usage. The private value never leaves the coprocessor,
 * so the key has no encoding.
 */
abstract class HWPrivateKey implements PrivateKey
{
    private static final long serialVersionUID = 1L;

    private final byte[] token;
    private final byte[] externalKeyToken;
    private final HWKeyAttributes attributes;

    HWPrivateKey(byte[] token, byte[] externalKeyToken, HWKeyAttributes attributes) throws InvalidKeyException
    {
        // A null or empty token fails here, so every subclass constructor rejects it before its
        // own checks.
        if (token == null || token.length == 0) throw new InvalidKeyException("No key token given");
        this.token = token.clone();
        this.externalKeyToken = externalKeyToken == null ? null : externalKeyToken.clone();
        // Attributes are kept by reference; a null value is accepted here and makes getType and
        // getUsage throw NullPointerException.
        this.attributes = attributes;
    }

    public byte[] getToken()
    {
        return token.clone();
    }

    /** Returns the clear token the key was imported from, else <code>null</code>. */
    public byte[] getExternalKeyToken()
    {
        return externalKeyToken == null ? null : externalKeyToken.clone();
    }

    public byte getType()
    {
        return attributes.getKeyType();
    }

    public byte getUsage()
    {
        return attributes.getKeyUsage();
    }

    public String getFormat()
    {
        // Returning null for both format and encoding is the Key interface's way of saying the key
        // has no encoding.
        return null;
    }

    public byte[] getEncoded()
    {
        return null;
    }
}
