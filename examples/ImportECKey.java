/*
 * Makes a clear secp256r1 key pair with the JDK's SunEC provider, then imports its PKCS#8 private
 * key through the coprocessor provider's EC key factory and prints the key's class, type and
 * internal token length. It then asks the same factory for an ECPrivateKeySpec of that key and
 * compares its private value with SunEC's.
 */
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Security;
import java.security.interfaces.ECPrivateKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECPrivateKeySpec;
import java.security.spec.PKCS8EncodedKeySpec;

import com.ibm.crypto.hdwrCCA.provider.ECPrivateHWKey;
import com.ibm.crypto.hdwrCCA.provider.IBMJCECCA;

/** Imports a JDK-made EC private key into the coprocessor through the provider's EC key factory. */
public class ImportECKey
{
    public static void main(String[] args) throws Exception
    {
        // The provider must be registered before the lookup by its name below, or getInstance
        // throws NoSuchProviderException.
        Security.addProvider(new IBMJCECCA());

        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC", "SunEC");
        generator.initialize(new ECGenParameterSpec("secp256r1"));
        KeyPair clear = generator.generateKeyPair();

        KeyFactory factory = KeyFactory.getInstance("EC", "IBMJCECCA");
        // The cast expects the coprocessor key class; any other result fails with
        // ClassCastException.
        ECPrivateHWKey key = (ECPrivateHWKey) factory.generatePrivate(new PKCS8EncodedKeySpec(clear.getPrivate().getEncoded()));
        System.out.println("key: " + key.getClass().getSimpleName() + ", type " + key.getType()
                           + ", internal token of " + key.getToken().length + " bytes");
        boolean same = factory.getKeySpec(key, ECPrivateKeySpec.class).getS().equals(((ECPrivateKey) clear.getPrivate()).getS());
        System.out.println("private value read back from its clear token matches: " + same);
    }
}
