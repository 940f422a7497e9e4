/*
 * Exercises RsaKeyManager against key store files and a generated key pair, using the JUnit 3
 * TestCase style. testImportKeys runs checkKeyStore for two store name and password pairs.
 * checkKeyStore loads a store, lists its aliases, prints the key and certificate chain of the
 * first alias, then asserts a private key and no certificate for that alias. Only for one decoded
 * password does it go on to load two more stores: the first must yield a key and a certificate,
 * the second no private key for a null password. testEncryptDecrypt round-trips one string through
 * encrypt and decrypt with both flag values.
 */
package com.velronia.auth;

import com.velronia.crypto.ErrorCodeException;
import unnamed.StringDecoder;

import java.io.File;
import java.security.Key;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Enumeration;

import junit.framework.TestCase;

public class KeyStoreTest extends TestCase {

    /**
     * Attempts to read several key stores
     */
    public void testImportKeys() {

        checkKeyStore("", StringDecoder.decode(""));

        checkKeyStore(StringDecoder.decode(""), StringDecoder.decode(""));
    }

    /**
     * Each round trip passes the same boolean flag to encrypt and decrypt, and each flag value is
     * asserted separately.
     */
    public void testEncryptDecrypt() {

        String testString = StringDecoder.decode("");

        File privateKeyFile = new File(StringDecoder.decode(""), StringDecoder.decode(""));
        File publicKeyFile = new File(StringDecoder.decode(""), StringDecoder.decode(""));

        // Generate the keys only if needed
        if (!privateKeyFile.exists()) {
            RsaKeyManager manager = new RsaKeyManager();
            manager.generateKeyPair(privateKeyFile, publicKeyFile, 2048);
        }

        // A second manager is built from the two files, so a key pair left by an earlier run is
        // reused rather than regenerated.
        RsaKeyManager manager = new RsaKeyManager(privateKeyFile, publicKeyFile);

        try {
            String encryptedNoBound = manager.encrypt(testString, false);
            assertEquals(testString, manager.decrypt(encryptedNoBound, false));

            String encryptedBound = manager.encrypt(testString, true);
            assertEquals(testString, manager.decrypt(encryptedBound, true));

        } catch (ErrorCodeException ex) {
            fail(ex.getMessage());
        }
    }

    @Override
    protected void setUp() throws Exception {
        super.setUp();
    }

    private void checkKeyStore(String keyStoreName, String password) {
        File file = new File(StringDecoder.decode(""), keyStoreName);
        RsaKeyManager manager = new RsaKeyManager();

        KeyStore ks = manager.loadKeyStore(file, "", password);
        assertNotNull(ks);

        String alias = null;

        // Every alias is printed, but only the first is kept; with no aliases, alias stays null
        // and that null is passed on to the lookups below.
        Enumeration en = manager.listAliases(ks);
        assertNotNull(en);
        while (en.hasMoreElements()) {
            String alia = (String) en.nextElement();
            if (alias == null) {
                alias = alia;
            }
            System.out.println(alia);
        }

        // Any exception from the KeyStore calls fails the test with its message instead of
        // escaping the method.
        try {
            // Get private key
            Key key = ks.getKey(alias, "".toCharArray());
            if (key != null) {
                if (key instanceof PrivateKey) {
                    PrivateKey pk = (PrivateKey) key;
                    System.out.println(new StringBuilder(StringDecoder.decode("")).append(pk.toString())
                            .toString());
                }
                System.out.println(new StringBuilder(StringDecoder.decode("")).append(key.getAlgorithm())
                        .append(StringDecoder.decode("")).append(key.getFormat())
                        .append(StringDecoder.decode("")).append(key.getClass().getName()).toString());
             }

            Certificate[] certs = ks.getCertificateChain(alias);
            // KeyStore.getCertificateChain returns null when the alias has no chain, so the loop
            // is skipped in that case.
            if (certs != null) {
                for (Certificate cert : certs) {
                    PublicKey pubkey = cert.getPublicKey();
                    // getCertificateAlias returns the first alias whose entry matches this
                    // certificate, which may differ from alias.
                    String certAlias = ks.getCertificateAlias(cert);

                    System.out.println(new StringBuilder(StringDecoder.decode("")).append(certAlias)
                            .toString());
                    System.out.println(new StringBuilder(StringDecoder.decode("")).append(pubkey.getFormat())
                            .append(StringDecoder.decode("")).append(pubkey.getAlgorithm())
                            .toString());
                    System.out.println(new StringBuilder(StringDecoder.decode("")).append(cert.toString())
                            .toString());
                }
            }

        } catch (Exception ex) {
            fail(ex.getMessage());
        }

        // Ensures we get the private key -- which doesn't throw an exception
        assertNotNull(manager.getPrivateKey(ks, alias, ""));

        // No certificate is expected for this alias.
        assertNull(manager.getCertificate(ks, alias));

        // The remaining checks only run for the matching password.
        if (!password.equals(StringDecoder.decode(""))) {
            return;
        }

        System.out.println(StringDecoder.decode(""));
        // A fresh manager loads the next store through the two-argument loadKeyStore, unlike the
        // three-argument call above.
        file = new File(StringDecoder.decode(""), StringDecoder.decode(""));

        manager = new RsaKeyManager();
        ks = manager.loadKeyStore(file, "");
        assertNotNull(ks);

        en = manager.listAliases(ks);
        assertNotNull(en);
        while (en.hasMoreElements()) {
            String alia = (String) en.nextElement();
            System.out.println(alia);
        }

        // This phase looks up a fixed decoded alias rather than the first alias listed.
        assertNotNull(manager.getPrivateKey(ks, StringDecoder.decode(""), ""));
        Certificate certs = manager.getCertificate(ks, StringDecoder.decode(""));
        assertNotNull(certs);
        // The subject name is printed only when the certificate is X.509; any other type passes
        // after the null check alone.
        if (certs instanceof X509Certificate) {
            X509Certificate cert = (X509Certificate) certs;
            System.out.println(new StringBuilder(StringDecoder.decode(""))
                    .append(cert.getSubjectX500Principal().getName()).toString());
        }

        // Load another key store; no private key is expected with a null password.
        System.out.println(StringDecoder.decode(""));
        file = new File(StringDecoder.decode(""), StringDecoder.decode(""));

        manager = new RsaKeyManager();
        ks = manager.loadKeyStore(file, "");
        assertNotNull(ks);

        en = manager.listAliases(ks);
        assertNotNull(en);
        while (en.hasMoreElements()) {
            String alia = (String) en.nextElement();
            System.out.println(alia);
        }

        PrivateKey pvk;
        // With a null password, getPrivateKey is expected to return null rather than throw; the
        // assignment keeps that result in pvk.
        assertNull(pvk = manager.getPrivateKey(ks, StringDecoder.decode(""), null));
    }

    @Override
    protected void tearDown() throws Exception {
        super.tearDown();
    }

}
