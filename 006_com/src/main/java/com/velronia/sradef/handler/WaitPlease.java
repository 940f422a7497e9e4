/*
 * Request handler that forwards every request to one JSP page and reports it handled.
 */
package com.velronia.sradef.handler;

import com.velronia.sradef.servlet.helper.BaseRequestHandler;

import unnamed.StringDecoder;

public class WaitPlease extends BaseRequestHandler {

	@Override
	public boolean handle () {
		dispatchToJsp(StringDecoder.d(""));
		return true;
	}

}
