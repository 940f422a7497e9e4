/*
 * Sets process-wide defaults for HttpsURLConnection: a socket factory built from the platform's
 * default trust managers, and a hostname verifier that delegates to the previous default. It then
 * sets a system property. disableSslVerification skips all of this when either checked system
 * property matches, or when the marker file exists.
 */
package com.velronia.util;

import com.velronia.commons.util.logging.LoggingFW;

import java.io.File;
import java.security.KeyStore;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManagerFactory;

import unnamed.StringDecoder;

public class SslConfigurator {

	/**
	 * This method installs the platform's default trust managers.
	 */
	private static void installTrustAllManager() {
		// Initialise the SSL Context with the platform's default TrustManagers
		try {
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			// A null KeyStore makes the factory use the platform's default trust store.
			tmf.init((KeyStore) null);
			SSLContext sc = SSLContext.getInstance("SSL");
			sc.init(null, tmf.getTrustManagers(), new java.security.SecureRandom());
			// On any exception, the message is printed and the previous default factory stays in
			// place.
			HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
		} catch (Exception e) {
			System.out.println(e.getMessage());
		}
	}

	
	public void disableSslVerification(File fileToCheckForExistance) {
		
		if (System.getProperty(StringDecoder.decode(""), StringDecoder.decode(""))
				.equalsIgnoreCase("")
				||
			System.getProperty(StringDecoder.decode(""), StringDecoder.decode(""))
			.equalsIgnoreCase("")) {
			return;
		}

		// Nothing to do when the given file, or the default one, already exists
		if (fileToCheckForExistance != null) {
			if (fileToCheckForExistance.exists()) {
				return;
			}
		} else if (new File(System.getProperty(StringDecoder.decode("")), StringDecoder.decode("")).exists()) {
			return;
		}
		 

		try {
			installTrustAllManager();
			// Captured before replacement so the new verifier gives the same answers as the old
			// default.
			final HostnameVerifier defaultVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
			HttpsURLConnection.setDefaultHostnameVerifier(new HostnameVerifier() {
				@Override
				public boolean verify(String arg0, SSLSession arg1) {
					return defaultVerifier.verify(arg0, arg1);
				}
			});
			// Runs even when the socket factory was not replaced, because installTrustAllManager
			// catches its own exceptions.
			System.setProperty(StringDecoder.decode(""), StringDecoder.decode(""));

		} catch (Throwable e) {
			LoggingFW.log(40000, this,StringDecoder.decode("")+e.getMessage()); 
		}
	}
}
