/*
 * Supplies fixed LetsEncryptConfig values for a certificate request, set once in the constructor.
 * Domain, working directory and web root are stored as given. The admin email is a fixed decoded
 * string. The certificate authority URI is chosen from the certificate type, so a single config
 * object always points at one authority.
 */
package com.velronia.synssl.examples;

import com.velronia.commons.letsencrypt.LetsEncryptConfig;

import unnamed.StringDecoder;

public class CertificateRequestConfig implements LetsEncryptConfig {

	private String domainName;
	private String workingDirPath;
	private String websiteRootPath;
	private String certificateAuthorityUri;
	
	@Override
	public String getDomainName() {
		return domainName;
	}

	@Override
	public String getWorkingDirPath() {
		return workingDirPath;
	}
	
	@Override
	public String getAdminEmail() {
		return StringDecoder.xorDecode("");
	}


	@Override
	public String getWebsiteRootSirPath() {
		return websiteRootPath;
	}


	@Override
	public String getCertificateAuthorityURI() {
		return certificateAuthorityUri;
	}


	public CertificateRequestConfig(String domain, String workingDirPath, String websiteRootPath, LetsEncryptCertType certType) {
		this.domainName = domain;
		this.workingDirPath = workingDirPath;
		this.websiteRootPath = websiteRootPath;

		// Only the production type gets the decoded authority URI; every other type gets an empty
		// string.
		this.certificateAuthorityUri = certType == LetsEncryptCertType.production? StringDecoder.xorDecode("") : "";
	}
}
