/*
 * Adds DSA parameters and the algorithm name to the coprocessor private key base, which checks and
 * copies the tokens; the parameters are stored as given, unchecked and possibly null.
 */
package com.ibm.crypto.hdwrCCA.provider;

import java.security.InvalidKeyException;
import java.security.interfaces.DSAKey;
import java.security.interfaces.DSAParams;

/**
 * A DSA private key held by the coprocessor.
 */
public final class DSAPrivateHWKey extends HWPrivateKey implements DSAKey
{
    private static final long serialVersionUID = 1L;

    private final DSAParams params;

    DSAPrivateHWKey(byte[] token, byte[] externalKeyToken, DSAParams params, DSAKeyHWAttributes attributes)
        throws InvalidKeyException
    {
        super(token, externalKeyToken, attributes);
        this.params = params;
    }

    public DSAParams getParams()
    {
        return params;
    }

    public String getAlgorithm()
    {
        return "DSA";
    }
}
