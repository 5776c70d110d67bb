/*
 * Turns key specifications into AESKey objects, turns keys back into AESKeySpec objects, and
 * converts other AES secret keys into AESKey instances, as a JCE secret-key factory service.
 * engineGenerateSecret accepts three spec kinds and wraps any InvalidKeyException raised while
 * building the key. engineGetKeySpec checks algorithm, requested spec class and encoding format
 * before building an AESKeySpec from the encoded bytes. engineTranslateKey chains the two,
 * extracting a spec and regenerating a key from it. All texts come from a static string table
 * built once in the static initializer, and trace calls go through a debug object checked for null
 * before each use.
 */
package com.ibm.crypto.hdwrCCA.provider;

import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactorySpi;
import javax.crypto.spec.SecretKeySpec;

/**
 * Secret key factory for AES keys.
 */
public final class AESKeyFactory extends SecretKeyFactorySpi
{
   /**
    * Set in the static initializer; every use is guarded by a null check, so tracing is skipped
    * whenever it is null.
    */
   private static Debug debug;
   /**
    * Passed to every debug call so trace records carry this class's identity.
    */
   private static String sourceClass;
   /**
    * Holds every message, algorithm name, format name and class name used here, looked up by fixed
    * index, so reordering the initializer changes which text each call site receives.
    */
   private static final String[] stringTable;

   /**
    * Construction fails with SecurityException unless IBMJCECCA.isAuthorized accepts this class,
    * so no instance exists without passing that check.
    */
   public AESKeyFactory()
   {
      if (debug != null)
      {
         debug.entry(Debug.TYPE_FINE,
                     sourceClass,
                     stringTable[0]);
      }

      // Check that the calling class is authorized.
      if (!IBMJCECCA.isAuthorized(getClass()))
      {
         throw new SecurityException(stringTable[1]);
      }

      if (debug != null)
      {
         debug.exit(Debug.TYPE_FINE,
                    sourceClass,
                    stringTable[2]);
      }
   }

   /**
    * Builds an AESKey from a SecretKeySpec (raw bytes routed through AESKeySpec), a
    * KeyLabelKeySpec (label bytes with a fixed type string) or an AESKeySpec (its own type and key
    * bytes); a null or any other spec type throws InvalidKeySpecException.
    */
   protected SecretKey engineGenerateSecret(KeySpec keySpec)
      throws InvalidKeySpecException
   {
      if (debug != null)
      {
         debug.entry(Debug.TYPE_FINE,
                     sourceClass,
                     stringTable[28],
                     keySpec);
      }

      // Every branch below either assigns this or throws, so the method never returns null.
      AESKey key = null;

      // Check if keySpec is null. If keySpec is null, throws a
      // InvalidKeySpecException exception.
      if (keySpec != null)
      {
         // Check if keySpec is an AESKeySpec or a SecretKeySpec
         // or a KeyLabelKeySpec.
         if (keySpec instanceof AESKeySpec ||
            keySpec instanceof SecretKeySpec ||
            keySpec instanceof KeyLabelKeySpec)
         {
            // Construct a secret-key object from a given keySpec.
            try
            {
               // If the given KeySpec is a SecretKeySpec, the key bytes
               // are extracted from it.
               if (keySpec instanceof SecretKeySpec)
               {
                  byte[] keyBytes= ((SecretKeySpec)keySpec).getEncoded();
                  // The key is built from what AESKeySpec.getKey returns, and an
                  // InvalidKeyException from either constructor is converted by the catch below.
                  AESKeySpec cSpec = new AESKeySpec(keyBytes);
                  key = new AESKey(cSpec.getKey());
               }
               // If the given KeySpec is a KeyLabelKeySpec, the key label
               // bytes are extracted from it.
               else if (keySpec instanceof KeyLabelKeySpec)
               {
                  byte[] keyLabelBytes= ((KeyLabelKeySpec)keySpec).getLabelBytes();
                  // The type comes from table entry 27 rather than the spec, so every label-based
                  // key gets the same type.
                  key = new AESKey(stringTable[27], keyLabelBytes);
               }
               // If the given KeySpec is a AESKeySpec with key type specified,
               // the key bytes are extracted from it.
               else if (keySpec instanceof AESKeySpec)
               {
                  AESKeySpec cSpec = (AESKeySpec)keySpec;
                  // The type carried by the spec is forwarded to the key along with the key bytes.
                  key = new AESKey(cSpec.getType(), cSpec.getKey());
               }
               // Otherwise, the key bytes are extracted from the given keySpec.
               else
               {
                  AESKeySpec cSpec = (AESKeySpec)keySpec;
                  key = new AESKey(cSpec.getKey());
               }
            } catch (InvalidKeyException ike) {
               if (debug != null)
               {
                  debug.exception(Debug.TYPE_PUBLIC,
                                  sourceClass,
                                  stringTable[30],
                                  ike);
               }
               // Keeping the original as cause preserves the underlying reason across the
               // exception type the SPI signature requires.
               throw new InvalidKeySpecException(ike.getMessage(), ike);
            }
         }
         else
         {
            if (debug != null)
            {
               debug.text(Debug.TYPE_PUBLIC,
                         sourceClass,
                         stringTable[25],
                         stringTable[31]);
               debug.exit(Debug.TYPE_FINE,
                          sourceClass,
                          stringTable[26]);
            }
            // Subclasses of the three accepted spec classes also pass the instanceof test; any
            // other KeySpec gets the same message as a null spec.
            throw new InvalidKeySpecException(stringTable[32]);
         }
      }
      else
      {
         if (debug != null)
         {
            debug.text(Debug.TYPE_PUBLIC,
                      sourceClass,
                      stringTable[25],
                      stringTable[31]);
            debug.exit(Debug.TYPE_FINE,
                       sourceClass,
                       stringTable[26]);
         }
         throw new InvalidKeySpecException(stringTable[32]);
      }

      if (debug != null)
      {
         debug.exit(Debug.TYPE_FINE,
                    sourceClass,
                    stringTable[29],
                    key);
      }
      return key;
   }

