/*
 * Publishes the page URL host as a request attribute and forwards to a JSP, always reporting the
 * request as handled.
 */
package com.velronia.sradef.handler;

import com.velronia.sradef.servlet.helper.ServletHelperBase;

import unnamed.StringDecoder;

public class Unauthorized extends ServletHelperBase {

	@Override
	public boolean handle() {
		String urlHost = getPageUrlHost();	
		
		// -- Display the output		
		request.setAttribute(StringDecoder.decode(""), urlHost);
		dispatchToJsp(StringDecoder.decode(""));		
		return true;
	}
}
