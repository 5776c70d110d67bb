/*
 * Tests the provider's RSA KeyFactory and KeyPairUtils against the JDK's own RSA keys. Public keys
 * are built both from modulus and exponent and from X.509 bytes, then compared field by field with
 * a SunRsaSign key. Private keys come only from coprocessor tokens in an RSAPrivateHWKeySpec. The
 * last test imports a clear pair and generates a labelled pair, then checks the token bytes the
 * private keys carry.
 */
package com.ibm.crypto.hdwrCCA.provider;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Security;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.RSAPublicKeySpec;
import java.security.spec.X509EncodedKeySpec;

import org.junit.jupiter.api.Test;

class RSAKeyFactoryTest
{
    static
    {
        if (Security.getProvider("IBMJCECCA") == null) Security.addProvider(new IBMJCECCA());
    }

    /**
     * A clear JDK pair, used both to compare against and as input to import.
     */
    private static KeyPair jdkPair() throws Exception
    {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA", "SunRsaSign");
        generator.initialize(1024);
        return generator.generateKeyPair();
    }

    @Test
    void makesPublicKeysAndNamesCoprocessorPrivateKeys() throws Exception
    {
        KeyFactory factory = KeyFactory.getInstance("RSA", "IBMJCECCA");
        java.security.interfaces.RSAPublicKey jdkKey = (java.security.interfaces.RSAPublicKey) jdkPair().getPublic();
        // Both kinds of spec must give the same key: the same modulus, exponent and X.509 encoding
        // as the JDK key.
        for (Key key : new Key[] { factory.generatePublic(new RSAPublicKeySpec(jdkKey.getModulus(), jdkKey.getPublicExponent())),
                                   factory.generatePublic(new X509EncodedKeySpec(jdkKey.getEncoded())) })
        {
            RSAPublicKey rsaKey = (RSAPublicKey) key;
            assertEquals(jdkKey.getModulus(), rsaKey.getModulus());
            assertEquals(jdkKey.getPublicExponent(), rsaKey.getPublicExponent());
            assertArrayEquals(jdkKey.getEncoded(), rsaKey.getEncoded());
            // A key this factory already made is returned as the same object, not rebuilt.
            assertSame(key, factory.translateKey(key));
        }

        // The factory keeps the spec's token bytes, type and usage as given; a key built from a
        // spec has no external token.
        RSAPrivateHWKey hwKey = (RSAPrivateHWKey) factory.generatePrivate(new RSAPrivateHWKeySpec(new byte[] { 0x1F, 1, 2 }, (byte) 1, (byte) 3));
        assertArrayEquals(new byte[] { 0x1F, 1, 2 }, hwKey.getToken());
        assertEquals(1, hwKey.getType());
        assertEquals(3, hwKey.getUsage());
        assertNull(hwKey.getExternalKeyToken());
    }

    @Test
    void refusesWhatIsNoKeyOfItsOwn() throws Exception
    {
        KeyFactory factory = KeyFactory.getInstance("RSA", "IBMJCECCA");
        // Both an empty SEQUENCE and a DSA key's well-formed X.509 bytes are refused, so the
        // factory checks the key's algorithm as well as its DER.
        assertThrows(InvalidKeySpecException.class, () -> factory.generatePublic(new X509EncodedKeySpec(new byte[] { 0x30, 0 })));
        KeyPairGenerator dsa = KeyPairGenerator.getInstance("DSA", "SUN");
        dsa.initialize(1024);
        Key dsaKey = dsa.generateKeyPair().getPublic();
        assertThrows(InvalidKeySpecException.class, () -> factory.generatePublic(new X509EncodedKeySpec(dsaKey.getEncoded())));
        // An empty token is refused, and a private key cannot come from an X.509 spec at all.
        assertThrows(InvalidKeySpecException.class, () -> factory.generatePrivate(new RSAPrivateHWKeySpec(new byte[0], (byte) 1)));
        assertThrows(InvalidKeySpecException.class, () -> factory.generatePrivate(new X509EncodedKeySpec(dsaKey.getEncoded())));
        // A foreign key is refused with InvalidKeyException rather than translated.
        assertThrows(InvalidKeyException.class, () -> factory.translateKey(dsaKey));
    }

    @Test
    void importsClearKeysAndGeneratesLabelledPairsInTheCoprocessor() throws Exception
    {
        KeyPair clear = jdkPair();
        KeyPairUtils utils = new KeyPairUtils();
        utils.initialize(1024, null, new RSAKeyHWAttributes((byte) 2, (byte) 4), null);
        RSAPrivateHWKey imported = (RSAPrivateHWKey) utils.generatePrivateHWKey(clear.getPublic(), clear.getPrivate());
        // Without a label, the imported key holds an internal token (first byte 0x1F) and also
        // keeps the external token it came from (first byte 0x1E).
        assertEquals(0x1F, imported.getToken()[0]);
        assertEquals(0x1E, imported.getExternalKeyToken()[0]);
        // Turning the imported key back into a pair gives back the original public key, byte for
        // byte.
        assertArrayEquals(clear.getPublic().getEncoded(), utils.toKeyPair(imported).getPublic().getEncoded());

        byte[] label = "MY.RSA.KEY".getBytes(StandardCharsets.ISO_8859_1);
        // With a label, the private key's token is the label bytes themselves, and the public half
        // has a 1024-bit modulus.
        utils.initialize(1024, null, new RSAKeyHWAttributes((byte) 0, (byte) 4), label);
        KeyPair pair = utils.generateKeyPair(label);
        assertArrayEquals(label, ((RSAPrivateHWKey) pair.getPrivate()).getToken());
        assertEquals(1024, ((RSAPublicKey) pair.getPublic()).getModulus().bitLength());
    }
}
