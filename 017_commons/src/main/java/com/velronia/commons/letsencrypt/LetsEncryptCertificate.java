/*
 * Holds the certificate, signing-request and key file paths, which are fixed at construction, plus
 * a start date, expiry date and URL location filled in later through setters.
 */
package com.velronia.commons.letsencrypt;

import java.net.URL;

public class LetsEncryptCertificate
{

	private String certFilePath, csrFilePath, keyFilePath;

	/**
	 * Both dates are plain longs that stay 0 until their setters run, and the location stays null
	 * until set.
	 */
	private long certStartDate, expDate;

	private URL location;

	public LetsEncryptCertificate(String certFilePath, String csrFilePath, String keyFilePath)
	{
		this.certFilePath = certFilePath;
		this.csrFilePath = csrFilePath;
		this.keyFilePath = keyFilePath;
	}

	public String getCertFilePath()
	{
		return certFilePath;
	}

	public long getCertStartDate()
	{
		return certStartDate;
	}

	public String getCsrFilePath()
	{
		return csrFilePath;
	}

	public long getExpDate()
	{
		return expDate;
	}

	public String getKeyFilePath()
	{
		return keyFilePath;
	}

	public URL getLocation()
	{
		return location;
	}

	public void setCertStartDate(long certStartDate)
	{
		this.certStartDate = certStartDate;
	}

	public void setExpDate(long expDate)
	{
		this.expDate = expDate;
	}

	public void setLocation(URL location)
	{
		this.location = location;
	}
}
