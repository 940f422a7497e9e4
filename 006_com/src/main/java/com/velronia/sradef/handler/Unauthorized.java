/*
 * Forwards to a JSP after storing the host-qualified base URL from getPageUrlHost in a request
 * attribute for the view.
 */
package com.velronia.sradef.handler;

import com.velronia.sradef.servlet.helper.BaseRequestHandler;

public class Unauthorized extends BaseRequestHandler {

	@Override
	public boolean handle() {

		final String baseUrlWithHost = this.getPageUrlHost();
		request.setAttribute(unnamed.StringDecoder.decode(""), baseUrlWithHost);

		dispatchToJsp(unnamed.StringDecoder.decode(""));
		return true;
	}
}
