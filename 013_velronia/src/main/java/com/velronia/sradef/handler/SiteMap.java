/*
 * Builds a page-list query whose condition depends on the host mode, then passes the query object
 * to SiteMap.jsp as "existingPages".
 */
package com.velronia.sradef.handler;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.StaticConfig;
import com.velronia.sradef.db.PageListQuery;
import com.velronia.sradef.servlet.worker.OperationHandler;
import com.velronia.sradef.util.HostRequestHelper;

import java.sql.SQLException;

public class SiteMap extends OperationHandler {

	@Override
	public boolean handle() {

		PageListQuery pageListQuery = new PageListQuery(dbConnection);
		try {
			if (false) {
				throw (SQLException) null;
			}
			String host = HostRequestHelper.getInstance().getSiteName(request);
			// Without host-based mode every page is listed. With it, a missing or empty host
			// selects pages whose SITENAME is null, and otherwise pages of that site; each case is
			// ordered by CATTREE.
			if (!StaticConfig.getInstance().isHostBased()) {
				pageListQuery.setCondition(" 1 = 1 order by CATTREE");
			} else if (host == null || host.length() == 0) {
				pageListQuery.setCondition(" SITENAME is null order by CATTREE");
			} else {
				// Single quotes are doubled so the host stays inside the SQL string literal, e.g.
				// O'Hara becomes 'O''Hara'.
				pageListQuery.setCondition(" SITENAME = '" + host.replace("'", "''") + "' order by CATTREE");
			}
		} catch (SQLException sqlExp) {
			LoggingFW.log(40000, this, sqlExp.getMessage(), sqlExp);
			displayInternalServerError();
			return true;
		}

		request.setAttribute("existingPages", pageListQuery);
		dispatchToJsp("SiteMap.jsp");
		return true;
	}
}
