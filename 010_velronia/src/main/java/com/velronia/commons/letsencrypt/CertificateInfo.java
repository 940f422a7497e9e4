/*
 * Holds one certificate's details. The host name, web root path and certificate file path are
 * fixed by the constructor. The URL and the notBefore and notAfter bounds are filled in later
 * through setters.
 */
package com.velronia.commons.letsencrypt;

import java.net.URL;

public class CertificateInfo
{
	private String hostName;
	private String webRootPath;
	private String certFilePath;
	/**
	 * Both validity bounds stay 0 until their setters run.
	 */
	private long notBefore;
	private long notAfter;
	private URL url;
	public String getHostName()
	{
		return hostName;
	}
	
	public long getNotBefore() {
		return notBefore;
	}
	
	public void setUrl(URL url)
	{
		this.url = url;
	}
	
	public URL getUrl()
	{
		return url;
	}
	
	public void setNotAfter(long notAfter) {
		this.notAfter = notAfter;
	}
	
	public long getNotAfter() {
		return notAfter;
	}
	
	public CertificateInfo(String hostName, String webRootPath, String certFilePath)
	{
		this.hostName = hostName;
		this.webRootPath = webRootPath;
		this.certFilePath = certFilePath;
	}
	
	public String getWebRootPath()
	{
		return webRootPath;
	}
	
	public String getCertFilePath()
	{
		return certFilePath;
	}

	public void setNotBefore(long notBefore) {
		this.notBefore = notBefore;
	}

}
