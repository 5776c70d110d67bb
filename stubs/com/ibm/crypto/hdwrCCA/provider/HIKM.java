/*
 * Stand-in for the coprocessor (a device that is not here) and its native
 * bridge: the verbs the provider calls, doing their work with the JDK's crypto.
 *
 * Key tokens: an 8-byte header (0x1E for an external, clear token, 0x1F for an
 * internal one; 0; the token's length in 2 bytes; 4 zero bytes), the private
 * key section (its id, 0, its length in 2 bytes, the private key values) and
 * the public key section (its id, 0, its length in 2 bytes, 4 zero bytes, the
 * public key values). EC keys have sections 0x20 and 0x21: the curve type, 0,
 * the field size (2 bytes), the value's length (2 bytes) and the private value
 * or the uncompressed point. Other keys have sections 0x30 (the PKCS#8 private
 * key) and 0x31 (the X.509 public key). In an internal token the private key
 * values are enciphered under the stand-in's master key (AES key wrap).
 * Internal tokens that a label names are kept in the stand-in's key data set,
 * in memory. Rule arrays are not read.
 */
package com.ibm.crypto.hdwrCCA.provider;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

public class HIKM
{
    static final int REFUSED = 8;
    static final int REASON_BAD_KEY_VALUES = 1;
    static final int REASON_BAD_TOKEN = 2;
    static final int REASON_UNKNOWN_LABEL = 3;
    static final int REASON_BUFFER_TOO_SMALL = 4;

    private static final byte EXTERNAL = 0x1E;
    private static final byte INTERNAL = 0x1F;

    /**
     * A new master key is made in each JVM, so internal tokens and labelled keys last only for one
     * run; CCA keeps its master key in the coprocessor across runs.
     */
    private static final SecretKey MASTER_KEY;
    private static final Map<String, byte[]> KEY_DATA_SET = new ConcurrentHashMap<>();

    static
    {
        try
        {
            KeyGenerator generator = KeyGenerator.getInstance("AES", "SunJCE");
            generator.init(256);
            MASTER_KEY = generator.generateKey();
        }
        catch (GeneralSecurityException e)
        {
            throw new ExceptionInInitializerError(e);
        }
    }

    /** Builds an external key token from key values: EC ones, or an X.509 public key then a PKCS#8 private key. */
    public void CSNDPKBJ(hikmNativeInteger returnCode, hikmNativeInteger reasonCode,
                         hikmNativeInteger exitDataLength, byte[] exitData,
                         hikmNativeInteger ruleArrayCount, byte[] ruleArray,
                         hikmNativeInteger keyValuesLength, byte[] keyValues,
                         hikmNativeInteger privateKeyNameLength, byte[] privateKeyName,
                         hikmNativeInteger associatedDataLength, byte[] associatedData,
                         hikmNativeInteger derivationDataLength, byte[] derivationData,
                         hikmNativeInteger reserved3Length, byte[] reserved3,
                         hikmNativeInteger reserved4Length, byte[] reserved4,
                         hikmNativeInteger reserved5Length, byte[] reserved5,
                         hikmNativeInteger tokenLength, byte[] token)
    {
        byte[] values = input(keyValuesLength, keyValues);
        input(tokenLength, token);
        byte[] built;
        try
        {
            built = values[0] == 0x30 ? buildDer(values) : buildEc(values);
        }
        catch (RuntimeException e)
        {
            refuse(returnCode, reasonCode, REASON_BAD_KEY_VALUES);
            return;
        }
        output(built, tokenLength, token, returnCode, reasonCode);
    }

    /**
     * Imports an external key token: gives back the internal token, or keeps
     * it under the label that the target holds.
     */
    public void CSNDPKIJ(hikmNativeInteger returnCode, hikmNativeInteger reasonCode,
                         hikmNativeInteger exitDataLength, byte[] exitData,
                         hikmNativeInteger ruleArrayCount, byte[] ruleArray,
                         hikmNativeInteger sourceTokenLength, byte[] sourceToken,
                         byte[] importerKeyIdentifier,
                         hikmNativeInteger targetKeyIdentifierLength, byte[] targetKeyIdentifier)
    {
        byte[] source = input(sourceTokenLength, sourceToken);
        byte[] target = input(targetKeyIdentifierLength, targetKeyIdentifier);
        int publicOffset = parse(source);
        // Only a clear external token gets past here, and importerKeyIdentifier is never read; in
        // CCA that key deciphers the private section of an enciphered source token.
        if (publicOffset < 0 || source[0] != EXTERNAL)
        {
            refuse(returnCode, reasonCode, REASON_BAD_TOKEN);
            return;
        }
        byte[] wrapped;
        try
        {
            Cipher cipher = Cipher.getInstance("AES/KWP/NoPadding", "SunJCE");
            cipher.init(Cipher.ENCRYPT_MODE, MASTER_KEY);
            wrapped = cipher.doFinal(Arrays.copyOfRange(source, 12, publicOffset));
        }
        catch (GeneralSecurityException e)
        {
            throw new IllegalStateException(e);
        }
        byte[] internal = token(INTERNAL, source[8], wrapped, Arrays.copyOfRange(source, publicOffset, source.length));
        if (target.length > 0 && target[0] != 0)
        {
            KEY_DATA_SET.put(new String(target, StandardCharsets.ISO_8859_1), internal);
            returnCode.setValue(0);
            reasonCode.setValue(0);
            return;
        }
        output(internal, targetKeyIdentifierLength, targetKeyIdentifier, returnCode, reasonCode);
    }

