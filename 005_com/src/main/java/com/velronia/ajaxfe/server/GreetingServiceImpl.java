package com.velronia.ajaxfe.server;

import com.google.gwt.user.server.rpc.RemoteServiceServlet;
import com.velronia.ajaxfe.client.GreetingService;

import unnamed.StringDecoder;

/**
 * The server side implementation of the RPC service.
 */
public class GreetingServiceImpl extends RemoteServiceServlet implements
		GreetingService
{
	@Override
	public String greet (String input)
	{
		return StringDecoder.decode("");
	}
	
	
	
}
