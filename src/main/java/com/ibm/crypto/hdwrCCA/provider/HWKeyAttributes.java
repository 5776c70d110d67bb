/*
 * Stores a key type byte and a usage byte for the coprocessor key classes, with no range checks:
 * values other than the two types the class comment names are stored unchanged.
 */
package com.ibm.crypto.hdwrCCA.provider;

import java.io.Serializable;

/**
 * The type and usage of a key held by the coprocessor. Type 0 names a key kept
 * under a label in the key data set, type 2 one imported from clear key values.
 */
abstract class HWKeyAttributes implements Serializable
{
    private static final long serialVersionUID = 1L;

    private final byte type;
    private final byte usage;

    HWKeyAttributes(byte type, byte usage)
    {
        this.type = type;
        this.usage = usage;
    }

    public byte getKeyType()
    {
        return type;
    }

    public byte getKeyUsage()
    {
        return usage;
    }
}
