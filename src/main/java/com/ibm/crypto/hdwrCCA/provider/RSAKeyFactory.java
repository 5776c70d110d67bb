package com.ibm.crypto.hdwrCCA.provider;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyFactorySpi;
import java.security.KeyPair;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAPrivateCrtKeySpec;
import java.security.spec.RSAPrivateKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.security.spec.X509EncodedKeySpec;

public final class RSAKeyFactory extends KeyFactorySpi
{
    static private Debug debug = null;

    static private String className = null;

    private static final String[] decodedStrings;
    static
    {
        String[] encoded = {
            "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", ""
        };
        String[] table = new String[81];
        for (int idx = 0; idx < table.length; idx++)
            table[idx] = decode(encoded[idx]);
        decodedStrings = table;
        debug = Debug.getInstance(decode(""));
        className = decode("");
    }

    // Strings are stored XOR-encoded with a five-value repeating key.
    private static String decode(String encoded)
    {
        char[] string = encoded.toCharArray();
        int len = string.length;
        int i = 0;
        while (i < len)
        {
            int key;
            switch (i % 5)
            {
                case 0:
                    key = 127;
                    break;
                case 1:
                    key = 64;
                    break;
                case 2:
                    key = 25;
                    break;
                case 3:
                    key = 83;
                    break;
                default:
                    key = 50;
            }
            string[i] = (char)(string[i] ^ key);
            ++i;
        }
        return new String(string).intern();
    }

    /**
     * Generates a public key object from the provided key specification (key material).
     * The RSAPublicKeySpec, KeyLabelKeySpec or X509EncodedKeySpec can be used to specify the key material to create the RSA Public Key object.
     * The RSAPublicKeySpec is used to specify the key parts - the modulus and the public exponent.
     * The X509EncodedKeySpec is used for the DER encoded public key.
     * @param keySpec The specification (key material) of the public key.
     * @return The public key object.
     * @throws InvalidKeySpecException If the key could not be created or the key specification given is not supported.
     */
    @Override
    protected PublicKey engineGeneratePublic(KeySpec keySpec) throws InvalidKeySpecException
    {
        if (debug != null)
            debug.entry(Debug.TYPE_FINE, className, decodedStrings[51], keySpec);

        try
        {
            //If this is a request for a public (S/W) key then return that.
            if (keySpec instanceof RSAPublicKeySpec)
            {
                RSAPublicKeySpec rsaPublicKeySpec = (RSAPublicKeySpec)keySpec;
                RSAPublicKey rsaPublicKey = new RSAPublicKey(rsaPublicKeySpec.getModulus(), rsaPublicKeySpec.getPublicExponent());
                if (debug != null)
                    debug.exit(Debug.TYPE_FINE, className, decodedStrings[47], rsaPublicKey);
                return rsaPublicKey;
            } else
            //If we have a label supplied then create new HW KeyPair and return the public key incorporated in that.
            if (keySpec instanceof KeyLabelKeySpec)
            {
                KeyPairUtils kpu = new KeyPairUtils();
                RSAKeyHWAttributes keyAttributes = new RSAKeyHWAttributes((byte)0, (byte)4);
                byte[] labelBytes = ((KeyLabelKeySpec)keySpec).getLabelBytes();
                byte[] label = null;
                try {
                    // Re-encode the label; it stays null if an encoding is not supported.
                    label = (new String(labelBytes, decodedStrings[48])).getBytes(decodedStrings[59]);
                } catch(UnsupportedEncodingException e) {}
                // The token is passed as null.
                kpu.initialize(0, /*token*/null, keyAttributes, label);
                if (debug != null)
                    try {
                        debug.text(Debug.TYPE_PUBLIC, className, decodedStrings[50], decodedStrings[60]+(new String(label, decodedStrings[62])));
                    } catch(UnsupportedEncodingException e) {/*The label cannot be printed*/}
                KeyPair kp = kpu.generateKeyPair(label);
                if (debug != null)
                    debug.exit(Debug.TYPE_FINE, className, decodedStrings[56], kp.getPublic());
                return kp.getPublic();
            } else
            //If this is an x.509 public key in DER format.
            if (keySpec instanceof X509EncodedKeySpec)
            {
                RSAPublicKey rsaPublicKey = new RSAPublicKey(((X509EncodedKeySpec)keySpec).getEncoded());
                if (debug != null)
                    debug.exit(Debug.TYPE_FINE, className, decodedStrings[55], rsaPublicKey);
                return rsaPublicKey;
            }

            if (debug != null)
            {
                debug.text(Debug.TYPE_PUBLIC, className, decodedStrings[52], decodedStrings[57]);
                debug.exit(Debug.TYPE_FINE, className, decodedStrings[49]);
            }
            throw new InvalidKeySpecException(decodedStrings[53]);
        } catch(InvalidKeyException ike)
        {
            if (debug != null)
            {
                debug.exception(Debug.TYPE_PUBLIC, className, decodedStrings[58], ike);
                debug.exit(Debug.TYPE_FINE, className, decodedStrings[54]);
            }
            throw new InvalidKeySpecException(decodedStrings[61]+ike.getMessage());
        }
    }

