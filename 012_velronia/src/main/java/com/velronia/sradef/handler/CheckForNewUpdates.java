/*
 * Asks the version manager whether a newer version exists and records "yes" or "no" in the
 * newVersionAvailable request attribute before showing NewVersionMessage.jsp. If the check throws,
 * an error page is shown and the message page is skipped.
 */
package com.velronia.sradef.handler;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.servlet.helper.WorkerHandler;
import com.velronia.sradef.util.VersionManager;

/**
 * Checks for new updates
 */
public class CheckForNewUpdates extends WorkerHandler {

	@Override
	public boolean handle() {
		
		try {
			boolean b = VersionManager.getInstance().checkForNewVersion();
			if( b ) {
				request.setAttribute( "newVersionAvailable", "yes" );
			}
			else {
				request.setAttribute( "newVersionAvailable", "no" );				
			}
		} 
		
		catch( VelroniaException e) {
			LoggingFW.log( 40000, this, "Unable to check for new version. " + e.getMessage(), e );
			displayError( "Error", "Internal server error occurred" );
			return true;
		}

		dispatchToJsp( "NewVersionMessage.jsp");		
		return true;
	}

}
