/*
 * Holds the alias, name and certificate chains of a TLS connection, set directly by code in this
 * package through package-private fields. toString writes one CRLF-terminated line per certificate
 * with issuer, expiry and subject, the peer chain first after a heading. The local chain ends with
 * a count line, and a missing local chain gives a fixed line instead.
 */
package com.velronia.commons.util.net.smtp;

import java.security.cert.X509Certificate;

import unnamed.StringDecoder;

/**
 * Holds certificate information.
 */
public class CertificateInfo
{

	String alias;
	X509Certificate[] localCertificates;
	X509Certificate[] peerCertificates;
	String name;

	@Override
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		if (peerCertificates != null)
		{
			sb.append(StringDecoder.decode(""));
			for (X509Certificate cert: peerCertificates)
			{
				sb.append(StringDecoder.decode("") + cert.getIssuerX500Principal().getName() + StringDecoder.decode("") + cert.getNotAfter() +
								StringDecoder.decode("") + cert.getSubjectX500Principal().getName()).append("\r\n");
			}
		}
		if (localCertificates != null)
		{
			for (X509Certificate cert: localCertificates)
			{
				sb.append(StringDecoder.decode("") + cert.getIssuerX500Principal().getName() + StringDecoder.decode("") + cert.getNotAfter() +
								StringDecoder.decode("") + cert.getSubjectX500Principal().getName()).append("\r\n");
			}

			sb.append(StringDecoder.decode("") + localCertificates.length).append("\r\n");
		}
		else
		{
			sb.append(StringDecoder.decode("")).append("\r\n");
		}

		return sb.toString();
	}
}
