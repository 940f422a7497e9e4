/*
 * Supplies registration and watchdog details for this server to the inherited registration page: a
 * product name from a decoded prefix plus the local host name, company and email from the settings
 * registry, and licence state. isServerConfigured and getTrialPeriod both rely on LicenseChecker
 * and LicenseRenewal. The server counts as configured only when checkLicense(true) returns 3 and
 * the owner is a company or the expiry lies in the future.
 */
package com.velronia.wefmanager.web;

import com.velronia.sradef.handlers.RegistrationPage;
import com.velronia.sradef.settings.SettingsRegistry;
import com.velronia.watchdog.api.KennelKeeper;
import com.velronia.wefmanager.auth.LicenseChecker;
import com.velronia.wefmanager.auth.LicenseChecker2;
import com.velronia.wefmanager.renewal.LicenseRenewal;
import unnamed.StringDecoder;

import java.util.GregorianCalendar;

public class WatchdogStatus extends RegistrationPage {
	/**
	 * Returns product name
	 * 
	 * @return product name
	 */
	@Override
	protected String getProductName() {
		return StringDecoder.decode("") + com.velronia.util.NetworkUtils.getLocalHostName() ;
	}

	@Override
	protected String getCompanyName() {
		return SettingsRegistry.getInstance().getString("company");
	}

	/**
	 * Returns email address of the registered user.
	 */
	@Override
	protected String getEmailAddress() {
		return SettingsRegistry.getInstance().getString(StringDecoder.decode(""));
	}

	/**
	 * Returns if the server is configured or not.
	 * 
	 * @return true/false
	 */
	@Override
	protected boolean isServerConfigured() {
		LicenseChecker lc;
		lc = new LicenseChecker();
		if (lc.checkLicense(true) != 3) return false;		
		LicenseRenewal lr = new LicenseRenewal();
		if (lr.isCompany()) return true;
		
		if (getTrialPeriod() > System.currentTimeMillis()) return true;
		return false;
	}	
	
	@Override
	public long getTrialPeriod() {
		LicenseRenewal lr = new LicenseRenewal();
		// A company owner gets 0 here, which is why isServerConfigured tests isCompany before
		// comparing this value with the current time.
		if (lr.isCompany()) return 0L;
		
		// Any license result other than 3 yields a fixed early time, so the expiry comparison
		// fails.
		if (new LicenseChecker().checkLicense(true)!= 3)
			return new GregorianCalendar(2000, 1, 1).getTimeInMillis();
		
		// refresh the expiry online when the last check is older than an hour
		boolean checkOnline = (LicenseChecker2.getInstance().getLastCheck() < (System
				.currentTimeMillis() - 60 * 60 * 1000));
		
		long nExpiryDate = LicenseChecker2.getInstance().getExpiry(checkOnline);
		// An expiry below 100000 counts as missing and is replaced by the same fixed early time.
		if (nExpiryDate < 100000L) nExpiryDate = new GregorianCalendar(2000, 1, 1).getTimeInMillis();
		return nExpiryDate;		
	}
	
	@Override
	protected KennelKeeper.WatchdogServerType getServerType() {
		return KennelKeeper.WatchdogServerType.wst_SynaMan;
	}
}
