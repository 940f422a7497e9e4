package com.velronia.sradef.servlet.helper;

import com.velronia.commons.util.Base64Util;
import com.velronia.commons.util.logging.LoggingFW;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.Certificate;
import java.util.Enumeration;

import unnamed.StringDecoder;

/**
 * Generates the fingerprint header value from the public keys of the certificates
 * in the configured keystore.
 *
 */
public class CertificateFingerprint {
	private static CertificateFingerprint	instance	= null;
	// Have we attempted to load the fingerprint value yet from the keystore?
	private boolean		loaded		= false;
	// The cached fingerprint value
	private	String		fingerprint = null;
	
	/**
	 * @return Returns the fingerprint.
	 */
	public String getFingerprint() {
		if ( this.loaded) {
			// Loading has already been attempted
			return this.fingerprint;
		} else {
			this.loaded = true;
		}

		String ks = System.getProperty(StringDecoder.decode(""));
		String ksType = System.getProperty(StringDecoder.decode(""), StringDecoder.decode(""));
		String ksPass = System.getProperty(StringDecoder.decode(""), "");
		
		if ( ks != null && ksPass != null) {
			File ksFile = new File(ks);
			
			if ( ksFile.exists() == false) {
				return null;
			}
			try {
				KeyStore keyStore = KeyStore.getInstance(ksType);
				InputStream inputStream = new FileInputStream(ksFile);

				try {
					keyStore.load(inputStream, ksPass.toCharArray());
				} catch ( Exception e) {
					LoggingFW.log(30000, this, StringDecoder.decode("") + e.getMessage());
					return null;
				} finally {
					inputStream.close();
				}

                StringBuffer fingerPrintToSend = new StringBuffer();
                for (Enumeration<String> en = keyStore.aliases(); en.hasMoreElements();) {
                    Certificate cert = keyStore.getCertificate(en.nextElement());
                    MessageDigest digester = MessageDigest.getInstance("");
                    byte[] encoded = digester.digest(cert.getPublicKey().getEncoded());
                    fingerPrintToSend.append(StringDecoder.decode("")).append(new String(Base64Util.encode(encoded))).append(StringDecoder.decode(""));
                }
               	fingerPrintToSend.append(new StringBuilder(StringDecoder.decode("")).append(86400).toString());
                this.fingerprint = fingerPrintToSend.toString();

			} catch ( Exception e) {
				LoggingFW.log(40000, this, StringDecoder.decode("") + e.getMessage());
			}
		}

		return this.fingerprint;
	}
	/**
	 * This class is Singleton. Use this method to get an instance of this class.
	 */
	public static CertificateFingerprint getInstance() {
		if ( instance == null) {
			instance = new CertificateFingerprint();
		}
		return instance;
	}
	/**
	 * Prevents instantiation by any other method.
	 */
	private CertificateFingerprint() {
	}
}
