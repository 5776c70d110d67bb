/*
 * Stand-in for the maker's security utility library (not served): an X.509
 * AlgorithmIdentifier. Bouncy Castle's ASN.1 classes do the DER work; the name
 * of the algorithm is the one the JDK's SUN or SunJCE provider gives its OID.
 */
package com.ibm.security.x509;

import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;
import java.security.Provider;
import java.security.Security;

import org.bouncycastle.asn1.x509.AlgorithmIdentifier;

public class AlgorithmId
{
    private final AlgorithmIdentifier identifier;

    private AlgorithmId(AlgorithmIdentifier identifier)
    {
        this.identifier = identifier;
    }

    public static AlgorithmId parse(DerValue value) throws IOException
    {
        try
        {
            return new AlgorithmId(AlgorithmIdentifier.getInstance(value.toByteArray()));
        }
        catch (IllegalArgumentException e)
        {
            throw new IOException("Not an AlgorithmIdentifier", e);
        }
    }

    public void encode(DerOutputStream out) throws IOException
    {
        out.write(identifier.getEncoded("DER"));
    }

    /** The JDK's name of the algorithm, or its OID when the JDK has none. */
    public String getName()
    {
        String oid = identifier.getAlgorithm().getId();
        // Only digest and Mac OIDs get a name in this stub, and others, such as signature OIDs,
        // come back as the dotted OID, which the library names.
        String[][] lookups = { { "SUN", "MessageDigest" }, { "SunJCE", "Mac" } };
        for (String[] lookup : lookups)
        {
            Provider provider = Security.getProvider(lookup[0]);
            Provider.Service service = provider == null ? null : provider.getService(lookup[1], oid);
            if (service != null) return service.getAlgorithm();
        }
        return oid;
    }

    public String toString()
    {
        return getName();
    }
}