    /**
     * Generates a private key object from the provided key specification (key material).
     * The RSAPrivateCrtKeySpec, RSAPrivateKeySpec or PKCS8EncodedKeySpec key materials are loaded into the HW space and used to create the RSA Private HW Key.
     * An RSAPrivateHWKeySpec or KeyLabelKeySpec can be used to specify a key in the HW space.
     * @param keySpec The specification (key material) of the private key.
     * @return The private key object.
     * @throws InvalidKeySpecException If the key could not be created or the key specification given is not supported.
     */
    @Override
    protected PrivateKey engineGeneratePrivate(KeySpec keySpec) throws InvalidKeySpecException
    {
        if (debug != null)
            debug.entry(Debug.TYPE_FINE, className, decodedStrings[18], keySpec);
        if ((keySpec instanceof RSAPrivateCrtKeySpec) || (keySpec instanceof RSAPrivateKeySpec))
            try {
            BigInteger n = null, e = null;
            if (keySpec instanceof RSAPrivateCrtKeySpec)
            {
                if (debug != null)
                    debug.text(Debug.TYPE_PUBLIC, className, decodedStrings[22], decodedStrings[2]);

                n = ((RSAPrivateCrtKeySpec)keySpec).getModulus();
                // Create the public key from the modulus and the public exponent.
                KeyFactory kf = KeyFactory.getInstance(decodedStrings[6], decodedStrings[5]);
                PublicKey publicKey = kf.generatePublic(new RSAPublicKeySpec(((RSAPrivateCrtKeySpec)keySpec).getModulus(), ((RSAPrivateCrtKeySpec)keySpec).getPublicExponent()));
                // Now generate the real private key.
                PrivateKey privateKey = kf.generatePrivate(keySpec);
                // Get the proper key pair utilities class.
                KeyPairUtils keyPairUtils = new KeyPairUtils();
                // Get the bit string size of the modulus.
                byte[] nBytes = n.toByteArray();
                int size = 0;
                if (nBytes[0] > 0x7F)
                {
                    size = nBytes.length * 8;
                } else
                {
                    size = n.bitLength();
                }
                // The token and the label are passed as null.
                keyPairUtils.initialize(size, /*token*/null, new RSAKeyHWAttributes((byte)2, (byte)4), /*label*/null);
                // Create the HW private key from the key parts.
                return (RSAPrivateHWKey)keyPairUtils.generatePrivateHWKey(publicKey, privateKey);
            }
            // Only the modulus and the private exponent are given.
            else
            {
                if (debug != null)
                    debug.text(Debug.TYPE_PUBLIC, className, decodedStrings[36], decodedStrings[34]);
                n = ((RSAPrivateKeySpec)keySpec).getModulus();
                // The standard public exponent is 65537 (0x010001h)
                e = BigInteger.valueOf(65537L);
                KeyFactory kf = KeyFactory.getInstance(decodedStrings[38], decodedStrings[4]);
                PublicKey publicKey = kf.generatePublic(new RSAPublicKeySpec(((RSAPrivateKeySpec)keySpec).getModulus(), e));
                PrivateKey privateKey = kf.generatePrivate(keySpec);
                // Get the proper key pair utilities class.
                KeyPairUtils keyPairUtils = new KeyPairUtils();
                // Get the bit string size of the modulus.
                byte[] nBytes = n.toByteArray();
                int size = 0;
                if (nBytes[0] > 0x7F)
                {
                    size = nBytes.length * 8;
                } else
                {
                    size = n.bitLength();
                }
                // The token and the label are passed as null.
                keyPairUtils.initialize(size, /*token*/null, new RSAKeyHWAttributes((byte)2, (byte)4), /*label*/null);
                // Create the HW private key from the key parts.
                return (RSAPrivateHWKey)keyPairUtils.generatePrivateHWKey(publicKey, privateKey);
            }
        } catch (NoSuchAlgorithmException nsae)
        {
            if (debug != null)
                debug.exception(Debug.TYPE_PUBLIC, className, decodedStrings[31], nsae);
            throw new InvalidKeySpecException(decodedStrings[27]+nsae.getMessage());
        } catch (NoSuchProviderException nspe)
        {
            if (debug != null)
                debug.exception(Debug.TYPE_PUBLIC, className, decodedStrings[13], nspe);
            throw new InvalidKeySpecException(decodedStrings[25]+nspe.getMessage());
        }
        if (keySpec instanceof RSAPrivateHWKeySpec)
        {
            if (debug != null)
                debug.text(Debug.TYPE_PUBLIC, className, decodedStrings[28], decodedStrings[30]);
            try {
            return new RSAPrivateHWKey(((RSAPrivateHWKeySpec)keySpec).getToken(), ((RSAPrivateHWKeySpec)keySpec).getAttributes());
            } catch (InvalidKeyException ike)
            {
                if (debug != null)
                    debug.exception(Debug.TYPE_PUBLIC, className, decodedStrings[23], ike);
                throw new InvalidKeySpecException(decodedStrings[24]+ike.getMessage());
            }
        }
        // If we have a label supplied then create new HW KeyPair and return the private key incorporated in that.
        else if (keySpec instanceof KeyLabelKeySpec)
        {
            if (debug != null)
                debug.text(Debug.TYPE_PUBLIC, className, decodedStrings[29], decodedStrings[14]);
            KeyPairUtils kpu = new KeyPairUtils();
            RSAKeyHWAttributes attr = new RSAKeyHWAttributes((byte)0, (byte)4);
            byte[] labelBytes = ((KeyLabelKeySpec)keySpec).getLabelBytes();
            byte[] label = null;
            try {
                // Re-encode the label; it stays null if an encoding is not supported.
                label = (new String(labelBytes, decodedStrings[20])).getBytes(decodedStrings[1]);
            } catch(UnsupportedEncodingException e) {}
            // The token is passed as null.
            kpu.initialize(0, /*token*/null, attr, label);
            if (debug != null){
                try{
                debug.text(Debug.TYPE_PUBLIC, className, decodedStrings[3], decodedStrings[37]+(new String(label, decodedStrings[7])));
                } catch(UnsupportedEncodingException e) {/*The label cannot be printed*/}
            }
            // Finally the key pair.
            KeyPair kp = kpu.generateKeyPair(label);
            if (debug != null)
                debug.exit(Debug.TYPE_FINE, className, decodedStrings[8], kp.getPrivate());
            return kp.getPrivate();
        } else
            if (keySpec instanceof PKCS8EncodedKeySpec)
            {
                try {
                KeyFactory kf = KeyFactory.getInstance(decodedStrings[21], decodedStrings[12]);
                // Decode the private key to get its modulus and exponent.
                PrivateKey pkcs8PrivateKey = kf.generatePrivate(keySpec);
                BigInteger n = ((RSAPrivateKey)pkcs8PrivateKey).getModulus();
                // The key's own public exponent, else the standard 65537 (0x010001h)
                BigInteger e = pkcs8PrivateKey instanceof RSAPrivateCrtKey ? ((RSAPrivateCrtKey)pkcs8PrivateKey).getPublicExponent() : BigInteger.valueOf(65537L);
                PublicKey publicKey = kf.generatePublic(new RSAPublicKeySpec(n, e));
                // The token and the label are passed as null.
                KeyPairUtils kpu = new KeyPairUtils();
                RSAKeyHWAttributes attributes = new RSAKeyHWAttributes((byte)2, (byte)4);
                kpu.initialize(n.bitLength()/*keysize*/, /*token*/null, attributes, null);
                return (RSAPrivateHWKey)kpu.generatePrivateHWKey(publicKey, pkcs8PrivateKey);

                } catch (NoSuchAlgorithmException nsae)
                {
                    if (debug != null)
                    {
                        debug.text(Debug.TYPE_PUBLIC, className, decodedStrings[17], decodedStrings[32]);
                        debug.exit(Debug.TYPE_FINE, className, decodedStrings[0]);
                    }
                    throw new InvalidKeySpecException(decodedStrings[26]);
                } catch (NoSuchProviderException nspe)
                {
                    if (debug != null)
                    {
                        debug.text(Debug.TYPE_PUBLIC, className, decodedStrings[15], decodedStrings[19]);
                        debug.exit(Debug.TYPE_FINE, className, decodedStrings[10]);
                    }
                    throw new InvalidKeySpecException(decodedStrings[11]);
                }
            }
        if (debug != null)
            debug.text(Debug.TYPE_PUBLIC,  className, decodedStrings[33], decodedStrings[9]);
        if (debug != null)
            debug.exit(Debug.TYPE_FINE, className, decodedStrings[16]);
        throw new InvalidKeySpecException(decodedStrings[35]);
    }

