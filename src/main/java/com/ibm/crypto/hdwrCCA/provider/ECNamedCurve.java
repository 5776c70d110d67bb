/*
 * Namespaces the CurveType enum, which maps each curve family to the one-byte id that key tokens
 * and values carry, and back.
 */
package com.ibm.crypto.hdwrCCA.provider;

/**
 * The named curves of the coprocessor.
 */
final class ECNamedCurve
{
    private ECNamedCurve()
    {
    }

    /** The curve type, by the id that key tokens and key values carry. */
    enum CurveType
    {
        PRIME((byte) 0),
        BRAINPOOL((byte) 1);

        private final byte id;

        CurveType(byte id)
        {
            this.id = id;
        }

        byte getId()
        {
            return id;
        }

        /** Returns the curve type of the given id, or <code>null</code> for an unknown one. */
        static CurveType fromId(byte id)
        {
            for (CurveType type : values())
            {
                // A linear search over the two constants; an id other than 0 or 1 yields null, so
                // callers must check before use.
                if (type.id == id) return type;
            }
            return null;
        }
    }
}
