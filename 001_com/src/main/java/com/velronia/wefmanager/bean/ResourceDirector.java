/*
 * Supplies vendor URL strings from one instance created on the first getInstance call and reused
 * after that. Each method builds on getVendorUrlHost, which picks one of two fixed hosts by the
 * secure flag. The path and download URLs append fixed suffixes, and the download URL always uses
 * the non-secure host.
 */
package com.velronia.wefmanager.bean;

import unnamed.StringDecoder;

public class ResourceDirector
{
	private static ResourceDirector instance = null;
	
	private ResourceDirector(){}
	
	public static ResourceDirector getInstance() 
	{
		if ( instance == null )
			instance = new ResourceDirector();
		
		return instance;
	}
	
	public String getVendorUrlHost( boolean isSecure )
	{
		if ( isSecure )
			return StringDecoder.decode("");
		else
			return StringDecoder.decode("");
	}
	public String getVendorUrlAndPath( boolean isSecure )
	{
		return getVendorUrlHost( isSecure ) + StringDecoder.decode("");
	}


	public String getResourceDownloadUrl()
	{
		return getVendorUrlHost( false ) + StringDecoder.decode("");
	}
}
