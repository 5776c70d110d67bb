/*
 * Holds the parameters of the password-based MAC as given, with no checks on the iteration count
 * or the identifiers. The salt array is copied on the way in and on the way out, and a null salt
 * stays null.
 */
package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.security.x509.AlgorithmId;

import java.security.spec.AlgorithmParameterSpec;

/**
 * The parameters of the password-based MAC: the salt, the one-way function
 * that is iterated over password and salt, the iteration count and the MAC.
 */
public class PBMParameterSpec implements AlgorithmParameterSpec
{
    private final byte[] salt;
    /**
     * Kept as the given object, so the getters return the same instance.
     */
    private final AlgorithmId owf;
    private final int iterationCount;
    private final AlgorithmId mac;

    public PBMParameterSpec(byte[] salt, AlgorithmId owf, int iterationCount, AlgorithmId mac)
    {
        this.salt = salt == null ? null : salt.clone();
        this.owf = owf;
        this.iterationCount = iterationCount;
        this.mac = mac;
    }

    public byte[] getSalt()
    {
        return salt == null ? null : salt.clone();
    }

    public AlgorithmId getOwf()
    {
        return owf;
    }

    public int getIterationCount()
    {
        return iterationCount;
    }

    public AlgorithmId getMac()
    {
        return mac;
    }
}
