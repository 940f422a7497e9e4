/*
 * Puts the host part of the page URL on the request and forwards to a JSP, reporting the request
 * as handled.
 */
package com.velronia.sradef.handler;

import com.velronia.sradef.servlet.helper.WorkerHandler;

import unnamed.StringDecoder;

/** 
 * Purpose: Shows the Forbidden page. 
 */
public class Forbidden extends WorkerHandler{
	
	@Override
	public boolean handle() {
		String url = getPageUrlHost();
		request.setAttribute(StringDecoder.L(""), url);
		dispatchToJsp(StringDecoder.L(""));
		return true;
		
	}
	
}
