/*
 * Fetches the current public IP once, at construction. Compares it with the value stored under
 * publicIPForUrl, which falls back to the fetcher's provider value when the setting is absent.
 */
package com.velronia.wefmanager.branding;

import com.velronia.crypto.ErrorCodeException;
import com.velronia.http.PublicIpFetcher;
import com.velronia.sradef.settings.SettingsRegistry;

public class PublicIpChecker  {
	private String configuredIp;
	private String currentIp;
	
	public PublicIpChecker(){
		try {
			PublicIpFetcher fetcher = new PublicIpFetcher();
			currentIp = fetcher.getPublicIp();
			// If the fetch throws ErrorCodeException, both values become empty, so isIpChanged
			// returns false.
			configuredIp = SettingsRegistry.getInstance().getValueOr("publicIPForUrl", fetcher.getProvider() );
		} catch( ErrorCodeException ex ){
			configuredIp = "";
			currentIp = "";
		}
	}
	
	/**
	 * True only when a non-empty current IP differs from the configured one.
	 */
	public boolean isIpChanged(){		
		if ( currentIp == null || currentIp.isEmpty() ){
			return false;
		}
		if ( configuredIp.equals(currentIp)){
			return false;
		}
		return true;		
	}	

	public String getConfiguredIp() {
		return configuredIp;
	}
	public String getCurrentIp() {
		return currentIp;
	}	
}
