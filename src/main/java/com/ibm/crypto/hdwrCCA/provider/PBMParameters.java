/*
 * Holds and validates the parameters of a password-based MAC for the JCA AlgorithmParameters
 * framework: a salt, a one-way function identifier, an iteration count and a MAC identifier.
 * Either engineInit overload fills the four fields, from a PBMParameterSpec or from DER bytes, and
 * both pass through checkParameters. engineGetEncoded writes the fields back in the order the byte
 * parser reads them, so encoded output can be parsed again. engineGetParameterSpec,
 * engineGetEncoded and engineToString read fields that only an engineInit call sets. Every message
 * and trace label comes from the static strings table, and tracing runs only when debug is
 * non-null.
 */
package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.misc.HexDumpEncoder;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.x509.AlgorithmId;

import java.io.IOException;
import java.math.BigInteger;
import java.security.AlgorithmParametersSpi;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;

public final class PBMParameters extends AlgorithmParametersSpi
{
    /**
     * Copied in from the spec or read from DER; checkParameters rejects null or empty.
     */
    private byte[] salt;
    private AlgorithmId owf;
    /**
     * Must be at least 1, which checkParameters enforces.
     */
    private int iterationCount;
    private AlgorithmId mac;
    private static Debug debug;

    private static String sourceName;
    private static final String[] strings;
    
    public PBMParameters()
    {
    }
    
    protected void engineInit(AlgorithmParameterSpec paramSpec) throws InvalidParameterSpecException
    {
    	if(debug != null)
    		debug.entry(Debug.TYPE_PUBLIC, sourceName, strings[11], paramSpec);
        if(!(paramSpec instanceof PBMParameterSpec))
        {
        	if(debug != null)
        		debug.text(Debug.TYPE_PUBLIC, sourceName, strings[10], strings[12]);
            throw new InvalidParameterSpecException(strings[9]);
        }
        // The salt is cloned so this object keeps its own array, whatever the caller later does
        // with the spec's array.
        salt = ((PBMParameterSpec)paramSpec).getSalt().clone();
        owf = ((PBMParameterSpec)paramSpec).getOwf();
        iterationCount = ((PBMParameterSpec)paramSpec).getIterationCount();
        mac = ((PBMParameterSpec)paramSpec).getMac();
        // Fields are assigned first because checkParameters checks the fields, not the spec.
        checkParameters();
        if(debug != null)
            debug.exit(Debug.TYPE_PUBLIC, sourceName, strings[8]);
    }

    /**
     * Runs the checks in a fixed order (salt, owf, iteration count, mac) and throws on the first
     * failure; each null test comes before getName so a missing identifier gives its own message
     * rather than a NullPointerException.
     */
    private void checkParameters() throws InvalidParameterSpecException
    {
    	if(debug != null)
    		debug.entry(8192L, sourceName, strings[64]);
        if(salt == null || salt.length == 0)
        {
        	if(debug != null)
        		debug.text(8192L, sourceName, strings[62], strings[60]);
            throw new InvalidParameterSpecException(strings[58]);
        }
        if(owf == null)
        {
            if (debug != null)
            	debug.text(8192L, sourceName, strings[49], strings[59]);
            throw new InvalidParameterSpecException(strings[68]);
        }
        String owfName = owf.getName();
        // Only one function name is accepted, compared ignoring case.
        if (!owfName.equalsIgnoreCase(strings[51]))
        {
        	if(debug != null)
        		debug.text(8192L, sourceName, strings[61], strings[50] + owfName + strings[53]);
            throw new InvalidParameterSpecException(strings[46] + owfName + strings[70]);
        }
        if(iterationCount < 1)
        {
        	if(debug != null)
        		debug.text(8192L, sourceName, strings[55], strings[63] + iterationCount + "");
            throw new InvalidParameterSpecException(strings[65] + iterationCount + "");
        }
        if(mac == null)
        {
        	if(debug != null)
        		debug.text(8192L, sourceName, strings[56], strings[69]);
            throw new InvalidParameterSpecException(strings[66]);
        }
        String macName = mac.getName();
        // As with owf, a single MAC name is accepted, ignoring case.
        if(!macName.equalsIgnoreCase(strings[48]))
        {
        	if(debug != null)
        		debug.text(8192L, sourceName, strings[54], strings[45] + macName + strings[57]);
            throw new InvalidParameterSpecException(strings[47] + macName + strings[67]);
        }
        if(debug != null)
            debug.exit(8192L, sourceName, strings[52]);
    }

