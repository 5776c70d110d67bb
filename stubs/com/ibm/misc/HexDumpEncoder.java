/*
 * Stand-in for the maker's security utility library (not served): the hex
 * dump of a buffer, done by the JDK's HexFormat.
 */
package com.ibm.misc;

import java.util.Arrays;
import java.util.HexFormat;

public class HexDumpEncoder
{
    /** Dumps the buffer as lines of an offset and up to 16 bytes in hex. */
    public String encodeBuffer(byte[] buffer)
    {
        StringBuilder dump = new StringBuilder();
        for (int offset = 0; offset < buffer.length; offset += 16)
        {
            dump.append(String.format("%04x: ", offset))
                .append(HexFormat.ofDelimiter(" ").formatHex(Arrays.copyOfRange(buffer, offset, Math.min(offset + 16, buffer.length))))
                .append('\n');
        }
        return dump.toString();
    }
}
