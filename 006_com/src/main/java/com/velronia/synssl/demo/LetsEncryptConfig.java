package com.velronia.synssl.demo;

import com.velronia.commons.letsencrypt.Configuration;

import unnamed.StringDecoder;

public class LetsEncryptConfig implements Configuration {

	private String workingDirPath;
	private String domainName;
	private String webRootPath;
	private String caUri;

	/**
	 * @param domainName domain name for which the certificate is required.
	 * @param workingDirPath is the config directory where the certs and info are stored.
	 * @param webRootPath is the document root of the web server
	 * @param type production or testing certificate authority
	 */
	public LetsEncryptConfig(String domainName, String workingDirPath, String webRootPath,
			Configuration.LetsEncryptCertType type) {
		this.domainName = domainName;
		this.workingDirPath = workingDirPath;
		this.webRootPath = webRootPath;
		this.caUri = type == Configuration.LetsEncryptCertType.production?StringDecoder.d(""):"";
	}

	@Override
	public String getWorkingDirPath() {
		return workingDirPath;
	}

	@Override
	public String getDomainName() {
		return domainName;
	}
	
	@Override
	public String getWebsiteRootSirPath() {
		return webRootPath;
	}
	
	@Override
	public String getCertificateAuthorityURI() {
		return caUri;
	}

	@Override
	public String getAdminEmail() {
		return StringDecoder.d("");
	}
}
