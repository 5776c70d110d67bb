/*
 * Stand-in for the maker's security utility library (not served): one DER
 * encoded value. Bouncy Castle's ASN.1 classes do the DER work.
 */
package com.ibm.security.util;

import java.io.IOException;

import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;

public class DerValue
{
    private final ASN1Primitive value;
    private final byte[] encoded;
    private DerInputStream data;

    public DerValue(byte[] encoded) throws IOException
    {
        try
        {
            this.value = ASN1Primitive.fromByteArray(encoded);
        }
        catch (RuntimeException e)
        {
            throw new IOException("Not a DER value: " + e.getMessage(), e);
        }
        if (value == null) throw new IOException("Not a DER value");
        this.encoded = encoded.clone();
    }

    DerValue(ASN1Primitive value) throws IOException
    {
        this.value = value;
        this.encoded = value.getEncoded("DER");
    }

    public byte getTag()
    {
        return encoded[0];
    }

    /** The fields of a constructed value, read one after the other; the same stream at each call. */
    public DerInputStream getData()
    {
        if (data == null)
        {
            // Only a SEQUENCE gives fields in this stub, and any other value gives an empty
            // stream; the library reads the contents of every value.
            data = new DerInputStream(value instanceof ASN1Sequence ? ((ASN1Sequence) value).toArray() : new ASN1Primitive[0]);
        }
        return data;
    }

    /** The value's DER encoding. */
    public byte[] toByteArray()
    {
        return encoded.clone();
    }
}
