/*
 * Trust manager that records each client or server chain and its auth type into one
 * CertificateDetails object, then leaves the verdict to the platform's default X509 trust manager.
 * Recording happens before validation, so the details keep a rejected chain as well.
 */
package com.velronia.commons.util.net.smtp;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class RecordingTrustManager implements X509TrustManager {

	private CertificateDetails details = new CertificateDetails();

	public void checkClientTrusted(X509Certificate[] cert, String stringValue) throws CertificateException {
		if (details != null) {
			details.clientCertificates = cert;
			details.clientAuthType = stringValue;
		}
		defaultTrustManager().checkClientTrusted(cert, stringValue);
	}

	/**
	 * Builds a fresh default-algorithm factory on every call, where a null KeyStore selects the
	 * JVM's default trust store; setup errors are rethrown as CertificateException.
	 */
	private static X509TrustManager defaultTrustManager() throws CertificateException {
		try {
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			tmf.init((KeyStore) null);
			for (TrustManager tm : tmf.getTrustManagers()) {
				if (tm instanceof X509TrustManager)
					return (X509TrustManager) tm;
			}
		} catch (GeneralSecurityException e) {
			throw new CertificateException(e);
		}
		throw new CertificateException("No X509TrustManager available");
	}

	/**
	 * @return the details
	 */
	public CertificateDetails getCertificateDetails() {
		// Returns the live object that the checks write into, so each new handshake overwrites its
		// fields.
		return details;
	}

	public X509Certificate[] getAcceptedIssuers() {
		try {
			return defaultTrustManager().getAcceptedIssuers();
		} catch (CertificateException e) {
			// Reports no accepted issuers when the default manager cannot be obtained.
			return new X509Certificate[0];
		}
	}

	public void checkServerTrusted(X509Certificate[] cert, String stringValue) throws CertificateException {
		if (details != null) {
			details.serverAuthType = stringValue;
			details.serverCertificates = cert;
		}
		defaultTrustManager().checkServerTrusted(cert, stringValue);
	}

}
