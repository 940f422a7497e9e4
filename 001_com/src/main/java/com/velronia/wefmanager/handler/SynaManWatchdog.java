/*
 * Configures the watchdog for this server. Company, serial and a host-based friendly name come
 * from configuration and the network, and permission depends on licence status, renewal activation
 * and support expiry.
 */
package com.velronia.wefmanager.handler;

import com.velronia.commons.util.NetworkUtil;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.handler.WatchdogConfig;
import com.velronia.watchdog.api.WatchdogApi;
import com.velronia.wefmanager.i.RenewalManager;
import com.velronia.wefmanager.util.LicenseChecker;
import com.velronia.wefmanager.util.UpdateChecker;

import java.util.GregorianCalendar;

import unnamed.StringDecoder;

public class SynaManWatchdog extends WatchdogConfig {
	
	@Override
	protected String getCompanyName() {
		return AppConfig.getInstance().getStringValue( "company" );
	}

	@Override
	protected String getSerialNumber() {
		return AppConfig.getInstance().getStringValue( "");
	}

	@Override
	protected WatchdogApi.WatchdogServerType getServerType() {
		return WatchdogApi.WatchdogServerType.wst_SynaMan;
	}

	@Override
	protected boolean isWatchdogAllowed() {
		LicenseChecker lc = new LicenseChecker();
		// Only licence status exactly 3 qualifies; an activated RenewalManager then allows it
		// outright, which matters because getSupportExpiration returns 0 in that case.
		if( lc.getLicenseStatus( true ) != 3 ){
			return false;
		}
		
		RenewalManager rm = new RenewalManager();
		if( rm.isActivated() ){
			return true;
		}
		
		if( getSupportExpiration() > System.currentTimeMillis() ){
			return true;
		}
		
		// otherwise the support is expired.
		return false;
	}

	@Override
	protected String getFriendlyName() {
		return  StringDecoder.decode("") + NetworkUtil.getHostName2();
	}

	/**
	 * Return the expiration of the support subscription.
	 */
	@Override
	public long getSupportExpiration() {	
		RenewalManager rm = new RenewalManager();
		if( rm.isActivated() ){
			return 0;
			
		}
		
		LicenseChecker lc = new LicenseChecker();
		if( lc.getLicenseStatus( true ) != 3 ){
			// GregorianCalendar months start at zero, so this is 1 February 2000, a date already
			// in the past.
			return ( new GregorianCalendar( 2000,1,1 ).getTimeInMillis() );			
		}

		// Forces a refresh only when the last check is more than one hour (3,600,000 ms) old.
		boolean forceRefresh = ( UpdateChecker.getInstance().getLastCheckTime() < ( System.currentTimeMillis() - ( 1000 * 60 * 60 ))) ? true: false;
		long expire = UpdateChecker.getInstance().getExpiry( forceRefresh );
		if( expire < 100000 ){
			// Very small values are not valid dates; report an old date instead.
			return ( new GregorianCalendar( 2000,1,1 ).getTimeInMillis() );
		}
		
		return expire;
	}
}
