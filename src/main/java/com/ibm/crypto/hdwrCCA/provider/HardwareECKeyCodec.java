/*
 * Converts elliptic-curve key material to and from hardware key tokens through two native verbs.
 * wrapKeyPair packs the curve type, field size, private value and encoded public point into a
 * length-prefixed key-values buffer. It passes that buffer, with a rule array chosen by key usage,
 * to buildKeyToken, then overwrites its working buffers. parsePublicKey goes the other way:
 * extractPublicKeyToken converts a token, and fixed offsets in the result give the curve type,
 * field size and point for a new ECPublicKey. The static initializer sets the message table, the
 * trace objects and keyBufferSize, which sizes every native buffer here.
 */
package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.misc.HexDumpEncoder;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPrivateKeySpec;
import java.security.spec.ECPublicKeySpec;
import java.security.spec.InvalidParameterSpecException;

final class HardwareECKeyCodec {
   /**
    * Message and trace-name table filled by the static initializer. Each debug call and exception
    * text picks its entry by a fixed index, so moving entries changes which text each site uses.
    */
   private static final String[] strings = new String[132];
   /**
    * Byte capacity of the key-values buffer, the built token buffer and the extracted token
    * buffer, and the output capacity passed to both verbs. It is 3500 when the support check
    * reports 4096 RNGL support, and 2500 otherwise.
    */
   private static final int keyBufferSize;
   private static Debug debug;
   private static String debugClassName;
   /**
    * Created only when tracing is on and used only inside debug checks, so it stays null
    * otherwise.
    */
   private static HexDumpEncoder hexEncoder;

   private HardwareECKeyCodec() {
   }

