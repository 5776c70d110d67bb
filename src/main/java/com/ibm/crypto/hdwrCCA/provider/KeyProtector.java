/*
 * Enciphers key material under a password with SunJCE's PBES2 cipher, using a fresh 16-byte salt
 * and IV on each call. Both are put in front of the ciphertext so they can be read back. The
 * iteration count is not written out, so whatever deciphers the output must use the same count.
 */
package com.ibm.crypto.hdwrCCA.provider;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

/**
 * Protects key material under a password: it is enciphered with a key made
 * from the password and a fresh salt (PBES2 with HMAC-SHA256 and AES-256 from
 * SunJCE). The output is the salt, the IV, then the enciphered bytes.
 */
class KeyProtector
{
    private static final String ALGORITHM = "PBEWithHmacSHA256AndAES_256";
    private static final int ITERATIONS = 10000;

    private final char[] password;

    KeyProtector(char[] password)
    {
        // The password is copied so that clearing the caller's array later does not change the
        // password used here.
        this.password = password.clone();
    }

    byte[] protect(byte[] plain) throws GeneralSecurityException
    {
        SecureRandom random = new SecureRandom();
        byte[] salt = new byte[16];
        byte[] iv = new byte[16];
        random.nextBytes(salt);
        random.nextBytes(iv);
        Cipher cipher = Cipher.getInstance(ALGORITHM, "SunJCE");
        cipher.init(Cipher.ENCRYPT_MODE,
                    SecretKeyFactory.getInstance(ALGORITHM, "SunJCE").generateSecret(new PBEKeySpec(password)),
                    new PBEParameterSpec(salt, ITERATIONS, new IvParameterSpec(iv)));
        byte[] enciphered = cipher.doFinal(plain);
        // The output is 32 bytes plus the ciphertext. For example, 40 bytes of input pad to 48
        // under the cipher's CBC padding, giving 80 bytes.
        byte[] out = new byte[salt.length + iv.length + enciphered.length];
        System.arraycopy(salt, 0, out, 0, salt.length);
        System.arraycopy(iv, 0, out, salt.length, iv.length);
        System.arraycopy(enciphered, 0, out, salt.length + iv.length, enciphered.length);
        return out;
    }
}
