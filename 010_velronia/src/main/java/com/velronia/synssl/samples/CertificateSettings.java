package com.velronia.synssl.samples;

import com.velronia.commons.letsencrypt.RewriteRules;

import unnamed.StringDecoder;

/**
 * <p>Implements the rules interface that holds on to the various parameters
 * and settings needed by the Certificate Manager.</p> 
 *
 */
public class CertificateSettings implements RewriteRules {

	private String domainName;
	private String workingDir;
	private String webRootPath;
	private String caUri;
		
	
	@Override
	public String getDomainName() {
		return domainName;
	}
	

	@Override
	public String getWorkingDirPath() {
		return workingDir;
	}
	
	@Override
	public String getWebsiteRootSirPath() {
		return webRootPath;
	}
	
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getAdminEmail() {
		return StringDecoder.decode("");
	}
	
	/**
	 * Creates an instance of this object.
	 * @param domainName Name of the domain to be used in the certificate
	 * @param workingDir Working directory
	 * @param webRootPath Path of the website
	 * @param certType Type of certificate to request
	 */
	public CertificateSettings(String domainName, String workingDir, String webRootPath, LetsEncryptCertType certType) {
		this.domainName = domainName;
		this.workingDir = workingDir; 
		this.webRootPath= webRootPath;

		this.caUri = certType == LetsEncryptCertType.production? StringDecoder.decode("") : ""; 			
		
	}

	
	@Override
	public String getCertificateAuthorityURI() {
		return this.caUri;
	}
	
}
