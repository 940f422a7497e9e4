/*
 * Answers with a plain-text notice naming the caller's remote address before asking
 * ShutdownManager for a restart, passing the same address.
 */
package com.velronia.sradef.handler;

import com.velronia.sradef.servlet.helper.WorkerHandler;
import com.velronia.sradef.util.ShutdownManager;

/**
 * Title: RestartApp Description: Shuts down and restarts the application<br>
 * 
 */

public class RestartApp extends WorkerHandler {

	public boolean handle() {
		
		displayText( 
				"A request for restart has been received from " + request.getRemoteAddr() + ".\r\n"
					+ "Server is now terminating and will restart. Try connecting\r\n"
					+ "back after a few seconds.");
		ShutdownManager.getInstance().requestRestart(request.getRemoteAddr());
		return true;
	}
}
