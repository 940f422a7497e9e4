/*
 * Saves the application configuration and reports the result on the error page, titled "Success"
 * or "Error" according to the boolean saveConfig returns.
 */
package com.velronia.sradef.handler;

import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.servlet.worker.OperationHandler;

public class SaveConfig extends OperationHandler {
	
	@Override
	public boolean handle() {
		if( AppConfig.getInstance().saveConfig()) {
			displayError("Success", "Configuration saved successfully");
		} else {
			displayError("Error", "Could not save configuration");
		}
		return true;
	}
}
