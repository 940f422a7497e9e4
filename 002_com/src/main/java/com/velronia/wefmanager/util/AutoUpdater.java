package com.velronia.wefmanager.util;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.wefmanager.auth.LicenseChecker2;

/**
 * Tells the administrator how long the support of the license still runs.
 */
public class AutoUpdater {

	private static AutoUpdater instance = null;

	public static AutoUpdater getInstance() {
		if (instance == null) instance = new AutoUpdater();
		return instance;
	}

	/**
	 * Logs a notice of the support expiry and returns the months left (0 when there is no support to expire).
	 */
	public int notifyAdminAboutSupportExpiration() {
		long expiry = LicenseChecker2.getInstance().getExpiry(true);
		if (expiry <= 1000L) return 0;
		long days = (expiry - System.currentTimeMillis()) / (1000L * 3600 * 24);
		int months = days <= 0 ? 0 : (int) ((days + 29) / 30);
		LoggingFW.log(20000, this, "Support expires in " + months + " month(s)");
		return months;
	}
}
