/*
 * Tests the EC key factory. Public keys made from a point, from an X.509 encoding or by
 * translation must match the JDK's. Private keys from any route must become coprocessor keys whose
 * clear value and public point can be read back. Curves the coprocessor lacks must be refused,
 * each key type must give only the specs it has, and a token the coprocessor refuses must raise
 * its runtime exception. The tests also check ECPointMath's scalar multiplication against known
 * points.
 */
package com.ibm.crypto.hdwrCCA.provider;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.AlgorithmParameters;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Provider;
import java.security.Security;
import java.security.interfaces.ECPrivateKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPrivateKeySpec;
import java.security.spec.ECPublicKeySpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.jupiter.api.Test;

class ECKeyFactoryTest
{
    static
    {
        // Registers the provider once per JVM, as the other test classes do.
        if (Security.getProvider("IBMJCECCA") == null) Security.addProvider(new IBMJCECCA());
    }

    /** A secp256r1 pair from the JDK, and a brainpoolP256r1 pair, which the JDK cannot generate, from Bouncy Castle. */
    private static KeyPair[] pairs() throws Exception
    {
        KeyPair[] pairs = new KeyPair[2];
        String[][] curves = { { "secp256r1", "SunEC" }, { "brainpoolP256r1", null } };
        for (int i = 0; i < pairs.length; i++)
        {
            KeyPairGenerator generator = curves[i][1] != null ? KeyPairGenerator.getInstance("EC", curves[i][1])
                : KeyPairGenerator.getInstance("EC", new BouncyCastleProvider());
            generator.initialize(new ECGenParameterSpec(curves[i][0]));
            KeyPair pair = generator.generateKeyPair();
            KeyFactory sunEC = KeyFactory.getInstance("EC", "SunEC");
            // Both pairs are decoded again by SunEC, so every key compared below is a JDK key in
            // JDK parameter and encoding form, whichever provider made it.
            pairs[i] = new KeyPair(sunEC.generatePublic(new X509EncodedKeySpec(pair.getPublic().getEncoded())),
                                   sunEC.generatePrivate(new PKCS8EncodedKeySpec(pair.getPrivate().getEncoded())));
        }
        return pairs;
    }

    private static ECParameterSpec curve(String name) throws Exception
    {
        // Looks up the named curve through SunEC's parameters, without generating a key.
        AlgorithmParameters parameters = AlgorithmParameters.getInstance("EC", "SunEC");
        parameters.init(new ECGenParameterSpec(name));
        return parameters.getParameterSpec(ECParameterSpec.class);
    }

    @Test
    void makesPublicKeysAndCoprocessorPrivateKeys() throws Exception
    {
        KeyFactory factory = KeyFactory.getInstance("EC", "IBMJCECCA");
        for (KeyPair pair : pairs())
        {
            java.security.interfaces.ECPublicKey jdkPublic = (java.security.interfaces.ECPublicKey) pair.getPublic();
            ECPrivateKey jdkPrivate = (ECPrivateKey) pair.getPrivate();
            // Three routes to a public key, each of which must give the same point and the same
            // X.509 bytes as the JDK key.
            for (Key key : new Key[] { factory.generatePublic(new ECPublicKeySpec(jdkPublic.getW(), jdkPublic.getParams())),
                                       factory.generatePublic(new X509EncodedKeySpec(jdkPublic.getEncoded())),
                                       factory.translateKey(jdkPublic) })
            {
                assertEquals(jdkPublic.getW(), ((ECPublicKey) key).getW());
                assertArrayEquals(jdkPublic.getEncoded(), key.getEncoded());
            }

            // Three routes to a private key, from the scalar, from PKCS#8 and by translation; each
            // must end up held by the coprocessor.
            for (Key key : new Key[] { factory.generatePrivate(new ECPrivateKeySpec(jdkPrivate.getS(), jdkPrivate.getParams())),
                                       factory.generatePrivate(new PKCS8EncodedKeySpec(jdkPrivate.getEncoded())),
                                       factory.translateKey(jdkPrivate) })
            {
                ECPrivateHWKey hwKey = (ECPrivateHWKey) key;
                // Every route must give type 2 and a token whose first byte is 0x1F.
                assertEquals(2, hwKey.getType());
                assertEquals(0x1F, hwKey.getToken()[0]);
                // The clear scalar comes back through an ECPrivateKeySpec, and the external key
                // token also carries the public point.
                assertEquals(jdkPrivate.getS(), factory.getKeySpec(hwKey, ECPrivateKeySpec.class).getS());
                assertEquals(jdkPublic.getW(), HardwareECKeyCodec.parsePublicKey(hwKey.getExternalKeyToken()).getW());

                // Turning the key into an ECPrivateHWKeySpec and back must give the same token and
                // the same curve.
                ECPrivateHWKey again = (ECPrivateHWKey) factory.generatePrivate(factory.getKeySpec(hwKey, ECPrivateHWKeySpec.class));
                assertArrayEquals(hwKey.getToken(), again.getToken());
                assertEquals(hwKey.getParams(), again.getParams());
            }
        }
    }

