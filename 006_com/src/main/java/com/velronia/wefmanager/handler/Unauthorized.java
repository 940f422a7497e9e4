/*
 * Sets one decoded message attribute and dispatches a view for every request, returning true.
 */
package com.velronia.wefmanager.handler;

import com.velronia.sradef.servlet.helper.BaseRequestHandler;

import unnamed.StringDecoder;

public class Unauthorized extends BaseRequestHandler {

	@Override
	public boolean handle() {
		
		String msg = StringDecoder.decode("");
		request.setAttribute("", msg);
		dispatchToJsp(StringDecoder.decode(""));
		return true;
	}

}
