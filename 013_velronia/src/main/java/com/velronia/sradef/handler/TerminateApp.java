package com.velronia.sradef.handler;

import com.velronia.sradef.servlet.worker.OperationHandler;
import com.velronia.sradef.util.BackgroundRunner;

public class TerminateApp extends OperationHandler {
	
	@Override
	public boolean handle() { 

		String remoteAddr = request.getRemoteAddr(); 
		if( remoteAddr.startsWith("127.0.0.1") || remoteAddr.startsWith("192.168.") || remoteAddr.startsWith("0:0:0:0:0:0:0:1")) {
			displayError("Application Terminating", "A request for termination has been received from " + request.getRemoteAddr() + ". Server is now terminating");
			// The notice is rendered before the background stop task starts.
			BackgroundRunner.getInstance().startStepTask(request.getRemoteAddr());  
		} else {
			displayError("Error", "You must issue this command from localhost");
		}
		
		return true;
	}
}