    /**
     * Get the key specification (key material) for the provided key object.
     * For an RSA public key the RSAPublicKeySpec or X509EncodedKeySpec can be used to return the key specification.
     * For an RSA Private HW Key the RSAPrivateHWKeySpec is returned.
     * @param key        The key object of which the specification is required.
     * @param keySpecClass The class with which this is to be represented. This is used to define what type of key specification should be returned.
     * @return The specification (key material) of the key.
     * @throws InvalidKeySpecException If the key or the key specification given is not supported.
     */
    @Override
    protected KeySpec engineGetKeySpec(Key key, Class keySpecClass) throws InvalidKeySpecException
    {
        try{
        if (debug != null)
            debug.entry(Debug.TYPE_FINE, className, decodedStrings[71], new Object[]{key, keySpecClass});

        if (key instanceof java.security.interfaces.RSAPublicKey)
        {
            Class rsaPublicKeySpecClass = Class.forName(decodedStrings[79]);
            Class x509EncodedKeySpecClass = Class.forName(decodedStrings[76]);
            // Check the request types.
            if (rsaPublicKeySpecClass.isAssignableFrom(keySpecClass))
            {
                java.security.interfaces.RSAPublicKey rsaPublicKey = (java.security.interfaces.RSAPublicKey)key;
                RSAPublicKeySpec rsaPublicKeySpec = new RSAPublicKeySpec(rsaPublicKey.getModulus(), rsaPublicKey.getPublicExponent());
                if (debug != null)
                    debug.exit(Debug.TYPE_FINE, className, decodedStrings[66], rsaPublicKeySpec);
                return rsaPublicKeySpec;
            } else
                if (x509EncodedKeySpecClass.isAssignableFrom(keySpecClass))
                {
                    X509EncodedKeySpec x509EncodedKeySpec = new X509EncodedKeySpec(key.getEncoded());
                    if (debug != null)
                        debug.exit(Debug.TYPE_FINE, className, decodedStrings[72], x509EncodedKeySpec);
                    return x509EncodedKeySpec;
                }
            if (debug != null)
                debug.text(Debug.TYPE_PUBLIC, className, decodedStrings[80], decodedStrings[77]);
            throw new InvalidKeySpecException(decodedStrings[69]);
        }

        //The provided key is an opaque token to an HW space key.
        if (key instanceof RSAPrivateHWKey)
        {
            if (!Class.forName(decodedStrings[65]).isAssignableFrom(keySpecClass)) {
                if (debug != null)
                    debug.text(Debug.TYPE_PUBLIC, className, decodedStrings[78], decodedStrings[67]);
                throw new InvalidKeySpecException(decodedStrings[74]);
            }

            RSAPrivateHWKey rsaPrivateHWKey = (RSAPrivateHWKey)key;
            RSAPrivateHWKeySpec rsaPrivateHWKeySpec = new RSAPrivateHWKeySpec(rsaPrivateHWKey.getToken(),
                                rsaPrivateHWKey.getType(), rsaPrivateHWKey.getUsage());
            if (debug != null)
                debug.exit(Debug.TYPE_FINE, className, decodedStrings[75], rsaPrivateHWKeySpec);
            return rsaPrivateHWKeySpec;

        } else {
            if (debug != null)
                debug.text(Debug.TYPE_PUBLIC, className, decodedStrings[68], decodedStrings[63]);
            throw new InvalidKeySpecException(decodedStrings[64]);
        }
        } catch(ClassNotFoundException e) {
            if (debug != null)
                debug.exception(Debug.TYPE_PUBLIC, className, decodedStrings[73], e);
            throw new InvalidKeySpecException(decodedStrings[70]+e.getMessage());
        }
    }

