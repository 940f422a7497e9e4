/*
 * JUnit 3 tests for RsaKeyStoreHelper. One test round-trips a plaintext through encrypt and
 * decrypt, creating the key pair files first when the certificate file is absent. The other loads
 * keystores of two types, prints their aliases, keys and certificate chains, and checks what the
 * helper returns for the first alias. For one keystore type it then loads two more files with the
 * type-less loadKeyStore overload and checks lookups by fixed aliases. Printed output goes to
 * standard out for manual inspection.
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

public class KeyStoreTest extends TestCase
{

	@Override
	protected void setUp() throws Exception
	{
		super.setUp();
	}

	public void testEncryptDecrypt()
	{
		File certFile = new File(StringDecoder.decode(""), StringDecoder.decode(""));
		File privateKeyFile = new File(StringDecoder.decode(""), StringDecoder.decode(""));
		
		// Generation is skipped whenever the certificate file exists, so both files are expected
		// to exist together.
		if ( !certFile.exists() )
		{
			RsaKeyStoreHelper helper = new RsaKeyStoreHelper();
			helper.generateKeyPairFiles(certFile, privateKeyFile, 2048);
		}
		
		RsaKeyStoreHelper keyStoreHelper = new RsaKeyStoreHelper(certFile, privateKeyFile);
		String plainText = StringDecoder.decode("");
		try 
		{
			// Each assertion passes the same flag to encrypt and decrypt, covering both flag
			// values.
			assertEquals(plainText, keyStoreHelper.decrypt(keyStoreHelper.encrypt(plainText, false), false));
			assertEquals(plainText, keyStoreHelper.decrypt(keyStoreHelper.encrypt(plainText, true), true));
		} 
		catch (VelroniaException e) 
		{
			fail(e.getMessage());
		}
	}
	

    public void testKeyStores()
    {
        checkKeyStore("", StringDecoder.decode(""));
        checkKeyStore(StringDecoder.decode(""), StringDecoder.decode(""));
    }

    private void checkKeyStore(String fileName, String keyStoreType)
    {
    	File f = new File(StringDecoder.decode(""), fileName);
    	RsaKeyStoreHelper reader = new RsaKeyStoreHelper();
    	KeyStore ks = reader.loadKeyStore(f, "", keyStoreType);
    	assertNotNull(ks);
    	Enumeration<?> aliases = reader.listAliases(ks);
    	assertNotNull(aliases);

    	// alias keeps the first enumerated entry while every alias is still printed. It stays null
    	// for an empty keystore.
    	String alias = null;
    	while (aliases.hasMoreElements())
    	{
    		String elementName = (String) aliases.nextElement();
    		if (alias == null)
    		{
    			alias = elementName;
    		}
    		System.out.println(elementName);
		}
    	
    	try 
    	{
    		Key key;
    		// getKey returns null when the alias has no key entry, which skips the printing.
    		if ((key = ks.getKey(alias, "".toCharArray())) != null)
    		{
        		if (key instanceof PrivateKey)
        		{
    				PrivateKey privateKey = (PrivateKey) key;
    				System.out.println(StringDecoder.decode("")
    						+ privateKey.toString());
        		}
    			System.out.println(StringDecoder.decode("") + key.getAlgorithm() + StringDecoder.decode("") + key.getFormat() + StringDecoder.decode("") + key.getClass().getName());
    		}
    		
	    	Certificate[] chain;
	    	// getCertificateChain returns null when the alias has no chain, for example a trusted
	    	// certificate entry.
	    	if ((chain = ks.getCertificateChain(alias)) != null)
	    	{
	    		for (Certificate certificate : chain) 
	    		{
					PublicKey key1 = certificate.getPublicKey();
					System.out.println(StringDecoder.decode("") + ks.getCertificateAlias(certificate));
					System.out.println(StringDecoder.decode("") + key1.getFormat() + StringDecoder.decode("") + key1.getAlgorithm());
					System.out.println(StringDecoder.decode("") + certificate.toString());
				}
	    	}
    	} 
    	catch (Exception e) 
    	{
			// Any keystore exception becomes a test failure carrying its message.
			fail(e.getMessage());
		}
    	
    	// For this first alias the helper is expected to give a private key but no certificate.
    	assertNotNull(reader.getPrivateKey(ks, alias, ""));
    	assertNull(reader.getCertificate(ks, alias));

    	// Only one keystore type goes on to the additional file checks; any other type ends the
    	// check here.
    	if (!keyStoreType.equals(StringDecoder.decode("")))
    	{
    		return;
    	}
    	
    	System.out.println(StringDecoder.decode(""));
    	f = new File(StringDecoder.decode(""), StringDecoder.decode(""));
    	reader = new RsaKeyStoreHelper();
    	ks = reader.loadKeyStore(f, "");
    	assertNotNull(ks);
    	aliases = reader.listAliases(ks);
    	assertNotNull(aliases);
    	while (aliases.hasMoreElements())
    	{
    		System.out.println(aliases.nextElement());
		}
    	assertNotNull(reader.getPrivateKey(ks, StringDecoder.decode(""), ""));
    	Certificate cert = reader.getCertificate(ks, StringDecoder.decode(""));
    	assertNotNull(cert);
    	if ( cert instanceof X509Certificate)
    	{
    		X509Certificate x509 = (X509Certificate) cert;
    		System.out.println(StringDecoder.decode("") + x509.getSubjectX500Principal().getName());
    	}

    	System.out.println(StringDecoder.decode(""));
    	f = new File(StringDecoder.decode(""), StringDecoder.decode(""));
    	reader = new RsaKeyStoreHelper();
    	ks = reader.loadKeyStore(f, "");
    	assertNotNull(ks);
    	aliases = reader.listAliases(ks);
    	assertNotNull(aliases);
    	while (aliases.hasMoreElements())
    	{
    		System.out.println(aliases.nextElement());
		}
    	// A null password is expected to yield no private key.
    	assertNull(reader.getPrivateKey(ks, StringDecoder.decode(""), null));
    }

    @Override
    protected void tearDown() throws Exception
    {
    	super.tearDown();
    }
}
