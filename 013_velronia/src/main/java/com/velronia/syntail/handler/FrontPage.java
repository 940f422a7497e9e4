package com.velronia.syntail.handler;

import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.servlet.helper.WorkerHandler;

public class FrontPage extends WorkerHandler
{
	@Override
	public boolean handle()
	{
		// If the initial setup has not run yet, go to the setup page
		if (AppConfig.getInstance().getBooleanValue("InitialSetupComplete") == false) {
			worker.processRequest("setup", request, response);
			return true;
		}
		
		worker.processRequest("home", request, response);
		
			return false ;
	}
}
