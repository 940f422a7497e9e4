/*
 * Answers every request with an internal server error page and reports it handled.
 */
package com.velronia.sradef.handler;

import com.velronia.sradef.servlet.helper.PageHandler;

public class SiteManager extends PageHandler {

	@Override
	public boolean handle() {
		displayInternalServerError();
		return true;
	}
	

}
