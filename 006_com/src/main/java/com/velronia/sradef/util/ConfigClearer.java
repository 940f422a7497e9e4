/*
 * Writes two configuration values and saves the configuration each time isAvailable is called. It
 * returns true on success and false when AppConfig rejects the input with InvalidInputException.
 */
package com.velronia.sradef.util;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.sradef.config.AppConfig;

import unnamed.StringDecoder;

public class ConfigClearer implements Availability {

	@Override
	public boolean isAvailable() {
		try {
			AppConfig.getInstance().setConfigValue("", "");
			AppConfig.getInstance().setConfigValue(StringDecoder.decode(""), "");
			AppConfig.getInstance().saveConfig();
			return true;
		} catch (InvalidInputException e) {
			return false;
		}
	}

}
