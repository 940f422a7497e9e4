/*
 * Holds the client and server certificate chains and auth types that GullibleTrustManager writes
 * straight into these package-private fields during a handshake. toString lists each certificate's
 * issuer, expiry and subject on its own CRLF-ended line, then a server total; the auth types are
 * stored but not printed.
 */
package com.velronia.commons.util.net.smtp;

import java.security.cert.X509Certificate;

/**
 * Holds the certificate chains and authentication types seen during a TLS handshake.
 */
public class CertInfo {
	X509Certificate[] clientCerts;
	X509Certificate[] serverCerts;
	String clientAuthType;
	String serverAuthType;
	@Override
	public String toString(){
		StringBuffer answer = new StringBuffer();
		if (clientCerts!=null){
			answer.append("Client Certificate\r\n==================");
			for (X509Certificate cert : clientCerts){
				answer.append("Issued by: " + cert.getIssuerX500Principal().getName() + ", valid until: " + cert.getNotAfter() + ", Host: " + cert.getSubjectX500Principal().getName()).append("\r\n");
			}
		}
		if (serverCerts!=null){
			for (X509Certificate cert : serverCerts){
				answer.append("Issued by: " + cert.getIssuerX500Principal().getName() + ", valid until: " + cert.getNotAfter() + ", Host: " + cert.getSubjectX500Principal().getName()).append("\r\n");
			}
			answer.append("Total certificates: " + serverCerts.length).append("\r\n");
		}else{
			// A null server chain still adds this line, so the result is never an empty string.
			answer.append("Server certs are null").append("\r\n");
		}
		return answer.toString();
	}
}
