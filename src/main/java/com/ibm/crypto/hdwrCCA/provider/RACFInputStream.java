/*
 * Builds an in-memory serialized keystore image from a key ring fetched through `RACF`, then
 * serves it as a read-only InputStream. The constructor calls loadEntries. That method uses
 * getEntry to turn each alias into a TrustedCertEntryRACF or an HWKeyEntryRACF, then extends key
 * entries' chains with CertChainBuilder. The constructor writes a header object, magic number,
 * version, entry count, the entries and a password-seeded digest into ba. The read methods then
 * copy out of ba from the position in current. The field cf must be set before loadEntries runs,
 * because getEntry parses every certificate with it. toHexDump and formatHex render byte arrays as
 * hex text.
 */
package com.ibm.crypto.hdwrCCA.provider;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.io.UnsupportedEncodingException;
import java.security.DigestOutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.Security;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateKey;
import java.security.spec.ECParameterSpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 * All data is produced in the constructor; later calls only copy out of ba, so reading never
 * triggers RACF access or key conversion.
 */
public class RACFInputStream
extends InputStream
{
  /**
   * Entries in the order loadEntries returned them, each a TrustedCertEntryRACF or HWKeyEntryRACF;
   * they are serialized in this order.
   */
  Vector entries = null;
  ByteArrayOutputStream baos = null;
  ObjectOutputStream oos = null;
  /**
   * Complete serialized image. It stays null only when keyRing is null, and the constructor then
   * throws, so the read methods can assume it is set.
   */
  byte[] ba = null;
  /**
   * Index of the next byte to hand out; it only grows, from 0 up to ba.length, because reset is
   * refused.
   */
  int current = 0;
  /**
   * Set by the constructor before loadEntries runs; getEntry uses it to parse the certificate
   * bytes of every alias.
   */
  CertificateFactory cf = null;
  private static Debug debug;
  private static String className;
  private static final int VERSION_1 = 1;
  private static final String EYE_CATCHER;
  /**
   * Written as the first int after the header object, followed by VERSION_1 and the entry count.
   */
  private static final int JCERACFKS_MAGIC = 306006735;
  private static final String[] decodedStrings;
  
  /**
   * decodedStrings must be filled before any constructor or method runs, since every message,
   * algorithm and provider name below is taken from it by index. Every use of debug is guarded by
   * a null check, so the class works with tracing absent.
   */
  static
  {
    EYE_CATCHER = decode("");
    String[] encodedStrings = {
      "", "", "", "", "", "", "", "", "", "",
      "", "", "", "", "", "", "", "", "", "",
      "", "", "", "", "", "", "", "", "", "",
      "", "", "", "", "", "", "", "", "", "",
      "", "", "", "", "", "", "", "", "", "",
      "", "", "", "", "", "", "", "", "", "",
      "", "", "", "", "", "", "", "", "", "",
      "", "", "", "", "", "", "", "", "", "",
      "", "", "", "", "", "", "", "", "", "",
      "", "", "", "", "", "", "", "", "", "",
      "", "", "", "", "", "", "", "", "", "",
      "", "", "", "", "", "", "", "", "", "",
      "", "", "", "", "", "", "", "", "", "",
      "", "", "", "", "", "", "", "", "", "",
      "", "", "", "", "", "", "", "", "", "",
      "", "", "", "", "", "", "", "", "", "",
      "", "", "", "", "", "" };
    decodedStrings = new String[encodedStrings.length];
    // Each slot is decoded at the same index it was stored in; the rest of the class refers to
    // these values only by index, so reordering the array changes behavior.
    for (int i = 0; i < encodedStrings.length; i++) {
      decodedStrings[i] = decode(encodedStrings[i]);
    }
    debug = Debug.getInstance(decode(""));
    className = decode("");
  }
  
  // XOR-decodes an obfuscated string literal with a repeating five-value key
  private static String decode(String encoded)
  {
    char[] chars = encoded.toCharArray();
    for (int i = 0; i < chars.length; i++)
    {
      int key;
      // The key is picked by position modulo 5, so index 7 uses the same key as index 2. Because
      // XOR is its own inverse, applying this function twice returns the input.
      switch (i % 5)
      {
      case 0: 
        key = 10;
        break;
      case 1: 
        key = 16;
        break;
      case 2: 
        key = 26;
        break;
      case 3: 
        key = 117;
        break;
      default: 
        key = 71;
      }
      chars[i] = ((char)(chars[i] ^ key));
    }
    // Interning makes equal results share one String instance.
    return new String(chars).intern();
  }
  
  /**
   * A null password is replaced by a fixed default. A null keyRing leaves ba null and ends in an
   * IOException. Failures from the digest, certificate factory or entry loading are rethrown as
   * IOException with the cause attached.
   */
  public RACFInputStream(String owner, String keyRing, char[] password)
    throws IOException
  {
    if (debug != null) {
      debug.entry(Debug.TYPE_PUBLIC, className, decodedStrings[157], new Object[] { owner, keyRing, password });
    }
    char[] passwordChars;
    if (password == null) {
      passwordChars = decodedStrings[158].toCharArray();
    } else {
      // Cloned, so later changes to the caller's array do not affect the digest or the key
      // protection done in getEntry.
      passwordChars = password.clone();
    }
    MessageDigest digest = null;
    
    String upperOwner = null;
    if (owner != null) {
      // The owner is upper-cased before the RACF lookup; a null owner stays null and is passed on
      // as is.
      upperOwner = owner.toUpperCase();
    }
    if (keyRing != null)
    {
      this.baos = new ByteArrayOutputStream();
      if (passwordChars != null) {
        try
        {
          digest = buildDigest(passwordChars);
        }
        catch (Exception e)
        {
          if (debug != null) {
            debug.exception(Debug.TYPE_PUBLIC, className, decodedStrings[162], e);
          }
          throw new IOException(e.getMessage(), e);
        }
      }
      try
      {
        // Must happen before loadEntries, because getEntry parses certificates through cf.
        this.cf = CertificateFactory.getInstance(decodedStrings[156]);
      }
      catch (Exception e)
      {
        if (debug != null) {
          debug.exception(Debug.TYPE_PUBLIC, className, decodedStrings[165], e);
        }
        throw new IOException(e.getMessage(), e);
      }
      if (passwordChars != null) {
        // Every byte oos passes down to baos also updates the digest, so the digest written at the
        // end covers the serialized data before it.
        this.oos = new ObjectOutputStream(new DigestOutputStream(this.baos, digest));
      } else {
        this.oos = new ObjectOutputStream(this.baos);
      }
      // Entries are collected before anything beyond the stream header is written, so a loading
      // failure throws before any entry data reaches baos.
      this.entries = loadEntries(upperOwner, keyRing, passwordChars);
      // Layout: header object, magic int, version int, entry count, then one serialized object per
      // entry.
      this.oos.writeObject(decodedStrings[161]);
      this.oos.writeInt(JCERACFKS_MAGIC);
      this.oos.writeInt(VERSION_1);
      this.oos.writeInt(this.entries.size());
      for (int i = 0; i < this.entries.size(); i++) {
        this.oos.writeObject(this.entries.elementAt(i));
      }
      if (passwordChars != null)
      {
        // digest() finishes and resets the digest. Its bytes go through oos after the entries, so
        // they form the trailer of the image.
        byte[] digestBytes = digest.digest();
        this.oos.write(digestBytes);
      }
      // The flush must come before toByteArray so data still buffered inside oos reaches baos;
      // without it ba could be cut short.
      this.oos.flush();
      this.ba = this.baos.toByteArray();
      // toByteArray returned a copy, so closing the streams afterwards does not affect ba.
      this.oos.close();
    }
    // Reached with ba null only when keyRing was null, since the other path either sets ba or has
    // already thrown.
    if (this.ba == null)
    {
      if (debug != null) {
        debug.text(Debug.TYPE_PUBLIC, className, decodedStrings[160], decodedStrings[164]);
      }
      throw new IOException(decodedStrings[163]);
    }
    if (debug != null) {
      debug.exit(Debug.TYPE_PUBLIC, className, decodedStrings[159]);
    }
  }
  
  @Override
  public int read(byte[] buffer)
    throws IOException
  {
    if (debug != null) {
      debug.entry(Debug.TYPE_PUBLIC, className, decodedStrings[108], new Object[] { buffer });
    }
    // Delegates with offset 0 and the full buffer length; a null buffer throws
    // NullPointerException here.
    return read(buffer, 0, buffer.length);
  }
  
  @Override
  public int read(byte[] buffer, int offset, int length)
    throws IOException
  {
    if (debug != null) {
      debug.entry(Debug.TYPE_PUBLIC, className, decodedStrings[12], new Object[] { buffer, new Integer(offset), new Integer(length) });
    }
    // Returns -1 both at end of data and when the buffer is shorter than the requested length; the
    // offset is not part of this check.
    if (buffer.length < length || this.ba.length <= this.current) {
      return -1;
    }
    // Copies at most what remains. For example, with ba.length 100, current 90 and length 50, ten
    // bytes are copied, 10 is returned and the next call returns -1.
    length = Math.min(length, this.ba.length - this.current);
    System.arraycopy(this.ba, this.current, buffer, offset, length);
    this.current += length;
    
    if (debug != null) {
      debug.exit(Debug.TYPE_PUBLIC, className, decodedStrings[11], length);
    }
    return length;
  }
  
  @Override
  public int read()
    throws IOException
  {
    if (debug != null) {
      debug.entry(Debug.TYPE_PUBLIC, className, decodedStrings[14]);
    }
    if (this.ba.length <= this.current) {
      return -1;
    }
    // Masking yields 0..255, so a stored byte of 0xFF is returned as 255 and not confused with the
    // -1 end marker.
    int i = this.ba[this.current] & 0xFF;
    this.current += 1;
    
    if (debug != null) {
      debug.exit(Debug.TYPE_PUBLIC, className, decodedStrings[13], i);
    }
    return i;
  }
  
  @Override
  public int available()
  {
    // Remaining unread bytes; zero once everything is read, and never negative because current
    // stops at ba.length.
    return this.ba.length - this.current;
  }
  
  @Override
  public boolean markSupported()
  {
    return false;
  }
  
  @Override
  public void close()
    throws IOException
  {
    // Only baos is closed; ba and current are untouched, so read calls still return data after
    // close.
    this.baos.close();
  }
  
  @Override
  public synchronized void mark(int readLimit)
  {
    // No-op, consistent with markSupported returning false.
    return;
  }
  
  @Override
  public synchronized void reset()
    throws IOException
  {
    // Always throws, so the image can be read through only once per instance.
    throw new IOException(decodedStrings[10]);
  }
  
  /**
   * Reads the key ring's records and converts each alias with getEntry. It then makes two passes:
   * the first gathers a certificate pool, the second rebuilds each key entry's chain from that
   * pool. It returns trusted entries unchanged and key entries with their chains extended when
   * building succeeds.
   */
  private Vector loadEntries(String owner, String keyRing, char[] password)
    throws IOException
  {
    Vector allEntries = new Vector();
    Vector result = new Vector();
    String alias = null;
    if (debug != null) {
      debug.entry(Debug.TYPE_PUBLIC, className, decodedStrings[120], new Object[] { owner, keyRing });
    }
    RACF racf = new RACF();
    if (debug != null) {
      // The RACF helper traces whenever this class traces.
      racf.setDebug(true);
    }
    int records;
    try
    {
      records = racf.getRecords(owner, decodedStrings[124], keyRing);
    }
    catch (Exception e)
    {
      if (debug != null) {
        debug.exception(Debug.TYPE_PUBLIC, className, decodedStrings[154], e);
      }
      throw new IOException(e.getMessage(), e);
    }
    // The table is read only when getRecords returns 8 or less. A larger value leaves allEntries
    // empty, so the result and the written entry count are zero.
    if (records <= 8)
    {
      Hashtable table = racf.getRACFHashtable();
      // Hashtable defines no key order, so the entry order in the stream follows whatever order
      // the enumeration yields.
      Enumeration keys = table.keys();
      while (keys.hasMoreElements())
      {
        alias = (String)keys.nextElement();
        if (debug != null) {
          debug.text(Debug.TYPE_PUBLIC, className, decodedStrings[133], decodedStrings[152] + alias);
        }
        // A null result, for an unknown alias or one without a certificate, just skips the alias.
        // An IOException from getEntry is not caught here, so one bad alias aborts the whole load.
        Object entry = getEntry(table, alias, password);
        if (entry != null) {
          allEntries.addElement(entry);
        } else if (debug != null) {
          debug.text(Debug.TYPE_PUBLIC, className, decodedStrings[153], decodedStrings[148] + alias + decodedStrings[141]);
        }
      }
    }
    try
    {
      // First pass: the pool gets each key entry's leaf certificate and each trusted certificate;
      // trusted certificates also become TrustAnchors with no name constraints.
      ArrayList certs = new ArrayList();
      
      HashSet anchors = new HashSet();
      Enumeration elements = allEntries.elements();
      while (elements.hasMoreElements())
      {
        Object entry = elements.nextElement();
        if ((entry instanceof HWKeyEntryRACF))
        {
          if (debug != null)
          {
            debug.text(Debug.TYPE_PUBLIC, className, decodedStrings[132], decodedStrings[122] + ((HWKeyEntryRACF)entry).chain[0].getClass().getName());
            
            debug.text(Debug.TYPE_PUBLIC, className, decodedStrings[144], decodedStrings[121] + ((HWKeyEntryRACF)entry).alias);
          }
          certs.add(((HWKeyEntryRACF)entry).chain[0]);
        }
        else if ((entry instanceof TrustedCertEntryRACF))
        {
          if (debug != null)
          {
            debug.text(Debug.TYPE_PUBLIC, className, decodedStrings[150], decodedStrings[142] + ((TrustedCertEntryRACF)entry).cert.getClass().getName());
            
            debug.text(Debug.TYPE_PUBLIC, className, decodedStrings[136], decodedStrings[126] + ((TrustedCertEntryRACF)entry).alias);
          }
          anchors.add(new TrustAnchor((X509Certificate)((TrustedCertEntryRACF)entry).cert, null));
          
          certs.add(((TrustedCertEntryRACF)entry).cert);
        }
      }
      // Second pass, run after the pool is complete, so every key entry can chain through any
      // certificate in the key ring.
      elements = allEntries.elements();
      while (elements.hasMoreElements())
      {
        Object entry = elements.nextElement();
        if ((entry instanceof HWKeyEntryRACF)) {
          try
          {
            if (debug != null) {
              debug.text(Debug.TYPE_PUBLIC, className, decodedStrings[135], decodedStrings[147] + ((HWKeyEntryRACF)entry).alias);
            }
            X509Certificate cert = (X509Certificate)((HWKeyEntryRACF)entry).chain[0];
            
            CertChainBuilder builder = new CertChainBuilder();
            
            // build searches the pool for a path from this entry's leaf certificate; a
            // CertificateException from it is handled by the catch below.
            builder.build(cert, certs);
            if (builder != null)
            {
              if ((entry instanceof HWKeyEntryRACF))
              {
                // The new chain holds the builder's path followed by the anchor certificate, so it
                // is one slot longer than the path. For example, a path of leaf and intermediate
                // gives three slots, with the anchor in slot 2.
                List path = builder.getChain();
                int j = 0;
                
                ((HWKeyEntryRACF)entry).chain = new X509Certificate[path.size() + 1];
                Iterator iterator = path.iterator();
                while (iterator.hasNext()) {
                  ((HWKeyEntryRACF)entry).chain[(j++)] = ((X509Certificate)iterator.next());
                }
                ((HWKeyEntryRACF)entry).chain[j] = builder.getAnchorCertificate();
              }
              if (debug != null) {
                debug.text(Debug.TYPE_PUBLIC, className, decodedStrings[149], decodedStrings[146] + ((HWKeyEntryRACF)entry).alias);
              }
              result.addElement(entry);
            }
            else
            {
              if (debug != null) {
                debug.text(Debug.TYPE_PUBLIC, className, decodedStrings[128], decodedStrings[134] + ((HWKeyEntryRACF)entry).alias);
              }
              result.addElement(entry);
            }
          }
          catch (CertificateException e)
          {
            // When building fails, the entry keeps the one-certificate chain getEntry gave it and
            // is still added to the result.
            if (debug != null)
            {
              debug.exception(Debug.TYPE_PUBLIC, className, decodedStrings[151], e);
              
              debug.text(Debug.TYPE_PUBLIC, className, decodedStrings[125], decodedStrings[131] + e.getMessage());
            }
            if (debug != null) {
              debug.text(Debug.TYPE_PUBLIC, className, decodedStrings[139], decodedStrings[138] + ((HWKeyEntryRACF)entry).alias);
            }
            result.addElement(entry);
          }
        } else if ((entry instanceof TrustedCertEntryRACF))
        {
          // Trusted certificate entries are passed through unchanged.
          if (debug != null) {
            debug.text(Debug.TYPE_PUBLIC, className, decodedStrings[137], decodedStrings[129] + ((TrustedCertEntryRACF)entry).alias);
          }
          result.addElement(entry);
        }
      }
    }
    catch (InvalidAlgorithmParameterException e)
    {
      if (debug != null)
      {
        debug.exception(Debug.TYPE_PUBLIC, className, decodedStrings[143], e);
        
        debug.text(Debug.TYPE_PUBLIC, className, decodedStrings[140], decodedStrings[155]);
      }
      // Rethrown with a fixed message, unlike the general catch below, which keeps the original
      // exception's message.
      throw new IOException(decodedStrings[130], e);
    }
    catch (Exception e)
    {
      if (debug != null)
      {
        debug.exception(Debug.TYPE_PUBLIC, className, decodedStrings[123], e);
        
        debug.text(Debug.TYPE_PUBLIC, className, decodedStrings[145], e.getMessage());
      }
      throw new IOException(e.getMessage(), e);
    }
    if (debug != null) {
      debug.exit(Debug.TYPE_PUBLIC, className, decodedStrings[127], result);
    }
    return result;
  }
  
  /**
   * Prints a header with the byte count, then 16 bytes per row as hex in groups of four. Each full
   * row is followed by the same 16 bytes decoded as text, and the last partial row is padded and
   * followed by its text.
   */
  String toHexDump(byte[] data)
  {
    StringBuffer buffer = new StringBuffer(data.length + 100);
    String padding = decodedStrings[6];
    buffer.append(decodedStrings[0] + data.length + decodedStrings[2] + decodedStrings[9]);
    for (int i = 0; i < data.length; i++)
    {
      // Masking keeps negative bytes from printing as sign-extended hex.
      int j = data[i] & 0xFF;
      if (j < 16) {
        buffer.append("");
      }
      buffer.append(Integer.toHexString(j));
      try
      {
        if (i % 16 == 15)
        {
          // After the 16th byte of a row, the same 16 bytes, from i - 15, are decoded with the
          // charset named by decodedStrings[8].
          buffer.append(decodedStrings[7] + new String(data, i - 15, 16, decodedStrings[8]) + decodedStrings[5]);
        }
        else if (i + 1 == data.length)
        {
          // Pads a short final row. If the last byte sits at row position 5, padding is taken from
          // index 5*2 + 5/4 = 11 onward.
          buffer.append(padding.substring(i % 16 * 2 + i % 16 / 4));
          
          // The text for the short row covers i%16+1 bytes, starting at the row's first byte.
          buffer.append(new String(data, i - i % 16, i % 16 + 1, decodedStrings[4]) + decodedStrings[3]);
        }
        else if (i % 4 == 3)
        {
          buffer.append(" ");
        }
      }
      catch (Exception e)
      {
        // A decoding failure is only traced, and the loop goes on, so a dump is always returned.
        if (debug != null) {
          debug.exception(Debug.TYPE_PUBLIC, className, decodedStrings[1], e);
        }
      }
    }
    return buffer.toString();
  }
  
  /**
   * Converts one alias from the RACF table into a keystore entry. Usage 2 gives a
   * TrustedCertEntryRACF; usage 8 gives an HWKeyEntryRACF whose key is converted by key type and
   * protected with the password. It returns null for a missing alias or certificate and throws
   * IOException for any other usage or an unhandled key type.
   */
  public Object getEntry(Hashtable table, String alias, char[] password)
    throws IOException
  {
    RSAPrivateHWKey rsaHWKey = null;
    if (debug != null) {
      debug.entry(Debug.TYPE_PUBLIC, className, decodedStrings[79], table, alias);
    }
    char[] passwordChars;
    if (password == null) {
      // A null password falls back to a fixed default, so KeyProtector always receives an array.
      passwordChars = decodedStrings[57].toCharArray();
    } else {
      passwordChars = password;
    }
    RACFObject racfObject = (RACFObject)table.get(alias);
    if (racfObject == null)
    {
      if (debug != null)
      {
        debug.text(Debug.TYPE_PUBLIC, className, decodedStrings[72], decodedStrings[56] + alias);
        
        debug.exit(Debug.TYPE_PUBLIC, className, decodedStrings[36], null);
      }
      return null;
    }
    if (racfObject.getCert() == null)
    {
      if (debug != null)
      {
        debug.text(Debug.TYPE_PUBLIC, className, decodedStrings[69], decodedStrings[78] + alias);
        
        debug.exit(Debug.TYPE_PUBLIC, className, decodedStrings[50], null);
      }
      return null;
    }
    X509Certificate cert;
    try
    {
      // Parsing relies on cf, which the constructor sets before loadEntries; a parse failure
      // aborts with IOException.
      cert = (X509Certificate)this.cf.generateCertificate(new ByteArrayInputStream(racfObject.getCert()));
    }
    catch (Exception e)
    {
      if (debug != null)
      {
        debug.text(Debug.TYPE_PUBLIC, className, decodedStrings[66], decodedStrings[42] + e.toString() + decodedStrings[17]);
        
        debug.exception(Debug.TYPE_PUBLIC, className, decodedStrings[35], e);
      }
      throw new IOException(e.getMessage(), e);
    }
    if (debug != null)
    {
      debug.text(Debug.TYPE_PUBLIC, className, decodedStrings[81], decodedStrings[31] + alias + decodedStrings[54]);
      
      debug.text(Debug.TYPE_PUBLIC, className, decodedStrings[96], decodedStrings[45] + alias + decodedStrings[74] + racfObject.getUsage());
    }
    // Usage 2 and 8 are the only accepted values; anything else falls through to the IOException
    // at the end.
    if (racfObject.getUsage() == 2)
    {
      if (debug != null) {
        debug.text(Debug.TYPE_PUBLIC, className, decodedStrings[100], decodedStrings[92] + alias + decodedStrings[106]);
      }
      TrustedCertEntryRACF trustedEntry = new TrustedCertEntryRACF();
      trustedEntry.alias = new String(alias);
      trustedEntry.certOwner = racfObject.getCertOwner();
      trustedEntry.date = new Date();
      trustedEntry.cert = cert;
      if (debug != null) {
        debug.exit(Debug.TYPE_PUBLIC, className, decodedStrings[105], trustedEntry);
      }
      return trustedEntry;
    }
    if (racfObject.getUsage() == 8)
    {
      // A zero key length is refused before the key type is looked at.
      if (racfObject.getKeyLength() == 0)
      {
        if (debug != null) {
          debug.text(Debug.TYPE_PUBLIC, className, decodedStrings[53], decodedStrings[63] + alias + decodedStrings[58]);
        }
        throw new IOException(decodedStrings[32] + alias + decodedStrings[27]);
      }
      if (debug != null) {
        debug.text(Debug.TYPE_PUBLIC, className, decodedStrings[93], decodedStrings[30] + alias + decodedStrings[101]);
      }
      Object keyEntry;
      // Types 2 and 3 take the key bytes directly as an RSAPrivateHWKeySpec; the factory's
      // provider depends on whether provider decodedStrings[49] is installed.
      if ((racfObject.getKeyType() == 2) || (racfObject.getKeyType() == 3))
      {
        if (debug != null) {
          debug.text(Debug.TYPE_PUBLIC, className, decodedStrings[82], decodedStrings[59] + alias + decodedStrings[76] + racfObject.getKeyType() + decodedStrings[48]);
        }
        keyEntry = new HWKeyEntryRACF();
        ((HWKeyEntryRACF)keyEntry).date = new Date();
        ((HWKeyEntryRACF)keyEntry).alias = new String(alias);
        ((HWKeyEntryRACF)keyEntry).certOwner = racfObject.getCertOwner();
        ((HWKeyEntryRACF)keyEntry).chain = new X509Certificate[1];
        ((HWKeyEntryRACF)keyEntry).chain[0] = cert;
        ((HWKeyEntryRACF)keyEntry).keyType = racfObject.getKeyType();
        try
        {
          // Only the password-protected token and the key attributes are kept for these types;
          // externalKeyToken and encodedPrivateKey are set to null.
          RSAPrivateHWKeySpec spec = new RSAPrivateHWKeySpec(racfObject.getKey(), (byte)0);
          
          PrivateKey privateKey;
          if (Security.getProvider(decodedStrings[49]) == null) {
            privateKey = KeyFactory.getInstance(decodedStrings[22], decodedStrings[86]).generatePrivate(spec);
          } else {
            privateKey = KeyFactory.getInstance(decodedStrings[61], decodedStrings[60]).generatePrivate(spec);
          }
          ((HWKeyEntryRACF)keyEntry).encToken = new KeyProtector(passwordChars).protect(((RSAPrivateHWKey)privateKey).getToken());
          
          ((HWKeyEntryRACF)keyEntry).keyAttribs = new RSAKeyHWAttributes(((RSAPrivateHWKey)privateKey).getType(), ((RSAPrivateHWKey)privateKey).getUsage());
          
          ((HWKeyEntryRACF)keyEntry).externalKeyToken = null;
          ((HWKeyEntryRACF)keyEntry).encodedPrivateKey = null;
        }
        catch (Exception e)
        {
          if (debug != null) {
            debug.exception(Debug.TYPE_PUBLIC, className, decodedStrings[97], e);
          }
          throw new IOException(e.getMessage(), e);
        }
        if (debug != null) {
          debug.exit(Debug.TYPE_PUBLIC, className, decodedStrings[20], keyEntry);
        }
        return keyEntry;
      }
      if (racfObject.getKeyType() == 9)
      {
        if (debug != null) {
          debug.text(Debug.TYPE_PUBLIC, className, decodedStrings[15], decodedStrings[25] + alias + decodedStrings[46] + racfObject.getKeyType() + decodedStrings[67]);
        }
        keyEntry = new HWKeyEntryRACF();
        ((HWKeyEntryRACF)keyEntry).date = new Date();
        ((HWKeyEntryRACF)keyEntry).alias = new String(alias);
        ((HWKeyEntryRACF)keyEntry).certOwner = racfObject.getCertOwner();
        ((HWKeyEntryRACF)keyEntry).chain = new X509Certificate[1];
        ((HWKeyEntryRACF)keyEntry).chain[0] = cert;
        ((HWKeyEntryRACF)keyEntry).keyType = racfObject.getKeyType();
        try
        {
          // The curve parameters come from the certificate's public key; a certificate without an
          // EC key fails the cast, and the catch turns that into IOException.
          ECParameterSpec params = ((java.security.interfaces.ECPublicKey)cert.getPublicKey()).getParams();
          
          ECPrivateHWKeySpec spec = new ECPrivateHWKeySpec(racfObject.getKey(), params, (byte)0);
          
          ECPrivateHWKey ecKey = (ECPrivateHWKey)KeyFactory.getInstance(decodedStrings[90], decodedStrings[16]).generatePrivate(spec);
          
          ((HWKeyEntryRACF)keyEntry).encToken = new KeyProtector(passwordChars).protect(ecKey.getToken());
          
          ((HWKeyEntryRACF)keyEntry).keyAttribs = new ECHWKeyAttributes(ecKey.getType(), ecKey.getUsage());
          
          ((HWKeyEntryRACF)keyEntry).externalKeyToken = null;
          ((HWKeyEntryRACF)keyEntry).encodedPrivateKey = null;
        }
        catch (Exception e)
        {
          // Created first, so the same instance is both traced and thrown.
          IOException ioe = new IOException(e.getMessage(), e);
          if (debug != null)
          {
            debug.exception(Debug.TYPE_PUBLIC, className, decodedStrings[43], e);
            
            debug.exception(Debug.TYPE_PUBLIC, className, decodedStrings[99], ioe);
            
            debug.exit(Debug.TYPE_PUBLIC, className, decodedStrings[33]);
          }
          throw ioe;
        }
        if (debug != null) {
          debug.exit(Debug.TYPE_PUBLIC, className, decodedStrings[20], keyEntry);
        }
        return keyEntry;
      }
      // Type 1 holds a PKCS#8 RSA key, which is converted into a hardware key with KeyPairUtils.
      if (racfObject.getKeyType() == 1)
      {
        if (debug != null) {
          debug.text(Debug.TYPE_PUBLIC, className, decodedStrings[51], decodedStrings[68] + alias + decodedStrings[39]);
        }
        try
        {
          keyEntry = new HWKeyEntryRACF();
          ((HWKeyEntryRACF)keyEntry).date = new Date();
          ((HWKeyEntryRACF)keyEntry).alias = new String(alias);
          ((HWKeyEntryRACF)keyEntry).certOwner = racfObject.getCertOwner();
          ((HWKeyEntryRACF)keyEntry).chain = new X509Certificate[1];
          ((HWKeyEntryRACF)keyEntry).chain[0] = cert;
          ((HWKeyEntryRACF)keyEntry).keyType = racfObject.getKeyType();
          
          PKCS8EncodedKeySpec spec = new PKCS8EncodedKeySpec(racfObject.getKey());
          
          RSAPrivateKey rsaKey = (RSAPrivateKey)KeyFactory.getInstance(decodedStrings[55], decodedStrings[104]).generatePrivate(spec);
          
          KeyPairUtils utils = new KeyPairUtils();
          
          // The size passed to initialize is the bit length of the private exponent.
          utils.initialize(rsaKey.getPrivateExponent().bitLength(), null, new RSAKeyHWAttributes((byte)2, (byte)4), null);
          
          // The hardware key is built from the certificate's public key paired with the decoded
          // private key.
          rsaHWKey = (RSAPrivateHWKey)utils.generatePrivateHWKey(cert.getPublicKey(), rsaKey);
          
          ((HWKeyEntryRACF)keyEntry).keyAttribs = new RSAKeyHWAttributes(rsaHWKey.getType(), rsaHWKey.getUsage());
          
          KeyProtector protector = new KeyProtector(passwordChars);
          
          ((HWKeyEntryRACF)keyEntry).encToken = protector.protect(rsaHWKey.getToken());
          
          // The external token is optional. When present it is protected with the same
          // KeyProtector; the original PKCS#8 bytes are also kept in protected form.
          byte[] externalKeyToken = rsaHWKey.getExternalKeyToken();
          if (externalKeyToken != null)
          {
            if (debug != null) {
              debug.text(Debug.TYPE_PUBLIC, className, decodedStrings[19], decodedStrings[38]);
            }
            ((HWKeyEntryRACF)keyEntry).externalKeyToken = protector.protect(externalKeyToken);
          }
          else
          {
            if (debug != null) {
              debug.text(Debug.TYPE_PUBLIC, className, decodedStrings[24], decodedStrings[73]);
            }
            ((HWKeyEntryRACF)keyEntry).externalKeyToken = null;
          }
          ((HWKeyEntryRACF)keyEntry).encodedPrivateKey = protector.protect(racfObject.getKey());
        }
        catch (Exception e)
        {
          if (debug != null)
          {
            debug.text(Debug.TYPE_PUBLIC, className, decodedStrings[37], decodedStrings[89] + e.toString() + decodedStrings[71]);
            
            debug.exception(Debug.TYPE_PUBLIC, className, decodedStrings[70], e);
          }
          throw new IOException(e.getMessage(), e);
        }
        if (debug != null) {
          debug.exit(Debug.TYPE_PUBLIC, className, decodedStrings[20], keyEntry);
        }
        return keyEntry;
      }
      // Type 7 holds a PKCS#8 EC key that the KeyFactory returns directly as an ECPrivateHWKey,
      // with the same optional external token and protected PKCS#8 copy as type 1.
      if (racfObject.getKeyType() == 7)
      {
        if (debug != null) {
          debug.text(Debug.TYPE_PUBLIC, className, decodedStrings[65], decodedStrings[18] + alias + decodedStrings[103]);
        }
        try
        {
          keyEntry = new HWKeyEntryRACF();
          ((HWKeyEntryRACF)keyEntry).date = new Date();
          ((HWKeyEntryRACF)keyEntry).alias = new String(alias);
          ((HWKeyEntryRACF)keyEntry).certOwner = racfObject.getCertOwner();
          ((HWKeyEntryRACF)keyEntry).chain = new X509Certificate[1];
          ((HWKeyEntryRACF)keyEntry).chain[0] = cert;
          ((HWKeyEntryRACF)keyEntry).keyType = racfObject.getKeyType();
          
          PKCS8EncodedKeySpec spec = new PKCS8EncodedKeySpec(racfObject.getKey());
          
          ECPrivateHWKey ecKey = (ECPrivateHWKey)KeyFactory.getInstance(decodedStrings[23], decodedStrings[95]).generatePrivate(spec);
          
          ((HWKeyEntryRACF)keyEntry).keyAttribs = new ECHWKeyAttributes(ecKey.getType(), ecKey.getUsage());
          
          KeyProtector protector = new KeyProtector(passwordChars);
          
          ((HWKeyEntryRACF)keyEntry).encToken = protector.protect(ecKey.getToken());
          
          byte[] externalKeyToken = ecKey.getExternalKeyToken();
          if (externalKeyToken != null)
          {
            if (debug != null) {
              debug.text(Debug.TYPE_PUBLIC, className, decodedStrings[64], decodedStrings[87]);
            }
            ((HWKeyEntryRACF)keyEntry).externalKeyToken = protector.protect(externalKeyToken);
          }
          else
          {
            if (debug != null) {
              debug.text(Debug.TYPE_PUBLIC, className, decodedStrings[91], decodedStrings[107]);
            }
            ((HWKeyEntryRACF)keyEntry).externalKeyToken = null;
          }
          ((HWKeyEntryRACF)keyEntry).encodedPrivateKey = protector.protect(racfObject.getKey());
        }
        catch (Exception e)
        {
          IOException ioe = new IOException(e.getMessage(), e);
          if (debug != null)
          {
            debug.text(Debug.TYPE_PUBLIC, className, decodedStrings[41], decodedStrings[34] + e.toString() + decodedStrings[84]);
            
            debug.exception(Debug.TYPE_PUBLIC, className, decodedStrings[102], e);
            
            debug.exception(Debug.TYPE_PUBLIC, className, decodedStrings[21], ioe);
            
            debug.exit(Debug.TYPE_PUBLIC, className, decodedStrings[88]);
          }
          throw ioe;
        }
        if (debug != null) {
          debug.exit(Debug.TYPE_PUBLIC, className, decodedStrings[20], keyEntry);
        }
        return keyEntry;
      }
      // Types 4 and 6 get their own message; any other unlisted key type gets the message below.
      if ((racfObject.getKeyType() != 4) && (racfObject.getKeyType() != 6))
      {
        IOException ioe = new IOException(decodedStrings[40] + alias + decodedStrings[77] + decodedStrings[94]);
        if (debug != null)
        {
          debug.exception(Debug.TYPE_PUBLIC, className, decodedStrings[44], ioe);
          
          debug.exit(Debug.TYPE_PUBLIC, className, decodedStrings[62]);
        }
        throw ioe;
      }
      IOException ioe = new IOException(decodedStrings[52] + alias + decodedStrings[85] + decodedStrings[26]);
      if (debug != null)
      {
        debug.exception(Debug.TYPE_PUBLIC, className, decodedStrings[28], ioe);
        
        debug.exit(Debug.TYPE_PUBLIC, className, decodedStrings[75]);
      }
      throw ioe;
    }
    // Reached only for a usage other than 2 or 8.
    IOException ioe = new IOException(decodedStrings[47] + alias + decodedStrings[83] + decodedStrings[98]);
    if (debug != null)
    {
      debug.exception(Debug.TYPE_PUBLIC, className, decodedStrings[80], ioe);
      
      debug.exit(Debug.TYPE_PUBLIC, className, decodedStrings[29]);
    }
    throw ioe;
  }
  
  // Digest over the password's chars (high byte first) followed by a fixed string
  private MessageDigest buildDigest(char[] password)
    throws NoSuchAlgorithmException, UnsupportedEncodingException
  {
    MessageDigest digest = null;
    try
    {
      // The provider is chosen by whether provider decodedStrings[114] is installed.
      if (Security.getProvider(decodedStrings[114]) == null) {
        digest = MessageDigest.getInstance(decodedStrings[112], decodedStrings[113]);
      } else {
        digest = MessageDigest.getInstance(decodedStrings[110], decodedStrings[116]);
      }
    }
    catch (NoSuchProviderException e)
    {
      // Falls back to a lookup without a named provider. A NoSuchAlgorithmException from it
      // propagates, and the constructor wraps it in IOException.
      digest = MessageDigest.getInstance(decodedStrings[115]);
    }
    // Each char becomes two bytes, high byte first; 'A' (0x0041) becomes 0x00, 0x41, so a 5-char
    // password yields 10 bytes.
    byte[] bytes = new byte[password.length * 2];
    int i = 0;
    for (int j = 0; j < password.length; j++)
    {
      bytes[(i++)] = ((byte)(password[j] >> 8));
      bytes[(i++)] = ((byte)password[j]);
    }
    digest.update(bytes);
    // The temporary copy of the password bytes is zeroed right after it is fed to the digest.
    for (int j = 0; j < bytes.length; j++) {
      bytes[j] = 0;
    }
    // The suffix is encoded with the charset named by decodedStrings[111];
    // UnsupportedEncodingException propagates to the caller.
    digest.update(decodedStrings[109].getBytes(decodedStrings[111]));
    
    return digest;
  }
  
  /**
   * Each row holds an offset (unless hexOnly), hex bytes grouped by four, fill for a short last
   * row, and printable text (unless hexOnly), then a newline. One more newline ends the result, so
   * empty data yields just "\n".
   */
  static String formatHex(byte[] data, int bytesPerLine, boolean hexOnly)
  {
    String result = new String();
    for (int i = 0; i < data.length; i++)
    {
      if ((i % bytesPerLine == 0) && (!hexOnly)) {
        // Gives a zero-padded four-digit offset: i = 20 gives 0x10014, and substring(1,5) is
        // "0014". Offsets above 0xFFFF wrap.
        result = result.concat(Integer.toHexString(0x10000 | i & 0xFFFF).substring(1, 5) + decodedStrings[118]);
      }
      // Gives two hex digits per byte: -1 masks to 0xFF, 0x1FF gives "1ff", and substring(1,3) is
      // "ff".
      result = result.concat(Integer.toHexString(0x100 | data[i] & 0xFF).substring(1, 3));
      // Adds a space after every fourth byte, at i = 3, 7, 11 and so on.
      if (i > 1 & (i + 1) % 4 == 0) {
        result = result.concat(" ");
      }
      if ((i % bytesPerLine == bytesPerLine - 1) || (i == data.length - 1))
      {
        // Fill for a short row: with bytesPerLine 16 and i%16 = 5, j runs from 10 down to 2, and a
        // space is added where j is a multiple of 4.
        for (int j = bytesPerLine - i % bytesPerLine; j > 1; j--)
        {
          result = result.concat(decodedStrings[119]);
          if (j % 4 == 0) {
            result = result.concat(" ");
          }
        }
        if (hexOnly == false) {
          result = result.concat(decodedStrings[117]);
        }
        // The !hexOnly term in the condition skips the text column; otherwise the loop runs from
        // the row's first byte up to i.
        for (int j = i / bytesPerLine * bytesPerLine; j < (data.length < i + 1 ? data.length : i + 1) & !hexOnly; j++) {
          // Only bytes in the printable ASCII range 32..126 are shown as characters.
          if ((data[j] >= 32) && (data[j] <= 126)) {
            result = result.concat(String.valueOf((char)data[j]));
          } else {
            result = result.concat("");
          }
        }
        result = result.concat("\n");
      }
    }
    result = result.concat("\n");
    
    return result;
  }
}
