/*
 * Runs a query built by prefixing the given text and returns its first column as an int. A null
 * connection, an empty result or an SQL error each give -1.
 */
package com.velronia.xeams.db.reports;

import com.velronia.commons.util.logging.LoggingFW;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class ScalarQuery  {

	private static final String CLASS_NAME = "com.velronia.xeams.db.x.K";

	public ScalarQuery() {
	}
	
	public static int queryInt(Connection conn, String query) {
		if (conn == null)
			return -1;
		
		int rc = -1;
		
		Statement stmt = null;
		ResultSet rs = null;		
		try {
			stmt = conn.createStatement();
			rs = stmt.executeQuery(unnamed.h.k("") + query);
			if (rs.next())
				rc = rs.getInt(1);
			rs.close();
			stmt.close();
		} catch (SQLException e) {
			LoggingFW.log(40000, CLASS_NAME, e.getMessage(), e);
			return -1;
		}
		return rc;
	}

}
