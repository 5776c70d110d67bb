/*
 * Wraps a SunEC public key and, when the coprocessor supplied one, a copy of its public key token;
 * the accessors and the X.509 encoding all come from the wrapped key. Both ways of building it
 * require the parameters to be one of the curves in the curve table.
 */
package com.ibm.crypto.hdwrCCA.provider;

import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.security.spec.InvalidParameterSpecException;
import java.security.spec.X509EncodedKeySpec;

/**
 * An EC public key of this provider, on one of the curves the coprocessor
 * knows. The JDK's SunEC key factory does its X.509 encoding and decoding.
 */
public final class ECPublicKey implements java.security.interfaces.ECPublicKey
{
    private static final long serialVersionUID = 1L;

    private final byte[] token;
    private final java.security.interfaces.ECPublicKey key;

    /** Decodes an X.509 encoded EC public key. */
    public ECPublicKey(byte[] x509) throws InvalidKeyException
    {
        try
        {
            this.token = null;
            // SunEC decodes the bytes first and the curve is compared after, so malformed input
            // and an unknown curve both surface as InvalidKeyException with the cause kept.
            this.key = (java.security.interfaces.ECPublicKey) sunEC().generatePublic(new X509EncodedKeySpec(x509));
            CurveTables.getCurveName(key.getParams());
        }
        catch (GeneralSecurityException | ClassCastException e)
        {
            throw new InvalidKeyException(e.getMessage(), e);
        }
    }

    public ECPublicKey(ECPoint w, ECParameterSpec params) throws InvalidParameterSpecException
    {
        this(null, w, params);
    }

    /** Makes the key of a public key token that the coprocessor gave back. */
    public ECPublicKey(byte[] token, ECPoint w, ECParameterSpec params) throws InvalidParameterSpecException
    {
        // The curve check runs before SunEC builds the key, so null or unknown parameters fail
        // before any key is made.
        CurveTables.getCurveName(params);
        try
        {
            this.token = token == null ? null : token.clone();
            this.key = (java.security.interfaces.ECPublicKey) sunEC().generatePublic(new ECPublicKeySpec(w, params));
        }
        catch (GeneralSecurityException e)
        {
            // Only the message of the SunEC failure is kept; the exception itself is not attached.
            throw new InvalidParameterSpecException(e.getMessage());
        }
    }

    private static KeyFactory sunEC() throws GeneralSecurityException
    {
        // A new SunEC factory is fetched on every call.
        return KeyFactory.getInstance("EC", "SunEC");
    }

    public ECPoint getW()
    {
        return key.getW();
    }

    public ECParameterSpec getParams()
    {
        return key.getParams();
    }

    public String getAlgorithm()
    {
        return "EC";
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
