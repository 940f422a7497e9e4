/*
 * Writes a plain-text notice naming the caller's address, then asks the background runner to start
 * the app launcher with that address; the notice is written before the restart begins.
 */
package com.velronia.sradef.handler;

import com.velronia.sradef.servlet.worker.OperationHandler;
import com.velronia.sradef.util.BackgroundRunner;

public class RestartApp extends OperationHandler {
	
	@Override
	public boolean handle() {
		displayText("A request for restart has been received from " + request.getRemoteAddr() + ".\r\n" + 
				"Server is now terminating and will restart. Try connecting\r\n" + 
				"back after a few seconds.");
		BackgroundRunner.getInstance().startAppLauncher(request.getRemoteAddr());
		return true;
	}
}
