package com.velronia.wefmanager.handler;

import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.servlet.helper.AdminWorker;
import com.velronia.sradef.servlet.helper.BaseRequestHandler;

import unnamed.StringDecoder;

public class FrontPage extends BaseRequestHandler
{
	@Override
	public boolean handle()
	{
		// If this is disabled then forward the request right away
		if ( !AppConfig.getInstance().getBooleanValue(StringDecoder.decode("")))
		{
			dispatchToJsp(StringDecoder.decode(""));
			return true;
		}

		if (  worker.getAuthorizationLevel() == AdminWorker.AL_NOT_LOGGED_IN)		// if the user has not signed in yet
		{
			dispatchToJsp(StringDecoder.decode(""));
			return true;
		}
		else
			dispatchToJsp(StringDecoder.decode(""));
		return false;
	}

}
