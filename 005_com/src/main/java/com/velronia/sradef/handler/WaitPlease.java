/*
 * Request handler that forwards every request to one fixed JSP page and reports it handled.
 */
package com.velronia.sradef.handler;

import com.velronia.sradef.servlet.helper.BaseRequestHandler;

public class WaitPlease extends BaseRequestHandler {
	@Override
	public boolean handle() {
		dispatchToJsp( unnamed.StringDecoder.xorDecode( "" ) );
		return true;
	}
}
