/*
 * On start, when a boolean setting is on, it sets one config value, adds that value with the extra
 * argument 4 if setting it fails, and then saves the config. Afterwards it copies the config
 * folder through the backup scheduler, but only when the scheduler reports a valid license. The
 * other lifecycle callbacks do nothing.
 */
package com.velronia.syncrify.util;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.api.Lifecycle;
import com.velronia.sradef.config.AppConfig;
import com.velronia.syncrify.backup.BackupScheduler;

import unnamed.STR;

public class ConfigDefaultsApplier implements Lifecycle {
	
	/**
	 * Left empty because this component acts only once, in start.
	 */
	@Override
	public void advance(int milliseconds) {
	}

	@Override
	public void finish() {	
	}

	@Override
	public void reset() {
	}

	@Override
	public void stop() {
	}

	@Override
	public void start() {
		LoggingFW.log(20000, this, STR.decode(""));
		if (AppConfig.getInstance().getBooleanValue(STR.decode(""))) {
			try {
				LoggingFW.log(20000, this, STR.decode(""));
				// A false result means the value could not be set, and the next branch adds it
				// instead.
				boolean set = AppConfig.getInstance().setConfigValue(STR.decode(""), STR.decode(""));
				// Add the value if it could not be set
				if (!set) {
					AppConfig.getInstance().addConfigValue(STR.decode(""), STR.decode(""), (short) 4);
				}
				// Runs whether the value was set or added, so both paths get saved.
				AppConfig.getInstance().saveConfig();
			} catch (InvalidInputException e) {
				// A failure here is only logged, and the license check below still runs.
				LoggingFW.log(40000, this, e.getMessage());
			}
		}
		
		// Copy the configuration folder when the license is valid.
		if (BackupScheduler.getInstance().isLicenseValid()) {
			BackupScheduler.getInstance().copyConfigFolder();
		}
	}

}
