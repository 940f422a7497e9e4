/*
 * Asks VersionManager whether a newer version exists, stores the answer as "yes" or "no" in the
 * isAvailable request attribute and forwards to CheckVersionResults.jsp. If VersionManager throws
 * VelroniaException, an error page is shown instead.
 */
package com.velronia.smtpgateway.handler;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.sradef.servlet.helper.WorkerHandler;
import com.velronia.sradef.util.VersionManager;

/**
 * Checks whether a newer version of the application is available. 
 *
 */
public class CheckForNewVersion extends WorkerHandler {

	@Override
	public boolean handle() {

		try {
			if (VersionManager.getInstance().checkForNewVersion()) {
				request.setAttribute( "isAvailable" , "yes");
			} else {
				request.setAttribute( "isAvailable" , "no");			
			}
			dispatchToJsp("CheckVersionResults.jsp");			
		} catch (VelroniaException e) {
			displayError("Error", "Unable to check if a new version is available. Ensure your server is able to go out on the Internet using the HTTP port.");
		}
		// True is returned on both paths, so the request counts as handled even after the error
		// page.
		return true;
	}

	
}
