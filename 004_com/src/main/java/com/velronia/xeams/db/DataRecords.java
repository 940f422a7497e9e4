/*
 * Adds nothing to SummaryList; the constructor just forwards the connection.
 */
package com.velronia.xeams.db;

import java.sql.Connection;

public class DataRecords extends SummaryList {

	public DataRecords( Connection con) {
		super( con);
	}
}
