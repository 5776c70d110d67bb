/*
 * Builds once, at class load, a table from twelve curve names to the parameter specs SunEC gives
 * for them, and answers lookups against it: from parameters to name, from name to curve type, and
 * from curve type and field size to parameters.
 */
package com.ibm.crypto.hdwrCCA.provider;

import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.InvalidParameterSpecException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The curves the coprocessor knows, with their parameters from the JDK.
 */
final class CurveTables
{
    private static final String[] NAMES = {
        "secp192r1", "secp224r1", "secp256r1", "secp384r1", "secp521r1",
        "brainpoolP160r1", "brainpoolP192r1", "brainpoolP224r1", "brainpoolP256r1",
        "brainpoolP320r1", "brainpoolP384r1", "brainpoolP512r1"
    };

    /**
     * Insertion order follows NAMES, so both searches below return the first match in that order.
     */
    private static final Map<String, ECParameterSpec> CURVES = new LinkedHashMap<>();

    static
    {
        try
        {
            for (String name : NAMES)
            {
                AlgorithmParameters parameters = AlgorithmParameters.getInstance("EC", "SunEC");
                parameters.init(new ECGenParameterSpec(name));
                CURVES.put(name, parameters.getParameterSpec(ECParameterSpec.class));
            }
        }
        catch (GeneralSecurityException e)
        {
            // If SunEC lacks any listed curve, the class fails to initialize and every later use
            // of it throws NoClassDefFoundError.
            throw new ExceptionInInitializerError(e);
        }
    }

    private CurveTables()
    {
    }

    /** Returns the name of the known curve that the parameters describe. */
    static String getCurveName(ECParameterSpec params) throws InvalidParameterSpecException
    {
        for (Map.Entry<String, ECParameterSpec> curve : CURVES.entrySet())
        {
            ECParameterSpec known = curve.getValue();
            // Parameters match by value on curve, generator, order and cofactor, not by identity;
            // null parameters never match and so end in the exception below.
            if (params != null
                && known.getCurve().equals(params.getCurve())
                && known.getGenerator().equals(params.getGenerator())
                && known.getOrder().equals(params.getOrder())
                && known.getCofactor() == params.getCofactor())
            {
                return curve.getKey();
            }
        }
        throw new InvalidParameterSpecException("The curve is not one the coprocessor knows");
    }

    static ECNamedCurve.CurveType getCurveType(String name)
    {
        // Any name not starting with brainpool, an unknown one included, counts as a prime curve.
        return name.startsWith("brainpool") ? ECNamedCurve.CurveType.BRAINPOOL : ECNamedCurve.CurveType.PRIME;
    }

    /** Returns the known curve of that type and field size, or <code>null</code>. */
    static ECParameterSpec getParameterSpec(ECNamedCurve.CurveType type, short fieldSize)
    {
        for (Map.Entry<String, ECParameterSpec> curve : CURVES.entrySet())
        {
            // Example: PRIME and 256 skip the 192- and 224-bit curves and return secp256r1; a size
            // no listed curve has, such as 255, returns null.
            if (getCurveType(curve.getKey()) == type
                && curve.getValue().getCurve().getField().getFieldSize() == fieldSize)
            {
                return curve.getValue();
            }
        }
        return null;
    }
}
