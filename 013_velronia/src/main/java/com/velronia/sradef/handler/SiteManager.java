/*
 * Answers every request with the internal server error page and does nothing else.
 */
package com.velronia.sradef.handler;

import com.velronia.sradef.servlet.helper.WorkerHandler;

public class SiteManager extends WorkerHandler {

	@Override
	public boolean handle( ) {

		displayInternalServerError();
		return true;
	}
}