    /**
     * Translate a key object into a corresponding key object of this key factory.
     * Only RSA public keys are supported.
     * @param key The key object to be translated.
     * @return The RSAPublicKey of this provider corresponding to the given key.
     * @throws InvalidKeyException If the key could not be translated to a key of this key factory, which is the case for any key that is not an RSA public key.
     */
    @Override
    protected Key engineTranslateKey(Key key) throws InvalidKeyException
    {
        try{
        if (debug != null)
            debug.entry(Debug.TYPE_FINE, className, decodedStrings[45], key);

        // If it is a supported public key then just return the same public key.
        if (key instanceof java.security.interfaces.RSAPublicKey)
        {
            // Check if it is already in our format.
            if (key instanceof RSAPublicKey)
            {
                if (debug != null)
                    debug.exit(Debug.TYPE_FINE, className, decodedStrings[42], key);
                return key;
            }
            // Else we have to build the RSAPublicKey from the incoming Key
            // (we have n & e so use engineGeneratePublic)
            PublicKey rsaPublicKey = engineGeneratePublic((RSAPublicKeySpec)engineGetKeySpec(key, RSAPublicKeySpec.class));
            if (debug != null)
                debug.exit(Debug.TYPE_FINE, className, decodedStrings[46], rsaPublicKey);
            return rsaPublicKey;
        }
        if (debug != null)
            debug.text(Debug.TYPE_PUBLIC,  className, decodedStrings[41], decodedStrings[43]);
        throw new InvalidKeySpecException(decodedStrings[39]);
        } catch(InvalidKeySpecException ikse)
        {
            if (debug != null)
                debug.exception(Debug.TYPE_PUBLIC, className, decodedStrings[44], ikse);
            throw new InvalidKeyException(decodedStrings[40]+ikse.getMessage());
        }
    }

}
