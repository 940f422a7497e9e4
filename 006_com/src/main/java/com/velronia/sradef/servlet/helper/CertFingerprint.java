package com.velronia.sradef.servlet.helper;

import com.velronia.commons.util.Base64Codec;
import com.velronia.commons.util.logging.LoggingFW;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.Certificate;
import java.util.Enumeration;

/**
 * Computes digests of the public keys of the certificates in the configured keystore, encoded for use
 * in a response header. The value is computed once and cached.
 */
public class CertFingerprint {

	private boolean loaded = false; /* True if the keystore has been loaded */
	private String fingerprint = null;
	private static CertFingerprint instance = null;
	
	/**
	 * Extract fingerprint of the certificates found in the keystore named by a system property
	 * @return the fingerprint, or null if it could not be computed
	 */
	public String getFingerprint () {

		if (loaded == true)
			return fingerprint;
		loaded = true;
		
		/* Load the keystore */
		String keyStoreLocation =  System.getProperty(unnamed.I.d("")); 
		String keyStoreType =  System.getProperty(unnamed.I.d(""), unnamed.I.d(""));
		String keyStorePassword =  System.getProperty(unnamed.I.d(""), "");
		File keyStoreFile = null;
		try {
			if (keyStoreLocation == null || keyStorePassword == null)
				return null;
			keyStoreFile = new File (keyStoreLocation);
			if (keyStoreFile.exists() == false) 
				return null;
			KeyStore ks = KeyStore.getInstance(keyStoreType);
			InputStream readStream = new FileInputStream(keyStoreFile); 
			
			try {
				ks.load(readStream, keyStorePassword.toCharArray());
			} catch (Exception e) {
				LoggingFW.log (30000, this, unnamed.I.d("") + e.getMessage());
				return null;
			} finally {
				readStream.close();
			}
			
			StringBuffer buffer = new StringBuffer ();
			Enumeration en = ks.aliases();
			while ( en.hasMoreElements() ) {
				String alias        = (String)en.nextElement();
				Certificate cert = ks.getCertificate(alias);
				byte[] encoded = cert.getPublicKey().getEncoded();
				byte[] digest = MessageDigest.getInstance("").digest(encoded);
				
				buffer.append (unnamed.I.d("") 
						+ new String (Base64Codec.encode(digest)) 
						+ unnamed.I.d(""));
			}
			buffer.append (unnamed.I.d("") 
					+ 86400  );
			 
			fingerprint = new String (buffer);
		} catch (Exception e) {
			LoggingFW.log(40000, this,  unnamed.I.d("") + e.getMessage());
		}
		
		return fingerprint;
		
	}
	
	public static CertFingerprint getInstance () {
		if (instance == null)
			instance = new CertFingerprint ();
		
		return instance;
	}

	private CertFingerprint () {
		// NO-OP
	}
	
}
