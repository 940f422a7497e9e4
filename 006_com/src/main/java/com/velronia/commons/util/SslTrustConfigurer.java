/*
 * Replaces the JVM-wide default SSL socket factory of HttpsURLConnection with one whose trust
 * manager logs each certificate check and then passes it to the platform's default X509 trust
 * manager. ensureTrustAllSsl decides whether to install it: it skips when either of two system
 * properties matches or a certificate file exists, and otherwise installs it and then sets a
 * system property.
 */
package com.velronia.commons.util;

import com.velronia.commons.util.logging.LoggingFW;

import java.io.File;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import unnamed.StringDecoder;

public class SslTrustConfigurer {

	/**
	 * Installs an SSL socket factory for HTTPS connections that checks certificates against
	 * the platform's default trust store, unless
	 * one of the checked system properties matches or the certificate file exists.
	 * When certFile is null, a default file below a system property directory is checked.
	 * 
	 * @param certFile
	 */
	public void ensureTrustAllSsl(File certFile) {
		// Both properties are read with a default, and a case-insensitive match on either one
		// leaves the socket factory untouched.
		if (System.getProperty(StringDecoder.decode(""), StringDecoder.decode("")).equalsIgnoreCase("") || System.getProperty(StringDecoder.decode(""), StringDecoder.decode("")).equalsIgnoreCase("")) {
			return;
		}
		if (certFile == null) {
			// When no file is given, a default file is looked up under the directory named by a
			// system property; if it exists, installation is skipped, just as when certFile
			// exists.
			File ssl = new File(System.getProperty(StringDecoder.decode("")), StringDecoder.decode(""));
			if (ssl.exists()) {
				return;
			}
		}
		else {
			if (certFile.exists()) {
				return;
			}
		}
	
		try {
			// installTrustAllManager catches its own exceptions, so this call returns normally and
			// the property below is set whether or not the factory was installed.
			installTrustAllManager();
			
			System.setProperty(StringDecoder.decode(""), StringDecoder.decode(""));
		}
		catch (Throwable e) {
			LoggingFW.log(40000, this, new StringBuilder(StringDecoder.decode("")).append(e.getMessage()).toString());
		}
	}
	
	
	
	/**
	 * A null KeyStore makes the factory use the platform's default trust store. The first
	 * X509TrustManager found is returned, and a KeyStoreException is thrown if there is none.
	 */
	private static X509TrustManager platformTrustManager() throws GeneralSecurityException {
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init((KeyStore) null);
		for (TrustManager tm : tmf.getTrustManagers()) {
			if (tm instanceof X509TrustManager) {
				return (X509TrustManager) tm;
			}
		}
		throw new KeyStoreException("No X509TrustManager available");
	}
	
	private static void installTrustAllManager() {
		try {
			final X509TrustManager platformTrust = platformTrustManager();
			// Each check is logged at level 10000 and then delegated, so a certificate the
			// platform rejects still raises CertificateException, and the accepted issuers are the
			// platform's own.
			TrustManager[] trustManagers = new TrustManager[] { new X509TrustManager() {
				public X509Certificate[] getAcceptedIssuers() {
					return platformTrust.getAcceptedIssuers();
				}

				public void checkServerTrusted(X509Certificate[] certs, String authType)
						throws CertificateException {
					LoggingFW.log(10000, this, StringDecoder.decode(""));
					platformTrust.checkServerTrusted(certs, authType);
				}

				public void checkClientTrusted(X509Certificate[] certs, String authType)
						throws CertificateException {
					LoggingFW.log(10000, this, StringDecoder.decode(""));
					platformTrust.checkClientTrusted(certs, authType);
				}
			} };
			
			// Null key managers mean no client certificate is offered. The resulting default
			// factory applies to every HttpsURLConnection created afterwards across the JVM.
			SSLContext sc = SSLContext.getInstance("SSL");
			sc.init(null, trustManagers, new SecureRandom());

			// Set the default socket factory to our custom one
			HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());		
		}
		catch (Exception e) {
			// Failures are printed to standard output and not rethrown, so the previous default
			// factory stays in place.
			System.out.println(e.getMessage());
		}
	}

}
