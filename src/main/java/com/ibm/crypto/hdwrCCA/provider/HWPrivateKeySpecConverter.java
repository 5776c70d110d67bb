/*
 * Recovers an EC key's clear private value by parsing the external key token kept on the key,
 * checking its header and section bytes before slicing out the value and pairing it with the key's
 * curve parameters.
 */
package com.ibm.crypto.hdwrCCA.provider;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.spec.ECPrivateKeySpec;
import java.util.Arrays;

/**
 * Reads the clear private value of an EC key back from the external key token
 * it was imported from. That token is the 8-byte token header (0x1E), then the
 * private key section: 0x20, 0, its length (2 bytes), the curve type, 0, the
 * field size (2 bytes), the private value's length (2 bytes) and the value.
 */
final class HWPrivateKeySpecConverter
{
    private HWPrivateKeySpecConverter()
    {
    }

    static ECPrivateKeySpec convert(ECPrivateHWKey key) throws InvalidKeyException
    {
        byte[] token = key.getExternalKeyToken();
        if (token == null || token.length < 18 || token[0] != 0x1E || token[8] != 0x20)
        {
            throw new InvalidKeyException("The key has no clear EC key token");
        }
        // The private value's length is read big-endian. For example, bytes 0x00,0x20 give 32, so
        // the value runs from byte 18 to byte 49 and the token needs at least 50 bytes.
        int length = ((token[16] & 0xFF) << 8) | (token[17] & 0xFF);
        if (18 + length > token.length) throw new InvalidKeyException("The clear EC key token is cut short");
        return new ECPrivateKeySpec(new BigInteger(1, Arrays.copyOfRange(token, 18, 18 + length)), key.getParams());
    }
}
