package com.velronia.wefmanager.web;

import com.velronia.sradef.auth.RequestHandler;
import com.velronia.sradef.settings.SettingsRegistry;
import unnamed.StringDecoder;

/**
 * This class determines which page the system should take the user to
 */
public class RegistrationGate extends RequestHandler {

	@Override
	public boolean process() {
		
		if ( !SettingsRegistry.getInstance().getBoolean( StringDecoder.decode("") ) ){
			pageRenderer.render( StringDecoder.decode(""), request, response );
			return true;
		}
		
		// Check the access and take the user to the appropriate page
		if ( pageRenderer.isAuthorized(request) ){
			pageRenderer.render( StringDecoder.decode(""), request, response );
			return true;
		}
		pageRenderer.render( StringDecoder.decode(""), request, response );
		return false;
	}
}
