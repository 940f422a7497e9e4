/*
 * Runs a SELECT on the given connection and returns the first row's columns as strings, or null
 * when the query yields no row. It gets the connection field through StubStatement and uses none
 * of the cursor methods.
 */
package com.velronia.jdbc;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;

public class FirstRowQuery extends StubStatement {

	/**
	 * The no-argument superclass constructors run first, so autoClose is true and the connection
	 * is set only here.
	 */
	public FirstRowQuery(Connection conn) {
		connection = conn;
	}

	public String[] queryFirstRow(String sqlSelect) throws SQLException {
		String[] result = null;
		ResultSetMetaData metaData = null;

		Statement statement = null;
		ResultSet resultSet = null;
		try {
			statement = connection.createStatement();
			resultSet = statement.executeQuery(sqlSelect);
			if (resultSet.next()) {
				metaData = resultSet.getMetaData();
				int numCol = metaData.getColumnCount();
				String value;
				result = new String[numCol];
				
				// JDBC columns are one-based, so array index i holds column i+1.
				for(int i=0; i<numCol; i++){
					value = resultSet.getString(i+1);
					result[i] = value;
				}
			}
		} catch (SQLException se) {
			throw se;
		} finally {
			// The statement and result set are closed even on failure, and any error while closing
			// is ignored.
			try{
				if (statement != null)
					statement.close();
				if (resultSet != null)
					resultSet.close();
			} catch (SQLException e1) {
				// ignore lower level failure
			}
		}

		return result;
	}

}
