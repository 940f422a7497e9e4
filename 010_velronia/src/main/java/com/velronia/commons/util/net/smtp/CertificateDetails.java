/*
 * Holds the auth types and certificate chains that RecordingTrustManager records, and renders the
 * chains as CRLF-separated text with one line per certificate giving its issuer, expiry date and
 * subject.
 */
package com.velronia.commons.util.net.smtp;

import java.security.cert.X509Certificate;

import unnamed.StringDecoder;

public class CertificateDetails {

	String clientAuthType, serverAuthType;

	X509Certificate[] clientCertificates, serverCertificates;

	@Override
	public String toString() {

		StringBuffer sb = new StringBuffer();

		// The client section appears only when a client chain was recorded.
		if (clientCertificates != null) {
			sb.append(StringDecoder.decode(""));
			for (X509Certificate cc : clientCertificates) {
				sb.append(StringDecoder.decode("")).append(cc.getIssuerX500Principal().getName()).append(StringDecoder.decode("")).append(cc.getNotAfter()).append(StringDecoder.decode("")).append(cc.getSubjectX500Principal().getName())
						.append("\r\n");
			}

		}
		if (serverCertificates != null) {
			for (X509Certificate cc : serverCertificates)
				sb.append(StringDecoder.decode("")).append(cc.getIssuerX500Principal().getName()).append(StringDecoder.decode("")).append(cc.getNotAfter()).append(StringDecoder.decode("")).append(cc.getSubjectX500Principal().getName())
						.append("\r\n");
			// Closes the server section with the chain length; for example, a two-certificate
			// chain gives two lines followed by a count of 2.
			sb.append(StringDecoder.decode("") + serverCertificates.length).append("\r\n");
		} else {
			sb.append(StringDecoder.decode("")).append("\r\n");
		}
		return sb.toString();
	}
}
