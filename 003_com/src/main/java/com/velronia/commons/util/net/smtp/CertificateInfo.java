package com.velronia.commons.util.net.smtp;

import java.security.cert.X509Certificate;

/**
 * Represents the various certificates passed in this TLS connection
 */
public final class CertificateInfo {

	/** Client provided certificates */
	X509Certificate[] clientCertificates;

	/** Server provided certificates */
	X509Certificate[] serverCertificates;

	/**
	 * Returns a string representation of the data available in this object.
	 */
	@Override
	public final String toString() {

		// Either array may be null when that side presented no chain; the fields are filled by
		// CertificateCapturingTrustManager.
		StringBuffer sb = new StringBuffer();

		if (clientCertificates != null) {
			sb.append("Client Certificate\r\n==================");
			for (X509Certificate cert : clientCertificates) {
				sb.append("Issued by: " + cert.getIssuerX500Principal().getName() + ", valid until: " + cert.getNotAfter() + ", Host: "
						+ cert.getSubjectX500Principal().getName()).append("\r\n");
			}
		}

		// The server section always ends with either a total count or a null notice. Lines end
		// with CRLF.
		if (serverCertificates != null) {
			for (X509Certificate cert : serverCertificates) {
				sb.append("Issued by: " + cert.getIssuerX500Principal().getName() + ", valid until: " + cert.getNotAfter() + ", Host: "
						+ cert.getSubjectX500Principal().getName()).append("\r\n");
			}
			sb.append("Total certificates: " + serverCertificates.length).append("\r\n");
		} else {
			sb.append("Server certs are null\r\n");
		}

		return sb.toString();

	}
}
