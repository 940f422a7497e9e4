/*
 * Holds a certificate's host name, alias and file path, which are fixed at construction, plus a
 * URL and validity bounds that callers fill in later through setters.
 */
package com.velronia.commons.letsencrypt;

import java.net.URL;

public class CertificateRecord {
	/**
	 * Both bounds stay 0 until set, so an unset bound cannot be told apart from a stored zero.
	 */
	private long notAfter;
	private long notBefore;
	private String hostName;
	private String alias;
	private URL url;
	private String certFilePath;
	public String getAlias() {
		return alias;
	}

	public CertificateRecord(String hostName, String alias, String certFilePath) {
		super();
		this.hostName = hostName;
		this.alias = alias;
		this.certFilePath = certFilePath;
	}

	public long getNotBefore() {
		return notBefore;
	}

	public String getHostName() {
		return hostName;
	}

	public long getNotAfter() {
		return notAfter;
	}

	public void setUrl(URL url) {
		this.url = url;
	}
	public void setNotAfter(long notAfter) {
		this.notAfter = notAfter;
	}

	public URL getUrl() {
		return url;
	}

	public void setNotBefore(long notBefore) {
		this.notBefore = notBefore;
	}

	public String getCertFilePath() {
		return certFilePath;
	}

}
