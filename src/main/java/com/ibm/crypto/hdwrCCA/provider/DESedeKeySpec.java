package com.ibm.crypto.hdwrCCA.provider;

import java.security.InvalidKeyException;
import java.security.spec.KeySpec;

/**
 * The <code>DESedeKeySpec</code> does not check for DES-weak keys.
 * 
 */
public class DESedeKeySpec implements KeySpec {

	/**
	 * Triple-DES(3-key EDE) key length constant -- value is <code>24</code>.
	 */
	public static final int DES_EDE_KEY_LEN = 24;

	private byte[] key;
	private String type = null;

	/**
	 * Creates a <code>DESedeKeySpec</code> object using the default key type.
	 * 
	 * @param key 
	 *                    the buffer with the three DES keys
	 * @exception InvalidKeyException
	 *                    if <code>key</code> is <code>null</code> or empty.
	 */
	public DESedeKeySpec(byte[] key) throws InvalidKeyException {
		this(key, 0, strings[0]);
	}

	/**
	 * Creates a <code>DESedeKeySpec</code> object using a specified key.
	 * 
	 * @param key 
	 *                    the buffer with the three DES keys
	 * @param  type 
	 *                    the key type
	 * @exception InvalidKeyException
	 *                    if <code>key</code> is <code>null</code> or empty,
	 *                    or the key type is not supported.
	 */
	public DESedeKeySpec(byte[] key, String type) throws InvalidKeyException {
		this(key, 0, type);
	}

	/**
	 * Creates a <code>DESedeKeySpec</code> object using the default key type.
	 * 
	 * @param key 
	 *                    the buffer with the three DES keys
	 * @param offset 
	 *                    the offset in <code>key</code> where the key material starts.
	 * @exception InvalidKeyException
	 *                    if <code>key</code> is <code>null</code> or empty.
	 */
	public DESedeKeySpec(byte[] key, int offset) throws InvalidKeyException {
		this(key, offset, strings[1]);
	}

	/**
	 * Creates a <code>DESedeKeySpec</code> object using a specified key and key type.
	 * 
	 * @param key 
	 *                    the buffer with the three DES keys
	 * @param offset
	 *                    the offset in <code>key</code> where the key material starts.
	 * @param type 
	 *                    the key type
	 * @exception InvalidKeyException 
	 *                	     if <code>key</code> is <code>null</code> or empty,
	 *                	     the key type is not supported, or the key is too short.
	 */
	public DESedeKeySpec(byte[] key, int offset, String type)
			throws InvalidKeyException {
		if (key == null) throw new InvalidKeyException(strings[6]);
		if (key.length == 0) throw new InvalidKeyException(strings[3]);

        /* check type parameter */
        if( ! ( ( strings[9].equals(type) ) ||
                ( strings[2].equals(type) ) ||
                ( strings[5].equals(type) ) ) )
          throw new InvalidKeyException(strings[8]);

        this.type = type;

        if( strings[4].equals(this.type) ) {
          // store only first 24 bytes of key
          if( key.length-offset < 24 )
            throw new InvalidKeyException(strings[7]);
          this.key = new byte[24];
          System.arraycopy(key, offset, this.key, 0, 24);
        } else {
	  this.key = new byte[key.length-offset];
	  System.arraycopy(key, offset, this.key, 0, key.length-offset);
        }
	}

	/**
	 * Returns the DES key material.
	 * @return the key
	 */
	public byte[] getKey() {
		return key.clone();
	}

	/**
	 * Returns the key type specified when creating this object.
	 * @return the type
	 */
	public String getType() {
		return this.type;
	}

	/**
	 * Checks if the first three DES keys are parity-adjusted.
	 * @param key the buffer with the three DES keys
	 * @param offset offset in the <code>key</code>
	 * @return <code>true</code> if parity-adjusted, <code>false</code> otherwise
	 * @exception InvalidKeyException if fewer than 24 bytes follow <code>offset</code>.
	 * @exception NullPointerException if <code>key</code> is
	 * <code>null</code>.
	 */
	public static boolean isParityAdjusted(byte[] key, int offset) throws InvalidKeyException {
		if (key.length - offset < 24) throw new InvalidKeyException(strings[10]);

		if (DESKeySpec.isParityAdjusted(key, offset) && DESKeySpec.isParityAdjusted(key, offset + 8) && DESKeySpec.isParityAdjusted(key, offset + 16)) {
			return true;
		} else {
			return false;
		}
	}

        // string literals:
        private final static String[] strings;
        
        // Decode string literals when class is loaded
  static {
       String[] decoded = new String[11];
       String[] target = decoded;
       int index = 0;
       String s = "";
       int state = -1;
       outer:
       while(true) {
        int current = state;
        char[] chars = s.toCharArray();
        int length = chars.length;
        int pos = 0;
        int limit = length;
        char[] buffer = chars;
        int skipDecode;
        if(length == 1) skipDecode = 0; else skipDecode = 1;
        while(true) {
         if(skipDecode == 0) {
          char[] work = buffer;
          int at = pos;
          while(true) {
           char c = work[at];
           int mask;
           switch(pos % 5) {
            case 0: mask = 3; break;
            case 1: mask = 118; break;
            case 2: mask = 8; break;
            case 3: mask = 106; break;
            default: mask = 90; break;
           }
           work[at] = (char)(c ^ mask);
           pos++;
           if(limit != 0) break;
           work = buffer;
           at = limit;
          }
          skipDecode = 1;
          continue;
         }
         if(limit <= pos) {
          String literal = new String(buffer).intern();
          switch(current) {
           case 0:
             target[index]=literal; target=decoded; index=2; s=""; state=1; continue outer;

           case 1:
             target[index]=literal; target=decoded; index=3; s=""; state=2; continue outer;

           case 2:
             target[index]=literal; target=decoded; index=4; s=""; state=3; continue outer;

           case 3:
             target[index]=literal; target=decoded; index=5; s=""; state=4; continue outer;

           case 4:
             target[index]=literal; target=decoded; index=6; s=""; state=5; continue outer;

           case 5:
             target[index]=literal; target=decoded; index=7; s=""; state=6; continue outer;

           case 6:
             target[index]=literal; target=decoded; index=8; s=""; state=7; continue outer;

           case 7:
             target[index]=literal; target=decoded; index=9; s=""; state=8; continue outer;

           case 8:
             target[index]=literal; target=decoded; index=10; s=""; state=9; continue outer;

           case 9:
             target[index]=literal;
             strings = decoded; // array containing decoded string literals
             break outer;

           default:
             target[index]=literal; target=decoded; index=1; s=""; state=0; continue outer;
          }
         }
         skipDecode = 0;
        }
       }
      }
}
