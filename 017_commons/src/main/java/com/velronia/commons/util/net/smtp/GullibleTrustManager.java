/*
 * Implements the JSSE X509TrustManager so that neither check method throws, letting the handshake
 * go ahead with any chain. Each chain and auth type it is shown is copied into the one CertInfo
 * that getCertInfo returns, so a later handshake on the same instance overwrites the earlier
 * values.
 */
package com.velronia.commons.util.net.smtp;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

/**
 * Trust manager that trusts all certificates and records the chains it is shown.
 */
public class GullibleTrustManager implements X509TrustManager {

	private CertInfo certInfo = new CertInfo();
	
	public GullibleTrustManager() {
	}

	@Override public void checkClientTrusted(X509Certificate[] chain,
											final String authType) 
	throws CertificateException {
		if (certInfo != null){
			certInfo.clientCerts = chain;
			certInfo.clientAuthType = authType;
		}
	}
	@Override public void checkServerTrusted(X509Certificate[] chain,
											final String authType) 
	throws CertificateException 
	{
		if (null != certInfo){
			certInfo.serverAuthType = authType;
			certInfo.serverCerts  = chain;
		}
	}
	@Override public X509Certificate[] getAcceptedIssuers(){
		return null;
	}
	public CertInfo getCertInfo() {
		return certInfo;
	}
}
