/*
 * Converts EC points to and from the uncompressed octet form, sizing each coordinate by the
 * curve's field size in bytes.
 */
package com.ibm.crypto.hdwrCCA.provider;

import java.io.IOException;
import java.math.BigInteger;
import java.security.spec.ECPoint;
import java.security.spec.EllipticCurve;
import java.util.Arrays;

/**
 * The uncompressed form of EC points: 0x04, then x and y, each as long as the
 * field's size in bytes.
 */
final class ECParameters
{
    private ECParameters()
    {
    }

    static byte[] encodePoint(ECPoint point, EllipticCurve curve) throws IOException
    {
        // Null and infinity are both rejected, as the uncompressed form cannot express them.
        if (point == null || point.equals(ECPoint.POINT_INFINITY)) throw new IOException("The point at infinity has no encoding");
        int size = fieldBytes(curve);
        byte[] encoded = new byte[1 + 2 * size];
        encoded[0] = 4;
        put(point.getAffineX(), encoded, 1, size);
        put(point.getAffineY(), encoded, 1 + size, size);
        return encoded;
    }

    static ECPoint decodePoint(byte[] encoded, EllipticCurve curve) throws IOException
    {
        int size = fieldBytes(curve);
        // Only the exact uncompressed length with a leading 0x04 is accepted; any other form fails
        // here.
        if (encoded.length != 1 + 2 * size || encoded[0] != 4) throw new IOException("Not an uncompressed point on the curve");
        // Both coordinates are read as unsigned big-endian numbers.
        return new ECPoint(new BigInteger(1, Arrays.copyOfRange(encoded, 1, 1 + size)),
                           new BigInteger(1, Arrays.copyOfRange(encoded, 1 + size, encoded.length)));
    }

    private static int fieldBytes(EllipticCurve curve)
    {
        // Rounds bits up to whole bytes: 256 bits give 32, 521 bits give 66, so a secp521r1 point
        // encodes to 133 bytes.
        return (curve.getField().getFieldSize() + 7) / 8;
    }

    private static void put(BigInteger value, byte[] target, int offset, int size) throws IOException
    {
        byte[] bytes = value.toByteArray();
        // toByteArray may add a leading sign byte: a 32-byte coordinate with its top bit set comes
        // out as 33 bytes, start becomes 1 and that zero is skipped; any non-zero skipped byte
        // means the value does not fit.
        int start = bytes.length > size ? bytes.length - size : 0;
        for (int i = 0; i < start; i++)
        {
            if (bytes[i] != 0) throw new IOException("A coordinate is larger than the field");
        }
        // Shorter values are right-aligned; the new array's leading bytes are already zero, which
        // pads them.
        System.arraycopy(bytes, start, target, offset + size - (bytes.length - start), bytes.length - start);
    }
}
