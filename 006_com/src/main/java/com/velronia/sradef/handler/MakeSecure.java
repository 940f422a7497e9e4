/*
 * Looks up a site row by a primary key taken from the request, stores it as the session's current
 * site through SiteManager, and forwards to the target named by a second request parameter.
 */
package com.velronia.sradef.handler;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.db.ExSITE;
import com.velronia.sradef.servlet.helper.BaseRequestHandler;
import com.velronia.sradef.util.SiteManager;

import java.sql.SQLException;

import unnamed.StringDecoder;

public class MakeSecure extends BaseRequestHandler {

	public MakeSecure() {
	}

	@Override
	public boolean handle() {
		String PK = request.getParameter(StringDecoder.decode(""));
		String site = request.getParameter(StringDecoder.decode(""));

		// Both parameters must be present before the database is touched; either one missing ends
		// in an error page.
		if (PK == null || site == null) {
			displayError(StringDecoder.decode(""), "");
			return true;

		}

		ExSITE siteEx = new ExSITE(dbConnection);
		try {
			// A false result means no row has that key; the key is logged before the error page is
			// shown.
			if (siteEx.fetchByPk(PK)) {
				SiteManager.getInstance().setSessionSite(request, siteEx);
				worker.forward(site, request, response);
			} else {
				LoggingFW.log(40000, this, StringDecoder.decode("") + PK + StringDecoder.decode(""));
				displayError(StringDecoder.decode(""), StringDecoder.decode(""));
			}
		} catch (SQLException e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
			displayInternalServerError();
		}

		return true;
	}

}
