/*
 * A plain serializable record whose package-visible fields are set and read directly; nothing here
 * gives defaults, so any field may be null or zero.
 */
package com.ibm.crypto.hdwrCCA.provider;

import java.io.Serializable;
import java.security.cert.Certificate;
import java.util.Date;

/**
 * A key ring entry of a private key held by the coprocessor, as the key ring
 * stream writes it: its tokens and encoded key protected under the password.
 */
class HWKeyEntryRACF implements Serializable
{
    private static final long serialVersionUID = 1L;

    String alias;
    String certOwner;
    Date date;
    Certificate[] chain;
    int keyType;
    byte[] encToken;
    HWKeyAttributes keyAttribs;
    byte[] externalKeyToken;
    byte[] encodedPrivateKey;
}
