/*
 * Gives the base type-and-usage holder a public constructor for EC keys and names the usage value
 * that key specs fall back to.
 */
package com.ibm.crypto.hdwrCCA.provider;

/**
 * The type and usage of an EC key held by the coprocessor.
 */
public final class ECHWKeyAttributes extends HWKeyAttributes
{
    private static final long serialVersionUID = 1L;

    /** The usage of keys made without one. */
    public static final byte DEFAULT_USAGE = 3;

    public ECHWKeyAttributes(byte type, byte usage)
    {
        super(type, usage);
    }
}
