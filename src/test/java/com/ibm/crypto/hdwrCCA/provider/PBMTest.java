/*
 * Checks the provider's PBM Mac and PBM AlgorithmParameters engines through the JCA. The Mac's
 * init must refuse a null key, a foreign parameter spec and each bad field of a PBMParameterSpec.
 * The parameters' DER decoding must read a whole four-field sequence before refusing it.
 * BouncyCastle builds the identifiers and DER bytes, and id() re-parses them into the provider's
 * AlgorithmId type that the spec takes.
 */
package com.ibm.crypto.hdwrCCA.provider;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.security.util.DerValue;
import com.ibm.security.x509.AlgorithmId;

import java.io.IOException;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Security;
import java.security.spec.PSSParameterSpec;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.junit.jupiter.api.Test;

class PBMTest
{
    static
    {
        // Other test classes in the same JVM add the provider too, so it is added only when
        // missing; a second addProvider of the same name would just return -1.
        if (Security.getProvider("IBMJCECCA") == null) Security.addProvider(new IBMJCECCA());
    }

    private static final AlgorithmIdentifier SHA1 = new AlgorithmIdentifier(new ASN1ObjectIdentifier("1.3.14.3.2.26"), DERNull.INSTANCE);
    private static final AlgorithmIdentifier HMAC_SHA1 = new AlgorithmIdentifier(new ASN1ObjectIdentifier("1.2.840.113549.2.7"), DERNull.INSTANCE);

    /**
     * Bridges the two ASN.1 libraries: the BouncyCastle identifier is DER-encoded and parsed back
     * as the provider's AlgorithmId.
     */
    private static AlgorithmId id(AlgorithmIdentifier identifier) throws IOException
    {
        return AlgorithmId.parse(new DerValue(identifier.getEncoded()));
    }

    /**
     * Encodes the first fields of the PBM parameter SEQUENCE in their fixed order: salt, one-way
     * function, iteration count, MAC. For example, sequence(3) stops after the count of 1000 and
     * leaves out the MAC.
     */
    private static byte[] sequence(int fields) throws IOException
    {
        ASN1EncodableVector vector = new ASN1EncodableVector();
        Object[] all = { new DEROctetString(new byte[] { 1, 2, 3, 4 }), SHA1, new ASN1Integer(1000), HMAC_SHA1 };
        // fields must be 0 to 4; the array is typed Object, so each entry is cast back to
        // ASN1Encodable.
        for (int i = 0; i < fields; i++) vector.add((org.bouncycastle.asn1.ASN1Encodable) all[i]);
        return new DERSequence(vector).getEncoded();
    }

    @Test
    void macChecksItsKeyAndParameters() throws Exception
    {
        Mac mac = Mac.getInstance("PBM", "IBMJCECCA");
        SecretKeySpec key = new SecretKeySpec("password".getBytes(), "PBM");
        // The same spec is refused on its own at the end of this test, so getting
        // InvalidKeyException here shows the key is checked before the parameters.
        assertThrows(InvalidKeyException.class, () -> mac.init(null, new PBMParameterSpec(new byte[8], id(SHA1), 1, id(HMAC_SHA1))));
        assertThrows(InvalidAlgorithmParameterException.class, () -> mac.init(key, PSSParameterSpec.DEFAULT));
        // Each of the next three specs has exactly one bad field: an empty salt, an iteration
        // count of 0, and a null one-way function.
        assertThrows(InvalidAlgorithmParameterException.class, () -> mac.init(key, new PBMParameterSpec(new byte[0], id(SHA1), 1, id(HMAC_SHA1))));
        assertThrows(InvalidAlgorithmParameterException.class, () -> mac.init(key, new PBMParameterSpec(new byte[8], id(SHA1), 0, id(HMAC_SHA1))));
        assertThrows(InvalidAlgorithmParameterException.class, () -> mac.init(key, new PBMParameterSpec(new byte[8], null, 1, id(HMAC_SHA1))));
        // The one-way function's name is compared with hidden names, so SHA-1 ends there.
        assertThrows(InvalidAlgorithmParameterException.class, () -> mac.init(key, new PBMParameterSpec(new byte[8], id(SHA1), 1, id(HMAC_SHA1))));
    }

    @Test
    void parametersReadTheirFourFieldsBeforeCheckingThem() throws Exception
    {
        // init(byte[]) decodes DER, and every failure comes out as IOException; only the message
        // tells a refused spec apart from bytes that could not be read.
        AlgorithmParameters parameters = AlgorithmParameters.getInstance("PBM", "IBMJCECCA");
        // An OCTET STRING in place of a SEQUENCE fails, and so does an empty SEQUENCE (tag 0x30,
        // length 0).
        assertThrows(IOException.class, () -> parameters.init(new DEROctetString(new byte[4]).getEncoded()));
        assertThrows(IOException.class, () -> parameters.init(new byte[] { 0x30, 0 }));
        IOException threeFields = assertThrows(IOException.class, () -> parameters.init(sequence(3)));
        // With three fields the MAC is missing, so reading fails before any spec check;
        // String.valueOf keeps a null message from throwing.
        assertFalse(String.valueOf(threeFields.getMessage()).contains("InvalidParameterSpecException"));
        // All four fields are read; the check of the SHA-1 name against a hidden one refuses them.
        IOException fourFields = assertThrows(IOException.class, () -> parameters.init(sequence(4)));
        assertTrue(fourFields.getMessage().contains("InvalidParameterSpecException"));
    }
}
