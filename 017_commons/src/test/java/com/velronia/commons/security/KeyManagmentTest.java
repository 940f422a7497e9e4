/*
 * Exercises KeyManagment against files under TestData. An RSA key pair is created if absent and
 * used for encrypt and decrypt round trips in both key directions. PKCS#12 and JKS keystores are
 * opened to list aliases, print key and chain details, and check which aliases yield a private key
 * or a trusted certificate. The keystore checks depend on the fixture files being present and
 * opening with the password "password".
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

public class KeyManagmentTest extends TestCase {

	/*
	 * @see TestCase#setUp()
	 */
	@Override
	protected void setUp() throws Exception {
		super.setUp();
	}

	/*
	 * @see TestCase#tearDown()
	 */
	@Override
	protected void tearDown() throws Exception {
		super.tearDown();
	}

	public void testEncryptedString() {
		File pubKey = new File(DIR_NAME, "Pubkey.pem");
		File privKey = new File(DIR_NAME, "Privkey.pem");
		if ( !pubKey.exists() ) {
			// Keys are created only once and later runs reuse the pair, since only the public key
			// file is checked.
			new KeyManagment().createPublicPrivateKey(pubKey, privKey, 2048);
		}
		KeyManagment mgmt = new KeyManagment(pubKey, privKey);
		
		String input = "hello world";	
		try {
			// With false the text is encrypted with the private key and decrypted with the public
			// key; true swaps the two.
			String encrypted = mgmt.encryptText(input, false);
			String decrypted = mgmt.decryptText(encrypted, false);
			assertEquals(input, decrypted);
			// reverse
			encrypted = mgmt.encryptText(input, true);
			decrypted = mgmt.decryptText(encrypted, true);
			assertEquals(input, decrypted);
		} catch (VelroniaException e) {
			fail( e.getMessage());
		}
	}

	public void testGetAliases() {
		// The PKCS#12 file is opened with its type given explicitly, and both stores use the same
		// password.
		getKeystoreInfo("letenc.pfx", "pkcs12");
		getKeystoreInfo("synamanSelfSigned.keystore", "jks");
	}
	
	private void getKeystoreInfo(String fileName, String keystoreType) {
		File ksFile = new File(DIR_NAME, fileName);
		KeyManagment kMgmt = new KeyManagment();
		KeyStore theStore = kMgmt.readKeyStore(ksFile, "password", keystoreType);
		assertNotNull(theStore);
		Enumeration<String> aliases = kMgmt.getAliases(theStore);
		assertNotNull(aliases);
		
		// Print aliases, capture first alias
		String firstAlias = null;
		while ( aliases.hasMoreElements() ) {
			String oneAlias = aliases.nextElement();
			if ( firstAlias == null ) {
				firstAlias = oneAlias;
			}
			System.out.println( oneAlias );
		}
		
		// Print private key for first alias
		try {
			// Reads the key straight from the store, using the store password as the key password.
			Key privKey = theStore.getKey(firstAlias, "password".toCharArray());
			if ( privKey != null ) {
				if ( privKey instanceof PrivateKey) {
					PrivateKey pk = (PrivateKey) privKey; 
					System.out.println("Private key confirmed. " + pk.toString());
				}
				System.out.println("Private Key Algorith: " + privKey.getAlgorithm() + ", format: " + privKey.getFormat()
						+ ", className: " + privKey.getClass().getName());
			}
			
			Certificate[] chain = theStore.getCertificateChain(firstAlias);
			if ( chain != null ) {
				for ( Certificate certificate : chain ) {
					PublicKey pubK = certificate.getPublicKey();
					String alias = theStore.getCertificateAlias(certificate);
					System.out.println("Cert Alias: " + alias);
					System.out.println("PublicKey format: " + pubK.getFormat() + ", Algorithm: " + pubK.getAlgorithm());
					System.out.println("Certificate: " + certificate.toString());
				}
			}
		} catch ( Exception e ) {
			fail( e.getMessage());
		}
		PrivateKey privKey = kMgmt.getPrivateKey(theStore, firstAlias, "password");		
		assertNotNull(privKey);
		
		Certificate theCert = kMgmt.getCertificate(theStore, firstAlias);
		// The first alias is a key entry, so getCertificate finds no trusted-certificate entry and
		// returns null.
		assertNull(theCert);		
		
		// The further stores are checked only once, during the JKS pass.
		if ( !keystoreType.equals("jks") ) {
			return;
		}
		System.out.println("----------------------------------");
		ksFile = new File(DIR_NAME, "synaman.keystore");
		kMgmt = new KeyManagment();
		// The two-argument overload reads the file as JKS.
		theStore = kMgmt.readKeyStore(ksFile, "password");
		assertNotNull(theStore);
		aliases = kMgmt.getAliases(theStore);
		assertNotNull(aliases);		
		
		// Print aliases
		while ( aliases.hasMoreElements() ) {
			System.out.println( aliases.nextElement() );
		}
		
		privKey = kMgmt.getPrivateKey(theStore, "synametricscsr", "password");		
		assertNotNull(privKey);
		
		// Expects caroot to be a trusted-certificate entry, unlike the key aliases above.
		theCert = kMgmt.getCertificate(theStore, "caroot");
		assertNotNull(theCert);		
		
		if ( theCert instanceof X509Certificate ) {
			X509Certificate xCert = (X509Certificate)theCert;
			System.out.println("Signed by: " + xCert.getSubjectX500Principal().getName());
		}

		System.out.println("----------------------------------");
		ksFile = new File(DIR_NAME, "withoutPK.keystore");
		kMgmt = new KeyManagment();
		theStore = kMgmt.readKeyStore(ksFile, "password");
		assertNotNull(theStore);
		aliases = kMgmt.getAliases(theStore);
		assertNotNull(aliases);
		
		// Print aliases
		while ( aliases.hasMoreElements() ) {
			System.out.println( aliases.nextElement() );
		}
		
		// No private keys. Can't use getPrivateKey()
		privKey = kMgmt.getPrivateKey(theStore, "synaman", null);
		assertNull(privKey);
	}

	/**
	 * Relative path, resolved against the working directory of the test run.
	 */
	public static final String DIR_NAME = "TestData";
}
