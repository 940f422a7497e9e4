/*
 * Adapts the watchdog configuration to this application. Identity values come from configuration
 * and the host name. The watchdog is allowed only when the licence status is 3 and the licence is
 * either paid or its support has not expired. getSupportExpiration returns 0 for paid licences,
 * and a fixed past date when the status is not 3 or the stored expiry is below 100000.
 */
package com.velronia.wefmanager.handler;

import com.velronia.commons.util.NetworkUtils;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.handler.WatchdogConfig;
import com.velronia.watchdog.api.WatchdogApi;
import com.velronia.wefmanager.z.LicenseRenewal;
import com.velronia.wefmanager.util.LicenseManager;
import com.velronia.wefmanager.util.LicenseManager2;

import java.util.GregorianCalendar;

import unnamed.StringDecoder;

public class SynaManWatchdog extends WatchdogConfig {

	@Override
	protected String getSerialNumber() {
		return AppConfig.getInstance().getStringValue("");
	}

	@Override
	protected boolean isWatchdogAllowed() {

		LicenseManager2 lm = new LicenseManager2 ();
		if (lm.evaluateLicenseStatus (true) != 3)
			return false;

		if (new LicenseRenewal().isPaidLicense())
			return true;

		// Paid licences have already returned true, so only unpaid licences reach this comparison
		// with the real expiry.
		if (getSupportExpiration() > System.currentTimeMillis())
			return true;

		return false;
	}

	@Override
	protected String getFriendlyName() {
		return StringDecoder.decode ("") + NetworkUtils.getHostName2();
	}

	@Override
	protected WatchdogApi.WatchdogServerType getServerType() {
		return WatchdogApi.WatchdogServerType.wst_SynaMan;
	}

	@Override
	protected String getCompanyName() {
		return AppConfig.getInstance().getStringValue("company");
	}
	
	///////////////////////////////////////////////////////////////////////	
	
	@Override
	public long getSupportExpiration() {
				
		if (new LicenseRenewal().isPaidLicense()) 
			return 0;

		LicenseManager2 lm = new LicenseManager2 ();		
		if (lm.evaluateLicenseStatus (true) != 3)
			return new GregorianCalendar (2000, 1, 1).getTimeInMillis();
		
		// A reload is forced only when the last check is more than an hour old (60 * 60 * 1000 =
		// 3,600,000 ms); otherwise the cached expiry is used.
		boolean force = (LicenseManager.getInstance().getLastCheckTime() < System.currentTimeMillis() - (60 * 60 * 1000));
		long t = LicenseManager.getInstance().getSupportExpiry (force);
		// Values under 100000 ms are treated as unset and replaced by the same fixed past date, so
		// isWatchdogAllowed sees support as expired.
		if (t < 100000)
			return new GregorianCalendar (2000, 1, 1).getTimeInMillis();															
		return t;
	}	
}
