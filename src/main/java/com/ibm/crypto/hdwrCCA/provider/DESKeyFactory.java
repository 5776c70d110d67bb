package com.ibm.crypto.hdwrCCA.provider;

import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactorySpi;
import javax.crypto.spec.SecretKeySpec;

final public class DESKeyFactory
    extends SecretKeyFactorySpi
{
    private static Debug debug;
    private static String className;


    public DESKeyFactory()
    {
        if (DESKeyFactory.debug != null)
            DESKeyFactory.debug.entry(Debug.TYPE_FINE, DESKeyFactory.className,
                                      strings[32]);
        IBMJCECCA.h();
        if (DESKeyFactory.debug != null)
            DESKeyFactory.debug.exit(Debug.TYPE_FINE, DESKeyFactory.className,
                                     strings[31]);
    }


    @Override
    protected SecretKey engineTranslateKey(SecretKey paramKey)
        throws InvalidKeyException
    {
        if (DESKeyFactory.debug != null)
        {
            DESKeyFactory.debug.entry(Debug.TYPE_FINE, DESKeyFactory.className,
                                      strings[25], paramKey);
        }
        try
        {
            if (paramKey == null || !paramKey.getAlgorithm().equalsIgnoreCase(strings[30]) || !paramKey.getFormat().equalsIgnoreCase(strings[28]))
            {
                if (DESKeyFactory.debug != null)
                    DESKeyFactory.debug.text(Debug.TYPE_PUBLIC, DESKeyFactory.className,
                                             strings[23], strings[20]);
                throw new InvalidKeyException(strings[27]);
            }
            if (!(paramKey instanceof DESKey))
            {
                javax.crypto.spec.DESKeySpec  localDESKeySpec;
                localDESKeySpec = (javax.crypto.spec.DESKeySpec)
                    engineGetKeySpec(paramKey, 
                                     javax.crypto.spec.DESKeySpec.class);
                if (DESKeyFactory.debug != null)
                {
                    DESKeyFactory.debug.exit(Debug.TYPE_FINE,
                                             DESKeyFactory.className,
                                             strings[26], 
                                             engineGenerateSecret(localDESKeySpec));
                }
                return engineGenerateSecret(localDESKeySpec);
            } // if (!(paramKey instanceof DESKey))
            if (DESKeyFactory.debug != null)
                DESKeyFactory.debug.exit(Debug.TYPE_FINE, DESKeyFactory.className,
                                         strings[22], paramKey);
            return paramKey;
        } // try
        catch (java.security.spec.InvalidKeySpecException localInvalidKeySpecException)
        {
            if (DESKeyFactory.debug != null)
                DESKeyFactory.debug.text(Debug.TYPE_PUBLIC, DESKeyFactory.className,
                                         strings[24], strings[29]);
            throw new InvalidKeyException(strings[21]);
        }
    } // engineTranslateKey


    @Override
    protected KeySpec engineGetKeySpec(SecretKey paramKey,
                                       java.lang.Class paramClass)
        throws InvalidKeySpecException
    {
        DESKeySpec     key1 = null;
        java.lang.Class localClass;
        java.lang.String str;
        if (DESKeyFactory.debug != null)
        {
            DESKeyFactory.debug.entry(Debug.TYPE_FINE, DESKeyFactory.className,
                                      strings[9], paramKey, paramClass);
        }
        try
        {
            if (paramKey == null || !(paramKey instanceof SecretKey) || !paramKey.getAlgorithm().equalsIgnoreCase(strings[10]))
            {
                if (DESKeyFactory.debug != null)
                    DESKeyFactory.debug.text(Debug.TYPE_PUBLIC, DESKeyFactory.className,
                                             strings[18], strings[0]);
                throw new java.security.spec.InvalidKeySpecException(strings[12]);
            } // if (paramKey ==
            localClass = Class.forName(strings[6]);
            str = paramKey.getFormat();
            if (paramClass != null && localClass.isAssignableFrom(paramClass))
            {
                if (strings[15].equalsIgnoreCase(str) || strings[14].equalsIgnoreCase(str) || strings[2].equalsIgnoreCase(str))
                {
                    if (DESKeyFactory.debug != null)
                        DESKeyFactory.debug.exit(Debug.TYPE_FINE, DESKeyFactory.className,
                                                 strings[3]);
                    key1 = new DESKeySpec(paramKey.getEncoded(), str);
                }
                else
                {
                    if (DESKeyFactory.debug != null)
                        DESKeyFactory.debug.text(Debug.TYPE_PUBLIC, DESKeyFactory.className,
                                                 strings[7], strings[19]);
                    throw new java.security.spec.InvalidKeySpecException(strings[1]);
                }
            }
            else
            {
                if (DESKeyFactory.debug != null)
                    DESKeyFactory.debug.text(Debug.TYPE_PUBLIC, DESKeyFactory.className,
                                             strings[4], strings[16]);
                throw new java.security.spec.InvalidKeySpecException(strings[13]);
            }
        } // try
        catch (java.security.InvalidKeyException localInvalidKeyException)
        {
            if (DESKeyFactory.debug != null)
                DESKeyFactory.debug.exception(Debug.TYPE_PUBLIC, DESKeyFactory.className,
                                              strings[17], localInvalidKeyException);
            throw new java.security.spec.InvalidKeySpecException(strings[8]);
        }
        catch (java.lang.ClassNotFoundException localClassNotFoundException)
        {
            if (DESKeyFactory.debug != null)
                DESKeyFactory.debug.exception(Debug.TYPE_PUBLIC, DESKeyFactory.className,
                                              strings[5], localClassNotFoundException);
            throw new java.security.spec.InvalidKeySpecException(strings[11] +
                 localClassNotFoundException.getMessage());
        }
        return key1;
    } // engineGetKeySpec


    @Override
    protected SecretKey engineGenerateSecret(KeySpec paramKeySpec)
        throws InvalidKeySpecException
    {
        DESKey key1 = null;
        if (DESKeyFactory.debug != null)
        {
            DESKeyFactory.debug.entry(Debug.TYPE_FINE, DESKeyFactory.className,
                                      strings[33], paramKeySpec);
        }
        if (paramKeySpec != null
            && (paramKeySpec instanceof DESKeySpec || paramKeySpec instanceof javax.crypto.spec.DESKeySpec || paramKeySpec instanceof SecretKeySpec || paramKeySpec instanceof KeyLabelKeySpec))
        {
            try
            {
                if (paramKeySpec instanceof SecretKeySpec)
                {
                    SecretKeySpec      localSecretKeySpec;
                    byte[]             arrayOfByte;
                    localSecretKeySpec = (SecretKeySpec)
                        paramKeySpec;
                    arrayOfByte = localSecretKeySpec.getEncoded();

                    javax.crypto.spec.DESKeySpec    localDESKeySpec;
                    localDESKeySpec = new javax.crypto.spec.DESKeySpec(arrayOfByte);
                    key1 = new DESKey(localDESKeySpec.getKey());
                }
                else if (paramKeySpec instanceof KeyLabelKeySpec)
                {
                    KeyLabelKeySpec   localKeyLabelKeySpec;
                    localKeyLabelKeySpec = (KeyLabelKeySpec)
                        paramKeySpec;
                    key1 = new DESKey(strings[35],
                                      localKeyLabelKeySpec.getLabelBytes());
                }
                else if (paramKeySpec instanceof DESKeySpec)
                {
                    DESKeySpec        localDESKeySpec;
                    localDESKeySpec = (DESKeySpec)
                        paramKeySpec;
                    key1 = new DESKey(localDESKeySpec.getType(),
                                      localDESKeySpec.getKey());
                }
                else
                {
                    javax.crypto.spec.DESKeySpec    localDESKeySpec;
                    localDESKeySpec = (javax.crypto.spec.DESKeySpec)
                        paramKeySpec;
                    key1 = new DESKey(localDESKeySpec.getKey());
                }
            } // try
            catch (java.security.InvalidKeyException localInvalidKeyException)
            {
                if (DESKeyFactory.debug != null)
                    DESKeyFactory.debug.exception(Debug.TYPE_PUBLIC, DESKeyFactory.className,
                                                  strings[38], localInvalidKeyException);
                throw new InvalidKeySpecException(localInvalidKeyException.getMessage(), localInvalidKeyException);
            }
            if (DESKeyFactory.debug != null)
                DESKeyFactory.debug.exit(Debug.TYPE_FINE, DESKeyFactory.className,
                                         strings[34], key1);
        }
        else
        {
            if (DESKeyFactory.debug != null)
                DESKeyFactory.debug.text(Debug.TYPE_PUBLIC, DESKeyFactory.className,
                                         strings[37], strings[39]);
            throw new java.security.spec.InvalidKeySpecException(strings[36]);
        }
        return key1;
    } // engineGenerateSecret


    private static final String[] strings;
    // Decodes the obfuscated string table, then the debug name and class name
    static {
        String[] result = new String[40];
        String[] encoded = {
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", ""
        };
        for (int index = 0; index < result.length; index++)
            result[index] = decode(encoded[index]);
        strings = result;
        DESKeyFactory.debug = Debug.getInstance(decode(""));
        DESKeyFactory.className = decode("");
    }

    // XOR-decodes a string
    private static String decode(String value) {
        char[] valueChars = value.toCharArray();
        int i = 0;
        char c;
        while (i < valueChars.length) {
            c = valueChars[i];
            switch (i % 5) {
            case 0:
                c ^= 22;
                break;
            case 1:
                c ^= 112;
                break;
            case 2:
                c ^= 101;
                break;
            case 3:
                c ^= 39;
                break;
            default:
                c ^= 41;
                break;
            }
            valueChars[i] = c;
            i++;
        }
        return new String(valueChars).intern();
    }
} // class DESKeyFactory
