package com.velronia.syncrify.bean;

import com.velronia.sradef.config.AppConfig;
import com.velronia.syncrify.util.LicenseManager;

import unnamed.StringDecoder;

/**
 * Helper class to manage a few visual pieces on JSPs. 
 */
@SuppressWarnings("nls")
public class VisualUtils 
{
	private static VisualUtils instance = null;
	
	/**
	 * Returns the link used for the client piece; depends on a boolean configuration value.
	 */
	public String getClientHref()
	{
		if ( AppConfig.getInstance().getBooleanValue("") )
			return StringDecoder.decode( "" );
		else
			return StringDecoder.decode( "" );
	}
	/**
	 * Static method to guarantee Singleton
	 */
	public static VisualUtils getInstance() {
		if ( instance == null )
			instance = new VisualUtils();
		return instance;
	}
	
	/**
	 * Returns true, if the license has expired or its type is below 2.
	 */
	public boolean isPoT() {
	  LicenseManager licenseManager = new LicenseManager();
		if ( licenseManager.isExpired() ) {
			return true;
    } 
	  
	  if ( licenseManager.getLicenseType() < 2 ) {
	    return true;
	  }
	  return false;
	}
	
	private VisualUtils() 
	{
	}
	
}
