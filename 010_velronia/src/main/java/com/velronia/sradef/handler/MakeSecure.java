/*
 * Loads the site whose key is the SITEID parameter, stores it in the session, then forwards to the
 * url parameter. A missing parameter, an unknown id or an SQLException each lead to an error
 * display instead.
 */
package com.velronia.sradef.handler;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.db.ExSITE;
import com.velronia.sradef.servlet.helper.PageHandler;
import com.velronia.sradef.util.SiteSessionManager;

import java.sql.SQLException;

import unnamed.StringDecoder;

/** 
 * Sets the site object in the session for the given SITEID and forwards to the given URL
 */

public class MakeSecure extends PageHandler {
	@Override
	public boolean handle() {
		String siteId = request.getParameter( StringDecoder.L(""));
		String url = request.getParameter( StringDecoder.L(""));
		// Both parameters are checked before any database access.
		if(siteId == null || url == null) {
			displayError(StringDecoder.L(""), "");
			return true;
		}
		ExSITE site = new ExSITE( dbConnection );
		try {
			// A false result means no row matched the id, which takes the logged error branch.
			if(site.fetchByPk(siteId)) {
				SiteSessionManager.getInstance().setSessionSite(request, site);
				worker.forward( url, request, response);
			}else {
				// Should not happen
				LoggingFW.log(40000, this, StringDecoder.L("") + siteId + 
						StringDecoder.L(""));
				displayError(StringDecoder.L(""), StringDecoder.L(""));
			}
		} catch (SQLException e) {
			LoggingFW.log(40000, this, e.getMessage(),e);
			displayInternalServerError();
		}

		// Returns true on every path, so even error outcomes count as handled.
		return true;
	}
}
