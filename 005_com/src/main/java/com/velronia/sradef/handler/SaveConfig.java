/*
 * Writes the application configuration and reports success or failure through the error page with
 * different messages, returning true either way.
 */
package com.velronia.sradef.handler;

import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.servlet.helper.BaseRequestHandler;

import unnamed.StringDecoder;

/**
 * Writes the configuration into the file system
 */

public class SaveConfig extends BaseRequestHandler {

	@Override
	public boolean handle() {
		if (AppConfig.getInstance().saveConfig()) {
			displayError(StringDecoder.xorDecode(""), StringDecoder.xorDecode(""));
		} else {
			displayError(StringDecoder.xorDecode(""), StringDecoder.xorDecode(""));			
		}
		return true;
	}

}
