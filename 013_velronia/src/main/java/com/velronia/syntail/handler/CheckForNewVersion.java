/*
 * Asks VersionManager whether a newer release exists, sets isAvailable to "yes" or "no" and
 * renders CheckVersionResults.jsp; if the check throws VelroniaException, an error page is shown
 * instead.
 */
package com.velronia.syntail.handler;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.sradef.servlet.helper.WorkerHandler;
import com.velronia.sradef.util.VersionManager;

public class CheckForNewVersion extends WorkerHandler {

	@Override
	public boolean handle() {
		try {
			boolean available = VersionManager.getInstance().checkForNewVersion();
			if (available) {
				request.setAttribute("isAvailable", "yes");
			}
			else {
				request.setAttribute("isAvailable", "no");
			}
			dispatchToJsp("CheckVersionResults.jsp");
		} catch (VelroniaException e) {
			// display an error
			displayError("Error", "Unable to check if a new version is available. Ensure your server is able to go out on the Internet using the HTTP port.");
		} 
		
		
		return true;
	}


	
}
