package com.ibm.crypto.hdwrCCA.provider;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Security;
import java.util.Arrays;

class Pkcs12KeyDeriver
{
	final static String providerTag;

	static final byte KEY_ID = 0x1; /* used to derive keys */
	static final byte IV_ID  = 0x2; /* used to derive IVs */
	private static Debug debug      = null;
	private static String     debugTag  = null;
	private static final String[] strings;

	/**
	 * Produces a PKCS#12 derived key, IV or MAC key.
	 *
	 * @param  id            KEY_ID, IV_ID or 3 (MAC key)
	 * @param  alg           the hash algorithm used to "strengthen" the password
	 * @param  password      the user's password used as the basis for the returned key
	 * @param  salt          initialization value to guard against precomputed dictionary attacks
	 * @param  iterations    number of times to hash everything in order to make deriviation of the result a time consuming process
	 * @param  desiredKeyLen number of bytes desired in the key
	 * @return a PKCS#12 derived key, IV or MAC key
	 * @throws NoSuchAlgorithmException if the selected provider does not supply the hash alg
	 */
	protected static byte[] deriveKey(final byte id, 
									  final String alg,
									  final char[] password, 
									  final byte[] salt, 
									  final int iterations, 
									  int desiredKeyLen) 
									  throws NoSuchAlgorithmException
	{		
		if (debug != null)
		{
			/* the password itself is not traced */
			final Object[] params =
			{
 			new Byte(id), alg, null, salt, new Integer(iterations), new Integer(desiredKeyLen)
			};
			debug.entry(Debug.TYPE_PUBLIC, debugTag, strings[13], params); 
		}
		
		/* 3 is the id used to derive MAC keys */
		if ((id != KEY_ID) && (id != IV_ID) && (id != 3))
		{
		  if (debug != null)
  		  		debug.text(Debug.TYPE_PUBLIC, debugTag, strings[8], strings[31] + id + strings[29]); 
		  throw new IllegalArgumentException(strings[7] + id + strings[12]);
		}
		if ((alg == null) || (alg.length() == 0))
		{
		  if (debug != null)
  		  		debug.text(Debug.TYPE_PUBLIC, debugTag, strings[18], strings[32]); 
		  throw new IllegalArgumentException(strings[19]);
		}
		if (iterations <= 0)
		{
		  if (debug != null)
  		  		debug.text(Debug.TYPE_PUBLIC, debugTag, strings[11], strings[10]); 
		  throw new IllegalArgumentException(strings[20]);
		}
		if (desiredKeyLen <= 0)
		{
		  if (debug != null)
  		  		debug.text(Debug.TYPE_PUBLIC, debugTag, strings[24], strings[30]); 
		  throw new IllegalArgumentException(strings[33]);
		}
		
		int v = 0; // v = hash block size in bytes
		int u = 0; // u = hash digest size in bytes
		
		if (alg.equalsIgnoreCase(strings[22])
		|| alg.equalsIgnoreCase(strings[28])
		|| alg.equalsIgnoreCase(strings[17]))
		{
			u = 160/8;
			v = 512/8;
		}
		else if (alg.equalsIgnoreCase(strings[35])
		|| alg.equalsIgnoreCase(strings[6]))
		{
			u = 128/8;
			v = 512/8;
		}
		else
		{
			if (debug != null)
  		  			debug.text(Debug.TYPE_PUBLIC, debugTag, strings[14], strings[25] + alg + strings[9]); 
			throw new IllegalArgumentException(strings[23] + alg + strings[16]);
		}
		
		final byte[] password_unicode = toUnicodeBytes(password);
		
		MessageDigest messageDigest = null;
		try
		{
			if (Security.getProvider(strings[34])== null)
			{
				messageDigest = MessageDigest.getInstance(alg, strings[26]);
			}
			else
			{
				messageDigest = MessageDigest.getInstance(alg, strings[27]);
			}
		}
		catch (NoSuchProviderException e)
		{
			if (debug != null)
  		  			debug.exception(Debug.TYPE_PUBLIC, debugTag, strings[5], e);
			throw new RuntimeException(strings[21]);
		}

		final int c= roundUp(desiredKeyLen, u)/u;   // c = hashes needed (ciel'ing round)

		final byte[] D = new byte[v];

		final int salt_v_len = roundUp(salt.length, v);
		final int passwd_v_len = roundUp(password_unicode.length,v);

		/* the salted password (I) */
		final byte[] saltAndPasswd = new byte[salt_v_len + passwd_v_len];
	
		final byte[] derivedKey = new byte[desiredKeyLen];
	
		Arrays.fill(D,id);
	
		repeatInto(salt, saltAndPasswd, 0, salt_v_len);
		repeatInto(password_unicode, saltAndPasswd, salt_v_len, passwd_v_len);
	
		
		byte[] B = new byte[v];
		byte[] I_batch = new byte[v];
	
		for (int i = 0; i < c; i++)
		{
			messageDigest.update(D);
		    messageDigest.update(saltAndPasswd);
			byte[] A = messageDigest.digest();
			
			for (int j = 1; j < iterations; j++)
			{
				A = messageDigest.digest(A);
			}
			
			/* use all of A if desiredKeyLen has been saturated, otherwise copy */
			/* as many bytes as will fit. */
			System.arraycopy(A, 0, derivedKey, u*i, Math.min(desiredKeyLen, u));
			
			if ((i+1) != c)
			{
				repeatInto(A, B, 0, B.length);

				BigInteger Bp1 = (new BigInteger(1, B)).add(BigInteger.ONE);
				/* each v-byte block of I becomes (I_j + B + 1) mod 2^(8v) */
				for (int j = 0; j < saltAndPasswd.length; j += v)
				{
					if (I_batch.length != v)
					{
						I_batch = new byte[v];
					}

					System.arraycopy(saltAndPasswd, j, I_batch, 0, v);
					BigInteger Ij = new BigInteger(1, I_batch);
					Ij = Ij.add(Bp1);
					I_batch = Ij.toByteArray();

					int difference = I_batch.length - v;
					if (difference >= 0)
					{
						System.arraycopy(I_batch, difference, saltAndPasswd, j, v);
					}
					else if (difference < 0) /* must 0 pad */
					{
						Arrays.fill(saltAndPasswd, j, j+(-difference), (byte)0x00);
						System.arraycopy(I_batch,0, saltAndPasswd, j+(-difference), I_batch.length);
					}
				}
			}
			desiredKeyLen -= u;
		}

		Arrays.fill(password_unicode, (byte)0x00);
		
		/* the derived key itself is not traced */
		if (debug != null)
  		  		debug.exit(Debug.TYPE_PUBLIC, debugTag, strings[15]); 
		return derivedKey;
	}
		