    /**
     * Both specs must be non-null, or a NullPointerException is thrown after tracing. attributes
     * is read without a null check, so it must be non-null too. The curve parameters come from the
     * public spec only.
     */
    static byte[] wrapKeyPair(ECPublicKeySpec publicSpec, ECPrivateKeySpec privateSpec, ECHWKeyAttributes attributes) {
        try {

            NullPointerException missingSpec;
            Object[] entryArgs = new Object[]{publicSpec, privateSpec, attributes};
            if (debug != null) {
                debug.entry(Debug.TYPE_PUBLIC, debugClassName, strings[9], entryArgs);
            }
            if (publicSpec == null || privateSpec == null) {
                missingSpec = new NullPointerException(strings[3]);
                if (debug != null) {
                    debug.exception(Debug.TYPE_PUBLIC, debugClassName, strings[4], missingSpec);
                    debug.exit(Debug.TYPE_PUBLIC, debugClassName, strings[7]);
                }
                throw missingSpec;
            }
            Charset charset = StandardCharsets.ISO_8859_1;
            RuntimeException encodeFailure = null;
            // The verb is always told the rule array has two entries, whichever usage branch below
            // supplies the bytes.
            hikmNativeInteger ruleArrayCount = new hikmNativeInteger(2);
            byte[] keyValues = new byte [keyBufferSize];
            hikmNativeInteger keyValuesLength = new hikmNativeInteger(0);
            ECParameterSpec params = publicSpec.getParams();
            int fieldSize = params.getCurve().getField().getFieldSize();
            // The curve name is looked up from the public spec's parameters, and the curve type
            // from that name. Both are written or traced below.
            String curveName = CurveTables.getCurveName(params);
            ECNamedCurve.CurveType curveType = CurveTables.getCurveType(curveName);
            if (debug != null) {
                debug.text(Debug.TYPE_PUBLIC, debugClassName, strings[14], strings[15] + curveName + strings[21] + fieldSize + strings[10] + curveType);
            }
            byte[] ruleArray;
            // Usages 3 and 4 each choose their own rule array. Any other value falls back to an
            // entry picked by whether DEFAULT_USAGE equals 3. Usage 4 throws InternalError, before
            // any key bytes are written, when extended usage is not supported.
            switch (attributes.getKeyUsage()) {
                case 3:
                    ruleArray = strings[0].getBytes(charset);
                    break;
                case 4:
                    if (!CcaSupport.isExtendedUsageSupported()) {
                        InternalError unsupported = new InternalError(strings[11]);
                        if (debug != null) {
                            debug.exception(Debug.TYPE_PUBLIC, debugClassName, strings[19], unsupported);
                            debug.exit(Debug.TYPE_PUBLIC, debugClassName, strings[5]);
                        }
                        throw unsupported;
                    }
                    ruleArray = strings[18].getBytes(charset);
                    break;
                default:
                    if (ECHWKeyAttributes.DEFAULT_USAGE == 3) {
                        ruleArray = strings[8].getBytes(charset);
                    } else {
                        ruleArray = strings[6].getBytes(charset);
                    }
            }
            if (debug != null) {
                debug.text(Debug.TYPE_PUBLIC, debugClassName, strings[2], strings[12] + new String(ruleArray, charset));
            }
            // Key values: curve type, field size, private value length, point length, private value, point
            int offset = 0;
            // The curve type id becomes the high byte of a big-endian short with a zero low byte.
            // An id of 1, for example, gives 0x0100, which writeShort stores as 01 00.
            ByteBuffer header = ByteBuffer.allocate(2);
            header.put(curveType.getId()).put((byte) 0);
            // The header is four 2-byte fields at offsets 0, 2, 4 and 6. The private value starts
            // at 8 and the point follows it directly.
            writeShort (header.getShort(0), keyValues, offset);
            // The field size is stored as two big-endian bytes. A 521-bit field, for example, is
            // written as 02 09.
            writeShort ((short) fieldSize, keyValues, offset += 2);
            offset += 2;
            // toByteArray adds a zero sign byte when the top bit is set. Stripping it makes the
            // length field count magnitude bytes only, so a 32-byte scalar with its high bit set
            // is recorded as 32, not 33.
            byte[] privateValue = stripLeadingZeros(privateSpec.getS().toByteArray());
            writeShort ((short) privateValue.length, keyValues, offset);
            offset += 2;
            ECPoint publicPoint = publicSpec.getW();
            byte[] encodedPoint = null;
            try {
                encodedPoint = ECParameters.encodePoint(publicPoint, params.getCurve());
            } catch (IOException encodeError) {
                encodeFailure = new RuntimeException(strings[17], encodeError);
                if (debug != null) {
                    debug.exception(Debug.TYPE_PUBLIC, debugClassName, strings[1], encodeError);
                    debug.exception(Debug.TYPE_PUBLIC, debugClassName, strings[20], encodeFailure);
                    debug.exit(Debug.TYPE_PUBLIC, debugClassName, strings[16]);
                }
                throw encodeFailure;
            }
            // The point length goes at offset 6. The private bytes are then copied to offset 8,
            // and the point to offset 8 plus the private length.
            writeShort ((short) encodedPoint.length, keyValues, offset);
            System.arraycopy(privateValue, 0, keyValues, offset +=2, privateValue.length);
            System.arraycopy(encodedPoint, 0, keyValues, offset += privateValue.length, encodedPoint.length);
            // Total used length is 8 + private length + point length. For example, a 32-byte
            // scalar and a 65-byte point give 8 + 32 + 65 = 105.
            keyValuesLength.setValue(offset + encodedPoint.length);
            // The length is at least 8, so copyPrefix returns an exact-size copy and overwrites
            // the whole full-size keyValues buffer with byte 32.
            byte[] usedKeyValues = copyPrefix(keyValues, keyValuesLength.getValue());
            byte[] token = buildKeyToken(ruleArray, ruleArrayCount, usedKeyValues, keyValuesLength);
            // Once the token exists, the exact-size copy is overwritten as well. No array built
            // here keeps the private value after return.
            fillBytes(usedKeyValues, (byte) 32);
            if (debug != null) {
                debug.exit(Debug.TYPE_PUBLIC, debugClassName, strings[13], token);
            }
            return token;
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /**
     * The token is first converted by extractPublicKeyToken, and all fields below are read from
     * that output, not from the token given. Any exception from the conversion passes through
     * unchanged.
     */
    static ECPublicKey parsePublicKey(byte[] token) throws InvalidKeyException {
        try {
            InvalidKeyException failure;
            if (debug != null) {
                debug.entry(Debug.TYPE_PUBLIC, debugClassName, strings[36], token);
            }

            byte[] extracted = extractPublicKeyToken(token);
            // Bytes 8 and 9 of the extracted token must be 33 and 0. Any other pair is reported as
            // an InvalidKeyException that includes both values.
            if (extracted[8] != 33 || extracted[9] != 0) {
                failure = new InvalidKeyException(strings[22] + extracted[8] + strings[37] + extracted[9]);
                if (debug != null) {
                    debug.exception(Debug.TYPE_PUBLIC, debugClassName, strings[43], failure);
                    debug.exit(Debug.TYPE_PUBLIC, debugClassName, strings[29]);
                }
                throw failure;
            }

            // The curve type id is the single byte at offset 16.
            ECNamedCurve.CurveType curveType = ECNamedCurve.CurveType.fromId(extracted[16]);
            if (debug != null) {
                debug.text(Debug.TYPE_PUBLIC, debugClassName, strings[42], strings[30] + curveType);
            }

            // Bytes 18 and 19 form the field size, high byte first. For example, 01 00 gives 256.
            ByteBuffer sizeBuffer = ByteBuffer.allocate(2);
            sizeBuffer.put(extracted[18]).put(extracted[19]);
            short fieldSize = sizeBuffer.getShort(0);
            if (debug != null) {
                debug.text(Debug.TYPE_PUBLIC, debugClassName, strings[45], strings[35] + fieldSize);
            }

            // Bytes 20 and 21 hold the point length, read high byte first like the field size.
            ByteBuffer lengthBuffer = ByteBuffer.allocate(2);
            lengthBuffer.put(extracted[20]).put(extracted[21]);
            short pointLength = lengthBuffer.getShort(0);
            if (debug != null) {
                debug.text(Debug.TYPE_PUBLIC, debugClassName, strings[27], strings[28] + pointLength);
            }

            // The encoded public point starts at offset 22
            byte[] pointBytes = new byte[pointLength];
            // The extracted token must hold at least 22 + pointLength bytes, otherwise arraycopy
            // throws.
            System.arraycopy(extracted, 22, pointBytes, 0, pointLength);
            // Curve type and field size together select the parameters. A pair with no match
            // yields null and is rejected as an InvalidKeyException.
            ECParameterSpec params = CurveTables.getParameterSpec(curveType, fieldSize);
            if (params == null) {
                failure = new InvalidKeyException(strings[33] + curveType + strings[25] + fieldSize);
                if (debug != null) {
                    debug.exception(Debug.TYPE_PUBLIC, debugClassName, strings[39], failure);
                    debug.exit(Debug.TYPE_PUBLIC, debugClassName, strings[40]);
                }
                throw failure;
            } else {
                ECPoint point;
                try {
                    // A point that fails to decode on the chosen curve is traced in hex and turned
                    // into an InvalidKeyException that keeps the IOException as its cause.
                    point = ECParameters.decodePoint(pointBytes, params.getCurve());
                } catch (IOException decodeError) {
                    failure = new InvalidKeyException(strings[23], decodeError);
                    if (debug != null) {
                        debug.text(Debug.TYPE_PUBLIC, debugClassName, strings[44], strings[41] + hexEncoder.encodeBuffer(pointBytes));
                        debug.exception(Debug.TYPE_PUBLIC, debugClassName, strings[46], decodeError);
                        debug.exception(Debug.TYPE_PUBLIC, debugClassName, strings[26], failure);
                        debug.exit(Debug.TYPE_PUBLIC, debugClassName, strings[32]);
                    }
                    throw failure;
                }

                ECPublicKey key;
                try {
                    // The constructor receives the whole extracted token along with the decoded
                    // point and parameters. An InvalidParameterSpecException from it becomes an
                    // InvalidKeyException.
                    key = new ECPublicKey(extracted, point, params);
                } catch (InvalidParameterSpecException specError) {
                    failure = new InvalidKeyException(strings[34], specError);
                    if (debug != null) {
                        debug.exception(Debug.TYPE_PUBLIC, debugClassName, strings[47], specError);
                        debug.exception(Debug.TYPE_PUBLIC, debugClassName, strings[31], failure);
                        debug.exit(Debug.TYPE_PUBLIC, debugClassName, strings[38]);
                    }

                    throw failure;
                }

                if (debug != null) {
                    debug.exit(Debug.TYPE_PUBLIC, debugClassName, strings[24], key);
                }

                return key;
            }
        } catch (Throwable thrown) {
            // Checked exceptions such as InvalidKeyException, and runtime failures from the native
            // calls, propagate with their original type.
            throw rethrow(thrown);
        }
    }

   // Builds a key token from the rule array and key values through the CSNDPKBJ verb
   static byte[] buildKeyToken(byte[] ruleArray, hikmNativeInteger ruleArrayCount, byte[] keyValues, hikmNativeInteger keyValuesLength) {
       if (debug != null) {
           Object[] entryArgs = new Object[]{ruleArray, ruleArrayCount, keyValues, keyValuesLength};
           debug.entry(8192L, debugClassName, strings[55], entryArgs);
       }
       HIKM hikm = new HIKM();
       // Every verb parameter this method does not use is passed as a zero-length array paired
       // with a zero length holder.
       byte[] associatedData = new byte[0];
       byte[] derivationData = new byte[0];
       byte[] reserved3 = new byte[0];
       byte[] reserved4 = new byte[0];
       byte[] privateKeyName = new byte[0];
       byte[] reserved5 = new byte[0];
       byte[] exitData = new byte[0];
       // tokenLength starts as the buffer capacity. After the call, its value is taken as the
       // token's real length when the buffer is trimmed.
       byte[] token = new byte[keyBufferSize];
       hikmNativeInteger returnCode = new hikmNativeInteger(0);
       hikmNativeInteger reasonCode = new hikmNativeInteger(0);
       hikmNativeInteger associatedDataLength = new hikmNativeInteger(0);
       hikmNativeInteger derivationDataLength = new hikmNativeInteger(0);
       hikmNativeInteger reserved3Length = new hikmNativeInteger(0);
       hikmNativeInteger reserved4Length = new hikmNativeInteger(0);
       hikmNativeInteger reserved5Length = new hikmNativeInteger(0);
       hikmNativeInteger exitDataLength = new hikmNativeInteger(0);
       hikmNativeInteger privateKeyNameLength = new hikmNativeInteger(0);
       hikmNativeInteger tokenLength = new hikmNativeInteger(keyBufferSize);

       // The verb gets a clone, so the caller's rule array is never the array handed to the native
       // call.
       byte[] ruleArrayCopy = ruleArray.clone();
       if (null != debug) {
           String ruleArrayDump = "" + hexEncoder.encodeBuffer(ruleArrayCopy);
           // The key values hold the private value and are not dumped
           String keyValuesDump = "\n";
           String keyNameDump = "" + hexEncoder.encodeBuffer(privateKeyName);
           String associatedDataDump = hexEncoder.encodeBuffer(associatedData);
           String debugOut = strings[79] + returnCode.getValue() + strings[70] + reasonCode.getValue() + strings[61] + ruleArrayCount.getValue()
                   + strings[54] + ruleArrayDump + strings[74] + keyValuesLength.getValue() + strings[59] + keyValuesDump
                   + strings[69] + privateKeyNameLength.getValue() + strings[53] + keyNameDump + strings[52] + associatedDataLength
                   + strings[63] + associatedDataDump + strings[77] + tokenLength.getValue() + "\n";
           debug.text(Debug.TYPE_FINEST, debugClassName, strings[62], debugOut);
       }

       try {
           // Return and reason codes come back through the holder objects. Only
           // IllegalArgumentException from the call is caught and wrapped in a RuntimeException;
           // anything else propagates as thrown.
           hikm.CSNDPKBJ(returnCode, reasonCode, exitDataLength, exitData, ruleArrayCount, ruleArrayCopy, keyValuesLength, keyValues, privateKeyNameLength, privateKeyName, associatedDataLength, associatedData, derivationDataLength, derivationData, reserved3Length, reserved3, reserved4Length, reserved4, reserved5Length, reserved5, tokenLength, token);
       } catch (IllegalArgumentException callError) {
           RuntimeException failure = new RuntimeException(strings[75] + callError, callError);
           if (debug != null) {
               debug.exception(8192L, debugClassName, strings[56], callError);
               debug.exception(8192L, debugClassName, strings[58], failure);
               debug.exit(8192L, debugClassName, strings[51]);
           }

           throw failure;
       }

       if (debug != null) {
           debug.text(Debug.TYPE_FINE, debugClassName, strings[78], strings[80] + returnCode.getValue() + strings[65] + reasonCode.getValue());
       }

       // Trimming runs before the return code is checked, so the full-size buffer is overwritten
       // with byte 32 even when the call failed. A reported length of 0 returns the buffer itself,
       // unchanged.
       token = copyPrefix(token, tokenLength.getValue());
       if (null != debug) {
           String tokenDump = "" + hexEncoder.encodeBuffer(token);
           String debugOut = strings[60] + returnCode.getValue() + strings[57] + reasonCode.getValue() + strings[50]
                   + tokenLength.getValue() + strings[64] + tokenDump + "\n";
           debug.text(Debug.TYPE_FINEST, debugClassName, strings[67], debugOut);
       }

       // Only a nonzero return code counts as failure. The reason code is just carried in the
       // JCECCARuntimeException with the return code.
       if (returnCode.getValue() != 0) {
           JCECCARuntimeException failure = new JCECCARuntimeException(1, strings[66], strings[72] + returnCode.getValue() + strings[73] + reasonCode.getValue(), returnCode.getValue(), reasonCode.getValue());
           if (debug != null) {
               debug.exception(8192L, debugClassName, strings[68], failure);
               debug.exit(8192L, debugClassName, strings[76]);
           }

           throw failure;
       } else {
           if (debug != null) {
               debug.exit(8192L, debugClassName, strings[71], token);
           }

           return token;
       }
   }

   // Runs the CSNDPKXJ verb on a copy of the given token and returns its output
    static byte[] extractPublicKeyToken(byte[] sourceToken) {
        if (debug != null) {
            debug.entry(8192L, debugClassName, strings[100], sourceToken);
        }

        HIKM hikm = new HIKM();
        byte[] exitData = new byte[0];
        // No rule-array keywords are passed: an empty array with a count of 0.
        byte[] ruleArray = new byte[0];
        hikmNativeInteger returnCode = new hikmNativeInteger(0);
        hikmNativeInteger reasonCode = new hikmNativeInteger(0);
        hikmNativeInteger exitDataLength = new hikmNativeInteger(0);
        hikmNativeInteger ruleArrayCount = new hikmNativeInteger(0);
        // The verb is told the source length is the full length of the caller's token.
        hikmNativeInteger sourceLength = new hikmNativeInteger(sourceToken.length);
        byte[] sourceCopy = sourceToken.clone();
        byte[] target = new byte[keyBufferSize];
        // Output capacity is keyBufferSize. The verb's reported length is then used to trim the
        // target.
        hikmNativeInteger targetLength = new hikmNativeInteger(keyBufferSize);
        if (null != debug) {
            String exitDataDump = "" + hexEncoder.encodeBuffer(exitData);
            String ruleArrayDump = "\n" + hexEncoder.encodeBuffer(ruleArray);
            String sourceDump = "" + hexEncoder.encodeBuffer(sourceCopy);
            String debugOut = strings[111] + returnCode.getValue() + strings[89] + reasonCode.getValue() + strings[116] + exitDataLength.getValue()
                    + strings[97] + exitDataDump + strings[103] + ruleArrayCount.getValue() + strings[91] + ruleArrayDump
                    + strings[106] + sourceLength.getValue() + strings[110] + sourceDump + strings[108]
                    + targetLength.getValue() + "\n";
            debug.text(Debug.TYPE_FINEST, debugClassName, strings[105], debugOut);
        }

        try {
            hikm.CSNDPKXJ(returnCode, reasonCode, exitDataLength, exitData, ruleArrayCount, ruleArray, sourceLength, sourceCopy, targetLength, target);
        } catch (IllegalArgumentException callError) {
            RuntimeException failure = new RuntimeException(strings[93] + callError, callError);
            if (debug != null) {
                debug.exception(8192L, debugClassName, strings[109], callError);
                debug.exception(8192L, debugClassName, strings[101], failure);
                debug.exit(8192L, debugClassName, strings[114]);
            }

            throw failure;
        }

        if (debug != null) {
            debug.text(Debug.TYPE_FINE, debugClassName, strings[118], strings[90] + returnCode.getValue() + strings[99] + reasonCode.getValue());
        }

        // As in buildKeyToken, the full target buffer is trimmed and overwritten before the return
        // code is checked.
        target = copyPrefix(target, targetLength.getValue());
        if (null != debug) {
            String exitDataDump = "" + hexEncoder.encodeBuffer(exitData);
            String sourceDump = "\n" + hexEncoder.encodeBuffer(sourceCopy);
            String targetDump = "" + hexEncoder.encodeBuffer(target);
            String debugOut = strings[88] + returnCode.getValue() + strings[95] + reasonCode.getValue() + strings[98]
                    + exitDataLength.getValue() + strings[117] + exitDataDump + strings[94] + sourceLength.getValue() + strings[102]
                    + sourceDump + strings[104] + targetLength.getValue() + strings[115] + targetDump + "\n";
            debug.text(Debug.TYPE_FINEST, debugClassName, strings[92], debugOut);
        }

        if (returnCode.getValue() != 0) {
            JCECCARuntimeException failure = new JCECCARuntimeException(1, strings[113], strings[107] + returnCode.getValue() + strings[87] + reasonCode.getValue(), returnCode.getValue(), reasonCode.getValue());
            if (debug != null) {
                debug.exception(8192L, debugClassName, strings[96], failure);
                debug.exit(8192L, debugClassName, strings[112]);
            }

            throw failure;
        } else {
            // On success the source copy is overwritten with byte 32. The caller's own token array
            // is not touched at any point.
            fillBytes(sourceCopy, (byte) 32);
            if (debug != null) {
                debug.exit(8192L, debugClassName, strings[86], target);
            }

            return target;
        }
    }

   /**
    * Returns the first length bytes as a new array, then overwrites all of source with byte 32.
    * The length must lie in 0 to source.length, or a RuntimeException naming both sizes is thrown.
    * For 0, source is returned itself and not overwritten. Example: length 3 of a 10-byte buffer
    * returns 3 bytes and leaves ten bytes of 32 in source.
    */
   private static byte[] copyPrefix(byte[] source, int length) {
       if (debug != null) {
           Object[] entryArgs = new Object[]{source, length};
           debug.entry(8192L, debugClassName, strings[119], entryArgs);
       }

       byte[] prefix;
       RuntimeException failure;
       if (length <= source.length && length >= 0) {
           if (length != 0) {
               prefix = new byte[length];
               if (debug != null) {
                   debug.text(8192L, debugClassName, strings[122], strings[124] + source.length);
               }

               System.arraycopy(source, 0, prefix, 0, length);
               if (debug != null) {
                   debug.text(8192L, debugClassName, strings[129], strings[131] + prefix.length);
               }

               fillBytes(source, (byte) 32);
               if (debug != null) {
                   debug.exit(8192L, debugClassName, strings[120], prefix);
               }

               return prefix;
           } else {
               if (debug != null) {
                   debug.text(8192L, debugClassName, strings[126], strings[127]);
                   debug.exit(8192L, debugClassName, strings[123], source);
               }

               return source;
           }
       } else {
           failure = new RuntimeException(strings[128] + source.length + strings[130] + length);
           if (debug != null) {
               debug.exception(8192L, debugClassName, strings[125], failure);
               debug.exit(8192L, debugClassName, strings[121]);
           }

           throw failure;
       }
   }

    /**
     * Sets every element to value. A zero-length array is left as it is.
     */
    private static void fillBytes(byte[] target, byte value) {
        if (debug != null) {
            Object[] entryArgs = new Object[]{target, new Byte(value)};
            debug.entry(8192L, debugClassName, strings[48], entryArgs);
        }

        for(int i = 0; i < target.length; ++i) {
            target[i] = value;
        }

        if (debug != null) {
            debug.exit(8192L, debugClassName, strings[49]);
        }

    }

    /**
     * Writes value as two big-endian bytes at offset, so target needs room for offset + 2.
     * toByteArray gives the shortest two's-complement form, and a one-byte result gets a zero byte
     * first. Examples: 5 becomes 00 05, 200 comes back as 00 C8 and is copied directly, and 300
     * becomes 01 2C.
     */
    private static void writeShort(short value, byte[] target, int offset) {
        if (debug != null) {
            Object[] entryArgs = new Object[]{new Short(value), target, new Integer(offset)};
            debug.entry(8192L, debugClassName, strings[85], entryArgs);
        }

        BigInteger number = BigInteger.valueOf(value);
        if (number.toByteArray().length != 2) {
            target[offset++] = 0;
        }

        System.arraycopy(number.toByteArray(), 0, target, offset, number.toByteArray().length);
        if (debug != null) {
            debug.exit(8192L, debugClassName, strings[84]);
        }

    }

    /**
     * Drops leading zero bytes but always keeps the last byte, so [00] stays [00] and [00 00 7F]
     * becomes [7F]. When nothing is dropped, the input array itself is returned.
     */
    private static byte[] stripLeadingZeros(byte[] value) {
        byte[] result = value;
        int start = 0;
        if (debug != null) {
            debug.entry(8192L, debugClassName, strings[81], value);
        }

        while(start < value.length - 1 && value[start] == 0) {
            ++start;
        }

        if (start != 0) {
            result = new byte[value.length - start];
            System.arraycopy(value, start, result, 0, result.length);
            if (debug != null) {
                debug.entry(8192L, debugClassName, strings[83], result);
            }
        } else if (debug != null) {
            debug.exit(8192L, debugClassName, strings[82], value);
        }

        return result;
   }

    /**
     * Returns the array from toCharArray unchanged unless it holds exactly one char, which is
     * XORed with 0x72. For any other length, including zero, the loop returns on its first pass.
     */
    private static char[] unmask(String text) {
        char[] chars = text.toCharArray();
        int length;
        do {
            length = chars.length;
            if (length != 1) {
                return chars;
            }
        } while (length == 0);
        // A single character is masked with its own key
        chars[0] ^= 0x72;
        return chars;
    }

    /**
     * XORs each char in place with a key that cycles every five positions: 15, 91, 70, 95, 114.
     * The result is interned, so equal texts share one String instance.
     */
    private static String decode(char[] chars) {
        int length = chars.length;
        int i = 0;
        while (i < length) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 15;
                    break;
                case 1:
                    key = 91;
                    break;
                case 2:
                    key = 70;
                    break;
                case 3:
                    key = 95;
                    break;
                default:
                    key = 114;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
            i++;
        }
        return new String(chars).intern();
    }

    /**
     * The unchecked cast lets any Throwable, checked or not, leave a method that does not declare
     * it. No value is ever returned. Callers write throw rethrow(...) only so the compiler sees
     * that path end.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    static {
        // The table is filled before anything else in the initializer, because the debug name and
        // class name below are also produced by decode and unmask.
        for (int i = 0; i < strings.length; i++) {
            strings[i] = decode(unmask(""));
        }
        debug = Debug.getInstance(decode(unmask("")));
        debugClassName = decode(unmask(""));
        // The hex encoder exists only when tracing is active, matching its use inside debug
        // checks.
        hexEncoder = debug != null ? new HexDumpEncoder() : null;
        boolean is4096RNGLSupported = CcaSupport.getIs4096RNGLSupported();
        // The buffer size is fixed once here from the support check and is never changed
        // afterwards.
        keyBufferSize = is4096RNGLSupported ? 3500 : 2500;
        // When tracing, one line records the level reported by CcaSupport and the 4096 RNGL
        // support flag that chose the buffer size.
        if (debug != null) {
            String title = decode(unmask(""));
            StringBuilder message = new StringBuilder().append(CcaSupport.getICSFlevel());
            String separator = decode(unmask(""));
            debug.text(Debug.TYPE_PUBLIC | Debug.TYPE_FINEST, debugClassName, title, message.append(separator).append(is4096RNGLSupported).toString());
        }
    }
}
