/*
 * Puts the host part of the page URL from getPageUrlHost into a request attribute and dispatches
 * to a JSP.
 */
package com.velronia.sradef.handler;

import com.velronia.sradef.servlet.helper.BaseRequestHandler;

import unnamed.StringDecoder;

public class FileNotFound extends BaseRequestHandler {

	@Override
	public boolean handle() {

		String url = getPageUrlHost();
		request.setAttribute(StringDecoder.xorDecode(""),  url);
		dispatchToJsp(StringDecoder.xorDecode(""));
		return true;
	}

}