	/**
	 * Rounds numbers up to the nearest multiple. If the number is already a 
	 * multiple then it will be returned unchanged.
	 * @param number is the number to normalize
	 * @param factor is the multiple to normalize to
	 * @return the smallest multiple of factor that is not less than number
	 */
	private static int roundUp(final int number, final int factor)
	{
		if (debug != null)
  		  		debug.entry(40960L, debugTag, strings[4], new Integer(number), new Integer(factor));
		
		if (debug != null)
  			debug.exit(40960L, debugTag, strings[3], (number + (factor - 1)) / factor * factor);
		return  (number + (factor - 1)) / factor * factor;
	}
	
	/**
	 * repeatInto fills the <code>fillMe</code> array with bytes from <code>fillThis</code> 
	 * starting at offset and moving forward length bytes. If length is
	 * greater than fillThis the array will be filled repeatedly until it reaches
	 * <code>length</code> bytes.
	 */
	private static void repeatInto(final byte[] fillThis, final byte[] fillMe, final int offset, final int length)
	{
		if (debug != null)
  		  	{
	  		  	final Object[] params = {fillThis, fillMe, new Integer(offset), new Integer(length)};
  		  		debug.entry(40960L, debugTag, strings[37], params);
  		  	}
		
		/* nothing to repeat when the source (e.g. an empty password) is empty */
		final int contiguous_copies = (length == 0) ? 0 : length/fillThis.length;
		int copy_offset = 0;
		
		for (int i = 0; i < contiguous_copies; ++i, copy_offset += fillThis.length)
		{
			System.arraycopy(fillThis, 0, fillMe, copy_offset+offset, fillThis.length);
		}
		System.arraycopy(fillThis, 0, fillMe, copy_offset+offset, length-copy_offset);
		
		if (debug != null)
  		  		debug.exit(40960L, debugTag, strings[36]);
	}
	
