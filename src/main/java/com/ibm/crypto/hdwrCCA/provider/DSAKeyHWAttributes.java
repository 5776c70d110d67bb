/*
 * Gives the base type-and-usage holder a public constructor for DSA keys, with no checks of its
 * own.
 */
package com.ibm.crypto.hdwrCCA.provider;

/**
 * The type and usage of a DSA key held by the coprocessor.
 */
public final class DSAKeyHWAttributes extends HWKeyAttributes
{
    private static final long serialVersionUID = 1L;

    public DSAKeyHWAttributes(byte type, byte usage)
    {
        super(type, usage);
    }
}
