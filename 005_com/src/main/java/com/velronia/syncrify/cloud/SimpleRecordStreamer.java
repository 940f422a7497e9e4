/*
 * Adds to FolderCursor a method that runs a query and passes every resulting row to a CSV writer.
 * The rows are not kept in memory and the cursor's own state is not touched.
 */
package com.velronia.syncrify.cloud;

import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import com.velronia.commons.csv.CsvFileWriter;

import unnamed.StringDecoder;

public class SimpleRecordStreamer extends FolderCursor {

	public SimpleRecordStreamer(Connection connection) {
		super(connection);
	}

	public void streamRows(String condition, CsvFileWriter writer) throws SQLException, IOException {
		Statement statement = null;
		ResultSet rs = null;
		String sql = StringDecoder.xorDecode("");
		// A blank condition runs the query without the appended part. A null condition fails at
		// trim.
		if( condition.trim().length() > 0 ) sql += StringDecoder.xorDecode("") + condition;
		try {
			statement = connection.createStatement();
			rs = statement.executeQuery(sql);
			writer.writeResultSet(rs, false);
		} catch (SQLException e) {
			throw e;
		} finally {
			// Runs whether or not the query or the write threw. Close failures are ignored so they
			// cannot mask that exception.
			try {
				if (statement != null) {
					statement.close();
				}
				if (rs != null) {
					rs.close();
				}
			} catch (SQLException e) {
				/* ignored */
			}
		}
	}

}