	/**
	 * converts <code>text</code> to an array of bytes.
	 * @param text is the characters to be converted
	 * @return is the resulting array of bytes
	 */
	private static byte[] toUnicodeBytes(final char[] text)
	{
		byte[] unicodeBytes = new byte[0];
		
		/* the password itself is not traced */
		if (debug != null)
  		  		debug.entry(40960L, debugTag, strings[0], (Object) null);
		
		if (text == null)
		{
			if (debug != null)
  		  			debug.exit(40960L, debugTag, strings[2], unicodeBytes);
			return unicodeBytes; 
		}
		
		if (text.length > 0)
		{
			unicodeBytes = new byte[2*(text.length+1)];
		}
		
		/* do this even if there is no text to translate (for loop skipped) */

		/* big-endian: the char 0x1234 becomes the bytes 0x12, 0x34 */
		for (int i = 0, j = 0; i < text.length; ++i, j+=2)
		{
			unicodeBytes[j] = (byte)((text[i] >>> 8) & 0XFF);
			unicodeBytes[j+1] = (byte)(text[i] & 0XFF);
		}

		if (debug != null)
  		  		debug.exit(40960L, debugTag, strings[1]);
		return unicodeBytes;
	}

	/**
	 * Reverses the XOR encoding of the string constants.
	 * @param encoded the encoded characters
	 * @return the decoded, interned string
	 */
	private static String decode(final String encoded)
	{
		final char[] c_arr = encoded.toCharArray();
		int p = 0;
		while (p < c_arr.length)
		{
			switch (p%5)
			{
				case 0: c_arr[p] ^= 0x16;
						break;
				case 1: c_arr[p] ^= 0x55;
						break;
				case 2: c_arr[p] ^= 0x3f;
						break;
				case 3: c_arr[p] ^= 0x78;
						break;
				default:c_arr[p] ^= 0x7e;
						break;
			}
			++p;
		}
		return (new String(c_arr)).intern();
	}

	static
	{
		providerTag = decode("");

		final String[] decoded = new String[38];
		decoded[0]  = decode("");
		decoded[1]  = decode("");
		decoded[2]  = decode("");
		decoded[3]  = decode("");
		decoded[4]  = decode("");
		decoded[5]  = decode("");
		decoded[6]  = decode("");
		decoded[7]  = decode("");
		decoded[8]  = decode("");
		decoded[9]  = decode("");
		decoded[10] = decode("");
		decoded[11] = decode("");
		decoded[12] = decode("");
		decoded[13] = decode("");
		decoded[14] = decode("");
		decoded[15] = decode("");
		decoded[16] = decode("");
		decoded[17] = decode("");
		decoded[18] = decode("");
		decoded[19] = decode("");
		decoded[20] = decode("");
		decoded[21] = decode("");
		decoded[22] = decode("");
		decoded[23] = decode("");
		decoded[24] = decode("");
		decoded[25] = decode("");
		decoded[26] = decode("");
		decoded[27] = decode("");
		decoded[28] = decode("");
		decoded[29] = decode("");
		decoded[30] = decode("");
		decoded[31] = decode("");
		decoded[32] = decode("");
		decoded[33] = decode("");
		decoded[34] = decode("");
		decoded[35] = decode("");
		decoded[36] = decode("");
		decoded[37] = decode("");
		strings = decoded;

		debug = Debug.getInstance(decode(""));
		debugTag = decode("");
	}

}
