/*
 * Verifies a report key against a remote service, using key details supplied by subclasses, and
 * records the outcome in a config adapter. verifyLicense first skips if a verification happened
 * within the past week. Otherwise, when the key is enabled and non-empty, it either verifies (if
 * isCheckDue) or deactivates and clears the key. disableReportKey backdates the last verification
 * so that the next verifyLicense call passes the one-week check.
 */
package com.velronia.sradef.util;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.WatchdogConfigAdapter;
import com.velronia.watchdog.api.WatchdogApi;

import unnamed.StringDecoder;

public abstract class LicenseCheck {

	public boolean verifyLicense() {

		WatchdogConfigAdapter config = new WatchdogConfigAdapter();
		
		// One week is 604,800,000 ms, which still fits in an int, so this product does not
		// overflow.
		long oneWeekAgo = System.currentTimeMillis() - (1000 * 60 * 60 * 24 * 7);
		
		// Whenever the last verification lies within the past week, this returns false without
		// calling the service.
		if (config.getLastVerificationDate() > oneWeekAgo) {
			return false;
		}

		if (config.isEnabled() && config.getReportKey() != null && config.getReportKey().length() > 0) {

			WatchdogApi apiClient = new WatchdogApi();

			if (isCheckDue()) {
				boolean verified;
				try {
					verified = apiClient.verifyReportKey(config.getReportKey(), getReportKeyValue(), getProductId(), getLastCheckTime());
					// A rejected key is cleared, disabled and saved, so later calls end in the
					// final else branch.
					if (!verified) {
						config.setReportKey("");
						config.setEnabled(false);
						config.save();
						LoggingFW.log(20000, this, StringDecoder.decode(""));
						return false;
					}
					else  {
						// All is well, confirmed, update the last verification and be done. 
						config.setLastVerificationDate(System.currentTimeMillis());
						config.save();
						LoggingFW.log(20000, this, StringDecoder.decode(""));
						return true;
					}
				}
				catch (VelroniaException se) {
					// Error occurred
					LoggingFW.log(40000, this, StringDecoder.decode("") + se.getMessage());
					return false;
				}
			}
			else {
				try {
					LoggingFW.log(20000, this, StringDecoder.decode(""));
					apiClient.deactivateReportKey(config.getReportKey());
				}
				catch (VelroniaException se) {
					// Error occurred
					LoggingFW.log(30000, this, StringDecoder.decode("") + se.getMessage());
				}
				
				config.setReportKey("");
				config.setEnabled(false);
				config.save();
				
				return false;
			}
		}
		else {
			// Just return happily
			return false;
		}
	}
	
	protected abstract long getLastCheckTime();
	protected abstract String getReportKeyValue();
	protected abstract String getProductId();

	/**
	 * A check is due when no check time is recorded (0) or when the recorded time lies in the
	 * future. Any past time gives false, which makes verifyLicense deactivate and clear the key.
	 */
	protected boolean isCheckDue() {
		long lastCheck = getLastCheckTime();
		if (lastCheck == 0) {
			return true;
		}
		else if (lastCheck > System.currentTimeMillis()) {
			return true;
		}
		else {
			return false;
		}
	}
	
	public void disableReportKey() {
		WatchdogConfigAdapter config = new WatchdogConfigAdapter();
		if (!config.isEnabled() || config.getReportKey().trim().length() == 0) {
			return;
		}
		
		// Sets the date 30 days back, which is 2,592,000,000 ms. That exceeds the int range, hence
		// the long literal, and it is older than verifyLicense's one-week window.
		config.setLastVerificationDate(System.currentTimeMillis() - (86400000L * 30));
		config.save();
	}
}
