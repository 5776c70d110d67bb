/*
 * Stand-in for the coprocessor's native bridge (the coprocessor is a device
 * that is not here): the in/out integer that the verbs take.
 */
package com.ibm.crypto.hdwrCCA.provider;

public class hikmNativeInteger
{
    private int value;

    public hikmNativeInteger(int value)
    {
        this.value = value;
    }

    public int getValue()
    {
        return value;
    }

    public void setValue(int value)
    {
        this.value = value;
    }
}
