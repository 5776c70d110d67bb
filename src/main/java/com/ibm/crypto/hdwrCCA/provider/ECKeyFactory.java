/*
 * Converts between key specifications and this provider's elliptic-curve key objects, in the role
 * of a JCA key factory. Public keys are built from X.509 encodings, point-and-parameter specs, or
 * key labels that HardwareECKeyCodec parses. Private keys are built from PKCS#8 encodings, clear
 * scalar specs that are wrapped and imported as tokens, labels, or hardware token specs.
 * engineGetKeySpec runs the reverse direction, and engineTranslateKey turns foreign EC keys into
 * this provider's classes, reusing engineGeneratePrivate for private keys. Each engine method logs
 * entry, exit and exceptions through the shared static Debug instance, with all message text taken
 * from the lookupStrings table built once in the static initializer.
 */
package com.ibm.crypto.hdwrCCA.provider;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactorySpi;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.interfaces.ECPrivateKey;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPrivateKeySpec;
import java.security.spec.ECPublicKeySpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.InvalidParameterSpecException;
import java.security.spec.KeySpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

public final class ECKeyFactory extends KeyFactorySpi {
  /**
   * Shared by all instances of the factory. Every use is guarded by a null check, so tracing is
   * simply skipped whenever Debug.getInstance yields null.
   */
  private static Debug debugLog;

  private static String debugSource;

  /**
   * Message and trace text addressed by fixed index. Indices 0 through 113 are all in use, so a
   * new message needs a new slot and a larger array in the static initializer.
   */
  private static final String[] lookupStrings;

  static {
    // The table is filled and published before the Debug instance is fetched, so any logging that
    // follows finds every slot already set.
    String[] strings = new String[114];
    for (int i = 0; i < strings.length; i++) {
      strings[i] = decode("");
    }
    lookupStrings = strings;
    debugLog = Debug.getInstance(decode(""));
    debugSource = decode("");
  }

  // Reverses the XOR masking applied to the class's string constants.
  private static String decode(String masked) {
    // Each character is XORed with one of five masks chosen by its position modulo 5, so the
    // pattern repeats every five characters. For example, the character at index 7 falls in case 2
    // and uses mask 30. Because XOR is its own inverse, running the result through the same cycle
    // gives back the input.
    char[] chars = masked.toCharArray();
    int index = 0;
    while (index < chars.length) {
      int mask;
      switch (index % 5) {
        case 0:
          mask = 85;
          break;
        case 1:
          mask = 13;
          break;
        case 2:
          mask = 30;
          break;
        case 3:
          mask = 39;
          break;
        default:
          mask = 36;
          break;
      }
      chars[index] = (char) (chars[index] ^ mask);
      index++;
    }
    // Interning makes equal results share one String instance across the table.
    return new String(chars).intern();
  }

