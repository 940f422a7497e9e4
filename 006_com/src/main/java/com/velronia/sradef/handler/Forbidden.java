/*
 * Renders the forbidden page, giving it the host of the requested page URL, and reports the
 * request as handled.
 */
package com.velronia.sradef.handler;

import com.velronia.sradef.servlet.helper.BaseRequestHandler;

import unnamed.StringDecoder;

public class Forbidden extends BaseRequestHandler {

	@Override
	public boolean handle() {
		String site_address = getPageUrlHost();
		request.setAttribute( StringDecoder.d(""), site_address);  
		dispatchToJsp( StringDecoder.d(""));
		return true;
	}
}
