/*
 * A lazily created single instance that offers two display helpers: a client link chosen by a
 * boolean config value, and a license check.
 */
package com.velronia.syncrify.bean;

import com.velronia.sradef.config.AppConfig;
import com.velronia.syncrify.util.LicenseManager;

import unnamed.StringDecoder;

public class VisualUtils {
	private static VisualUtils instance = null;

	public String getClientHref(){
		if ( AppConfig.getInstance().getBooleanValue("")) {
			return StringDecoder.xorDecode("");			
		}else{
			return StringDecoder.xorDecode("");
		}
	}
	
	public static VisualUtils getInstance() {
		if(instance == null) instance = new VisualUtils();
		return instance;
	}
	
	/**
	 * True when the license has expired or its type is below 2; a new LicenseManager is built on
	 * each call.
	 */
	public boolean isPoT(){
		LicenseManager lm = new LicenseManager();
		if( lm.isExpired() ) return true;
		if( lm.getLicenseType() < 2 ) return true;
		return false;
	}
	
	private VisualUtils(){}

}
