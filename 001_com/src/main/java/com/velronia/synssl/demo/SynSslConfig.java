/*
 * Fixed CertificateRequest for the demos: domain, working directory and website root come from the
 * constructor, and the authority URI is chosen from the certificate type.
 */
package com.velronia.synssl.demo;

import com.velronia.commons.letsencrypt.CertificateRequest;

import unnamed.StringDecoder;

public class SynSslConfig implements CertificateRequest {

	private String workingDirPath;
	private String certificateAuthorityUri;
	private String domainName;
	private String websiteRootPath ;

	public SynSslConfig(String domainName, String workingPath, String websiteRootSirPath, LetsEncryptCertType certType) {
		this.domainName = domainName;
		this.workingDirPath = workingPath;
		this.websiteRootPath = websiteRootSirPath;
		// Only the production type gets the decoded authority URI; the testing type stores an
		// empty string.
		certificateAuthorityUri = certType == LetsEncryptCertType.production
				? StringDecoder.decode("")
				: "";
				
	}

	@Override
	public String getCertificateAuthorityURI() {
		return certificateAuthorityUri;
	}

	@Override
	public String getAdminEmail() {
		// The admin email is a decoded constant, the same for every instance.
		return StringDecoder.decode("");
	}

	@Override
	public String getDomainName() {
		return domainName;
	}

	@Override
	public String getWorkingDirPath() {
		return workingDirPath;
	}

	@Override
	public String getWebsiteRootSirPath() {
		return websiteRootPath;
	}
}
