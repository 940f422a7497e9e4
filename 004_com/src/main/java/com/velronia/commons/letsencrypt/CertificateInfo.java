/*
 * Holds one certificate's details. The host name, location and web root path are fixed at
 * construction. The URL and the renewal-after and not-after values are set later through setters.
 */
package com.velronia.commons.letsencrypt;

import java.net.URL;

public class CertificateInfo {
	private long renewalAfter;
	private String hostName;
	private String location;
	private URL url;
	private String webRootPath;
	private long notAfter;
	
	public String getLocation() {
		return location;
	}

	public void setUrl(URL url) {
		this.url = url;
	}

	public long getNotAfter() {
		return notAfter;
	}
	
	public void setNotAfter(long notAfter) {
		this.notAfter = notAfter;
	}
	
	public String getWebRootPath() {
		return webRootPath;
	}

	public long getRenewalAfter() {
		return renewalAfter;
	}
	
	public String getHostName() {
		return hostName;
	}
	
	public URL getUrl() {
		return url;
	}
	
	public void setRenewalAfter(long renewalAfter) {
		this.renewalAfter = renewalAfter;
	}

	/**
	 * Until the setters run, url is null and both long values are 0.
	 */
	public CertificateInfo(String hostName, String location, String webRootPath) {
		this.hostName = hostName;
		this.location = location;
		this.webRootPath = webRootPath;
	}
	
}
