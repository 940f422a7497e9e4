/*
 * Records the certificate chains a TLS peer presents into one CertificateInfo, which
 * getCertificateInfo returns after the handshake. Client chains are only stored, while server
 * chains are stored and then checked by the platform's default X509 trust manager.
 */
package com.velronia.commons.util.net.smtp;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * This class is used to capture whatever certificates that are passed from the server or client
 */
public final class CertificateCapturingTrustManager implements X509TrustManager {

	private CertificateInfo certificateInfo;

	/**
	 * Constructor used to initialize the internal variable required
	 */
	public CertificateCapturingTrustManager() {
		certificateInfo = new CertificateInfo();
	}

	@Override
	public final void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		if (certificateInfo != null) {
			certificateInfo.clientCertificates = chain;
		}
	}

	@Override
	public final void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		if (certificateInfo != null) {
			certificateInfo.serverCertificates = chain;
		}
		// Storing the chain before this call keeps it available even when the check throws.
		platformTrustManager().checkServerTrusted(chain, authType);
	}

	/**
	 * A new factory is built and initialised on each server check.
	 */
	private static X509TrustManager platformTrustManager() throws CertificateException {
		try {
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			// A null KeyStore makes the factory use the platform's default trust store.
			tmf.init((KeyStore) null);
			for (TrustManager tm : tmf.getTrustManagers()) {
				if (tm instanceof X509TrustManager) {
					return (X509TrustManager) tm;
				}
			}
		} catch (GeneralSecurityException e) {
			throw new CertificateException(e);
		}
		// Reached when the factory offers no X509TrustManager.
		throw new CertificateException("No default X509TrustManager available");
	}

	@Override
	public final X509Certificate[] getAcceptedIssuers() {
		return null;
	}

	/**
	 * Returns the member variable certificateInfo
	 * 
	 * @return the certificateInfo
	 */
	public final CertificateInfo getCertificateInfo() {
		return certificateInfo;
	}

}
