/*
 * Stand-in for the coprocessor (a device that is not here): the level of the
 * coprocessor and its support software, as the callers ask it. A plain
 * stand-in's fixed answers.
 */
package com.ibm.crypto.hdwrCCA.provider;

final class CcaSupport
{
    private CcaSupport()
    {
    }

    /** Whether key tokens of 4096-bit RSA keys are supported (they set the token buffer size). */
    static boolean getIs4096RNGLSupported()
    {
        return true;
    }

    /** Whether the extended key usages are supported. */
    static boolean isExtendedUsageSupported()
    {
        return true;
    }

    static String getICSFlevel()
    {
        return "stand-in";
    }
}
