package com.velronia.sradef.plugin;

import com.velronia.sradef.db.ExSITE;

import java.sql.Connection;
import java.sql.SQLException;

import javax.servlet.http.HttpServletRequest;

public interface RequestListener {

	/**
	 * Processes a request concerning a site
	 *
	 * @param conn				Site specific DB connection
	 * @param request			HTTP Servlet request
	 * @param oldSite
	 * @param newSite
	 * @param oldSiteName
	 * @param newSiteName
	 * @param oldBase
	 * @param newBase
	 * @param prefix
	 */
	void processRequest (Connection conn, HttpServletRequest request, ExSITE oldSite, ExSITE newSite, String oldSiteName, String newSiteName, String oldBase, String newBase, String prefix) ;

	/**
	 * Updates database to add the new site name
	 *
	 * @param connection
	 * @param request
	 * @throws SQLException
	 */
	void renameSite (String newSite, boolean test, Connection connection, HttpServletRequest request) throws SQLException;

	/**
	 * Deletes all information about a site
	 *
	 * @param connection
	 * @param request
	 * @throws SQLException
	 */
	void deleteSite (String siteName, boolean test, Connection connection, HttpServletRequest request) throws SQLException;

}
