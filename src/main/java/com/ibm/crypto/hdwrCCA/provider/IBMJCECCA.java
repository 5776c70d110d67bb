/*
 * Registers this provider's engines by mapping each "type.algorithm" name to a class name. It also
 * offers checks that tell whether code calling into the provider was loaded from the provider's
 * own code source. A check walks the stack past this class's own frames to find the calling class,
 * then compares that class's code source with this class's.
 */
package com.ibm.crypto.hdwrCCA.provider;

import java.security.CodeSource;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;

/**
 * The provider whose keys live in the cryptographic coprocessor. A program
 * registers it with <code>Security.addProvider(new IBMJCECCA())</code> and asks
 * for its engines by name.
 */
public final class IBMJCECCA extends Provider
{
    private static final long serialVersionUID = 1L;

    public IBMJCECCA()
    {
        super("IBMJCECCA", "1.0",
              "Key factories, a DSA key pair generator, the PBM MAC and its parameters,"
              + " with private keys held in a cryptographic coprocessor");
        // The class names come from class literals, so a renamed engine class stays registered
        // under the same algorithm name.
        put("SecretKeyFactory.AES", AESKeyFactory.class.getName());
        put("SecretKeyFactory.DES", DESKeyFactory.class.getName());
        put("SecretKeyFactory.DESede", DESedeKeyFactory.class.getName());
        put("KeyPairGenerator.DSA", DSAKeyPairGenerator.class.getName());
        put("KeyFactory.EC", ECKeyFactory.class.getName());
        put("KeyFactory.RSA", RSAKeyFactory.class.getName());
        put("Mac.PBM", PBM.class.getName());
        put("AlgorithmParameters.PBM", PBMParameters.class.getName());
    }

    /**
     * Tells whether the given class comes from the provider's own code source.
     */
    static boolean isAuthorized(Class<?> c)
    {
        CodeSource own = IBMJCECCA.class.getProtectionDomain().getCodeSource();
        // If this class has no code source, every caller counts as unauthorized.
        return own != null && own.equals(c.getProtectionDomain().getCodeSource());
    }

    /** Throws SecurityException unless the calling class is the provider's own. */
    static void checkCaller()
    {
        if (!isAuthorized(caller())) throw new SecurityException("The caller is not part of the provider");
    }

    static void checkProvider() throws NoSuchAlgorithmException
    {
        // Makes the same test as checkCaller, but fails with the checked exception that engine
        // lookups declare.
        if (!isAuthorized(caller())) throw new NoSuchAlgorithmException("The caller is not part of the provider");
    }

    private static Class<?> caller()
    {
        // Class references must be retained for getDeclaringClass to work. Skipping every frame of
        // this class, including caller() and the check methods, leaves the class that called the
        // check.
        return StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE)
            .walk(frames -> frames.map(StackWalker.StackFrame::getDeclaringClass)
                                  .filter(c -> c != IBMJCECCA.class).findFirst().get());
    }
}
