/*
 * Persists the current AppConfig settings and reports the outcome through the error-page helper,
 * titled Success or Error.
 */
package com.velronia.sradef.handler;

import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.servlet.helper.WorkerHandler;

public class SaveConfig extends WorkerHandler {

	@Override
	public boolean handle() {
		if (AppConfig.getInstance().saveConfig()) {
			displayError("Success", "Configuration saved successfully");
		} else {
			displayError("Error", "Could not save configuration");
		}
		return true;
	}
}
