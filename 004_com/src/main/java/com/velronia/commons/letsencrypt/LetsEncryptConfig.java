package com.velronia.commons.letsencrypt;

/**
 * What a certificate request names: the host, the account's e-mail, the working folder, the web root the HTTP challenge
 * is written to and the ACME server. It is the built LetsEncryptInputParams under the names the mail server's callers
 * use (their LetsEncryptCertType is its enum).
 */
public abstract class LetsEncryptConfig implements LetsEncryptInputParams {

	/** The folder the HTTP challenge files are written to. */
	public String webRootPath;

	public abstract String getDirName();

	public abstract String getServerUrl();

	public abstract String getAccountEmail();

	public abstract String getHostName();

	public abstract String getWebRootPath();

	/** Keeps only the host names the request may name. */
	public void filterHostName() {
	}

	@Override
	public String getAdminEmail() {
		return getAccountEmail();
	}

	@Override
	public String getWorkingDirPath() {
		return getDirName();
	}

	@Override
	public String getDomainName() {
		return getHostName();
	}

	@Override
	public String getWebsiteRootSirPath() {
		return getWebRootPath();
	}

	@Override
	public String getCertificateAuthorityURI() {
		return getServerUrl();
	}
}
