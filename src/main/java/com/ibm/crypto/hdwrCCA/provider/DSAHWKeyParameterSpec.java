/*
 * Carries a key pair generator's inputs: the DSA parameters, attributes and key size as given, and
 * the label as a private copy.
 */
package com.ibm.crypto.hdwrCCA.provider;

import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.DSAParameterSpec;

/**
 * What the DSA key pair generator makes a coprocessor key from: the DSA
 * parameters (or, when they are <code>null</code>, the key size that picks
 * the precomputed ones), the key's type and usage, and the label to keep the
 * key under, if any.
 */
public class DSAHWKeyParameterSpec implements AlgorithmParameterSpec
{
    private final DSAParameterSpec dsaParamSpec;
    private final DSAKeyHWAttributes attributes;
    private final byte[] label;
    private final int keySize;

    public DSAHWKeyParameterSpec(DSAParameterSpec dsaParamSpec, DSAKeyHWAttributes attributes, byte[] label, int keySize)
    {
        this.dsaParamSpec = dsaParamSpec;
        this.attributes = attributes;
        // The label is cloned here and in its getter, so neither side can change the other's
        // array; null stays null.
        this.label = label == null ? null : label.clone();
        // Not checked here; by the class comment it matters only when the DSA parameters are null.
        this.keySize = keySize;
    }

    public DSAParameterSpec getDSAParamSpec()
    {
        return dsaParamSpec;
    }

    public DSAKeyHWAttributes getAttributes()
    {
        return attributes;
    }

    public byte[] getLabel()
    {
        return label == null ? null : label.clone();
    }

    public int getKeySize()
    {
        return keySize;
    }
}
