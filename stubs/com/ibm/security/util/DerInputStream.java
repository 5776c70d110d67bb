/*
 * Stand-in for the maker's security utility library (not served): the fields
 * of a DER value, read in order. Bouncy Castle's ASN.1 classes do the DER work.
 */
package com.ibm.security.util;

import java.io.IOException;
import java.math.BigInteger;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1OctetString;

public class DerInputStream
{
    private final ASN1Encodable[] fields;
    private int next;

    DerInputStream(ASN1Encodable[] fields)
    {
        this.fields = fields;
    }

    /** Goes back to the first field. */
    public void reset()
    {
        next = 0;
    }

    /** The number of encoded bytes left. */
    public int available() throws IOException
    {
        int left = 0;
        for (int i = next; i < fields.length; i++)
        {
            left += fields[i].toASN1Primitive().getEncoded("DER").length;
        }
        return left;
    }

    public byte[] getOctetString() throws IOException
    {
        ASN1Encodable field = nextField();
        if (!(field instanceof ASN1OctetString)) throw new IOException("Not an OCTET STRING");
        return ((ASN1OctetString) field).getOctets();
    }

    public BigInteger getInteger() throws IOException
    {
        ASN1Encodable field = nextField();
        if (!(field instanceof ASN1Integer)) throw new IOException("Not an INTEGER");
        return ((ASN1Integer) field).getValue();
    }

    public DerValue getDerValue() throws IOException
    {
        return new DerValue(nextField().toASN1Primitive());
    }

    private ASN1Encodable nextField() throws IOException
    {
        if (next >= fields.length) throw new IOException("No more fields");
        return fields[next++];
    }
}