  /**
   * Builds an ECPublicKey from one of three spec types, tested in order. Any
   * InvalidParameterSpecException or InvalidKeyException raised by the constructors or the codec
   * reaches the catch blocks at the end, where it is rewrapped as InvalidKeySpecException with the
   * original as its cause.
   */
  @Override
  protected PublicKey engineGeneratePublic(KeySpec keySpec) throws InvalidKeySpecException {
    if (debugLog != null) {
      debugLog.entry(Debug.TYPE_FINE, debugSource, lookupStrings[6], keySpec);
    }
    try {
      // The encoded bytes go unchanged to the ECPublicKey constructor, which does all of the
      // parsing.
      if (keySpec instanceof X509EncodedKeySpec) {
        byte[] encodedKey = ((X509EncodedKeySpec) keySpec).getEncoded();
        ECPublicKey publicKey = new ECPublicKey(encodedKey);
        if (debugLog != null) {
          debugLog.text(Debug.TYPE_PUBLIC, debugSource, lookupStrings[14], lookupStrings[24]);
          debugLog.exit(Debug.TYPE_FINE, debugSource, lookupStrings[10], publicKey);
        }
        return publicKey;
      }
      if (keySpec instanceof ECPublicKeySpec) {
        // The point and curve parameters are read separately from the spec and passed together to
        // the constructor.
        ECPoint w = ((ECPublicKeySpec) keySpec).getW();
        ECParameterSpec params = ((ECPublicKeySpec) keySpec).getParams();
        ECPublicKey publicKey = new ECPublicKey(w, params);
        if (debugLog != null) {
          debugLog.text(Debug.TYPE_PUBLIC, debugSource, lookupStrings[18], lookupStrings[12]);
          debugLog.exit(Debug.TYPE_FINE, debugSource, lookupStrings[9], publicKey);
        }
        return publicKey;
      }
      // Only KeyLabelKeySpec remains supported past this point. A null keySpec fails every
      // instanceof test and is rejected here as well.
      if (!(keySpec instanceof KeyLabelKeySpec)) {
        InvalidKeySpecException invalidKeySpecException = new InvalidKeySpecException(lookupStrings[13]);
        if (debugLog != null) {
          debugLog.exception(Debug.TYPE_PUBLIC, debugSource, lookupStrings[21], invalidKeySpecException);
          debugLog.exit(Debug.TYPE_FINE, debugSource, lookupStrings[17]);
        }
        throw invalidKeySpecException;
      }
      String label;
      try {
        // The label bytes are decoded with the charset named by lookupStrings[27]. If the runtime
        // does not support that name, the resulting UnsupportedEncodingException is wrapped and
        // rethrown.
        label = new String(((KeyLabelKeySpec) keySpec).getLabelBytes(), lookupStrings[27]);
      } catch (UnsupportedEncodingException unsupportedEncodingException) {
        InvalidKeySpecException invalidKeySpecException =
            new InvalidKeySpecException(lookupStrings[23], unsupportedEncodingException);
        if (debugLog != null) {
          debugLog.exception(
              Debug.TYPE_PUBLIC, debugSource, lookupStrings[5], unsupportedEncodingException);
          debugLog.exception(Debug.TYPE_PUBLIC, debugSource, lookupStrings[4], invalidKeySpecException);
          debugLog.exit(Debug.TYPE_FINE, debugSource, lookupStrings[19]);
        }
        throw invalidKeySpecException;
      }
      if (debugLog != null) {
        debugLog.text(Debug.TYPE_PUBLIC, debugSource, lookupStrings[15], lookupStrings[2]);
        debugLog.text(Debug.TYPE_PUBLIC, debugSource, lookupStrings[1], lookupStrings[8] + label);
      }
      // The label is re-encoded as ISO-8859-1, which maps each character from 0 to 255 to exactly
      // one byte, before the codec turns it into a public key.
      ECPublicKey publicKey = HardwareECKeyCodec.parsePublicKey(label.getBytes(StandardCharsets.ISO_8859_1));
      if (debugLog != null) {
        debugLog.exit(Debug.TYPE_FINE, debugSource, lookupStrings[7], publicKey);
      }
      return publicKey;
    } catch (InvalidParameterSpecException invalidParameterSpecException) {
      // The new message is a fixed prefix followed by the cause's own message. The cause is also
      // chained so the stack trace is kept.
      InvalidKeySpecException invalidKeySpecException = new InvalidKeySpecException(
          lookupStrings[16] + invalidParameterSpecException.getMessage(), invalidParameterSpecException);
      if (debugLog != null) {
        debugLog.exception(
            Debug.TYPE_PUBLIC, debugSource, lookupStrings[11], invalidParameterSpecException);
        debugLog.exception(Debug.TYPE_PUBLIC, debugSource, lookupStrings[20], invalidKeySpecException);
        debugLog.exit(Debug.TYPE_FINE, debugSource, lookupStrings[25]);
      }
      throw invalidKeySpecException;
    } catch (InvalidKeyException invalidKeyException) {
      InvalidKeySpecException invalidKeySpecException = new InvalidKeySpecException(
          lookupStrings[0] + invalidKeyException.getMessage(), invalidKeyException);
      if (debugLog != null) {
        debugLog.exception(Debug.TYPE_PUBLIC, debugSource, lookupStrings[26], invalidKeyException);
        debugLog.exception(Debug.TYPE_PUBLIC, debugSource, lookupStrings[22], invalidKeySpecException);
        debugLog.exit(Debug.TYPE_FINE, debugSource, lookupStrings[3]);
      }
      throw invalidKeySpecException;
    }
  }

