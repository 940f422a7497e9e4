/*
 * Supplies the settings the shared watchdog configuration handler needs: serial number, company,
 * friendly and preferred host names, server type and support expiry. Access is granted only for
 * license types 2 and 3 while support has not expired. setupWorker reuses SyncrifyHandler's page
 * attributes so watchdog pages carry the same branding.
 */
package com.velronia.syncrify.handler;

import com.velronia.commons.util.NetworkUtils;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.handler.WatchdogConfig;
import com.velronia.syncrify.util.UpdateManager;
import com.velronia.syncrify.util.LicenseManager;
import com.velronia.watchdog.api.WatchdogApi;

import java.net.MalformedURLException;
import java.net.URL;

import unnamed.StringDecoder;

public class SyncrifyWatchdog extends WatchdogConfig {

	@Override
	protected String getSerialNumber() {
		return AppConfig.getInstance().getStringValue("");
	}

	@Override
	protected void setupWorker() {
		// Use a throwaway SyncrifyHandler to set the page URL attributes for this request.
		SyncrifyHandler handler = new SyncrifyHandler() {
			@Override
			protected void dealWithIt() {
			}
		};
		// All four setters must run before setPageUrls, which reads the worker's authorization
		// level and writes request attributes.
		handler.setWorker(worker);
		handler.setAuthorizationLevel(authorizationLevel);
		handler.setRequest(request);
		handler.setResponse(response);
		handler.setPageUrls();
	}
	
	
	@Override 
	protected String getPreferredHostName() {
		// The preferred host name for clients is stored as a URL; use its host part
		String hostName;
		if ( (hostName = AppConfig.getInstance().getStringValue("preferredHostNameForClients")) == null || hostName.trim().length() == 0) {
			return super.getPreferredHostName();
		} else {
			try {
				// A bare host name with no scheme throws MalformedURLException, so only a full URL
				// yields its host here. Every failure falls back to the inherited value.
				URL url = new URL( hostName );
				return url.getHost();
			} catch (MalformedURLException e) {
				return super.getPreferredHostName();
			} catch (Throwable t) {
				return super.getPreferredHostName();
			}
			
		}
	}
	
	
	@Override
	protected boolean isWatchdogAllowed() {
		LicenseManager lm = new LicenseManager();
		int nType = lm.getLicenseType();
		
		// Only license types 2 and 3 may use the watchdog
		if ( nType != 2 && nType != 3 ) {
			return false;
		}
		
		// Support must end strictly after the current time, so an expiry equal to now denies
		// access.
		if ( getSupportExpiration() > System.currentTimeMillis() ) {
			return true;
		} else {
			return false;
		}
	}
	
	@Override
	public long getSupportExpiration() {
		UpdateManager uc = UpdateManager.getInstance();
		return uc.refreshExpiryTime(false);
	}
	
	@Override
	protected WatchdogApi.WatchdogServerType getServerType() {
		return WatchdogApi.WatchdogServerType.wst_Syncrify;
	}
	
	@Override
	protected String getCompanyName() {
		return AppConfig.getInstance().getStringValue("company");
	}
	
	@Override 
	protected String getFriendlyName() {
		return StringDecoder.decode("") + NetworkUtils.getHostName2(true);
	}

}
