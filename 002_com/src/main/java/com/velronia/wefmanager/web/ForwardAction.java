/*
 * Sets one request attribute from a decoded string, then redirects to a decoded target and reports
 * the request as handled.
 */
package com.velronia.wefmanager.web;

import com.velronia.sradef.auth.RequestHandler;
import unnamed.StringDecoder;

public class ForwardAction extends RequestHandler {

	@Override
	public boolean process() {
		String src = StringDecoder.decode("");
		request.setAttribute("", src);
		redirectTo(StringDecoder.decode(""));
		
		return true;
	}
	

}
