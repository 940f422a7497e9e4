package com.velronia.sradef.util;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.WatchdogConfigAdapter;
import com.velronia.watchdog.api.WatchdogApi;

import unnamed.StringDecoder;

public abstract class ReportKeyVerifier {
	
	abstract protected String getProductId();
	abstract protected String getProductName();
	abstract protected long getExpiryDate();

	/**
	 * Postpones the verification of report key by making the last verification date "meaningless".
	 */
	public void postponeVerification() {
		// only if the report key is supplied, update the last verification date
		// otherwise, it is fully useless to update the verification date since 
		// we would update the verification date when a report key is generated
		WatchdogConfigAdapter config = new WatchdogConfigAdapter();
		if (config.isEnabled() && (config.getReportKey().trim().length() != 0)) {
			config.setLastVerificationDate(System.currentTimeMillis() - 30 * 1000L * 60L * 60L * 24L); // it is a month ago
			config.save();
		}
	
	}

	protected boolean isNotExpired() {
		long expiryDate = getExpiryDate();
		if (expiryDate == 0) return true;
		if (expiryDate > System.currentTimeMillis()) return true;
		return false;
	}
	
	/**
	 * Verifies the supplied report key, at most once a week.
	 * @return true if the report key was verified successfully
	 */
	public boolean verifyReportKey() {
		WatchdogConfigAdapter config = new WatchdogConfigAdapter();
		long then = System.currentTimeMillis();
		long lastCheck = config.getLastVerificationDate();
		if (lastCheck > then - 1000 * 60 * 60 * 24 * 7L) { // last verified less than a week ago
			return false;
		}
		
		if (config.isEnabled() && (config.getReportKey() != null) && (config.getReportKey().length() > 0)) {
			try {
				WatchdogApi api = new WatchdogApi();
				if (!isNotExpired()) {                       // expired, deactivate
					try {
						LoggingFW.log(20000, this, StringDecoder.decode(""));
						api.deactivateReportKey(config.getReportKey());
					} catch (VelroniaException coye) {
						LoggingFW.log(30000, this, StringDecoder.decode("") + coye.getMessage());
					}
					config.setReportKey("");
					config.setEnabled(false);
					config.save();
					return false;
				}
				if (!api.verifyReportKey(config.getReportKey(), getProductId(), getProductName(), getExpiryDate())) { // went wrong!
					config.setReportKey("");
					config.setEnabled(false);
					config.save();
					LoggingFW.log(20000, this, StringDecoder.decode(""));
					return false;
				}
				config.setLastVerificationDate(System.currentTimeMillis());
				config.save();
				LoggingFW.log(20000, this, StringDecoder.decode(""));
				return true;
			} catch (VelroniaException ex) {
				LoggingFW.log(40000, this, StringDecoder.decode("") + ex.getMessage());
				// We do nothing. We do not modify the currently enabled status if connection does not take place
			}
		}
		return false;
	}
}
