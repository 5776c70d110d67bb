/*
 * Tests the provider's DSA key pair generator. Pairs made with the default, with a size or with
 * given parameters must use the expected DSAParameterGenerator values. Refused sizes must throw,
 * and a labelled key must come back with its label as its token. A helper checks each pair's
 * public value against its parameters and checks that the private key carries the same prime.
 */
package com.ibm.crypto.hdwrCCA.provider;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.InvalidParameterException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Security;
import java.security.interfaces.DSAParams;
import java.security.interfaces.DSAPublicKey;
import java.security.spec.DSAParameterSpec;

import org.junit.jupiter.api.Test;

class DSAKeyPairGeneratorTest
{
    static
    {
        // Adds the provider only once, since other test classes in the same JVM may already have
        // added it.
        if (Security.getProvider("IBMJCECCA") == null) Security.addProvider(new IBMJCECCA());
    }

    private static DSAParams params(KeyPair pair)
    {
        DSAParams params = ((DSAPublicKey) pair.getPublic()).getParams();
        BigInteger y = ((DSAPublicKey) pair.getPublic()).getY();
        // A valid public value g^x mod p has order q, so raising it to the power q gives 1.
        assertEquals(BigInteger.ONE, y.modPow(params.getQ(), params.getP()));
        assertEquals(params.getP(), ((DSAPrivateHWKey) pair.getPrivate()).getParams().getP());
        return params;
    }

    @Test
    void generatesPairsWhosePrivateKeyTheCoprocessorHolds() throws Exception
    {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("DSA", "IBMJCECCA");
        // With no initialize call, the generator must use the 512-bit parameters.
        assertEquals(DSAParameterGenerator.p512, params(generator.generateKeyPair()).getP());

        generator.initialize(1024);
        KeyPair pair = generator.generateKeyPair();
        DSAParams params = params(pair);
        assertEquals(DSAParameterGenerator.p1024, params.getP());
        assertEquals(DSAParameterGenerator.q1024, params.getQ());
        assertEquals(DSAParameterGenerator.g1024, params.getG());
        DSAPrivateHWKey key = (DSAPrivateHWKey) pair.getPrivate();
        // Checks the first byte of the coprocessor token, and the usage a key gets when no
        // attributes are given.
        assertEquals(0x1F, key.getToken()[0]);
        assertEquals(3, key.getUsage());
        // Two calls must give different public values, which shows each pair is freshly generated.
        assertFalse(((DSAPublicKey) pair.getPublic()).getY().equals(((DSAPublicKey) generator.generateKeyPair().getPublic()).getY()));

        DSAParameterSpec given = new DSAParameterSpec(DSAParameterGenerator.p768, DSAParameterGenerator.q768, DSAParameterGenerator.g768);
        generator.initialize(given);
        assertEquals(DSAParameterGenerator.g768, params(generator.generateKeyPair()).getG());
    }

    @Test
    void checksTheRequestedSize() throws Exception
    {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("DSA", "IBMJCECCA");
        // Sizes 100, 2048 and 800 are refused, while 512, 768 and 1024 are accepted elsewhere in
        // these tests.
        assertThrows(InvalidParameterException.class, () -> generator.initialize(100));
        assertThrows(InvalidParameterException.class, () -> generator.initialize(2048));
        assertThrows(InvalidParameterException.class, () -> generator.initialize(800));
        // The refused calls must leave the generator at its default, the 512-bit parameters.
        assertEquals(DSAParameterGenerator.p512, params(generator.generateKeyPair()).getP());
        assertThrows(InvalidParameterException.class, () -> generator.initialize(
            new DSAHWKeyParameterSpec(null, new DSAKeyHWAttributes((byte) 0, (byte) 3), null, 2048)));
    }

    @Test
    void keepsTheKeyUnderTheGivenLabel() throws Exception
    {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("DSA", "IBMJCECCA");
        byte[] label = "MY.DSA.KEY".getBytes(StandardCharsets.ISO_8859_1);
        generator.initialize(new DSAHWKeyParameterSpec(null, new DSAKeyHWAttributes((byte) 0, (byte) 4), label, 768));
        KeyPair pair = generator.generateKeyPair();
        DSAPrivateHWKey key = (DSAPrivateHWKey) pair.getPrivate();
        // With a label, the private key's token is the label itself, and the given usage 4 is
        // kept.
        assertArrayEquals(label, key.getToken());
        assertEquals(4, key.getUsage());
        assertEquals(DSAParameterGenerator.p768, params(pair).getP());
    }
}
