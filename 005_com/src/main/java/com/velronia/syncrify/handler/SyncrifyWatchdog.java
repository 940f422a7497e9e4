package com.velronia.syncrify.handler;

import com.velronia.commons.util.NetAddresses;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.handler.WatchdogConfig;
import com.velronia.syncrify.util.LicenseManager;
import com.velronia.syncrify.util.UpdateManager;
import com.velronia.watchdog.api.WatchdogConstants;

import java.net.MalformedURLException;
import java.net.URL;

import unnamed.StringDecoder;

/**
 * Watchdog configuration for reporting the status of the Syncrify server
 */
public class SyncrifyWatchdog extends WatchdogConfig {

	@Override
	protected String getPreferredHostName() {
		String hostname 
		= AppConfig.getInstance().getStringValue("preferredHostNameForClients");

		if(hostname != null && hostname.trim().length() != 0) {
			try {
				URL hostUrl = new URL(hostname);
				return hostUrl.getHost();
				
			} catch (MalformedURLException e) {
				// Fall back to the default host name
			} catch (Throwable e) {
				// Fall back to the default host name
			}
		}
		
		return super.getPreferredHostName();
	}
	
	@Override
	protected boolean isWatchdogAllowed() {
		int licType;

		// Watchdog is only allowed for license types 2 and 3 
		licType = new LicenseManager().getLicenseType();
		if(licType != 2 && 
				licType != 3) {
			return false;
		}
		
		// Check if the support is expired
		if(getSupportExpiration() > System.currentTimeMillis()) {
			return true;
		} 
		
		return false;
	}

	@Override
	protected String getFriendlyName() {
		return StringDecoder.decode("") + NetAddresses.getHostNameSilently(); 
	}

	@Override
	protected String getCompanyName() {
		return AppConfig.getInstance().getStringValue("company");
	}

	/**
	 * Sets up a Syncrify handler with the worker and request of this handler so that 
	 * the page URLs are set.
	 */
	@Override
	protected void setupWorker() {
		SyncrifyHandler handler = 
			new SyncrifyHandler() {
			protected void dealWithIt() {
				;
			}
		};
		
		handler.setWorker(worker);
		handler.setAuthorizationLevel(authorizationLevel);
		handler.setRequest(request);
		handler.setResponse(response);
		handler.setPageUrls();
	}

	@Override
	public long getSupportExpiration() {
		return UpdateManager
		.getInstance()
		.refreshExpiryTime(false);
	}

	@Override
	protected String getSerialNumber() {
		return AppConfig.getInstance().getStringValue( 
						""
						);
	}

	@Override
	protected WatchdogConstants.WatchdogServerType getServerType() {
		return WatchdogConstants.WatchdogServerType.wst_Syncrify;
	}

}
