/*
 * Stand-in for a record of a z/OS security server key ring (the security
 * server is not here): its certificate, usage, owner and private key. The
 * stand-in key ring holds none, so none is ever made.
 */
package com.ibm.crypto.hdwrCCA.provider;

class RACFObject
{
    private byte[] cert;
    private int usage;
    private String certOwner;
    private int keyLength;
    private int keyType;
    private byte[] key;

    byte[] getCert()
    {
        return cert;
    }

    int getUsage()
    {
        return usage;
    }

    String getCertOwner()
    {
        return certOwner;
    }

    int getKeyLength()
    {
        return keyLength;
    }

    int getKeyType()
    {
        return keyType;
    }

    byte[] getKey()
    {
        return key;
    }
}