    /**
     * Expects a DER SEQUENCE of OCTET STRING salt, AlgorithmIdentifier owf, INTEGER iteration
     * count and AlgorithmIdentifier mac, in that order.
     */
    protected void engineInit(byte params[]) throws IOException
    {
    	if(debug != null)
    		debug.entry(Debug.TYPE_PUBLIC, sourceName, strings[42], params);
        try
        {
            DerValue value;
            value = new DerValue(params);
            // Tag 48 (0x30) is the DER tag for a constructed SEQUENCE.
            if(value.getTag() != 48)
            {
            	if(debug != null)
            		debug.text(Debug.TYPE_PUBLIC, sourceName, strings[35], strings[32]);
                throw new IOException(strings[30]);
            }
            // Rewinds the content stream so reading starts at the first element.
            value.getData().reset();
            // Each available() test before a read gives a distinct error for input that ends
            // early, e.g. a sequence holding only the salt fails at the owf test.
            if(value.getData().available() == 0)
            {
            	if(debug != null)
            		debug.text(Debug.TYPE_PUBLIC, sourceName, strings[29], strings[37]);
                throw new IOException(strings[22]);
            }
            salt = value.getData().getOctetString();
            if(value.getData().available() == 0)
            {
            	if(debug != null)
            		debug.text(Debug.TYPE_PUBLIC, sourceName, strings[36], strings[38]);
                throw new IOException(strings[43]);
            }
            owf = AlgorithmId.parse(value.getData().getDerValue());
            if(value.getData().available() == 0)
            {
            	if(debug != null)
            		debug.text(Debug.TYPE_PUBLIC, sourceName, strings[33], strings[39]);
                throw new IOException(strings[23]);
            }
            iterationCount = value.getData().getInteger().intValue();
            if(value.getData().available() == 0)
            {
            	if(debug != null)
            		debug.text(Debug.TYPE_PUBLIC, sourceName, strings[40], strings[25]);
                throw new IOException(strings[41]);
            }
            mac = AlgorithmId.parse(value.getData().getDerValue());
            // Any bytes left after the mac are rejected, so the sequence must hold exactly four
            // elements.
            if(value.getData().available() != 0)
            {
            	if(debug != null)
            		debug.text(Debug.TYPE_PUBLIC, sourceName, strings[28], strings[27]);
                throw new IOException(strings[44]);
            }
            try
            {
                // checkParameters throws InvalidParameterSpecException, which this method's
                // signature cannot declare, so it is rethrown as IOException.
                checkParameters();
            }
            catch(InvalidParameterSpecException e)
            {
            	if(debug != null)
            		debug.exception(Debug.TYPE_PUBLIC, sourceName, strings[26], e);
                throw new IOException(strings[31] + e);
            }
        }
        catch (NumberFormatException e)
        {
        	if(debug != null)
        		debug.exception(Debug.TYPE_PUBLIC, sourceName, strings[24], e);
            throw new IOException(strings[21]);
        }
        if(debug != null)
            debug.exit(Debug.TYPE_PUBLIC, sourceName, strings[34]);
    }

    /**
     * The format name is ignored; every input is parsed as DER.
     */
    protected void engineInit(byte params[], String s) throws IOException
    {
        engineInit(params);
    }


