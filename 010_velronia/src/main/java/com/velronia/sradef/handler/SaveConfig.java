/*
 * Saves the application configuration through the shared AppConfig instance and reports the
 * outcome to the user with displayError.
 */
package com.velronia.sradef.handler;

import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.servlet.helper.PageHandler;

/**
 * This class handles the request to save the application configuration.
 */


public class SaveConfig extends PageHandler {

	@Override
	public boolean handle() {
		
		// Both branches show a page, so handle always returns true whether saving worked or not.
		if ( AppConfig.getInstance().saveConfig() ) {
			this.displayError( unnamed.StringDecoder.decode(""), unnamed.StringDecoder.decode("") ) ;
		} else {
			this.displayError( unnamed.StringDecoder.decode(""), unnamed.StringDecoder.decode("") ) ;
		}
		
		return true ;
	}

}
