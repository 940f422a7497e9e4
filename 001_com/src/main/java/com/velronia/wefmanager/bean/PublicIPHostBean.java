/*
 * Holds an IP and a host name for public URLs, read once in the constructor. ip comes from
 * RemoteCredentials.getToken, and fqdn comes from the publicIPForUrl config value with
 * rc.getSecret() as the second argument. A VelroniaException leaves both empty.
 */
package com.velronia.wefmanager.bean;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.net.RemoteCredentials;
import com.velronia.sradef.config.AppConfig;

public class PublicIPHostBean
{
	private String ip;
	private String fqdn;
	
	public boolean isPublicHostAvailable()
	{
		if ( ip==null || ip.isEmpty() )
			return false;
		
		
		if ( fqdn.equals( ip ))
			return false;
		
		return true;
	}
	
	public String getIP()
	{
		return ip;
	}
	
	
	public String getFQDN()
	{
		return fqdn;
	}
	
	public PublicIPHostBean()
	{
		try
		{
			RemoteCredentials rc = new RemoteCredentials();
			this.ip = rc.getToken();
			this.fqdn = AppConfig.getInstance().getStringValue("publicIPForUrl" ,rc.getSecret());
		}
		catch( VelroniaException e )
		{
			this.ip = "";
			this.fqdn = "";
		}
		
	}
}
