/*
 * Computes multiples of a point on a curve over a prime field, with multiplyGenerator driving a
 * left-to-right double-and-add loop over the private add routine.
 */
package com.ibm.crypto.hdwrCCA.provider;

import java.math.BigInteger;
import java.security.spec.ECFieldFp;
import java.security.spec.ECPoint;
import java.security.spec.EllipticCurve;

/**
 * Point arithmetic on prime curves, in affine coordinates.
 */
final class ECPointMath
{
    private static final BigInteger TWO = BigInteger.valueOf(2);
    private static final BigInteger THREE = BigInteger.valueOf(3);

    private ECPointMath()
    {
    }

    /** Returns s times the generator g, by double-and-add. */
    static ECPoint multiplyGenerator(BigInteger s, ECPoint g, EllipticCurve curve)
    {
        // Only prime fields are handled; a curve over a binary field fails this cast with
        // ClassCastException.
        BigInteger p = ((ECFieldFp) curve.getField()).getP();
        ECPoint result = ECPoint.POINT_INFINITY;
        // Example: s = 5, binary 101, gives g, then 2g, then 4g plus g = 5g; s = 0 has bit length
        // 0 and returns infinity.
        for (int i = s.bitLength() - 1; i >= 0; i--)
        {
            result = add(result, result, curve.getA(), p);
            if (s.testBit(i)) result = add(result, g, curve.getA(), p);
        }
        return result;
    }

    private static ECPoint add(ECPoint u, ECPoint v, BigInteger a, BigInteger p)
    {
        if (u.equals(ECPoint.POINT_INFINITY)) return v;
        if (v.equals(ECPoint.POINT_INFINITY)) return u;
        BigInteger x1 = u.getAffineX(), y1 = u.getAffineY(), x2 = v.getAffineX(), y2 = v.getAffineY();
        BigInteger lambda;
        if (x1.equals(x2))
        {
            // Equal x with different y means v is the negative of u, and y = 0 means doubling a
            // point of order two; both sums are infinity.
            if (!y1.equals(y2) || y1.signum() == 0) return ECPoint.POINT_INFINITY;
            // Tangent slope (3x^2 + a) / 2y mod p for doubling; the other branch uses the chord
            // slope.
            lambda = x1.pow(2).multiply(THREE).add(a).multiply(y1.multiply(TWO).modInverse(p)).mod(p);
        }
        else
        {
            lambda = y2.subtract(y1).multiply(x2.subtract(x1).modInverse(p)).mod(p);
        }
        BigInteger x3 = lambda.pow(2).subtract(x1).subtract(x2).mod(p);
        return new ECPoint(x3, lambda.multiply(x1.subtract(x3)).subtract(y1).mod(p));
    }
}
