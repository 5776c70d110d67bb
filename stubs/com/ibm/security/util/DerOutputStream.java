/*
 * Stand-in for the maker's security utility library (not served): writes DER
 * values. Bouncy Castle's ASN.1 classes encode them.
 */
package com.ibm.security.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;

import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.DEROctetString;

public class DerOutputStream extends ByteArrayOutputStream
{
    public void putOctetString(byte[] octets) throws IOException
    {
        write(new DEROctetString(octets).getEncoded());
    }

    public void putInteger(BigInteger value) throws IOException
    {
        write(new ASN1Integer(value).getEncoded());
    }

    /** Writes the contents of <code>out</code> as one value with the given tag. */
    public void write(byte tag, DerOutputStream out) throws IOException
    {
        byte[] contents = out.toByteArray();
        write(tag);
        if (contents.length < 0x80)
        {
            write(contents.length);
        }
        else
        {
            byte[] length = BigInteger.valueOf(contents.length).toByteArray();
            int start = length[0] == 0 ? 1 : 0;
            write(0x80 | (length.length - start));
            write(length, start, length.length - start);
        }
        write(contents);
    }
}
