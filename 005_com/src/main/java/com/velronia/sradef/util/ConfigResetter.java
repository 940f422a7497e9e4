/*
 * isValid performs the reset as a side effect; an InvalidInputException from either setter or the
 * save returns false, and values already set are not restored.
 */
package com.velronia.sradef.util;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.sradef.config.AppConfig;

import unnamed.StringDecoder;

/**
 * Clears stored configuration values and saves the config.
 *
 */
public class ConfigResetter implements Verifiable {

	@Override
	public boolean isValid() {
		try {
			AppConfig.getInstance().setConfigValue("", "");
			AppConfig.getInstance().setConfigValue(StringDecoder.xorDecode(""), "");
			AppConfig.getInstance().saveConfig();
		} catch (InvalidInputException e) {
			return false;
		}
		return true;
	}

}
