/*
 * Holds a cloned token, curve parameters, and type and usage bytes for the key factory; attributes
 * are rebuilt on each call instead of stored.
 */
package com.ibm.crypto.hdwrCCA.provider;

import java.security.spec.ECParameterSpec;
import java.security.spec.KeySpec;

/**
 * Names an EC private key held by the coprocessor: its token (a label for
 * type 0, the clear token for type 2), its curve, type and usage.
 */
public class ECPrivateHWKeySpec implements KeySpec
{
    private final byte[] token;
    private final ECParameterSpec params;
    private final byte type;
    private final byte usage;

    public ECPrivateHWKeySpec(byte[] token, ECParameterSpec params, byte type)
    {
        // Keys named without a usage get ECHWKeyAttributes.DEFAULT_USAGE.
        this(token, params, type, ECHWKeyAttributes.DEFAULT_USAGE);
    }

    public ECPrivateHWKeySpec(byte[] token, ECParameterSpec params, byte type, byte usage)
    {
        // The token is copied here and in its getter, so neither side can change the other's
        // array; null stays null.
        this.token = token == null ? null : token.clone();
        this.params = params;
        this.type = type;
        this.usage = usage;
    }

    public byte[] getToken()
    {
        return token == null ? null : token.clone();
    }

    public ECParameterSpec getParams()
    {
        return params;
    }

    public ECHWKeyAttributes getAttributes()
    {
        return new ECHWKeyAttributes(type, usage);
    }
}
