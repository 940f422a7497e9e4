/*
 * Adds nothing to ReportResultSet; its constructor just forwards the connection.
 */
package com.velronia.xeams.db;

import java.sql.Connection;

public class DbCursor extends ReportResultSet {
	
	public DbCursor( Connection con) {
		super( con);
	}
}
