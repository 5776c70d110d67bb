/*
 * Finds a certificate path from a target certificate to a self-signed certificate in the same
 * list, by running the JDK's PKIX builder with every self-signed member as a trust anchor. build
 * must be called first; until it succeeds both getters return null, and a later build replaces
 * both results.
 */
package com.ibm.crypto.hdwrCCA.provider;

import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.cert.CertPathBuilder;
import java.security.cert.CertStore;
import java.security.cert.CertificateException;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.PKIXCertPathBuilderResult;
import java.security.cert.TrustAnchor;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Builds the certificate chain of a certificate from a set of certificates,
 * up to one of their self-signed roots, with the JDK's PKIX path builder.
 */
class CertChainBuilder
{
    private List chain;
    private X509Certificate anchor;

    /**
     * Builds the chain of <code>cert</code> from <code>certs</code>.
     *
     * @exception InvalidAlgorithmParameterException if <code>certs</code> holds no self-signed certificate.
     * @exception CertificateException if no chain leads from <code>cert</code> to a self-signed one.
     */
    void build(X509Certificate cert, List certs) throws CertificateException, InvalidAlgorithmParameterException
    {
        Set<TrustAnchor> anchors = new HashSet<>();
        for (Object o : certs)
        {
            X509Certificate c = (X509Certificate) o;
            // Self-signed here means only that subject and issuer names are equal; an element that
            // is not an X509Certificate fails the cast.
            if (c.getSubjectX500Principal().equals(c.getIssuerX500Principal())) anchors.add(new TrustAnchor(c, null));
        }
        X509CertSelector target = new X509CertSelector();
        target.setCertificate(cert);
        // This constructor is outside the try, so an empty anchor set reaches the caller as
        // InvalidAlgorithmParameterException, unwrapped.
        PKIXBuilderParameters params = new PKIXBuilderParameters(anchors, target);
        // Without this the builder would need revocation data for each certificate on the path.
        params.setRevocationEnabled(false);
        try
        {
            // The whole input list, target included, is the store the builder searches for
            // intermediates.
            params.addCertStore(CertStore.getInstance("Collection", new CollectionCertStoreParameters(certs), "SUN"));
            PKIXCertPathBuilderResult result = (PKIXCertPathBuilderResult) CertPathBuilder.getInstance("PKIX", "SUN").build(params);
            chain = result.getCertPath().getCertificates();
            anchor = result.getTrustAnchor().getTrustedCert();
        }
        catch (GeneralSecurityException e)
        {
            // Any other store or builder failure, including no path found, becomes a
            // CertificateException that keeps the cause.
            throw new CertificateException(e.getMessage(), e);
        }
    }

    /** Returns the path from the certificate up, without the root. */
    List getChain()
    {
        // The path from the PKIX result starts at the target and leaves out the anchor.
        return chain;
    }

    /** Returns the self-signed root the chain reached. */
    X509Certificate getAnchorCertificate()
    {
        return anchor;
    }
}
