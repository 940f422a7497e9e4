package com.velronia.sradef.util;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.WatchdogConfigAdapter;
import com.velronia.watchdog.api.WatchdogClient;

import unnamed.StringDecoder;

public abstract class LicenseVerifier {
	
	/**
	* Verifies the product with the watchdog service if the last verification is older 
	* than a week and reporting is enabled with a report key. If the product has expired, 
	* the report key is released and reporting is disabled.
	* <p>
	* Returns true only if a verification took place and succeeded; false otherwise.
	*/
	public boolean runVerification() {
		
		WatchdogConfigAdapter config = new WatchdogConfigAdapter();
		
		long lastVerification = config.getLastVerificationDate();
		if (lastVerification > (System.currentTimeMillis() - 1000l * 60 * 60 * 24 * 7)) {
			return false;
		}
		if (config.isEnabled() == false || config.getReportKey() == null || config.getReportKey().length() <= 0) {
			return false;
		}

		WatchdogClient client = new WatchdogClient();
		if (isNotExpired() == false) {
			try {
				LoggingFW.log(20000, this, StringDecoder.xorDecode(""));
				client.deactivateKey(config.getReportKey());
			} catch (VelroniaException se) {
				LoggingFW.log(30000, this, StringDecoder.xorDecode("") + se.getMessage());
			}
			
			config.setReportKey("");
			config.setEnabled(false);
			config.save();			
			return false;
		}
		
		try {
			if (client.verify(config.getReportKey(), getProductVersion(), getProductName(), getExpiryDate()) == false) {
				config.setReportKey("");
				config.setEnabled(false);
				config.save();
				LoggingFW.log(20000, this, StringDecoder.xorDecode(""));
				return false;
			}
			
			config.setLastVerificationDate(System.currentTimeMillis());
			config.save();
			
			LoggingFW.log(20000, this, StringDecoder.xorDecode(""));
			return true;
		} catch (VelroniaException e) {
			LoggingFW.log(40000, this, StringDecoder.xorDecode("") + e.getMessage());
		}
		
		return false;
	}
	
	/**
	* Returns the name of the product.
	*/
	protected abstract String getProductName();
	
	/**
	* Returns the version of the product.
	*/
	protected abstract String getProductVersion();
	
	/**
	* Returns the expiry date of the product.
	*/
	protected abstract long getExpiryDate();
	
	/**
	* Returns true if the product has no expiry date or the expiry date is still in the future.
	*/
	protected boolean isNotExpired() {
		long exp = getExpiryDate();
		if (exp == 0) {
			return true;
		} else if (exp > System.currentTimeMillis()) {
			return true;
		}
		return false;
	}
	
	public void expireVerification() {
		WatchdogConfigAdapter config = new WatchdogConfigAdapter();
		
		if (config.isEnabled() == false || config.getReportKey().trim().length() == 0) {
			return;
		}
		
		config.setLastVerificationDate(System.currentTimeMillis() - 1000l * 60 * 60 * 24 * 30);
		config.save();
	}
}
