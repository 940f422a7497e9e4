/*
 * GWT RPC servlet whose greetServer ignores its input and returns the same StringDecoder.decode
 * result on every call.
 */
package com.velronia.ajaxfe.server;

import com.google.gwt.user.server.rpc.RemoteServiceServlet;
import com.velronia.ajaxfe.client.GreetingService;

import unnamed.StringDecoder;

public class GreetingServiceImpl extends RemoteServiceServlet implements GreetingService {

	@Override
	public String greetServer(String input) {		
		return StringDecoder.decode("");
	}
}
