/*
 * Runs one SQL query on a supplied connection and returns only its first row as strings, one
 * element per column in column order. The navigation and print operations inherited from
 * UnsupportedQuery stay unsupported.
 */
package com.velronia.commons.util.query;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;

public class FirstRowQuery extends UnsupportedQuery {
	public FirstRowQuery(Connection conn) {
		connection = conn;
	}	

	/**
	 * Returns null if no rows in result set
	 * @throws SQLException
	 */
	public String[] fetchFirstRow(String sql) throws SQLException {
		Statement statement = null;
		ResultSet rst = null;
		
		String values[] = null;
		
		try {
			statement = connection.createStatement();
			rst = statement.executeQuery(sql);
			if (rst.next()) {
				ResultSetMetaData meta = rst.getMetaData();
				// The array is sized from the result's column count, and getString is 1-based: a
				// three-column row fills values[0..2] from columns 1..3.
				values = new String[meta.getColumnCount()];
				int i = 0;
				while (i < values.length) {
					values[i] = rst.getString(i + 1);
					i++;
				}
			}
		} catch (SQLException e) {
			throw e;
		} finally {
			try {
				if (statement != null) {
					statement.close();
				}
				if (rst != null) {
					rst.close();
				}
			} catch (SQLException e) {
			}
		}
		return values;
	}
}
