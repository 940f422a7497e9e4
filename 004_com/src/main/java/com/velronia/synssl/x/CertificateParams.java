package com.velronia.synssl.x;

import com.velronia.commons.letsencrypt.LetsEncryptConfig;
import unnamed.StringDecoder;

// A sample implementation of LetsEncryptConfig
public class CertificateParams extends LetsEncryptConfig {

	// The domain or domains for which the certificate is being obtained
	// e.g. www.example.com or example.com|www.example.com 
	private String domain;
	
	// Contact Email
	private String contactEmail;
	
	// Directory where the certificate files should be created
	private String directory;
	
	private String serverUrl;

	
	// Create an Object with the required parameters
	public CertificateParams (String domain, String directory, String contactEmail, LetsEncryptCertType type) {
		this.domain = domain;
		this.directory = directory;	
		this.contactEmail = contactEmail;
		this.serverUrl = type == LetsEncryptCertType.production ? StringDecoder.decode( "" ) : "acme://letsencrypt.org/staging";
	}
	
	@Override
	public String getHostName() {
		return domain;
	}

	@Override
	public String getWebRootPath() {
		return contactEmail;
	}

	@Override
	public String getAccountEmail() {
		// No account email is supplied
		return "";
	}

	@Override
	public String getDirName() {
		return directory;
	}

	@Override
	public String getServerUrl() {
		return serverUrl;
	}

}
