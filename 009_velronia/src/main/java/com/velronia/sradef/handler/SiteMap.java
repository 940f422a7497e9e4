/*
 * Loads all map categories, ordered by CATTREE, into a MapCategoryLister and hands it to
 * SiteMap.jsp as existingPages. A database error is logged and answered with an internal server
 * error page.
 */
package com.velronia.sradef.handler;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.db.MapCategoryLister;
import com.velronia.sradef.servlet.helper.WorkerHandler;

import java.sql.SQLException;

/**
 * Title: SiteMap Description: Generates HTML code for displaying Site Map<br>
 */

public class SiteMap extends WorkerHandler {

	@Override
	public boolean handle() {
		MapCategoryLister mcl = new MapCategoryLister(dbConnection);

		try {
			mcl.loadCategories(" 1 = 1 order by CATTREE");
		} catch (SQLException e) {
			LoggingFW.log(40000, this, e.getMessage(), e );
			displayInternalServerError();
			return true;
		}
		request.setAttribute("existingPages", mcl);
		dispatchToJsp("SiteMap.jsp");
		return true;
	}
}
