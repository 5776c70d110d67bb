/*
 * Holds a copy of the password and hands out a fresh copy each time, so neither side can change
 * the other's array; a null password stays null.
 */
package com.ibm.crypto.hdwrCCA.provider;

import java.security.spec.KeySpec;

/**
 * A password, as a PKCS #5 key spec.
 */
public class PKCS5KeySpec implements KeySpec
{
    private final char[] password;

    public PKCS5KeySpec(char[] password)
    {
        this.password = password == null ? null : password.clone();
    }

    public char[] getPassword()
    {
        return password == null ? null : password.clone();
    }
}