    protected AlgorithmParameterSpec engineGetParameterSpec(Class paramSpecClass) throws InvalidParameterSpecException
    {
        if(debug != null)
            debug.entry(Debug.TYPE_PUBLIC, sourceName, strings[3], paramSpecClass);
        
		try
		{
			// Succeeds when the requested class is the named class or one of its subclasses or
			// implementers.
			if(Class.forName(strings[7]).isAssignableFrom(paramSpecClass))
			{
				// Built from the current fields, so before any engineInit it would carry nulls and
				// a zero count.
				PBMParameterSpec p = new PBMParameterSpec(salt, owf, iterationCount, mac);
				
				if(debug != null)
					debug.exit(Debug.TYPE_PUBLIC, sourceName, strings[5], p);
				
				return p;
			} 
			else
			{
				if(debug != null)
					debug.text(Debug.TYPE_PUBLIC, sourceName, strings[1], strings[4]);
				
				throw new InvalidParameterSpecException(strings[0]);
			}
		} catch (ClassNotFoundException e)
		{
			if(debug != null)
				debug.exception(Debug.TYPE_PUBLIC, sourceName, strings[2], e);
			
			throw new InvalidParameterSpecException(strings[6] + e.getMessage());
		}
    }

    /**
     * Needs a prior engineInit, since owf and mac are dereferenced here.
     */
    protected byte[] engineGetEncoded() throws IOException
    {
    	if(debug != null)
    		debug.entry(Debug.TYPE_PUBLIC, sourceName, strings[14]);
        DerOutputStream derOut = new DerOutputStream();
        DerOutputStream derBuf = new DerOutputStream();
        derBuf.putOctetString(salt);
        owf.encode(derBuf);
        derBuf.putInteger(BigInteger.valueOf(iterationCount));
        mac.encode(derBuf);
        // The four elements are wrapped in tag 48, the same SEQUENCE that engineInit(byte[])
        // checks for.
        derOut.write((byte)48, derBuf);
        byte[] byteArray = derOut.toByteArray();
        if(debug != null)
            debug.exit(Debug.TYPE_PUBLIC, sourceName, strings[13], byteArray);
        return byteArray;
    }

    /**
     * The format name is ignored, as in engineInit(byte[], String).
     */
    protected byte[] engineGetEncoded(String s) throws IOException
    {
        return engineGetEncoded();
    }

    protected String engineToString()
    {
    	if(debug != null)
    		debug.entry(Debug.TYPE_PUBLIC, sourceName, strings[17]);
        // The salt is shown as a hex dump and the identifiers through their toString output.
        HexDumpEncoder encoder = new HexDumpEncoder();
        String s = strings[16] + encoder.encodeBuffer(salt) + "";
        s += (strings[15] + owf.toString() + "");
        s += (strings[20] + iterationCount + "\n");
        s += (strings[18] + mac.toString() + "");
        if(debug != null)
            debug.exit(Debug.TYPE_PUBLIC, sourceName, strings[19], s);
        return s;
    }

    // Strings are stored XOR-masked; this removes the mask.
    private static String decode(String masked)
    {
        char[] chars = masked.toCharArray();
        for(int i = 0; i < chars.length; i++)
        {
            int mask;
            // The mask repeats every five characters by position, e.g. index 7 gives 7 % 5 = 2 and
            // mask 98; XOR undoes itself, so applying the same mask twice returns the input.
            switch(i % 5)
            {
                case 0:
                    mask = 105;
                    break;
                case 1:
                    mask = 107;
                    break;
                case 2:
                    mask = 98;
                    break;
                case 3:
                    mask = 1;
                    break;
                default:
                    mask = 117;
                    break;
            }
            chars[i] = (char)(chars[i] ^ mask);
        }
        // Interned, so equal decoded strings share one instance.
        return new String(chars).intern();
    }

    static 
    {
        String[] masked = {
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            ""
        };
        // The methods index this table up to 70, so its size and those indexes must change
        // together.
        String[] s = new String[71];
        for(int i = 0; i < s.length; i++)
            s[i] = decode(masked[i]);
        strings = s;
        // Set after strings is filled, and if getInstance returns null all tracing in the class is
        // skipped.
        debug = Debug.getInstance(decode(""));
        sourceName = decode("");
    }
}