  /**
   * Builds an ECPrivateHWKey from one of four spec types, tested in order. The type byte given to
   * ECHWKeyAttributes, 0 for labels and 2 for imported clear keys, decides what engineGetKeySpec
   * can later hand back.
   */
  @Override
  protected PrivateKey engineGeneratePrivate(KeySpec keySpec) throws InvalidKeySpecException {
    if (debugLog != null) {
      debugLog.entry(Debug.TYPE_FINE, debugSource, lookupStrings[93], keySpec);
    }
    try {
      if (keySpec instanceof PKCS8EncodedKeySpec) {
        byte[] encodedKey = ((PKCS8EncodedKeySpec) keySpec).getEncoded();
        // The PKCS#8 bytes go unchanged to the ECPrivateHWKey constructor, which does all of the
        // decoding.
        ECPrivateHWKey privateHWKey = new ECPrivateHWKey(encodedKey);
        if (debugLog != null) {
          debugLog.text(Debug.TYPE_PUBLIC, debugSource, lookupStrings[90], lookupStrings[86]);
          debugLog.exit(Debug.TYPE_FINE, debugSource, lookupStrings[92], privateHWKey);
        }
        return privateHWKey;
      }
      if (keySpec instanceof ECPrivateKeySpec) {
        if (debugLog != null) {
          debugLog.text(Debug.TYPE_PUBLIC, debugSource, lookupStrings[69], lookupStrings[70]);
        }
        BigInteger bigInteger = ((ECPrivateKeySpec) keySpec).getS();
        ECParameterSpec params = ((ECPrivateKeySpec) keySpec).getParams();
        // The public point is derived in software as W = s·G from the private scalar and the curve
        // generator. This is needed because wrapKeyPair takes both halves of the key pair.
        ECPoint w = ECPointMath.multiplyGenerator(
            bigInteger, params.getGenerator(), params.getCurve());
        ECPublicKeySpec publicSpec = new ECPublicKeySpec(w, params);
        // Type 2 marks a key imported from a clear scalar. engineGetKeySpec only converts keys of
        // this type back into an ECPrivateKeySpec, and for any nonzero type it exposes the
        // external token.
        ECHWKeyAttributes attributes = new ECHWKeyAttributes((byte) 2, ECHWKeyAttributes.DEFAULT_USAGE);
        byte[] externalToken = HardwareECKeyCodec.wrapKeyPair(
            publicSpec, (ECPrivateKeySpec) keySpec, attributes);
        // The wrapped external token is passed to importExternalToken, which returns a second
        // token. The resulting key keeps both tokens, the parameters and the attributes.
        byte[] token = new KeyPairUtils().importExternalToken(externalToken);
        ECPrivateHWKey privateHWKey =
            new ECPrivateHWKey(externalToken, token, params, attributes);
        if (debugLog != null) {
          debugLog.exit(Debug.TYPE_FINE, debugSource, lookupStrings[85], privateHWKey);
        }
        return privateHWKey;
      }
      if (keySpec instanceof KeyLabelKeySpec) {
        if (debugLog != null) {
          debugLog.text(Debug.TYPE_PUBLIC, debugSource, lookupStrings[74], lookupStrings[73]);
        }
        // Type 0 marks a label-based key. engineGetKeySpec relies on this type to return the
        // stored label and to allow a KeyLabelKeySpec.
        ECHWKeyAttributes attributes = new ECHWKeyAttributes((byte) 0, ECHWKeyAttributes.DEFAULT_USAGE);
        String label;
        try {
          label = new String(((KeyLabelKeySpec) keySpec).getLabelBytes(), lookupStrings[68]);
        } catch (UnsupportedEncodingException unsupportedEncodingException) {
          InvalidKeySpecException invalidKeySpecException =
              new InvalidKeySpecException(lookupStrings[89], unsupportedEncodingException);
          if (debugLog != null) {
            debugLog.exception(
                Debug.TYPE_PUBLIC, debugSource, lookupStrings[63], unsupportedEncodingException);
            debugLog.exception(Debug.TYPE_PUBLIC, debugSource, lookupStrings[71], invalidKeySpecException);
            debugLog.exit(Debug.TYPE_FINE, debugSource, lookupStrings[81]);
          }
          throw invalidKeySpecException;
        }
        if (debugLog != null) {
          debugLog.text(Debug.TYPE_PUBLIC, debugSource, lookupStrings[72], lookupStrings[87] + label);
        }
        // These ISO-8859-1 bytes are the same bytes engineGetKeySpec later decodes back into the
        // label string.
        byte[] labelBytes = label.getBytes(StandardCharsets.ISO_8859_1);
        // The public key parsed from the label serves here only to supply the curve parameters.
        // The private key stores the label bytes themselves as its token.
        ECPublicKey publicKey = HardwareECKeyCodec.parsePublicKey(labelBytes);
        ECPrivateHWKey privateHWKey = new ECPrivateHWKey(labelBytes, publicKey.getParams(), attributes);
        if (debugLog != null) {
          debugLog.exit(Debug.TYPE_FINE, debugSource, lookupStrings[82], privateHWKey);
        }
        return privateHWKey;
      }
      // This is the inverse of the ECPrivateHWKeySpec branch of engineGetKeySpec. The key is
      // rebuilt from the spec's token, parameters and attributes.
      if (keySpec instanceof ECPrivateHWKeySpec) {
        if (debugLog != null) {
          debugLog.text(Debug.TYPE_PUBLIC, debugSource, lookupStrings[75], lookupStrings[91]);
        }
        ECPrivateHWKeySpec hwKeySpec = (ECPrivateHWKeySpec) keySpec;
        ECPrivateHWKey privateHWKey = new ECPrivateHWKey(
            hwKeySpec.getToken(), hwKeySpec.getParams(), hwKeySpec.getAttributes());
        if (debugLog != null) {
          debugLog.exit(Debug.TYPE_FINE, debugSource, lookupStrings[83], privateHWKey);
        }
        return privateHWKey;
      }
      // Reached for any other spec type, including a null keySpec.
      InvalidKeySpecException invalidKeySpecException = new InvalidKeySpecException(lookupStrings[77]);
      if (debugLog != null) {
        debugLog.exception(Debug.TYPE_PUBLIC, debugSource, lookupStrings[88], invalidKeySpecException);
        debugLog.exit(Debug.TYPE_FINE, debugSource, lookupStrings[76]);
      }
      throw invalidKeySpecException;
    } catch (InvalidParameterSpecException invalidParameterSpecException) {
      InvalidKeySpecException invalidKeySpecException = new InvalidKeySpecException(
          lookupStrings[84] + invalidParameterSpecException.getMessage(), invalidParameterSpecException);
      if (debugLog != null) {
        debugLog.exception(
            Debug.TYPE_PUBLIC, debugSource, lookupStrings[78], invalidParameterSpecException);
        debugLog.exception(Debug.TYPE_PUBLIC, debugSource, lookupStrings[67], invalidKeySpecException);
        debugLog.exit(Debug.TYPE_FINE, debugSource, lookupStrings[65]);
      }
      throw invalidKeySpecException;
    } catch (InvalidKeyException invalidKeyException) {
      InvalidKeySpecException invalidKeySpecException = new InvalidKeySpecException(
          lookupStrings[80] + invalidKeyException.getMessage(), invalidKeyException);
      if (debugLog != null) {
        debugLog.exception(Debug.TYPE_PUBLIC, debugSource, lookupStrings[64], invalidKeyException);
        debugLog.exception(Debug.TYPE_PUBLIC, debugSource, lookupStrings[79], invalidKeySpecException);
        debugLog.exit(Debug.TYPE_FINE, debugSource, lookupStrings[66]);
      }
      throw invalidKeySpecException;
    }
  }

