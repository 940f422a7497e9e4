/*
 * Loads every mapping row, sorted by SUBJECT, and hands the PageLoader to CMSMenu.jsp for the CMS
 * menu.
 */
package com.velronia.sradef.handler;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.db.PageLoader;
import com.velronia.sradef.servlet.helper.WorkerHandler;

import java.sql.SQLException;

/**
 * Handler for CMS (Content Management System)
 */
public class ContentManagementSystem extends WorkerHandler {

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.velronia.sradef.servlet.helper.WorkerHandler#handle()
	 */
	@Override
	public boolean handle() {
		PageLoader pageLoader = new PageLoader(dbConnection);
		try {
			// The always-true 1 = 1 keeps the condition non-empty, so loadMappings adds a where
			// clause that the order by can follow.
			pageLoader.loadMappings(" 1 = 1 order by SUBJECT");
		} catch (SQLException e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
			displayInternalServerError();
			return true;
		}

		request.setAttribute("existingPages", pageLoader);
		dispatchToJsp("CMSMenu.jsp");

		return true;
	}
}
