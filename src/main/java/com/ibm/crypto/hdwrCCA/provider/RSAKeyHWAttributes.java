/*
 * Passes the type and usage bytes unchanged to HWKeyAttributes, typing them as RSA attributes.
 */
package com.ibm.crypto.hdwrCCA.provider;

/**
 * The type and usage of an RSA key held by the coprocessor.
 */
public final class RSAKeyHWAttributes extends HWKeyAttributes
{
    private static final long serialVersionUID = 1L;

    public RSAKeyHWAttributes(byte type, byte usage)
    {
        super(type, usage);
    }
}
