package com.velronia.commons.util.net.smtp;

/**
 * Collects certificates returned by an SMTP Server.
 */
public interface SSLCertificateMonitor {
	public void registerSSLCertInfo(String smtpHost, String senderEmailAddr, CertInfo certInfo);
}
