/*
 * Answers greet with the decoded constant from StringDecoder.g, ignoring the supplied name.
 */
package com.velronia.ajaxfe.server;

import com.google.gwt.user.server.rpc.RemoteServiceServlet;
import com.velronia.ajaxfe.client.GreetingService;

import unnamed.StringDecoder;

public class DefaultRemoteServlet extends RemoteServiceServlet implements
		GreetingService {

	@Override
	public String greet(String name) {
		 return StringDecoder.g("");
		 
	}

}
