/*
 * Tests the AES, DES and DESede SecretKeyFactory engines on every spec they accept: the JDK's
 * SecretKeySpec and DES specs, the provider's own specs and key labels. It then checks what they
 * refuse and the DES parity checks. Each key's algorithm and encoded bytes are compared. Where a
 * spec takes a second argument, that argument must come back as the key's format.
 */
package com.ibm.crypto.hdwrCCA.provider;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.charset.StandardCharsets;
import java.security.Security;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;

class SecretKeyFactoryTest
{
    static
    {
        if (Security.getProvider("IBMJCECCA") == null) Security.addProvider(new IBMJCECCA());
    }

    /**
     * Fixed filler: byte i is i*37+1 cut to 8 bits, so the bytes run 1, 38, 75, 112, and so on;
     * equal lengths give equal arrays, so separate calls compare equal.
     */
    private static byte[] bytes(int length)
    {
        byte[] bytes = new byte[length];
        for (int i = 0; i < length; i++) bytes[i] = (byte) (i * 37 + 1);
        return bytes;
    }

    private static void assertKey(String algorithm, byte[] expected, SecretKey key)
    {
        assertEquals(algorithm, key.getAlgorithm());
        assertArrayEquals(expected, key.getEncoded());
    }

    /**
     * A label key's encoded form is the label's ISO-8859-1 bytes, for example those of MY.AES.KEY.
     */
    private static void assertLabelKey(String algorithm, SecretKeyFactory factory) throws Exception
    {
        SecretKey key = factory.generateSecret(new KeyLabelKeySpec("MY." + algorithm + ".KEY"));
        assertKey(algorithm, ("MY." + algorithm + ".KEY").getBytes(StandardCharsets.ISO_8859_1), key);
    }

    @Test
    void aesKeysFromEachSpec() throws Exception
    {
        SecretKeyFactory factory = SecretKeyFactory.getInstance("AES", "IBMJCECCA");
        byte[] key = bytes(16);
        SecretKey fromSecretKeySpec = factory.generateSecret(new SecretKeySpec(key, "AES"));
        // A plain SecretKeySpec gives an AESKey whose format is the clear-key constant.
        assertEquals(AESKey.class, fromSecretKeySpec.getClass());
        assertKey("AES", key, fromSecretKeySpec);
        assertEquals(TypedSecretKey.CLEAR_KEY, fromSecretKeySpec.getFormat());
        // 32 bytes, a 256-bit key, whose format is the second argument of the spec.
        SecretKey typed = factory.generateSecret(new AESKeySpec(bytes(32), "TOKEN"));
        assertKey("AES", bytes(32), typed);
        assertEquals("TOKEN", typed.getFormat());
        assertLabelKey("AES", factory);
    }

    @Test
    void desKeysFromEachSpec() throws Exception
    {
        SecretKeyFactory factory = SecretKeyFactory.getInstance("DES", "IBMJCECCA");
        byte[] key = bytes(8);
        // Both the JDK's DESKeySpec and the provider's class of the same simple name are accepted;
        // the full package name tells them apart.
        assertKey("DES", key, factory.generateSecret(new javax.crypto.spec.DESKeySpec(key)));
        assertKey("DES", key, factory.generateSecret(new SecretKeySpec(key, "DES")));
        SecretKey typed = factory.generateSecret(new DESKeySpec(key, "TOKEN"));
        assertKey("DES", key, typed);
        assertEquals("TOKEN", typed.getFormat());
        assertLabelKey("DES", factory);
    }

    @Test
    void desedeKeysFromEachSpec() throws Exception
    {
        SecretKeyFactory factory = SecretKeyFactory.getInstance("DESede", "IBMJCECCA");
        byte[] key = bytes(24);
        assertKey("DESede", key, factory.generateSecret(new javax.crypto.spec.DESedeKeySpec(key)));
        assertKey("DESede", key, factory.generateSecret(new SecretKeySpec(key, "DESede")));
        // The provider's DESedeKeySpec is built here from key bytes alone, so only algorithm and
        // bytes are checked.
        assertKey("DESede", key, factory.generateSecret(new DESedeKeySpec(key)));
        assertLabelKey("DESede", factory);
    }

    @Test
    void refusesMissingOrForeignSpecsAndWrongLengths() throws Exception
    {
        for (String algorithm : new String[] { "AES", "DES", "DESede" })
        {
            SecretKeyFactory factory = SecretKeyFactory.getInstance(algorithm, "IBMJCECCA");
            // Each factory refuses a null spec, a spec of another kind, and a 5-byte key, a length
            // that none of the three algorithms takes.
            assertThrows(InvalidKeySpecException.class, () -> factory.generateSecret(null));
            assertThrows(InvalidKeySpecException.class, () -> factory.generateSecret(new PKCS8EncodedKeySpec(bytes(16))));
            assertThrows(InvalidKeySpecException.class, () -> factory.generateSecret(new SecretKeySpec(bytes(5), algorithm)));
        }
        // An empty label is refused as well.
        assertThrows(InvalidKeySpecException.class, () -> SecretKeyFactory.getInstance("DES", "IBMJCECCA").generateSecret(new KeyLabelKeySpec("")));
    }

    @Test
    void checksTheParityOfEachDesKey() throws Exception
    {
        // Each of the 24 bytes has an odd number of one bits; for example, 7 is 0b111 and 11 is
        // 0b1011.
        byte[] odd = { 1, 2, 4, 7, 8, 11, 13, 14, 16, 19, 21, 22, 25, 26, 28, 31, 32, 35, 37, 38, 41, 42, 44, 47 };
        assertEquals(true, DESedeKeySpec.isParityAdjusted(odd, 0));
        // Flipping the low bit of byte 20 turns 41 into 40, which has two one bits; byte 20 lies
        // in the third 8-byte key.
        odd[20] ^= 1;
        assertEquals(false, DESedeKeySpec.isParityAdjusted(odd, 0));
        // DESKeySpec checks only the 8 bytes from the offset, bytes 0 to 7, which are untouched,
        // so it still passes.
        assertEquals(true, DESKeySpec.isParityAdjusted(odd, 0));
        // 12 bytes from offset 5 leave only 7, short of an 8-byte DES key, which gives
        // InvalidKeyException.
        assertThrows(java.security.InvalidKeyException.class, () -> DESKeySpec.isParityAdjusted(bytes(12), 5));
    }
}
