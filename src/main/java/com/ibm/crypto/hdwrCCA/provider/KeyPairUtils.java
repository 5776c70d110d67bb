/*
 * Makes coprocessor-held key pairs as a stateful helper. The setup methods record the key size,
 * clear token, attributes and label, and a generator fills the clear pair. prepareKey turns the
 * clear values into an external token, completeKey imports it and wraps the result as an RSA or
 * DSA private key, and toKeyPair rebuilds the public key from the coprocessor's token and drops
 * the clear pair. The clear pair must be set before prepareKey, and before completeKey when the
 * attributes are DSA ones, because both read it.
 */
package com.ibm.crypto.hdwrCCA.provider;

import java.io.ByteArrayOutputStream;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.ProviderException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.interfaces.DSAPublicKey;
import java.security.spec.DSAParameterSpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;

/**
 * Makes RSA and DSA key pairs whose private keys live in the coprocessor, and
 * imports clear keys into it. Key material may come from the JDK's generators;
 * it becomes a coprocessor key only through the build and import verbs: the
 * clear key values (the X.509 public key, then the PKCS#8 private key) are
 * built into an external key token, which is imported as an internal token,
 * and kept under a label when one is given.
 */
final class KeyPairUtils
{
    private static final int DEFAULT_RSA_KEY_SIZE = 2048;
    /**
     * The size of the output buffer the import verb writes an unlabelled internal token into; the
     * result is then trimmed to the length the verb reports.
     */
    private static final int TOKEN_BUFFER_SIZE = 4096;

    private int keySize;
    /**
     * A clear key token to import instead of generating a key; null means a new RSA key is
     * generated.
     */
    private byte[] token;
    private HWKeyAttributes attributes;
    private byte[] label;
    /**
     * Holds the clear pair between generation and import; toKeyPair sets it back to null.
     */
    private KeyPair clear;

    /**
     * Sets up an RSA key: its size, a clear key token to import instead of a
     * new key (or <code>null</code>), its attributes and its label.
     */
    void initialize(int keySize, byte[] token, RSAKeyHWAttributes attributes, byte[] label)
    {
        this.keySize = keySize;
        this.token = token;
        this.attributes = attributes;
        this.label = label;
    }

    /** Makes an RSA key pair whose private key the coprocessor holds, under the label if one is given. */
    KeyPair generateKeyPair(byte[] label)
    {
        // The label given here replaces any label set by initialize, even when it is null.
        this.label = label;
        // A given token is imported as it is, and the JDK generator is skipped.
        if (token != null) return toKeyPair(completeKey(token));
        try
        {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA", "SunRsaSign");
            // A key size of zero or less, as when initialize was never called, gives 2048 bits.
            generator.initialize(keySize > 0 ? keySize : DEFAULT_RSA_KEY_SIZE);
            clear = generator.generateKeyPair();
        }
        catch (GeneralSecurityException e)
        {
            throw new ProviderException(e);
        }
        return toKeyPair(completeKey(prepareKey(null)));
    }

    /** Imports an RSA key from its clear parts; the key keeps the clear token as its external key token. */
    PrivateKey generatePrivateHWKey(PublicKey publicKey, PrivateKey privateKey)
    {
        clear = new KeyPair(publicKey, privateKey);
        return completeKey(prepareKey(privateKey));
    }

    /** Generates the clear DSA key material of the given parameters, or of the given size. */
    void generateKeys(int bits, SecureRandom random, DSAKeyHWAttributes attributes, byte[] label, DSAParameterSpec params)
        throws InvalidParameterException
    {
        this.attributes = attributes;
        this.label = label;
        try
        {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("DSA", "SUN");
            if (params != null) generator.initialize(params, random);
            else generator.initialize(bits, random);
            clear = generator.generateKeyPair();
        }
        catch (InvalidAlgorithmParameterException e)
        {
            // This catch must come before the GeneralSecurityException catch, which would
            // otherwise also take it. It turns a refused size or parameter set into the unchecked
            // exception that KeyPairGenerator.initialize declares.
            throw new InvalidParameterException(e.getMessage());
        }
        catch (GeneralSecurityException e)
        {
            throw new ProviderException(e);
        }
    }

