/*
 * Tests RsaKeyHelper against key stores on disk by opening them, listing aliases, fetching keys
 * and certificates and printing their details, and also checks an encrypt and decrypt round trip.
 * The tests rely on key store files at decoded paths; testEncryption creates its own key pair when
 * its key file is missing.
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

import javax.security.auth.x500.X500Principal;

import junit.framework.TestCase;
import unnamed.StringDecoder;

public class KeyStoreTest extends TestCase {

	/**
	 * Opens the store, takes the first alias listed and prints its key and certificate chain, then
	 * asserts that a private key is found but no standalone certificate for that alias.
	 */
	private void checkKeyStore(String keyStoreFile, String password) {
		File privateKeyFile = new File( StringDecoder.decode(""), keyStoreFile );
		RsaKeyHelper keyHelper = new RsaKeyHelper();
		KeyStore keyStore = keyHelper.openKeyStore( privateKeyFile, "", password);
		assertNotNull(keyStore);
		
		// Alias
		String alias = null;
		Enumeration<?> e = keyHelper.listAliases(keyStore);
		assertNotNull(e);
		while ( e.hasMoreElements() ) {
			String entryName = (String) e.nextElement();
			// Only the first alias is kept for the later lookups; the others are only printed.
			if ( alias == null ) {
				alias = entryName;
			}
			System.out.println( entryName );
		}
		
		// Key
		Key key;
		try {
			key = keyStore.getKey(alias, "".toCharArray());
			if ( key != null ) {
				if ( key instanceof PrivateKey ) {
					PrivateKey prvKey = (PrivateKey) key;
					System.out.println( StringDecoder.decode("") + prvKey.toString() );
				}
				System.out.println( StringDecoder.decode("") + key.getAlgorithm() + StringDecoder.decode("") + key.getFormat() + StringDecoder.decode("") + key.getClass().getName());
			}
		} catch (Exception e1) {
			// Any exception from the key store becomes a test failure carrying its message.
			fail( e1.getMessage() );
		}
		
		// Certificate Chain
		Certificate[] chain;
		try {
			chain = keyStore.getCertificateChain(alias);
			if ( chain != null ) {
				for (Certificate cert : chain) {
					PublicKey pubKey = cert.getPublicKey();
					String alias1 = keyStore.getCertificateAlias(cert);
					System.out.println( StringDecoder.decode("") + alias1 );
					System.out.println( StringDecoder.decode("") + pubKey.getFormat() + StringDecoder.decode("") + pubKey.getAlgorithm() );
					System.out.println( StringDecoder.decode("") + cert.toString() );
				}
			}
		} catch (Exception e1) {
			fail( e1.getMessage() );
		}
		
		PrivateKey prv = keyHelper.getPrivateKey(keyStore, alias, "");
		assertNotNull(prv);
		
		// Certificate
		Certificate c2 = keyHelper.getCertificate( keyStore, alias ); // expecting null
		assertNull(c2);
		
		// The two extra stores below are checked only when the password equals a fixed decoded
		// value; any other call stops here.
		if ( !password.equals( StringDecoder.decode("") ) ) {
			return;
		}
		
		System.out.println( StringDecoder.decode("") );
		privateKeyFile = new File( StringDecoder.decode(""), StringDecoder.decode("") );
		keyHelper = new RsaKeyHelper();
		keyStore = keyHelper.loadKeyStore( privateKeyFile, "" );
		assertNotNull(keyStore);
		
		// Alias
		e = keyHelper.listAliases(keyStore);
		assertNotNull(e);
		while ( e.hasMoreElements() ) {
			System.out.println( (String) e.nextElement() );
		}
		
		// Rest of the alias
		PrivateKey key1 = keyHelper.getPrivateKey(keyStore, StringDecoder.decode(""), "");
		assertNotNull(key1);
		
		c2 = keyHelper.getCertificate( keyStore, StringDecoder.decode("") ); // expecting a certificate
		assertNotNull(c2);

		// The subject name is printed only when the certificate is an X.509 certificate.
		if ( c2 instanceof java.security.cert.X509Certificate ) {
			X509Certificate x509Cert = (X509Certificate) c2;
			X500Principal principal = x509Cert.getSubjectX500Principal();
			System.out.println( StringDecoder.decode("") + principal.getName() );
		}
		
		// For the last one
		System.out.println( StringDecoder.decode("") );
		privateKeyFile = new File( StringDecoder.decode(""), StringDecoder.decode("") );
		keyHelper = new RsaKeyHelper();
		keyStore = keyHelper.loadKeyStore( privateKeyFile, "" );
		assertNotNull(keyStore);
		
		// Alias
		e = keyHelper.listAliases(keyStore);
		assertNotNull(e);
		while ( e.hasMoreElements() ) {
			System.out.println( (String) e.nextElement() );
		}
		
		// A null key password is expected to yield no private key.
		prv = keyHelper.getPrivateKey(keyStore, StringDecoder.decode(""), null);
		assertNull(prv);
	}
	
	/**
	 * Runs checkKeyStore on two stores, each with its own password.
	 */
	public void testKeyStores()
	{
		String path = "";
		String password = StringDecoder.decode("");
		checkKeyStore( path, password );
		checkKeyStore( StringDecoder.decode(""), StringDecoder.decode("") );
	}
	
	@Override
	protected void tearDown() throws Exception {
		super.tearDown();
	}

	public void testEncryption()
	{	
		File keyPath = new File( StringDecoder.decode(""), StringDecoder.decode("") );
		File certificate = new File( StringDecoder.decode(""), StringDecoder.decode("") );

		// A 2048-bit key pair and its certificate are generated only when the key file is absent,
		// so later runs reuse the same files.
		if ( !keyPath.exists() ) {
			RsaKeyHelper keyHelper = new RsaKeyHelper();
			keyHelper.generateKeyPair(keyPath, certificate, 2048);
		}
		
		RsaKeyHelper keyHelper = new RsaKeyHelper(keyPath, certificate);
		String msg = StringDecoder.decode("");
		try {
			
			// The round trip is checked with the flag false and then true, and each decrypt call
			// uses the same flag as its encrypt call.
			assertEquals( msg, keyHelper.decrypt( keyHelper.encrypt( msg, false ), false ));

			assertEquals( msg, keyHelper.decrypt( keyHelper.encrypt( msg, true ), true ));
			
		} catch (VelroniaException e) {
			fail( e.getMessage() );
		}
	}
	
	@Override
	protected void setUp() throws Exception {
		super.setUp();

	}

}
