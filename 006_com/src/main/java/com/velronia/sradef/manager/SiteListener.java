/*
 * Callbacks ListenerDispatcher invokes: hooks before and after a named request action, which may
 * throw SQLException to the dispatcher's caller, and a notice carrying the site record before and
 * after a change plus several folder paths.
 */
package com.velronia.sradef.manager;

import com.velronia.sradef.db.ExSITE;

import java.sql.Connection;
import java.sql.SQLException;

import javax.servlet.http.HttpServletRequest;

public interface SiteListener {

	public void beforeEvent( String event, boolean append, Connection conn, HttpServletRequest request ) throws SQLException;
	public void afterEvent( String event, boolean append, Connection conn, HttpServletRequest request ) throws SQLException;
	
	public void onSiteChange( Connection conn, HttpServletRequest request, ExSITE before, ExSITE after, String orgFormData, String siteCfgFolder, String siteLogPath, String relHexCodeFolder, String siteDataFolder );
}