    /**
     * Builds the external key token of the given private key, or of the
     * generated one when it is <code>null</code>, with the pair's public key.
     */
    byte[] prepareKey(Key key)
    {
        ByteArrayOutputStream values = new ByteArrayOutputStream();
        // The key values are the X.509 public encoding followed directly by the PKCS#8 private
        // encoding, with no length between them.
        values.writeBytes(clear.getPublic().getEncoded());
        values.writeBytes((key != null ? key : clear.getPrivate()).getEncoded());
        byte[] keyValues = values.toByteArray();
        // The builder gets an empty array with a zero count, then the joined values and their
        // total length. For example, a 294-byte public encoding and a 1218-byte private encoding
        // give 1512.
        return HardwareECKeyCodec.buildKeyToken(new byte[0], new hikmNativeInteger(0),
                                               keyValues, new hikmNativeInteger(keyValues.length));
    }

    /** Imports the external key token and makes the private key of it. */
    HWPrivateKey completeKey(byte[] externalToken)
    {
        // The import runs first, so a refused token throws before any key object is made. With a
        // label, the returned token is the label.
        byte[] keyToken = importToken(externalToken, label);
        try
        {
            // The attributes decide the key type: anything that is not DSA attributes, including
            // null, takes the RSA path.
            if (attributes instanceof DSAKeyHWAttributes)
            {
                // The DSA parameters come from the clear public key, so clear must still be set
                // here.
                return new DSAPrivateHWKey(keyToken, externalToken, ((DSAPublicKey) clear.getPublic()).getParams(),
                                           (DSAKeyHWAttributes) attributes);
            }
            return new RSAPrivateHWKey(keyToken, externalToken, (RSAKeyHWAttributes) attributes);
        }
        catch (InvalidKeyException e)
        {
            throw new ProviderException(e);
        }
    }

    /** Pairs the private key with its public key as the coprocessor gives it back, and drops the clear key. */
    KeyPair toKeyPair(HWPrivateKey privateKey)
    {
        // The clear pair is dropped first, so it is gone even when rebuilding the public key
        // fails.
        clear = null;
        byte[] publicToken = HardwareECKeyCodec.extractPublicKeyToken(privateKey.getToken());
        // The section length is read big-endian from bytes 10 and 11, and the X.509 bytes run from
        // byte 16 to the section's end at 8 plus that length. For example, a length of 302 gives
        // bytes 16 to 309, which is 294 bytes.
        int sectionLength = ((publicToken[10] & 0xFF) << 8) | (publicToken[11] & 0xFF);
        byte[] x509 = Arrays.copyOfRange(publicToken, 16, 8 + sectionLength);
        try
        {
            // RSA keys get this provider's RSAPublicKey; every other key is decoded by the SUN DSA
            // factory.
            PublicKey publicKey = privateKey instanceof RSAPrivateHWKey ? new RSAPublicKey(x509)
                : KeyFactory.getInstance("DSA", "SUN").generatePublic(new X509EncodedKeySpec(x509));
            return new KeyPair(publicKey, privateKey);
        }
        catch (GeneralSecurityException e)
        {
            throw new ProviderException(e);
        }
    }

    /** Imports an external (clear) key token and returns the internal token. */
    byte[] importExternalToken(byte[] externalToken)
    {
        return importToken(externalToken, null);
    }

    /** Runs the import verb; with a label the key is kept under it and the label comes back. */
    private static byte[] importToken(byte[] externalToken, byte[] label)
    {
        hikmNativeInteger returnCode = new hikmNativeInteger(0);
        hikmNativeInteger reasonCode = new hikmNativeInteger(0);
        // With a label, the verb writes into a copy of it, so the caller's array is left as it
        // was; without one, it gets a fresh buffer.
        byte[] target = label != null ? label.clone() : new byte[TOKEN_BUFFER_SIZE];
        hikmNativeInteger targetLength = new hikmNativeInteger(target.length);
        new HIKM().CSNDPKIJ(returnCode, reasonCode, new hikmNativeInteger(0), new byte[0],
                            new hikmNativeInteger(0), new byte[0],
                            new hikmNativeInteger(externalToken.length), externalToken.clone(),
                            new byte[0], targetLength, target);
        if (returnCode.getValue() != 0)
        {
            throw new JCECCARuntimeException(1, "CSNDPKIJ", "the key token was not imported",
                                             returnCode.getValue(), reasonCode.getValue());
        }
        // Keeps only as many bytes as the verb reported, e.g. 812 of the 4096-byte buffer.
        return Arrays.copyOf(target, targetLength.getValue());
    }
}
