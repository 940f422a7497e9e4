package com.velronia.syncrify.util;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.AppConfig;

/**
 * Reloads the configuration from its file, for {@code webaction.ConfigResetHandler}: the settings
 * the server holds are dropped for the ones on disk.
 */
public class RC implements Runnable {

	@Override
	public void run() {
		if (!AppConfig.getInstance().reloadFromDisk()) {
			LoggingFW.log(40000, this, "The configuration could not be reloaded");
		}
	}
}
