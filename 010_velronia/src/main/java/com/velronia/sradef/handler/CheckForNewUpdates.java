package com.velronia.sradef.handler;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.servlet.helper.PageHandler;
import com.velronia.sradef.util.VersionManager;

import unnamed.StringDecoder;

/**
 * 
 * Checks for updates and displays summary to the user
 *
 */
public class CheckForNewUpdates extends PageHandler {

	@Override
	public boolean handle() {

		// Check for a new version
		try {
			if ( VersionManager.getInstance().checkForNewVersion() ){
				request.setAttribute(StringDecoder.decode(""), StringDecoder.decode("") ); 
			}
			else {
				request.setAttribute(StringDecoder.decode(""), "" ); 					
			}
		}
		catch ( VelroniaException se ){
			LoggingFW.log( 40000, this, StringDecoder.decode("") + se.getMessage(), se); 
			displayError( StringDecoder.decode(""), StringDecoder.decode("") );
			return true; 
		}

		// We were able to check. Display to the user
		dispatchToJsp( StringDecoder.decode("") ); 
		
		// Success
		return true;
	}

	
}
