/*
 * Shows the unauthorized page. It puts the page's host URL on the request under a decoded
 * attribute name and dispatches to a JSP, which can use it to build links.
 */
package com.velronia.sradef.handler;

import com.velronia.sradef.servlet.helper.WorkerHandler;

import unnamed.StringDecoder;

public class Unauthorized extends WorkerHandler {

	@Override
	public boolean handle() {
		String url = getPageUrlHost();		
		request.setAttribute(StringDecoder.decode("jxYnar8VQfJA8mB6eGQo_ULN6J0z7QQ4"), url);
		dispatchToJsp(StringDecoder.decode("lh1MIT03y_PBnlhF3XfN1Q"));
		return true;
	}
		
}
