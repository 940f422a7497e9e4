/*
 * Saves the settings registry and shows the user one of two messages, depending on whether the
 * save succeeded; process returns true either way.
 */
package com.velronia.sradef.handlers;

import static unnamed.StringDecoder.decode;

import com.velronia.sradef.settings.SettingsRegistry;
import com.velronia.sradef.auth.RequestHandler;

public class ActivationHandler extends RequestHandler {

	@Override
	public boolean process() {
		boolean ok = SettingsRegistry.getInstance().save();
		if(ok){
			showMessage(decode(""), decode(""));
		}else{
			showMessage(decode(""), decode(""));
		}
		
		return true;
	}
}