    @Test
    void multipliesTheGenerator() throws Exception
    {
        for (KeyPair pair : pairs())
        {
            ECParameterSpec params = ((ECPrivateKey) pair.getPrivate()).getParams();
            BigInteger s = ((ECPrivateKey) pair.getPrivate()).getS();
            // The scalar s times the generator must be the public point, 1 times it the generator
            // itself, and the curve order times it the point at infinity.
            assertEquals(((java.security.interfaces.ECPublicKey) pair.getPublic()).getW(),
                         ECPointMath.multiplyGenerator(s, params.getGenerator(), params.getCurve()));
            assertEquals(params.getGenerator(), ECPointMath.multiplyGenerator(BigInteger.ONE, params.getGenerator(), params.getCurve()));
            assertEquals(ECPoint.POINT_INFINITY, ECPointMath.multiplyGenerator(params.getOrder(), params.getGenerator(), params.getCurve()));
        }
    }

    @Test
    void refusesCurvesTheCoprocessorDoesNotKnow() throws Exception
    {
        KeyFactory factory = KeyFactory.getInstance("EC", "IBMJCECCA");
        // secp256k1 is a curve the test expects the coprocessor to lack. Any scalar works, here
        // 123456789, and its point is computed with ECPointMath.
        ECParameterSpec secp256k1 = curve("secp256k1");
        BigInteger s = BigInteger.valueOf(123456789);
        ECPoint w = ECPointMath.multiplyGenerator(s, secp256k1.getGenerator(), secp256k1.getCurve());
        // SunEC still makes the public key object, so the X.509 and translate routes get a
        // well-formed key on this curve.
        Key jdkPublic = KeyFactory.getInstance("EC", "SunEC").generatePublic(new ECPublicKeySpec(w, secp256k1));
        assertThrows(InvalidKeySpecException.class, () -> factory.generatePublic(new ECPublicKeySpec(w, secp256k1)));
        assertThrows(InvalidKeySpecException.class, () -> factory.generatePublic(new X509EncodedKeySpec(jdkPublic.getEncoded())));
        assertThrows(InvalidKeySpecException.class, () -> factory.generatePrivate(new ECPrivateKeySpec(s, secp256k1)));
        // The spec routes must fail with InvalidKeySpecException and translation with
        // InvalidKeyException, as KeyFactory declares.
        assertThrows(InvalidKeyException.class, () -> factory.translateKey(jdkPublic));
    }

    @Test
    void givesEachKeyTypeOnlyTheSpecsItHas() throws Exception
    {
        KeyFactory factory = KeyFactory.getInstance("EC", "IBMJCECCA");
        ECParameterSpec params = curve("secp384r1");
        byte[] label = "MY.EC.KEY".getBytes(StandardCharsets.ISO_8859_1);
        // A key made from a label, with type 0, has no clear value: it gives its label through
        // both label specs but cannot give an ECPrivateKeySpec.
        Key labelKey = factory.generatePrivate(new ECPrivateHWKeySpec(label, params, (byte) 0));
        assertArrayEquals(label, factory.getKeySpec(labelKey, KeyLabelKeySpec.class).getLabelBytes());
        assertArrayEquals(label, factory.getKeySpec(labelKey, ECPrivateHWKeySpec.class).getToken());
        assertThrows(InvalidKeySpecException.class, () -> factory.getKeySpec(labelKey, ECPrivateKeySpec.class));

        // A key made from the clear scalar 10 must still be refused a label spec and a PKCS#8
        // spec.
        Key clearKey = factory.generatePrivate(new ECPrivateKeySpec(BigInteger.TEN, params));
        assertThrows(InvalidKeySpecException.class, () -> factory.getKeySpec(clearKey, KeyLabelKeySpec.class));
        assertThrows(InvalidKeySpecException.class, () -> factory.getKeySpec(clearKey, PKCS8EncodedKeySpec.class));
        Key publicKey = factory.generatePublic(new ECPublicKeySpec(params.getGenerator(), params));
        assertThrows(InvalidKeySpecException.class, () -> factory.getKeySpec(publicKey, PKCS8EncodedKeySpec.class));
        // A non-EC key must be refused any EC spec, and an X.509 spec must not make a private key.
        assertThrows(InvalidKeySpecException.class, () -> factory.getKeySpec(new AESKey(new byte[16]), ECPublicKeySpec.class));
        assertThrows(InvalidKeySpecException.class, () -> factory.generatePrivate(new X509EncodedKeySpec(publicKey.getEncoded())));
    }

    @Test
    void aKeyTokenTheCoprocessorRefusesReachesTheCaller() throws Exception
    {
        KeyFactory factory = KeyFactory.getInstance("EC", "IBMJCECCA");
        // A 40-byte array with only the header byte set. The coprocessor's refusal must reach the
        // caller as a JCECCARuntimeException rather than an InvalidKeySpecException.
        byte[] notAToken = new byte[40];
        notAToken[0] = 0x1E;
        assertThrows(JCECCARuntimeException.class,
                     () -> factory.generatePrivate(new ECPrivateHWKeySpec(notAToken, curve("secp256r1"), (byte) 2)));
    }
}
