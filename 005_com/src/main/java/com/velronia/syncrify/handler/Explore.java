/*
 * Sets several request attributes for a view, including the worker's authorization level, and adds
 * one more only when a boolean configuration entry is true, then forwards the request to a JSP
 * page.
 */
package com.velronia.syncrify.handler;

import com.velronia.sradef.config.AppConfig;

import unnamed.StringDecoder;

public class Explore extends SyncrifyHandler {
	@Override
	protected void dealWithIt() {
		request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
		request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
		request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
		request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
		// The authorization level comes from the worker, while the other attributes are fixed
		// decoded strings.
		request.setAttribute(StringDecoder.decode(""), worker.getAuthorizationLevel());
		if (AppConfig.getInstance().getBooleanValue(StringDecoder.decode(""))) request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
		dispatchToJsp(StringDecoder.decode(""));		
	}
}
