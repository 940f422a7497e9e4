package com.velronia.wefmanager.handler;

import com.velronia.sradef.config.AppConfig;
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
			worker.forward(StringDecoder.decode(""), request, response);
			return true;
		}

		if (  worker.needsLogin(request))		// if the user has not signed in yet
		{
			worker.forward(StringDecoder.decode(""), request, response);
			return true;
		}
		else
			worker.forward(StringDecoder.decode(""), request, response);
		return false;
	}

}
