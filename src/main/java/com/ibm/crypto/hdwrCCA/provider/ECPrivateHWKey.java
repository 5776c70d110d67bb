/*
 * Represents an EC private key by coprocessor tokens, its curve parameters, and its type and
 * usage. A key comes from PKCS#8 bytes, which SunEC decodes and the provider's EC key factory
 * turns into a coprocessor key that is then copied; from an internal and external token pair; or
 * from one token, which for type 2 is the clear token and is imported first. getS always throws.
 */
package com.ibm.crypto.hdwrCCA.provider;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.interfaces.ECPrivateKey;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPrivateKeySpec;
import java.security.spec.InvalidParameterSpecException;
import java.security.spec.PKCS8EncodedKeySpec;

/**
 * An EC private key held by the coprocessor. The private value stays in the
 * coprocessor: {@link #getS()} does not give it.
 */
public final class ECPrivateHWKey extends HWPrivateKey implements ECPrivateKey
{
    private static final long serialVersionUID = 1L;

    private final ECParameterSpec params;

    /**
     * Imports a clear PKCS#8 EC private key into the coprocessor (type 2), as
     * the key factory imports an <code>ECPrivateKeySpec</code>.
     */
    public ECPrivateHWKey(byte[] pkcs8) throws InvalidKeyException
    {
        this(importClearKey(pkcs8));
    }

    private ECPrivateHWKey(ECPrivateHWKey key) throws InvalidKeyException
    {
        // The attributes are rebuilt from the source key's type and usage, so the copy never
        // shares the source's attributes object.
        super(key.getToken(), key.getExternalKeyToken(), new ECHWKeyAttributes(key.getType(), key.getUsage()));
        this.params = key.params;
    }

    /**
     * @exception InvalidParameterSpecException if the params are none of the curves the coprocessor knows.
     */
    public ECPrivateHWKey(byte[] externalToken, byte[] token, ECParameterSpec params, ECHWKeyAttributes attributes)
        throws InvalidKeyException, InvalidParameterSpecException
    {
        super(token, externalToken, attributes);
        // The curve check must follow super, which has to come first; null or unknown parameters
        // throw here after the tokens have passed the base class's check.
        CurveTables.getCurveName(params);
        this.params = params;
    }

    /**
     * Makes a key from its token: a label for type 0; for type 2 the clear
     * (external) token, which is imported into the coprocessor.
     */
    public ECPrivateHWKey(byte[] token, ECParameterSpec params, ECHWKeyAttributes attributes)
        throws InvalidKeyException, InvalidParameterSpecException
    {
        // For type 2 with a non-empty token, that token is kept as the external token and the
        // result of importing it becomes the internal token; otherwise the token is used as it is
        // and no external token is kept.
        this(isClear(token, attributes) ? token : null,
             isClear(token, attributes) ? new KeyPairUtils().importExternalToken(token) : token,
             params, attributes);
    }

    private static boolean isClear(byte[] token, ECHWKeyAttributes attributes)
    {
        // A null or empty token returns false before the attributes are read.
        return token != null && token.length > 0 && attributes.getKeyType() == 2;
    }

    private static ECPrivateHWKey importClearKey(byte[] pkcs8) throws InvalidKeyException
    {
        try
        {
            ECPrivateKey clear = (ECPrivateKey) KeyFactory.getInstance("EC", "SunEC")
                .generatePrivate(new PKCS8EncodedKeySpec(pkcs8));
            return (ECPrivateHWKey) new ECKeyFactory()
                .engineGeneratePrivate(new ECPrivateKeySpec(clear.getS(), clear.getParams()));
        }
        catch (GeneralSecurityException | ClassCastException e)
        {
            // A factory result of another key class arrives here as ClassCastException and is
            // reported as InvalidKeyException with its cause.
            throw new InvalidKeyException(e.getMessage(), e);
        }
    }

    public ECParameterSpec getParams()
    {
        return params;
    }

    /** Not available: the private value stays in the coprocessor. */
    public BigInteger getS()
    {
        throw new UnsupportedOperationException("The private value stays in the coprocessor");
    }

    public String getAlgorithm()
    {
        return "EC";
    }
}
