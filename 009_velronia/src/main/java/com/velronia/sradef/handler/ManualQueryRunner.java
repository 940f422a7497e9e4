/*
 * Copies the configured database driver, full connection URL, user and password into the HTTP
 * session under manual_ keys. It then redirects the browser to RunQuery.jsp.
 */
package com.velronia.sradef.handler;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.StaticConfig;
import com.velronia.sradef.servlet.helper.WorkerHandler;

import java.io.IOException;

public class ManualQueryRunner extends WorkerHandler {

	public boolean handle() {
		request.getSession().setAttribute("manual_dbDriver", StaticConfig.getInstance().getDbDriver());
		request.getSession().setAttribute("manual_dbUrl", StaticConfig.getInstance().getFullConnectionUrl());
		request.getSession().setAttribute("manual_dbUser", StaticConfig.getInstance().getDbUser());
		request.getSession().setAttribute("manual_dbPassword", StaticConfig.getInstance().getDbPassword());
		
		try {
			// A failed redirect is only logged, and handle still returns true.
			response.sendRedirect("/RunQuery.jsp");
		} catch (IOException e) {
			LoggingFW.log(40000, this, e.getMessage(), e );
		}
		
		return true;
	}
}
