/*
 * Prints trace lines to standard error for a named component, but only when a tracer exists.
 * getInstance reads the java.security.debug property each time it is called, so callers keep the
 * result and must check it for null before each trace call.
 */
package com.ibm.crypto.hdwrCCA.provider;

import java.util.Arrays;

/**
 * Tracing for the provider's classes. A tracer is given only while the system
 * property <code>java.security.debug</code> is set; each call prints one line
 * to <code>System.err</code>.
 */
public final class Debug
{
    public static final long TYPE_PUBLIC = 0x1000L;
    public static final long TYPE_FINE = 0x4000L;
    public static final long TYPE_FINEST = 0x8000L;

    private final String name;

    private Debug(String name)
    {
        this.name = name;
    }

    /**
     * Returns a tracer for the named component, or <code>null</code> when
     * tracing is switched off.
     */
    public static Debug getInstance(String name)
    {
        return System.getProperty("java.security.debug") == null ? null : new Debug(name);
    }

    public void entry(long type, String className, String methodName, Object... args)
    {
        // deepToString prints nested arrays, such as byte arrays among the arguments, element by
        // element.
        print(type, className, methodName, "entry " + Arrays.deepToString(args));
    }

    public void exit(long type, String className, String methodName, Object... result)
    {
        print(type, className, methodName, "exit " + Arrays.deepToString(result));
    }

    public void text(long type, String className, String methodName, String text)
    {
        print(type, className, methodName, text);
    }

    public void exception(long type, String className, String methodName, Throwable thrown)
    {
        print(type, className, methodName, "exception " + thrown);
    }

    private void print(long type, String className, String methodName, String what)
    {
        // Example: for component ECKey, type TYPE_FINE, class C, method m and text done, the line
        // ends in ECKey 0x4000 C.m done after the fixed prefix.
        System.err.println("IBMJCECCA " + name + " 0x" + Long.toHexString(type) + " "
                           + className + "." + methodName + " " + what);
    }
}
