/*
 * Shows or saves two display settings held in SettingsRegistry. A matching action parameter saves
 * both request values, and anything else copies the current values into request attributes and
 * redirects.
 */
package com.velronia.wefmanager.web;

import static unnamed.StringDecoder.decode;

import com.velronia.crypto.AppCheckedException;
import com.velronia.sradef.settings.SettingsRegistry;
import com.velronia.commons.util.logging.LoggingFW;
public class SettingsAction extends BaseActionHandler {

	private void initializeSettings( ) {

		String encodingType = request.getParameter(decode(""));
		String openInNewWindow  = request.getParameter(decode(""));

		try {
			
			// When updateValue returns false, addSetting with type 1 follows, so a missing key is
			// created rather than skipped.
			if ( SettingsRegistry.getInstance().updateValue(decode(""), encodingType) == false ){
				SettingsRegistry.getInstance().addSetting(decode(""), encodingType, (short) 1);
			}
			if ( SettingsRegistry.getInstance().updateValue(decode(""), openInNewWindow) == false ){
				SettingsRegistry.getInstance().addSetting(decode(""), openInNewWindow, (short) 1);
			}
			
			SettingsRegistry.getInstance().save();
			
		} catch (AppCheckedException e) {
			LoggingFW.log(40000, this,  decode("") + e.getMessage());
		}
		
		// The forward runs even when saving threw AppCheckedException, which is only logged.
		this.pageRenderer.forward(decode(""), request, response );
		return;
	}

	private void showSettings( ) {
		request.setAttribute( decode(""), SettingsRegistry.getInstance().getString(decode("")));
		// getValueOr supplies a decoded default when the second setting is absent.
		request.setAttribute( decode(""), SettingsRegistry.getInstance().getValueOr(decode(""), decode("")));
		redirectTo ( decode("") );
	}
			
	@Override
	public boolean process() {
		super.process();

		String action = request.getParameter(decode(""));

		if ( action != null && action.equals( decode("")  )){
			initializeSettings();
		}else{
			showSettings();
		}

		return true;
	}


}