  /**
   * Exports a key as the requested spec class. Candidate specs are tested with isAssignableFrom in
   * a fixed order, so the first match wins. For example, a request for KeySpec.class on a public
   * key returns an ECPublicKeySpec, because KeySpec is assignable from that class and it is tested
   * first.
   */
  @Override
  protected <T extends KeySpec> T engineGetKeySpec(Key key, Class<T> keySpecClass) throws InvalidKeySpecException {
    if (debugLog != null) {
      debugLog.entry(Debug.TYPE_FINE, debugSource, lookupStrings[48], key, keySpecClass);
    }
    // Any EC public key is accepted here, not only this provider's own class, because only its
    // point, parameters and encoding are read.
    if (key instanceof java.security.interfaces.ECPublicKey) {
      if (keySpecClass.isAssignableFrom(ECPublicKeySpec.class)) {
        java.security.interfaces.ECPublicKey ecPublicKey = (java.security.interfaces.ECPublicKey) key;
        ECPublicKeySpec publicSpec = new ECPublicKeySpec(ecPublicKey.getW(), ecPublicKey.getParams());
        if (debugLog != null) {
          debugLog.text(Debug.TYPE_PUBLIC, debugSource, lookupStrings[58], lookupStrings[54]);
          debugLog.exit(Debug.TYPE_FINE, debugSource, lookupStrings[36], publicSpec);
        }
        return keySpecClass.cast(publicSpec);
      }
      if (keySpecClass.isAssignableFrom(X509EncodedKeySpec.class)) {
        // The key's getEncoded output is wrapped without change as the X.509 bytes.
        X509EncodedKeySpec x509EncodedKeySpec = new X509EncodedKeySpec(key.getEncoded());
        if (debugLog != null) {
          debugLog.text(Debug.TYPE_PUBLIC, debugSource, lookupStrings[47], lookupStrings[46]);
          debugLog.exit(Debug.TYPE_FINE, debugSource, lookupStrings[40], x509EncodedKeySpec);
        }
        return keySpecClass.cast(x509EncodedKeySpec);
      }
      InvalidKeySpecException invalidKeySpecException = new InvalidKeySpecException(lookupStrings[30]);
      if (debugLog != null) {
        debugLog.exception(Debug.TYPE_PUBLIC, debugSource, lookupStrings[28], invalidKeySpecException);
        debugLog.exit(Debug.TYPE_FINE, debugSource, lookupStrings[56]);
      }
      throw invalidKeySpecException;
    }
    // Only this provider's hardware private key is supported. Other ECPrivateKey instances fall
    // through to the final rejection, so callers can pass them through engineTranslateKey first.
    if (key instanceof ECPrivateHWKey) {
      ECPrivateHWKey privateHWKey = (ECPrivateHWKey) key;
      if (keySpecClass.isAssignableFrom(ECPrivateHWKeySpec.class)) {
        ECPrivateHWKeySpec hwKeySpec;
        // Label-based keys keep their token; other keys expose the external key token
        if (privateHWKey.getType() == 0) {
          hwKeySpec = new ECPrivateHWKeySpec(privateHWKey.getToken(),
              privateHWKey.getParams(), privateHWKey.getType(), privateHWKey.getUsage());
        } else {
          hwKeySpec = new ECPrivateHWKeySpec(privateHWKey.getExternalKeyToken(),
              privateHWKey.getParams(), privateHWKey.getType(), privateHWKey.getUsage());
        }
        if (debugLog != null) {
          debugLog.text(Debug.TYPE_PUBLIC, debugSource, lookupStrings[51], lookupStrings[60]);
          debugLog.exit(Debug.TYPE_FINE, debugSource, lookupStrings[57], hwKeySpec);
        }
        return keySpecClass.cast(hwKeySpec);
      }
      // Only reached when the caller's class cannot hold an ECPrivateHWKeySpec, because that test
      // runs first.
      if (keySpecClass.isAssignableFrom(KeyLabelKeySpec.class)) {
        if (debugLog != null) {
          debugLog.text(Debug.TYPE_PUBLIC, debugSource, lookupStrings[37], lookupStrings[62]);
        }
        // Only label-based keys, type 0, hold a label as their token. Type 2 keys and all other
        // types are refused here.
        if (privateHWKey.getType() != 0) {
          InvalidKeySpecException invalidKeySpecException = new InvalidKeySpecException(lookupStrings[31]);
          if (debugLog != null) {
            debugLog.exception(Debug.TYPE_PUBLIC, debugSource, lookupStrings[45], invalidKeySpecException);
            debugLog.exit(Debug.TYPE_FINE, debugSource, lookupStrings[34]);
          }
          throw invalidKeySpecException;
        }
        byte[] token = privateHWKey.getToken();
        // Each token byte becomes one ISO-8859-1 character, which reverses the encoding done in
        // engineGeneratePrivate.
        String label = new String(token, StandardCharsets.ISO_8859_1);
        KeyLabelKeySpec keyLabelKeySpec = new KeyLabelKeySpec(label);
        if (debugLog != null) {
          debugLog.exit(Debug.TYPE_FINE, debugSource, lookupStrings[39], keyLabelKeySpec);
        }
        return keySpecClass.cast(keyLabelKeySpec);
      }
      if (keySpecClass.isAssignableFrom(ECPrivateKeySpec.class)) {
        if (debugLog != null) {
          debugLog.text(Debug.TYPE_PUBLIC, debugSource, lookupStrings[35], lookupStrings[59]);
        }
        // Only type 2 keys, the type the ECPrivateKeySpec branch of engineGeneratePrivate assigns,
        // can be turned back into a clear scalar spec.
        if (privateHWKey.getType() != 2) {
          InvalidKeySpecException invalidKeySpecException = new InvalidKeySpecException(lookupStrings[44]);
          if (debugLog != null) {
            debugLog.exception(Debug.TYPE_PUBLIC, debugSource, lookupStrings[41], invalidKeySpecException);
            debugLog.exit(Debug.TYPE_FINE, debugSource, lookupStrings[38]);
          }
          throw invalidKeySpecException;
        }
        ECPrivateKeySpec privateSpec;
        try {
          // The conversion is delegated entirely to the converter. Its InvalidKeyException is
          // rewrapped, because this method may only throw InvalidKeySpecException.
          privateSpec = HWPrivateKeySpecConverter.convert(privateHWKey);
        } catch (InvalidKeyException invalidKeyException) {
          InvalidKeySpecException invalidKeySpecException = new InvalidKeySpecException(
              lookupStrings[53] + invalidKeyException.getMessage(), invalidKeyException);
          if (debugLog != null) {
            debugLog.exception(Debug.TYPE_PUBLIC, debugSource, lookupStrings[43], invalidKeyException);
            debugLog.exception(Debug.TYPE_PUBLIC, debugSource, lookupStrings[32], invalidKeySpecException);
            debugLog.exit(Debug.TYPE_FINE, debugSource, lookupStrings[49]);
          }
          throw invalidKeySpecException;
        }
        if (debugLog != null) {
          debugLog.exit(Debug.TYPE_FINE, debugSource, lookupStrings[52], privateSpec);
        }
        return keySpecClass.cast(privateSpec);
      }
      // Reached when a hardware private key is asked for any spec class other than the three
      // handled above.
      InvalidKeySpecException invalidKeySpecException = new InvalidKeySpecException(lookupStrings[33]);
      if (debugLog != null) {
        debugLog.exception(Debug.TYPE_PUBLIC, debugSource, lookupStrings[61], invalidKeySpecException);
        debugLog.exit(Debug.TYPE_FINE, debugSource, lookupStrings[29]);
      }
      throw invalidKeySpecException;
    }
    // Reached for keys that are neither EC public keys nor hardware private keys, including a null
    // key.
    InvalidKeySpecException invalidKeySpecException = new InvalidKeySpecException(lookupStrings[55]);
    if (debugLog != null) {
      debugLog.exception(Debug.TYPE_PUBLIC, debugSource, lookupStrings[42], invalidKeySpecException);
      debugLog.exit(Debug.TYPE_FINE, debugSource, lookupStrings[50]);
    }
    throw invalidKeySpecException;
  }

