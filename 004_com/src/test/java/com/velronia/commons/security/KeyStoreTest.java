/*
 * Exercises RsaKeyManager against key store files and RSA key pair files on disk, with JUnit
 * failing the test when a lookup returns null or a call throws. checkKeyStore loads a store, walks
 * its aliases, prints the first alias's key and certificate chain, and then checks that the
 * manager's key and certificate lookups agree with the entry type. testKeyPairFiles creates a key
 * pair if none exists and checks that encrypt and decrypt round-trip in both key directions.
 */
package com.velronia.commons.security;

import com.velronia.commons.exception.VelroniaException;

import java.io.File;
import java.security.Key;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Enumeration;

import junit.framework.TestCase;

import unnamed.StringDecoder;

/**
 * Tests loading key stores and encrypting/decrypting with RSA key pair files.
 */
public class KeyStoreTest extends TestCase {

	private void checkKeyStore(String keyStoreFileName, String protectionPassword){
		File storeFile = new File(StringDecoder.decode(""),keyStoreFileName);
		RsaKeyManager km = new RsaKeyManager();
		// The third argument reaches the fileFormat parameter, but the store type is always
		// KeyStore.getDefaultType().
		KeyStore ks = km.loadKeyStore(storeFile, "", protectionPassword);
		assertNotNull(ks);
		
		// Now try to read the data
		Enumeration<String> aliases = km.listAliases(ks);
		assertNotNull(aliases);
		String firstAlias = null;
		while (aliases.hasMoreElements()) {
			String alias = aliases.nextElement();
			// Only the first alias is kept, because all later checks use it. Every alias is still
			// printed.
			if(firstAlias == null) {
				firstAlias = alias;
			}
			System.out.println(alias);
		}

		try {
			// Retrieve the key
			Key key = ks.getKey(firstAlias, "".toCharArray());
			if (key != null) {
				if(key instanceof PrivateKey) {
					PrivateKey pkey = (PrivateKey)key;
					System.out.println(StringDecoder.decode("") + pkey.toString());
				}
				System.out.println(StringDecoder.decode("") + key.getAlgorithm() + StringDecoder.decode("") + key.getFormat() + StringDecoder.decode("") + key.getClass().getName());
			}
			
			Certificate chain[] = ks.getCertificateChain(firstAlias); 
			if (chain != null) {
				for(Certificate cert: chain) {
					PublicKey k = cert.getPublicKey();
					System.out.println(StringDecoder.decode("") + ks.getCertificateAlias(cert));
					System.out.println(StringDecoder.decode("") + k.getFormat() + StringDecoder.decode("") + k.getAlgorithm());
					System.out.println(StringDecoder.decode("") + cert.toString());
				}
			}
			
			
		} catch (Exception ex) {
			fail(ex.getMessage());
		}	

		// The first alias must be a key entry. getCertificate then returns null, because it only
		// accepts certificate entries.
		assertNotNull( km.getPrivateKey(ks, firstAlias, ""));
		Certificate certx = km.getCertificate(ks, firstAlias);
		assertNull(certx);
		
		// The rest runs only when protectionPassword equals the fixed decoded value, so the
		// arguments in testKeys decide which call covers it.
		if(!protectionPassword.equals(StringDecoder.decode(""))) return;
		
		// A PFX file has Private Key entry as well Certificate Entry
		System.out.println(StringDecoder.decode(""));
		storeFile = new File(StringDecoder.decode(""),StringDecoder.decode(""));
		km = new RsaKeyManager();
		ks = km.loadKeyStore(storeFile, "");
		assertNotNull(ks);
		
		// Now try to read the data
		aliases = km.listAliases(ks);
		assertNotNull(aliases);
		while (aliases.hasMoreElements()) {
			String alias = aliases.nextElement();
			System.out.println(alias);
		}

		assertNotNull( km.getPrivateKey(ks, StringDecoder.decode(""), ""));
		certx = km.getCertificate(ks, StringDecoder.decode(""));
		assertNotNull(certx);
		if(certx instanceof X509Certificate){
			X509Certificate x509Cert = (X509Certificate)certx;
			System.out.println(StringDecoder.decode("") + x509Cert.getSubjectX500Principal().getName());			
		}
		
		// A Certificate file has Certificate entry as well
		System.out.println(StringDecoder.decode(""));
		storeFile = new File(StringDecoder.decode(""),StringDecoder.decode(""));
		km = new RsaKeyManager();
		ks = km.loadKeyStore(storeFile, "");
		assertNotNull(ks);
		
		// Now try to read the data
		aliases = km.listAliases(ks);
		assertNotNull(aliases);
		while (aliases.hasMoreElements()) {
			String alias = aliases.nextElement();
			System.out.println(alias);
		}

		// With a null password no PasswordProtection is built. The certificate-entry and
		// unknown-alias branches both return null, so null is expected here.
		assertNull(km.getPrivateKey(ks, StringDecoder.decode(""), null));
		
	}
	
	/* (non-Javadoc)
	 * @see junit.framework.TestCase#tearDown()
	 */
	@Override
	protected void tearDown() throws Exception {
		super.tearDown();
	}

	/* (non-Javadoc)
	 * @see junit.framework.TestCase#setUp()
	 */
	@Override
	protected void setUp() throws Exception {
		super.setUp();
	}

	
	public void testKeys() {
		this.checkKeyStore("",StringDecoder.decode(""));
		this.checkKeyStore(StringDecoder.decode(""),StringDecoder.decode(""));
	}
	
	
	
	public void testKeyPairFiles(){
		try {
			File publicKeyFile = new File(StringDecoder.decode(""),StringDecoder.decode(""));
			File privateKeyFile = new File(StringDecoder.decode(""),StringDecoder.decode(""));
			// Keys are generated only when the public key file is missing. The 2048 passed in is
			// not the size used; generateKeyPair reads the size from a system property. Its result
			// is ignored. If generation fails, the constructor below holds null keys, encrypt
			// throws VelroniaException, and the catch fails the test.
			if(!publicKeyFile.exists()){
				RsaKeyManager rkm = new RsaKeyManager();	
				rkm.generateKeyPair(publicKeyFile, privateKeyFile, 2048);
			}
			
			RsaKeyManager km = new RsaKeyManager(publicKeyFile,privateKeyFile);
			String data = StringDecoder.decode("");
			
			// Passing false encrypts with the private key and decrypts with the public key,
			// whatever the variable name says. The call below covers the public-to-private
			// direction.
			String encrUsingPublicKey = km.encrypt(data, false);
			assertEquals(data,km.decrypt(encrUsingPublicKey, false));
			
			String encrUsingPrivateKey = km.encrypt(data, true);
			assertEquals(data,km.decrypt(encrUsingPrivateKey, true));
			
		} catch (VelroniaException e) {
			fail(e.getMessage());
		}
	}

}
