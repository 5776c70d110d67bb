/*
 * Checks how the IBMJCECCA provider registers its engines, which classes it authorizes, that its
 * classes initialize, and that it writes trace lines only when java.security.debug is set. Each
 * engine is checked twice: through its Provider.Service entry and through the public getInstance
 * call. The tracing test starts this same class as a child JVM, whose main does one AES key job,
 * and reads the lines the child writes to standard error.
 */
package com.ibm.crypto.hdwrCCA.provider;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.security.AlgorithmParameters;
import java.security.KeyFactory;
import java.security.KeyPairGenerator;
import java.security.Provider;
import java.security.Security;
import java.util.List;
import java.util.stream.Collectors;

import javax.crypto.Mac;
import javax.crypto.SecretKeyFactory;

import org.junit.jupiter.api.Test;

class ProviderTest
{
    static
    {
        if (Security.getProvider("IBMJCECCA") == null) Security.addProvider(new IBMJCECCA());
    }

    @Test
    void registersEachEngineUnderItsName() throws Exception
    {
        // Each row holds the engine type, the algorithm and the simple name of the class it maps
        // to; both PBM rows share an algorithm but map to different classes.
        String[][] engines = {
            { "SecretKeyFactory", "AES", "AESKeyFactory" }, { "SecretKeyFactory", "DES", "DESKeyFactory" },
            { "SecretKeyFactory", "DESede", "DESedeKeyFactory" }, { "KeyPairGenerator", "DSA", "DSAKeyPairGenerator" },
            { "KeyFactory", "EC", "ECKeyFactory" }, { "KeyFactory", "RSA", "RSAKeyFactory" },
            { "Mac", "PBM", "PBM" }, { "AlgorithmParameters", "PBM", "PBMParameters" } };
        Provider provider = Security.getProvider("IBMJCECCA");
        for (String[] engine : engines)
        {
            Provider.Service service = provider.getService(engine[0], engine[1]);
            // The service must name a class in the provider's own package, for example
            // com.ibm.crypto.hdwrCCA.provider.AESKeyFactory; a missing service gives null and
            // fails the test here.
            assertEquals(IBMJCECCA.class.getPackageName() + "." + engine[2], service.getClassName());
            // newInstance(null) builds the engine directly, without the JCA wrapper, so its exact
            // class can be compared.
            assertEquals(engine[2], service.newInstance(null).getClass().getSimpleName());
        }
        assertEquals(provider, SecretKeyFactory.getInstance("AES", "IBMJCECCA").getProvider());
        assertEquals(provider, SecretKeyFactory.getInstance("DES", "IBMJCECCA").getProvider());
        assertEquals(provider, SecretKeyFactory.getInstance("DESede", "IBMJCECCA").getProvider());
        assertEquals(provider, KeyPairGenerator.getInstance("DSA", "IBMJCECCA").getProvider());
        assertEquals(provider, KeyFactory.getInstance("EC", "IBMJCECCA").getProvider());
        assertEquals(provider, KeyFactory.getInstance("RSA", "IBMJCECCA").getProvider());
        assertEquals(provider, Mac.getInstance("PBM", "IBMJCECCA").getProvider());
        assertEquals(provider, AlgorithmParameters.getInstance("PBM", "IBMJCECCA").getProvider());
    }

    @Test
    void authorizesOnlyTheProvidersOwnClasses()
    {
        // Only the provider's own class passes; a JDK class and a JUnit class are both refused.
        assertTrue(IBMJCECCA.isAuthorized(AESKeyFactory.class));
        assertFalse(IBMJCECCA.isAuthorized(String.class));
        assertFalse(IBMJCECCA.isAuthorized(Test.class));
    }

    @Test
    void loadsTheClassesWhoseMaskedStringsAreEmpty() throws Exception
    {
        for (String name : new String[] { "DESKeyFactory", "DSAKeyPairGenerator", "ECKeyFactory", "RSAKeyFactory",
                                          "DESedeKeySpec", "HardwareECKeyCodec", "PBEKey", "Pkcs12KeyDeriver" })
        {
            // Passing true for initialize runs each class's static initializers now, so any error
            // they throw fails the test.
            Class.forName(IBMJCECCA.class.getPackageName() + "." + name, true, getClass().getClassLoader());
        }
    }

    @Test
    void tracesOnlyWhenTracingIsSwitchedOn() throws Exception
    {
        // With -Djava.security.debug=all the child must write at least one line starting with
        // "IBMJCECCA "; with an unrelated property it must write none.
        assertFalse(traceLines("-Djava.security.debug=all").isEmpty());
        assertTrue(traceLines("-Dno.tracing=true").isEmpty());
    }

    private static List<String> traceLines(String property) throws Exception
    {
        // Only the child's standard error is kept, in this file; standard output is discarded, so
        // lines written there are never counted.
        File err = File.createTempFile("trace", ".txt");
        err.deleteOnExit();
        // The child runs on the same Java installation and class path as this test, so it finds
        // the provider and the main method below.
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        ProcessBuilder builder = new ProcessBuilder(java, property, "-cp", System.getProperty("java.class.path"),
                                                    ProviderTest.class.getName());
        // A nonzero exit, for example from an exception in main, fails the test before any lines
        // are read.
        assertEquals(0, builder.redirectError(err).redirectOutput(ProcessBuilder.Redirect.DISCARD).start().waitFor());
        return Files.readAllLines(err.toPath()).stream().filter(l -> l.startsWith("IBMJCECCA ")).collect(Collectors.toList());
    }

    /** Runs one job, for the tracing test. */
    public static void main(String[] args) throws Exception
    {
        Security.addProvider(new IBMJCECCA());
        // One key-factory job, which gives the provider something to trace.
        SecretKeyFactory.getInstance("AES", "IBMJCECCA").generateSecret(new AESKeySpec(new byte[16]));
    }
}
