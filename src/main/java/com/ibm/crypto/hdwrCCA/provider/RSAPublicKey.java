/*
 * Wraps a public key made by the JDK's SunRsaSign key factory. Both the modulus-and-exponent
 * constructor and the X.509 constructor are validated there, and all getters read from the wrapped
 * key.
 */
package com.ibm.crypto.hdwrCCA.provider;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.spec.KeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.security.spec.X509EncodedKeySpec;

/**
 * An RSA public key of this provider. The JDK's SunRsaSign key factory does
 * its X.509 encoding and decoding.
 */
public final class RSAPublicKey implements java.security.interfaces.RSAPublicKey
{
    private static final long serialVersionUID = 1L;

    /**
     * Always a SunRsaSign key; getEncoded hands back its X.509 encoding.
     */
    private final java.security.interfaces.RSAPublicKey key;

    public RSAPublicKey(BigInteger modulus, BigInteger publicExponent) throws InvalidKeyException
    {
        this.key = decode(new RSAPublicKeySpec(modulus, publicExponent));
    }

    /** Decodes an X.509 encoded RSA public key. */
    public RSAPublicKey(byte[] x509) throws InvalidKeyException
    {
        this.key = decode(new X509EncodedKeySpec(x509));
    }

    private static java.security.interfaces.RSAPublicKey decode(KeySpec spec) throws InvalidKeyException
    {
        try
        {
            // The cast is caught too, so a factory result that is not an RSA public key becomes an
            // InvalidKeyException, as factory errors do. The original exception is kept as the
            // cause.
            return (java.security.interfaces.RSAPublicKey) KeyFactory.getInstance("RSA", "SunRsaSign").generatePublic(spec);
        }
        catch (GeneralSecurityException | ClassCastException e)
        {
            throw new InvalidKeyException(e.getMessage(), e);
        }
    }

    public BigInteger getModulus()
    {
        return key.getModulus();
    }

    public BigInteger getPublicExponent()
    {
        return key.getPublicExponent();
    }

    public String getAlgorithm()
    {
        return "RSA";
    }

    public String getFormat()
    {
        return "X.509";
    }

    public byte[] getEncoded()
    {
        return key.getEncoded();
    }
}