  /**
   * Maps a key to this provider's classes. Keys that are already native are returned unchanged as
   * the same instance. Foreign EC public keys are rebuilt from their point and parameters, and
   * foreign EC private keys are re-imported through engineGeneratePrivate.
   */
  @Override
  protected Key engineTranslateKey(Key key) throws InvalidKeyException {
    if (debugLog != null) {
      debugLog.entry(Debug.TYPE_FINE, debugSource, lookupStrings[101], key);
    }
    if (key instanceof java.security.interfaces.ECPublicKey) {
      if (key instanceof ECPublicKey) {
        if (debugLog != null) {
          debugLog.text(Debug.TYPE_PUBLIC, debugSource, lookupStrings[99], lookupStrings[113]);
          debugLog.exit(Debug.TYPE_FINE, debugSource, lookupStrings[107], key);
        }
        return key;
      }
      java.security.interfaces.ECPublicKey ecPublicKey = (java.security.interfaces.ECPublicKey) key;
      ECPublicKey publicKey;
      try {
        // A parameter failure here is rethrown as InvalidKeyException, because that is the only
        // checked exception this method declares.
        publicKey = new ECPublicKey(ecPublicKey.getW(), ecPublicKey.getParams());
      } catch (InvalidParameterSpecException invalidParameterSpecException) {
        InvalidKeyException invalidKeyException = new InvalidKeyException(
            lookupStrings[110] + invalidParameterSpecException.getMessage(), invalidParameterSpecException);
        if (debugLog != null) {
          debugLog.exception(
              Debug.TYPE_PUBLIC, debugSource, lookupStrings[111], invalidParameterSpecException);
          debugLog.exception(Debug.TYPE_PUBLIC, debugSource, lookupStrings[100], invalidKeyException);
          debugLog.exit(Debug.TYPE_FINE, debugSource, lookupStrings[94]);
        }
        throw invalidKeyException;
      }
      if (debugLog != null) {
        debugLog.exit(Debug.TYPE_FINE, debugSource, lookupStrings[105], publicKey);
      }
      return publicKey;
    }
    if (key instanceof ECPrivateKey) {
      if (key instanceof ECPrivateHWKey) {
        if (debugLog != null) {
          debugLog.text(Debug.TYPE_PUBLIC, debugSource, lookupStrings[102], lookupStrings[95]);
          debugLog.exit(Debug.TYPE_FINE, debugSource, lookupStrings[97], key);
        }
        return key;
      }
      ECPrivateKey ecPrivateKey = (ECPrivateKey) key;
      // The foreign key's scalar and parameters go through the ECPrivateKeySpec branch of
      // engineGeneratePrivate. That branch derives the public point, wraps and imports the key
      // pair, and marks the result as type 2. The nested call also logs its own entry and exit.
      ECPrivateKeySpec privateSpec = new ECPrivateKeySpec(ecPrivateKey.getS(), ecPrivateKey.getParams());
      PrivateKey privateKey;
      try {
        privateKey = engineGeneratePrivate(privateSpec);
      } catch (InvalidKeySpecException invalidKeySpecException) {
        // The spec-level failure is converted back into InvalidKeyException, with the original
        // exception kept as its cause.
        InvalidKeyException invalidKeyException = new InvalidKeyException(
            lookupStrings[109] + invalidKeySpecException.getMessage(), invalidKeySpecException);
        if (debugLog != null) {
          debugLog.exception(Debug.TYPE_PUBLIC, debugSource, lookupStrings[108], invalidKeySpecException);
          debugLog.exception(Debug.TYPE_PUBLIC, debugSource, lookupStrings[104], invalidKeyException);
          debugLog.exit(Debug.TYPE_FINE, debugSource, lookupStrings[98]);
        }
        throw invalidKeyException;
      }
      if (debugLog != null) {
        debugLog.exit(Debug.TYPE_FINE, debugSource, lookupStrings[103], privateKey);
      }
      return privateKey;
    }
    // Reached for keys that are neither EC public nor EC private, including a null key.
    InvalidKeyException invalidKeyException = new InvalidKeyException(lookupStrings[112]);
    if (debugLog != null) {
      debugLog.exception(Debug.TYPE_PUBLIC, debugSource, lookupStrings[106], invalidKeyException);
      debugLog.exit(Debug.TYPE_FINE, debugSource, lookupStrings[96]);
    }
    throw invalidKeyException;
  }
}
