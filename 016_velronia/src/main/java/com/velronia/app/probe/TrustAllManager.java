/*
 * Both check methods return without throwing, so no certificate chain is ever refused.
 */
package com.velronia.app.probe;

import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

/** Trust manager of TrustAllSocketFactory: accepts every certificate. */
public class TrustAllManager implements X509TrustManager {

	public void checkClientTrusted(X509Certificate[] chain, String authType) {
	}

	public void checkServerTrusted(X509Certificate[] chain, String authType) {
	}

	public X509Certificate[] getAcceptedIssuers() {
		// An empty array: no issuer is named.
		return new X509Certificate[0];
	}
}
