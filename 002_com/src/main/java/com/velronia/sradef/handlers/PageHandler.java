/*
 * Answers every request by showing the login page and returning true.
 */
package com.velronia.sradef.handlers;

import com.velronia.sradef.auth.RequestHandler;

public class PageHandler extends RequestHandler {
	
	@Override
	public boolean process() {
		showLoginPage();
		return true;
	}

}
