/*
 * Callback contract for request, response and transfer events. ListenerRegistry forwards each
 * notify call to the matching method of every registered listener.
 */
package com.velronia.sradef.plugin;

import com.velronia.sradef.db.ExSITE;
import com.velronia.sradef.records.Snapshot;

import java.sql.Connection;
import java.sql.SQLException;

import javax.servlet.http.HttpServletRequest;

public interface RequestListener {
	/**
	 * onRequest and onResponse may throw SQLException, which stops the registry's notification
	 * loop at this listener.
	 */
	public void onRequest(String resourceUrl, boolean isSlave, Connection con, HttpServletRequest request) throws SQLException;
	public void onResponse(String resourceUrl, boolean isSlave, Connection con, HttpServletRequest request) throws SQLException;
	public void onTransfer(Connection con, HttpServletRequest request, Snapshot source, Snapshot destination, String sourceTable, String sourceKey, String destTable,
							String destConditionClause, String sourceConditionClause);

	/**
	 * Receives the details of a deployment of one site into another.
	 */
	void processRequest (Connection conn, HttpServletRequest request, ExSITE oldSite, ExSITE newSite, String oldSiteName, String newSiteName, String oldBase, String newBase, String prefix) ;
}
