/*
 * Reads the raw request body and forwards it to a view as a request attribute.
 */
package com.velronia.sradef.handlers;

import com.velronia.sradef.auth.RequestHandler;

import unnamed.StringDecoder;

public class ValueHandler extends RequestHandler {

	@Override
	public boolean process() {

		String value = dumpRequestBody();
		
		request.setAttribute(StringDecoder.decode(""), value);
		redirectTo(StringDecoder.decode(""));
		return true;
	} 
}
