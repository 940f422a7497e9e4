/*
 * Calls forwardParams with the request and response, logs one parameter and one attribute at level
 * 20000, then dispatches to a JSP and returns true.
 */
package com.velronia.wefmanager.handlers;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.servlet.helper.BaseRequestHandler;

public class ForwardParamsHandler extends BaseRequestHandler {

	@Override
	public boolean handle() {
		
		forwardParams(request, response);
		
		LoggingFW.log(20000,
				this, unnamed.I.d("") + request.getParameter(unnamed.I.d("")));
		LoggingFW.log(20000,
				this, unnamed.I.d("") + request.getAttribute(unnamed.I.d("")));
		
		dispatchToJsp(unnamed.I.d(""));
		return true;
	}
	
}
