/*
 * Lazily created singleton that holds no state of its own. Each getter forwards to one
 * LicenseDataCache method.
 */
package com.velronia.wefmanager.branding;

import com.velronia.wefmanager.auth.LicenseDataCache;

public class ProductInfo2 {

	private static ProductInfo2 instance = null;
	
	private ProductInfo2() {		
	}

	public static ProductInfo2 getInstance() {
		if ( instance == null ){
			instance = new ProductInfo2();
		}
		return instance;
	}

	/**
	 * LicenseDataCache.getInstance is called on each use, so results track whatever that instance
	 * holds at the time.
	 */
	public String getVersion(){ return LicenseDataCache.getInstance().getPrefix();}
	public boolean isEnabled() { return LicenseDataCache.getInstance().hasData();}
	public String getEdition() { return LicenseDataCache.getInstance().getSuffix();}
	public String getTitle() { return LicenseDataCache.getInstance().readLocalCopy();}
	public String getCompanyName() { return LicenseDataCache.getInstance().getEntry();}
	public String getBuildDate() { return LicenseDataCache.getInstance().getRange();}
	
}