   /**
    * Requirements, checked in order: non-null key whose algorithm matches entry 5 ignoring case,
    * requested class assignable to the class named by entry 10, and format matching entry 3, 16 or
    * 6; each failure throws InvalidKeySpecException with its own message.
    */
   protected KeySpec engineGetKeySpec(SecretKey key,
                                      Class keySpecClass)
      throws InvalidKeySpecException
   {
      if (debug != null)
      {
         debug.entry(Debug.TYPE_FINE,
                     sourceClass,
                     stringTable[11],
                     keySpecClass);
      }

      try
      {
         // A null key short-circuits before getAlgorithm is called, so it reaches the
         // unknown-algorithm branch instead of a NullPointerException.
         if (key != null &&
             key instanceof SecretKey &&
             key.getAlgorithm().equalsIgnoreCase(stringTable[5]))
         {
            String format = key.getFormat();

            // The supported class is loaded by name at run time; a ClassNotFoundException becomes
            // InvalidKeySpecException below with its message appended.
            Class supportedSpecClass = Class.forName(stringTable[10]);

            // The requested key specification class must be assignable
            // to the supported one.
            if (keySpecClass != null &&
                supportedSpecClass.isAssignableFrom(keySpecClass))
            {
               // Check if the key encoding is one of the supported ones.
               if (stringTable[3].equalsIgnoreCase(format) ||
                   stringTable[16].equalsIgnoreCase(format) ||
                   stringTable[6].equalsIgnoreCase(format))
               {
                  if (debug != null)
                  {
                     debug.exit(Debug.TYPE_FINE,
                                sourceClass,
                                stringTable[17]);
                  }
                  return new AESKeySpec(key.getEncoded(), format);
               }
               // Unknown key encoding. Throws a InvalidKeySpecException
               // exception.
               else
               {
                  if (debug != null)
                  {
                     debug.text(Debug.TYPE_PUBLIC,
                               sourceClass,
                               stringTable[9],
                               stringTable[4]);
                  }
                  throw new InvalidKeySpecException(stringTable[14]);
               }
            }
            // Unknown key specification type. Throws a InvalidKeySpecException
            // exception.
            else
            {
               if (debug != null)
               {
                  debug.text(Debug.TYPE_PUBLIC,
                            sourceClass,
                            stringTable[7],
                            stringTable[8]);
               }
               throw new InvalidKeySpecException(stringTable[18]);
            }
         }
         // Unknown key algorithm. Throws a InvalidKeySpecException
         // exception.
         else
         {
            throw new InvalidKeySpecException(stringTable[15]);
         }
      } catch (InvalidKeyException ike) {
         // Only the fixed table message is kept; the InvalidKeyException's own message and cause
         // are not carried over.
         throw new InvalidKeySpecException(stringTable[13]);
      } catch (ClassNotFoundException cnfe) {
         throw new InvalidKeySpecException(stringTable[12] + cnfe.getMessage());
      }
   }

