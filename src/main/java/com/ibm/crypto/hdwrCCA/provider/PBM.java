/*
 * Implements a password-based MAC as a MacSpi. engineInit hashes the key bytes followed by a salt,
 * over and over, as many times as the PBMParameterSpec asks, and uses the result to key a delegate
 * Mac. The update, doFinal and reset calls then pass straight to that delegate, so engineInit must
 * succeed before any of them is called. The digest and MAC algorithm names come from the spec, and
 * each must match one of two accepted names. Each is looked up through a preferred provider,
 * falling back to any installed one. All tracing goes through a shared static debug object and is
 * skipped when that object is null.
 */
package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.security.x509.AlgorithmId;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Security;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.Mac;
import javax.crypto.MacSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

final public class PBM
extends MacSpi 
implements Cloneable
{

  /**
   * engineGetMacLength reports this fixed value whichever MAC algorithm engineInit picked.
   */
  private static final int macLength = 20;

  private static final int blockSize = 64;

  private static final String algorithmName;

  /**
   * Delegate Mac, created and keyed only in engineInit; it stays null until then, so the update,
   * doFinal and reset methods require a prior successful init.
   */
  private Mac macEngine;

  /**
   * Shared by all instances; when null every trace call below is skipped.
   */
  private static Debug debug ;

  private static String className;

  private static final String strings[];

  public PBM()
    throws NoSuchAlgorithmException 
  {
    if (PBM.debug != null) PBM.debug.entry(Debug.TYPE_FINE, 
			      PBM.className, PBM.strings[57]);
    // Provider check runs before the instance can be used; any exception it raises aborts
    // construction.
    IBMJCECCA.checkProvider();
    if (PBM.debug != null) {
      PBM.debug.exit(Debug.TYPE_FINE, 
			      PBM.className, PBM.strings[56]);
    }
  }
  public Object clone() throws CloneNotSupportedException {
    // super.clone copies fields shallowly, so the delegate is cloned separately to let the copy
    // and the original be updated independently; a delegate that cannot be cloned makes this throw
    // CloneNotSupportedException.
    PBM copy = (PBM)super.clone();
    if (macEngine != null) copy.macEngine = (Mac)macEngine.clone();
    return copy;
  }

  protected int engineGetMacLength() {
    if (PBM.debug != null) {
      PBM.debug.entry(Debug.TYPE_FINE, 
			      PBM.className, PBM.strings[55]);
      PBM.debug.exit(Debug.TYPE_FINE, 
	 			    PBM.className, PBM.strings[54], macLength);
    }
    return macLength;
  }

  protected void engineInit(Key key, AlgorithmParameterSpec params)
    throws InvalidKeyException, InvalidAlgorithmParameterException
  {
    if (PBM.debug != null)
	{
	      PBM.debug.entry(Debug.TYPE_FINE, 
						PBM.className,
	      				PBM.strings[29], 
      			      key, params);
   	}
    // Check key
    if ((key == null) || (!(key instanceof SecretKey))) {
      if (PBM.debug != null) {
	PBM.debug.text(Debug.TYPE_PUBLIC, PBM.className, 
		PBM.strings[42], PBM.strings[40]);
      }
      // A null key also lands here, since it fails the SecretKey test.
      throw new InvalidKeyException(PBM.strings[14]);
    }

    byte raw[] = key.getEncoded();

    // getEncoded may return null for keys with no encoding; both null and an empty array are
    // rejected because the derivation needs key bytes.
    if ((raw == null) || (raw.length == 0)) {
      if (PBM.debug != null) {
	PBM.debug.text(Debug.TYPE_PUBLIC, PBM.className, 
		PBM.strings[41], PBM.strings[52]);
      }
      throw new InvalidKeyException(PBM.strings[36]);
    }

    // Check parameters
    if (!(params instanceof PBMParameterSpec)) {
      if (PBM.debug != null) {
	PBM.debug.text(Debug.TYPE_PUBLIC, PBM.className, 
		PBM.strings[33], PBM.strings[16]);
      }
      throw new InvalidAlgorithmParameterException(PBM.strings[49]);
    }

    // Null params fail the instanceof test above, so from here on the cast is sure to succeed.
    byte salt[] = ((PBMParameterSpec)params).getSalt();

    if ((salt == null) || salt.length == 0) {
      if (PBM.debug != null) {
	PBM.debug.text(Debug.TYPE_PUBLIC, PBM.className, 
		PBM.strings[20], PBM.strings[13]);
      }
      throw new InvalidAlgorithmParameterException(PBM.strings[31]);
    }

    // Check iteration count
    int iterationCount = ((PBMParameterSpec)params).getIterationCount();
    // Zero or negative counts are rejected because the do-while below always hashes at least once,
    // so a count of 1 means exactly one digest.
    if (iterationCount < 1) {
      if (PBM.debug != null) {
	PBM.debug.text(Debug.TYPE_PUBLIC, PBM.className, 
		PBM.strings[18], PBM.strings[44]);
      }
      throw new InvalidAlgorithmParameterException(PBM.strings[53]);
    }

    AlgorithmId owfSpec = ((PBMParameterSpec)params).getOwf();
    if (owfSpec == null) {
      if (PBM.debug != null) {
	PBM.debug.text(Debug.TYPE_PUBLIC, PBM.className, 
		PBM.strings[9], PBM.strings[45]);
      }
      throw new InvalidAlgorithmParameterException(PBM.strings[24]);
    }

    // Get an owf digest
    MessageDigest digest;
    String owfName = owfSpec.getName();
    // The name is compared without regard to case against two accepted names; anything else is
    // rejected before any provider lookup.
    if (!(owfName.equalsIgnoreCase(PBM.strings[27])) &&
        !(owfName.equalsIgnoreCase(PBM.strings[11]))) {
      if (PBM.debug != null) {
	PBM.debug.text(Debug.TYPE_PUBLIC, PBM.className, 
		PBM.strings[43], PBM.strings[39] + owfName + PBM.strings[30]);
      }
      throw new InvalidAlgorithmParameterException(PBM.strings[5] + owfName + PBM.strings[4]);
    }
    try {
      try {
        // Which named provider is asked depends on whether a particular provider is registered.
        // NoSuchProviderException falls back to the default provider list, while
        // NoSuchAlgorithmException from either path becomes InvalidAlgorithmParameterException.
        if (Security.getProvider(PBM.strings[10]) == null) {
          digest = MessageDigest.getInstance(owfName, PBM.strings[7]);
        } else {
          digest = MessageDigest.getInstance(owfName, PBM.strings[37]);
        }
      } catch (NoSuchProviderException ex) {
        if (PBM.debug != null) {
	  PBM.debug.exception(Debug.TYPE_PUBLIC, PBM.className, PBM.strings[15], ex);
        }
        digest = MessageDigest.getInstance(owfName);
      }
    } catch (NoSuchAlgorithmException ex) {
      if (PBM.debug != null) {
	PBM.debug.exception(Debug.TYPE_PUBLIC, PBM.className, PBM.strings[19], ex);
      }
      throw new InvalidAlgorithmParameterException(PBM.strings[32] + owfName + PBM.strings[46]);
    }

    AlgorithmId macSpec = ((PBMParameterSpec)params).getMac();
    if (macSpec == null) {
      if (PBM.debug != null) {
	PBM.debug.text(Debug.TYPE_PUBLIC, PBM.className, 
		PBM.strings[28], PBM.strings[47]);
      }
      throw new InvalidAlgorithmParameterException(PBM.strings[26]);
    }

    // Get MAC handle
    String macName = macSpec.getName();
    // Same accept-list rule as for the digest, applied to the MAC name.
    if (!(macName.equalsIgnoreCase(PBM.strings[22])) && 
        !(macName.equalsIgnoreCase(PBM.strings[8]))) {
      if (PBM.debug != null) {
	PBM.debug.text(Debug.TYPE_PUBLIC, PBM.className, 
		PBM.strings[23], PBM.strings[38] + macName + PBM.strings[48]);
      }
      throw new InvalidAlgorithmParameterException(PBM.strings[17] + macName + PBM.strings[35]);
    }
    try {
      try {
        // Same provider selection and fallback as for the digest above.
        if (Security.getProvider(PBM.strings[50]) == null) {
          macEngine = Mac.getInstance(macName, PBM.strings[51]);
        } else {
          macEngine = Mac.getInstance(macName, PBM.strings[3]);
        }
      } catch (NoSuchProviderException ex) {
        if (PBM.debug != null) {
	  PBM.debug.exception(Debug.TYPE_PUBLIC, PBM.className, PBM.strings[2], ex);
        }
        macEngine = Mac.getInstance(macName);
      }
    } catch (NoSuchAlgorithmException ex) {
      if (PBM.debug != null) {
	PBM.debug.exception(Debug.TYPE_PUBLIC, PBM.className, PBM.strings[6], ex);
      }
      throw new InvalidAlgorithmParameterException(PBM.strings[25] + macName + PBM.strings[34]);
    }

    // Perform PBM
    byte base[] = new byte[raw.length + salt.length];
    System.arraycopy(raw, 0, base, 0, raw.length);
    System.arraycopy(salt, 0, base, raw.length, salt.length);

    // The first pass hashes key plus salt and each later pass hashes the previous digest; with a
    // count of 3 the result is H(H(H(key plus salt))). The derived key therefore has the digest's
    // output length.
    do {
      base = digest.digest(base);
    } while (--iterationCount > 0);

    SecretKeySpec skeySpec = new SecretKeySpec(base, PBM.strings[12]);
    // Any InvalidKeyException the delegate throws for the derived key passes on to the caller.
    macEngine.init(skeySpec);

    // Clean up secrets from memory
    for (int i = 0; i < raw.length; ++i) {
      raw[i] = (byte)0;
    }
    for (int i = 0; i < salt.length; ++i) {
      salt[i] = (byte)0;
    }
    digest = null;
    skeySpec = null;

    if (PBM.debug != null)
	{
	      PBM.debug.exit(Debug.TYPE_FINE, 
			      	PBM.className, 
				PBM.strings[21]);
	}    
  }

  protected void engineUpdate(byte input) {
    if (PBM.debug != null) {
      PBM.debug.entry(Debug.TYPE_FINE, 
			      PBM.className, PBM.strings[0], new Byte(input));
    }
    // Passes each call straight to the delegate keyed in engineInit.
    macEngine.update(input);
    if (PBM.debug != null) {
      PBM.debug.exit(Debug.TYPE_FINE, 
			      PBM.className, PBM.strings[1]);
    }
  }

  protected void engineUpdate(byte input[], int offset, int len) {
    if (PBM.debug != null) {
      Object parms[] = {input, new Integer(offset), new Integer(len)};
      PBM.debug.entry(Debug.TYPE_FINE, 
			      PBM.className, PBM.strings[62], parms);
    }
    // The offset and length are checked by the delegate, not here.
    macEngine.update(input, offset, len);
    if (PBM.debug != null) {
      PBM.debug.exit(Debug.TYPE_FINE, 
			      PBM.className, PBM.strings[63]);
    }
  }

  protected byte[] engineDoFinal() {
    if (PBM.debug != null) {
      PBM.debug.entry(Debug.TYPE_FINE, 
			      PBM.className, PBM.strings[58]);
    }
    // Per the Mac contract, doFinal also resets the delegate, so later updates start a new MAC
    // under the same derived key.
    byte ret[] = macEngine.doFinal();
    if (PBM.debug != null) {
      PBM.debug.exit(Debug.TYPE_FINE, 
			      PBM.className, PBM.strings[59], ret);
    }
    return ret;
  }

  protected void engineReset() {
    if (PBM.debug != null) {
      PBM.debug.entry(Debug.TYPE_FINE, 
			      PBM.className, PBM.strings[60]);
    }
    // Clears the accumulated input but keeps the key derived in engineInit, so no new init is
    // needed.
    macEngine.reset();
    if (PBM.debug != null) {
      PBM.debug.exit(Debug.TYPE_FINE, 
			      PBM.className, PBM.strings[61]);
    }
  }

  // Unmasks a string constant by XOR-ing each character with a repeating five-value pattern
  private static String decode(String str) {
    char chars[] = str.toCharArray();
    for (int i = 0; i < chars.length; i++) {
      int mask;
      // The mask depends on the position modulo 5, so index 7 uses the same mask as index 2.
      switch (i % 5) {
        case 0:
          mask = 65;
          break;
        case 1:
          mask = 8;
          break;
        case 2:
          mask = 77;
          break;
        case 3:
          mask = 46;
          break;
        default:
          mask = 44;
          break;
      }
      chars[i] = (char)(chars[i] ^ mask);
    }
    // Interning makes equal constants share one String instance.
    return new String(chars).intern();
  }

  static {
    // Runs once when the class loads, before any instance exists, so every method can rely on
    // these constants being set.
    algorithmName = decode("");

    // The table holds 64 entries, covering indexes 0 to 63 used by the methods above.
    final String s[] = new String[64];
    for (int i = 0; i < s.length; i++) {
      s[i] = decode("");
    }
    strings = s;

    // Fetched once for the class; a null result turns all tracing off.
    debug = Debug.getInstance(decode(""));

    className = decode("");
  }
}
