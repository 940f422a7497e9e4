/*
 * Ends the session, then sends the browser to "app"; if the redirect fails it is only logged, and
 * true is still returned.
 */
package com.velronia.syntail.handler;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.servlet.helper.WorkerHandler;

import java.io.IOException;

public class Logout extends WorkerHandler {
	
	@Override
	public boolean handle() {
		request.getSession().invalidate();
		try {
			response.sendRedirect("app");
		} catch (IOException exc) {
			LoggingFW.log(40000, this, exc.getMessage(), exc);
		}
		return true;
	}

}