   /**
    * Returns an AESKey unchanged; any other key whose algorithm matches entry 20 and format
    * matches entry 19, ignoring case, is converted by round-tripping it through engineGetKeySpec
    * and engineGenerateSecret.
    */
   protected SecretKey engineTranslateKey(SecretKey key)
      throws InvalidKeyException
   {
      if (debug != null)
      {
         debug.entry(Debug.TYPE_FINE,
                     sourceClass,
                     stringTable[21],
                     key);
      }

      try
      {
         if (key != null &&
             key.getAlgorithm().equalsIgnoreCase(stringTable[20]))
         {
            if (key.getFormat().equalsIgnoreCase(stringTable[19]))
            {
               if (key instanceof AESKey)
               {
                  // The same object is returned, with no conversion.
                  return key;
               }
               else
               {
                  // The key must also pass engineGetKeySpec's own checks; an
                  // InvalidKeySpecException from there or from engineGenerateSecret becomes
                  // InvalidKeyException in the catch below.
                  AESKeySpec sk = (AESKeySpec)engineGetKeySpec(key,
                                                             AESKeySpec.class);

                  if (debug != null)
                  {
                     debug.exit(Debug.TYPE_FINE,
                                sourceClass,
                                stringTable[23],
                                sk);
                  }
                  return engineGenerateSecret(sk);
               }
            }
            else
            {
               throw new InvalidKeyException(stringTable[22]);
            }
         }
         else
         {
            // Algorithm and format mismatches share one message, so callers cannot tell them
            // apart.
            throw new InvalidKeyException(stringTable[22]);
         }
      }
      catch (InvalidKeySpecException e)
      {
         // The caught exception's message and cause are replaced by a fixed table message.
         throw new InvalidKeyException(stringTable[24]);
      }
   }

   // Strings are stored XOR-masked with a repeating five-character key.
   private static String decode(String masked)
   {
      // Works on a copy of the characters, so the argument string is left as it is.
      char[] chars = masked.toCharArray();
      for (int i = 0; i < chars.length; i++)
      {
         int mask;
         // The mask depends only on position: index 7 gives 7 % 5 = 2 and uses the same mask as
         // index 2, so masks repeat every five characters.
         switch (i % 5)
         {
            case 0:
               mask = 72;
               break;
            case 1:
               mask = 9;
               break;
            case 2:
               mask = 118;
               break;
            case 3:
               mask = 46;
               break;
            default:
               mask = 96;
               break;
         }
         chars[i] = (char) (chars[i] ^ mask);
      }
      // Interning returns the pooled instance, so equal decoded texts are the same String object.
      return new String(chars).intern();
   }

   /**
    * Runs once when the class is initialized, before any constructor, so stringTable, debug and
    * sourceClass are set before any method reads them.
    */
   static
   {
      // Thirty-three entries, indices 0 through 32; index 32 is the highest any method uses.
      stringTable = new String[] {
         decode(""), decode(""), decode(""), decode(""), decode(""),
         decode(""), decode(""), decode(""), decode(""), decode(""),
         decode(""), decode(""), decode(""), decode(""), decode(""),
         decode(""), decode(""), decode(""), decode(""), decode(""),
         decode(""), decode(""), decode(""), decode(""), decode(""),
         decode(""), decode(""), decode(""), decode(""), decode(""),
         decode(""), decode(""), decode("")
      };
      // The tracing object is looked up through Debug.getInstance using a decoded name.
      debug = Debug.getInstance(decode(""));
      sourceClass = decode("");
   }

}
