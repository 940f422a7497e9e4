/*
 * Holds one certificate's name, file path and domain, which only the constructor sets, plus a
 * validity window and a certificate URL that are set afterwards through setters. Until those
 * setters run, notBefore and notAfter are 0 and certUrl is null.
 */
package com.velronia.commons.letsencrypt;

import java.net.URL;

public class CertificateInfo {

	private String name;
	private String filePath;
	private String domain;
	private long notBefore;
	private long notAfter;
	private URL certUrl;
	
	public String getName() {
		return name;
	}

	public long getNotBefore() {
		return notBefore;
	}

	public String getFilePath() {
		return filePath;
	}

	public long getNotAfter() {
		return notAfter;
	}

	public URL getCertUrl() {
		return certUrl;
	}

	public void setNotBefore(long notBefore) {
		this.notBefore = notBefore;
	}


	public void setCertUrl(URL url) {
		this.certUrl = url;
	}

	public String getDomain() {
		return domain;
	}

	public void setNotAfter(long notAfter) {
		this.notAfter = notAfter;
	}

	public CertificateInfo(String name, String filePath, String domain) {
		super();
		this.name = name;
		this.filePath = filePath;
		this.domain = domain;
	}
}