    /** Extracts the public key token of a key token, or of the key kept under a label. */
    public void CSNDPKXJ(hikmNativeInteger returnCode, hikmNativeInteger reasonCode,
                         hikmNativeInteger exitDataLength, byte[] exitData,
                         hikmNativeInteger ruleArrayCount, byte[] ruleArray,
                         hikmNativeInteger sourceKeyIdentifierLength, byte[] sourceKeyIdentifier,
                         hikmNativeInteger targetTokenLength, byte[] targetToken)
    {
        byte[] source = input(sourceKeyIdentifierLength, sourceKeyIdentifier);
        input(targetTokenLength, targetToken);
        if (source.length > 0 && source[0] != EXTERNAL && source[0] != INTERNAL)
        {
            source = KEY_DATA_SET.get(new String(source, StandardCharsets.ISO_8859_1));
            if (source == null)
            {
                refuse(returnCode, reasonCode, REASON_UNKNOWN_LABEL);
                return;
            }
        }
        int publicOffset = parse(source);
        if (publicOffset < 0)
        {
            refuse(returnCode, reasonCode, REASON_BAD_TOKEN);
            return;
        }
        byte[] section = Arrays.copyOfRange(source, publicOffset, source.length);
        byte[] extracted = ByteBuffer.allocate(8 + section.length).put(EXTERNAL).put((byte) 0)
            .putShort((short) (8 + section.length)).putInt(0).put(section).array();
        output(extracted, targetTokenLength, targetToken, returnCode, reasonCode);
    }

    /** EC key values: curve type, 0, field size, private value length, point length, private value, point. */
    private static byte[] buildEc(byte[] values)
    {
        ByteBuffer in = ByteBuffer.wrap(values);
        byte curveType = in.get();
        short fieldSize = in.getShort(2);
        int privateLength = in.getShort(4) & 0xFFFF;
        int pointLength = in.getShort(6) & 0xFFFF;
        if ((curveType & 0xFF) > 1 || values[1] != 0 || values.length != 8 + privateLength + pointLength)
        {
            throw new IllegalArgumentException("Malformed EC key values");
        }
        byte[] privateValues = ByteBuffer.allocate(6 + privateLength).put(curveType).put((byte) 0).putShort(fieldSize)
            .putShort((short) privateLength).put(values, 8, privateLength).array();
        byte[] publicValues = ByteBuffer.allocate(6 + pointLength).put(curveType).put((byte) 0).putShort(fieldSize)
            .putShort((short) pointLength).put(values, 8 + privateLength, pointLength).array();
        return token(EXTERNAL, (byte) 0x20, privateValues, section((byte) 0x21, publicValues));
    }

    /** Key values of other keys: the X.509 public key, then the PKCS#8 private key. */
    private static byte[] buildDer(byte[] values)
    {
        int publicLength = derLength(values, 0);
        if (values[publicLength] != 0x30 || publicLength + derLength(values, publicLength) != values.length)
        {
            throw new IllegalArgumentException("Malformed key values");
        }
        return token(EXTERNAL, (byte) 0x30, Arrays.copyOfRange(values, publicLength, values.length),
                     section((byte) 0x31, Arrays.copyOf(values, publicLength)));
    }

    /** The length of the DER element at the offset, with its tag and length bytes. */
    private static int derLength(byte[] der, int offset)
    {
        int first = der[offset + 1] & 0xFF;
        if (first < 0x80) return 2 + first;
        int length = 0;
        for (int i = 0; i < (first & 0x7F); i++)
        {
            length = (length << 8) | (der[offset + 2 + i] & 0xFF);
        }
        return 2 + (first & 0x7F) + length;
    }

    private static byte[] section(byte id, byte[] publicValues)
    {
        return ByteBuffer.allocate(8 + publicValues.length).put(id).put((byte) 0)
            .putShort((short) (8 + publicValues.length)).putInt(0).put(publicValues).array();
    }

    private static byte[] token(byte tokenId, byte privateId, byte[] privateValues, byte[] publicSection)
    {
        int length = 8 + 4 + privateValues.length + publicSection.length;
        return ByteBuffer.allocate(length).put(tokenId).put((byte) 0).putShort((short) length).putInt(0)
            .put(privateId).put((byte) 0).putShort((short) (4 + privateValues.length)).put(privateValues)
            .put(publicSection).array();
    }

    /** Returns the offset of the token's public key section, or -1 for no well-formed token. */
    private static int parse(byte[] token)
    {
        if (token.length < 20 || (token[0] != EXTERNAL && token[0] != INTERNAL)) return -1;
        ByteBuffer in = ByteBuffer.wrap(token);
        int publicOffset = 8 + (in.getShort(10) & 0xFFFF);
        if ((in.getShort(2) & 0xFFFF) != token.length || publicOffset + 8 > token.length
            || publicOffset + (in.getShort(publicOffset + 2) & 0xFFFF) != token.length)
        {
            return -1;
        }
        return publicOffset;
    }

    private static byte[] input(hikmNativeInteger length, byte[] data)
    {
        if (length == null || data == null || length.getValue() < 0 || length.getValue() > data.length)
        {
            throw new IllegalArgumentException("A length does not fit its data");
        }
        return Arrays.copyOf(data, length.getValue());
    }

    private static void output(byte[] result, hikmNativeInteger length, byte[] buffer,
                               hikmNativeInteger returnCode, hikmNativeInteger reasonCode)
    {
        if (result.length > length.getValue())
        {
            refuse(returnCode, reasonCode, REASON_BUFFER_TOO_SMALL);
            return;
        }
        System.arraycopy(result, 0, buffer, 0, result.length);
        length.setValue(result.length);
        returnCode.setValue(0);
        reasonCode.setValue(0);
    }

    private static void refuse(hikmNativeInteger returnCode, hikmNativeInteger reasonCode, int reason)
    {
        returnCode.setValue(REFUSED);
        reasonCode.setValue(reason);
    }
}
