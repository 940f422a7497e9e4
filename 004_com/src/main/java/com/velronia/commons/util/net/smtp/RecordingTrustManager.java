package com.velronia.commons.util.net.smtp;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

/**
 * 
 * This is used to extract certificate information from the SMTP
 * conversation. It records the certificates passed to it and accepts them.
 */

public class RecordingTrustManager implements X509TrustManager {

	private CertificateInfo state;

	public CertificateInfo getState () {
		return state;
	}
	
	public X509Certificate[] getAcceptedIssuers() {
		return null;
	}

	public void checkClientTrusted (X509Certificate[] certchain, String type) throws CertificateException {
		if (state != null) {
			state.peerCertificates = certchain;
			state.name = type;
		}
	}

	public void checkServerTrusted (X509Certificate[] certchain, String type) throws CertificateException {
		if (state != null) {
			state.localCertificates = certchain;
			state.alias = type;
		}
	}

	public RecordingTrustManager () {
		super();
		state = new CertificateInfo ();
	}
}
