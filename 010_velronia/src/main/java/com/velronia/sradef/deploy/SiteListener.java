/*
 * Declares the callbacks that ListenerRegistry forwards site removal, addition and copy events to,
 * passing the site name, a flag, the connection and the request; only the copy callback declares
 * no SQLException.
 */
package com.velronia.sradef.deploy;

import com.velronia.sradef.db.ExSITE;

import java.sql.Connection;
import java.sql.SQLException;

import javax.servlet.http.HttpServletRequest;

public interface SiteListener {

	public void onSiteRemoved(String sn, boolean notSubscribed, Connection dbc, HttpServletRequest req) throws SQLException;
	
	public void onSiteAdded(String sn, boolean notSubscribed, Connection dbc, HttpServletRequest req) throws SQLException;

	public void onSiteCopied(Connection dbc, HttpServletRequest req, ExSITE eSRC, ExSITE eDST, String schema, String srcDataFolder, String srcName, String trgName, String routerName);
	
}
