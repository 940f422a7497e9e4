/*
 * Shows a termination notice naming the caller's remote address, then asks ShutdownManager to
 * exit, passing the same address.
 */
package com.velronia.sradef.handler;

import com.velronia.sradef.servlet.helper.WorkerHandler;
import com.velronia.sradef.util.ShutdownManager;

/**
 * Title: TerminateApp Description: Shuts down the application
 * 
 */

public class TerminateApp extends WorkerHandler {

	public boolean handle() {
		displayError("Application Terminating",
				"A request for termination has been received from "
						+ request.getRemoteAddr() + ". Server is now terminating");

		ShutdownManager.getInstance().requestExit( request.getRemoteAddr() );
		return true;
	}
}
