/*
 * A plain serializable holder with package fields. The fixed serialVersionUID keeps written
 * entries readable for as long as the fields stay the same.
 */
package com.ibm.crypto.hdwrCCA.provider;

import java.io.Serializable;
import java.security.cert.Certificate;
import java.util.Date;

/**
 * A key ring entry of a trusted certificate, as the key ring stream writes it.
 */
class TrustedCertEntryRACF implements Serializable
{
    private static final long serialVersionUID = 1L;

    String alias;
    String certOwner;
    Date date;
    Certificate cert;
}
