/*
 * Names an RSA coprocessor key by its token, type and usage, keeping a copy of the token and
 * handing out copies. A spec made without a usage gets 4. getAttributes builds a new attributes
 * object on each call.
 */
package com.ibm.crypto.hdwrCCA.provider;

import java.security.spec.KeySpec;

/**
 * Names an RSA private key held by the coprocessor: its token, type and usage.
 */
public class RSAPrivateHWKeySpec implements KeySpec
{
    /** The usage of keys named without one, as the key factory gives its keys. */
    private static final byte DEFAULT_USAGE = 4;

    private final byte[] token;
    private final byte type;
    private final byte usage;

    public RSAPrivateHWKeySpec(byte[] token, byte type)
    {
        this(token, type, DEFAULT_USAGE);
    }

    public RSAPrivateHWKeySpec(byte[] token, byte type, byte usage)
    {
        this.token = token == null ? null : token.clone();
        this.type = type;
        this.usage = usage;
    }

    public byte[] getToken()
    {
        return token == null ? null : token.clone();
    }

    public RSAKeyHWAttributes getAttributes()
    {
        return new RSAKeyHWAttributes(type, usage);
    }
}
