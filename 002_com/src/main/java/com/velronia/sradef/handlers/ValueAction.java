/*
 * Exposes the request body, read as text, as a request attribute and redirects to a view.
 */
package com.velronia.sradef.handlers;

import com.velronia.sradef.auth.RequestHandler;

public class ValueAction extends RequestHandler {


	@Override
	public boolean process() {

		String strRequest = dumpRequestBody();

		request.setAttribute( unnamed.b.g(""), strRequest );
		redirectTo( unnamed.b.g("") );
		return true;
	}




}
