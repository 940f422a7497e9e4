/*
 * Answers every request with the internal server error page and reports it handled.
 */
package com.velronia.sradef.handler;

import com.velronia.sradef.servlet.helper.ServletHelperBase;

public class SiteManager extends ServletHelperBase {

	@Override
	public boolean handle() {
		displayInternalServerError();
		return true;
	}

}
