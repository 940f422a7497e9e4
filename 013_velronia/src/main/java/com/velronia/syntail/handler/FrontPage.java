package com.velronia.syntail.handler;

import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.servlet.worker.OperationHandler;

public class FrontPage extends OperationHandler
{
	@Override
	public boolean handle()
	{
		// If the initial setup has not run yet, go to the setup page
		if (AppConfig.getInstance().getBooleanValue("InitialSetupComplete") == false) {
			worker.forward("setup", request, response);
			return true;
		}
		
		worker.forward("home", request, response);
		
			return false ;
	}
}
