/*
 * Stand-in for the z/OS security server's key ring interface (the security
 * server is not here). It holds no key ring: every key ring it is asked for
 * has no records.
 */
package com.ibm.crypto.hdwrCCA.provider;

import java.util.Hashtable;

class RACF
{
    private final Hashtable<String, RACFObject> records = new Hashtable<>();
    private boolean debug;

    void setDebug(boolean debug)
    {
        this.debug = debug;
    }

    /**
     * Reads the records of the owner's key ring into the table of alias to
     * record, and gives their number.
     */
    int getRecords(String owner, String function, String keyRing)
    {
        records.clear();
        if (debug) System.err.println("RACF stand-in: no key ring " + keyRing + " of " + owner);
        return records.size();
    }

    Hashtable getRACFHashtable()
    {
        return records;
    }
}
