package com.velronia.commons.letsencrypt;

/**
 * The settings of a certificate request: the host name(s), the administrator's e-mail, the folder the
 * account, keys and certificate are kept in, the web site's root (for the HTTP challenge files) and the
 * authority's directory URI.
 */
public interface CertificateRequest {

	/** Which of the authority's directories a request goes to. */
	public enum LetsEncryptCertType { production, testing }

	public String getCertificateAuthorityURI();

	public String getAdminEmail();

	public String getDomainName();

	public String getWorkingDirPath();

	public String getWebsiteRootSirPath();
}
