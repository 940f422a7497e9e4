/*
 * Asks the version manager whether a newer version exists, stores the answer as a request
 * attribute and forwards to a JSP. If the check throws, it logs the failure and shows an error
 * page instead.
 */
package com.velronia.sradef.handler;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.servlet.helper.BaseRequestHandler;
import com.velronia.sradef.util.VersionManager;

import unnamed.StringDecoder;

/**
 * Checks whether a newer version is available.
 */

public class CheckForNewUpdates extends BaseRequestHandler {
	
	@Override
	public boolean handle() {
		try {
			if (VersionManager.getInstance().checkForNewVersion()) {
					request.setAttribute( StringDecoder.decode(""), StringDecoder.decode(""));
			}
			else {
					request.setAttribute( StringDecoder.decode(""), ""); 
			}
		}
		catch (VelroniaException se) {
			LoggingFW.log(
				40000, this, 
				StringDecoder.decode("") +
				se.getMessage(), se );
			
			// Returning here keeps the JSP dispatch below from running once the error page is
			// shown.
			displayError (StringDecoder.decode(""), StringDecoder.decode(""));
			return true;
		}
		dispatchToJsp( StringDecoder.decode("") );
		return true;
	}


}
