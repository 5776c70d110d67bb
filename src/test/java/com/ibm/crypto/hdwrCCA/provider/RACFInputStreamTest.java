/*
 * Tests RACFInputStream's constructor, CertChainBuilder and KeyProtector. For the chain test,
 * SunEC and BouncyCastle build a real root, intermediate and leaf with ECDSA signatures. The JDK's
 * X.509 factory then parses them, so the builder works on genuine certificates. The protector test
 * checks that the same token protects differently each time and that no 8 plain token bytes in a
 * row remain.
 */
package com.ibm.crypto.hdwrCCA.provider;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x509.TBSCertificate;
import org.bouncycastle.asn1.x509.Time;
import org.bouncycastle.asn1.x509.V3TBSCertificateGenerator;
import org.junit.jupiter.api.Test;

class RACFInputStreamTest
{
    /**
     * ecdsa-with-SHA256 with no parameters field; the same identifier goes into the TBS part and
     * the outer certificate, which X.509 requires to match.
     */
    private static final AlgorithmIdentifier ECDSA_SHA256 = new AlgorithmIdentifier(new ASN1ObjectIdentifier("1.2.840.10045.4.3.2"));

    /**
     * A fresh 256-bit EC pair from SunEC on each call, so every certificate level has its own key.
     */
    private static KeyPair pair() throws Exception
    {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC", "SunEC");
        generator.initialize(256);
        return generator.generateKeyPair();
    }

    /**
     * Signs the DER of the TBS part with signer and wraps it as SEQUENCE {tbs, algorithm,
     * signature bit string}. With subject equal to issuer and signer the subject's own key, the
     * result is a self-signed root.
     */
    private static X509Certificate cert(String subject, String issuer, PublicKey key, PrivateKey signer, boolean ca)
        throws Exception
    {
        V3TBSCertificateGenerator tbs = new V3TBSCertificateGenerator();
        // nanoTime keeps the serial numbers of the certificates built in one test distinct.
        tbs.setSerialNumber(new ASN1Integer(BigInteger.valueOf(System.nanoTime())));
        tbs.setIssuer(new X500Name("CN=" + issuer));
        tbs.setSubject(new X500Name("CN=" + subject));
        // Valid from one day (86,400,000 ms) before now until one day after, so the current time
        // always falls inside the window.
        tbs.setStartDate(new Time(new Date(System.currentTimeMillis() - 86400000L)));
        tbs.setEndDate(new Time(new Date(System.currentTimeMillis() + 86400000L)));
        tbs.setSubjectPublicKeyInfo(SubjectPublicKeyInfo.getInstance(key.getEncoded()));
        tbs.setSignature(ECDSA_SHA256);
        // Only CA certificates get a critical basicConstraints extension with cA true; the leaf
        // has no extensions.
        if (ca) tbs.setExtensions(new Extensions(new Extension(Extension.basicConstraints, true, new BasicConstraints(true).getEncoded())));
        TBSCertificate certificate = tbs.generateTBSCertificate();
        Signature signature = Signature.getInstance("SHA256withECDSA", "SunEC");
        signature.initSign(signer);
        signature.update(certificate.getEncoded());
        byte[] der = new DERSequence(new ASN1Encodable[] { certificate, ECDSA_SHA256, new DERBitString(signature.sign()) }).getEncoded();
        return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(der));
    }

    @Test
    void endsWithoutAKeyRingAndAtTheHiddenDigestName()
    {
        // Neither a null ring name nor a named ring gets through construction: both throw
        // IOException.
        assertThrows(IOException.class, () -> new RACFInputStream("owner", null, "secret".toCharArray()));
        assertThrows(IOException.class, () -> new RACFInputStream("owner", "RING", "secret".toCharArray()));
    }

    @Test
    void buildsTheChainUpToTheSelfSignedRoot() throws Exception
    {
        KeyPair root = pair(), intermediate = pair(), leaf = pair();
        X509Certificate rootCert = cert("Root", "Root", root.getPublic(), root.getPrivate(), true);
        X509Certificate intermediateCert = cert("Intermediate", "Root", intermediate.getPublic(), root.getPrivate(), true);
        X509Certificate leafCert = cert("Leaf", "Intermediate", leaf.getPublic(), intermediate.getPrivate(), false);

        CertChainBuilder builder = new CertChainBuilder();
        // The candidates come out of order and include the leaf itself, yet the builder must link
        // leaf, then intermediate, then root by issuer.
        builder.build(leafCert, Arrays.asList(intermediateCert, leafCert, rootCert));
        // The chain holds the leaf and the intermediate only; the self-signed root is returned on
        // its own as the anchor.
        assertEquals(List.of(leafCert, intermediateCert), builder.getChain());
        assertEquals(rootCert, builder.getAnchorCertificate());

        X509Certificate stray = cert("Stray", "Elsewhere", leaf.getPublic(), intermediate.getPrivate(), false);
        // No candidate is the stray's issuer ("Elsewhere"), so no chain can be built:
        // CertificateException.
        assertThrows(CertificateException.class, () -> new CertChainBuilder().build(stray, Arrays.asList(stray, intermediateCert, rootCert)));
        // With the root left out, the chain reaches no anchor, which gives
        // InvalidAlgorithmParameterException rather than CertificateException.
        assertThrows(InvalidAlgorithmParameterException.class, () -> new CertChainBuilder().build(leafCert, Arrays.asList(leafCert, intermediateCert)));
    }

    @Test
    void protectsKeysUnderAFreshSalt() throws Exception
    {
        // A 64-byte token of one repeated byte, so every 8-byte window of the plain token is the
        // same and easy to search for.
        byte[] token = new byte[64];
        Arrays.fill(token, (byte) 0x5A);
        KeyProtector protector = new KeyProtector("secret".toCharArray());
        byte[] first = protector.protect(token);
        byte[] second = protector.protect(token);
        // Two protections of the same token under the same password must differ, so protect is not
        // a fixed function of token and password.
        assertFalse(Arrays.equals(first, second));
        for (byte[] protectedToken : new byte[][] { first, second })
        {
            // Slides an 8-byte window over every offset, from 0 to length minus 8; since the token
            // is one byte value, no 8 plain bytes in a row may appear anywhere.
            for (int i = 0; i + 8 <= protectedToken.length; i++)
            {
                assertFalse(Arrays.equals(Arrays.copyOf(token, 8), Arrays.copyOfRange(protectedToken, i, i + 8)));
            }
        }
    }
}
