/*
 * Joins the verb name, text, error type, return code and reason code into one message, e.g.
 * "CSNDPKIJ: the key token was not imported (error type 1, return code 12, reason code 0)".
 */
package com.ibm.crypto.hdwrCCA.provider;

/**
 * A coprocessor verb that refused its call.
 */
public class JCECCARuntimeException extends RuntimeException
{
    private static final long serialVersionUID = 1L;

    public JCECCARuntimeException(int errorType, String function, String message, int returnCode, int reasonCode)
    {
        super(function + ": " + message + " (error type " + errorType + ", return code " + returnCode
              + ", reason code " + reasonCode + ")");
    }
}
