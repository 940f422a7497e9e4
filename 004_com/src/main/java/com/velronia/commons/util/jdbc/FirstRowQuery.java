/*
 * Reads just the first row of a query as an array of column strings in column order, and returns
 * null when the query yields no rows. It inherits the cursor methods that throw
 * UnsupportedOperationException and uses only the inherited connection field.
 */
package com.velronia.commons.util.jdbc;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class FirstRowQuery extends UnsupportedQueryBase { 
	
	/**
	 * The implicit no-arg super call sets autoClose to true before the connection is assigned
	 * here.
	 */
	public FirstRowQuery(Connection connection) {
		this.connection = connection;
	}

	public String[] queryFirstRow(String sql) throws SQLException {
		Statement stmt = null;
		ResultSet rs = null;
		String[] retVal = null; 
		try {
			stmt = connection.createStatement();
			rs = stmt.executeQuery(sql);
			if (rs.next()) {
				int count = rs.getMetaData().getColumnCount();
				retVal = new String[count];
				// JDBC columns are 1-based, so slot i takes column i+1; with 3 columns,
				// retVal[0..2] come from columns 1..3, and SQL NULLs become null entries.
				for (int i = 0; i < count; i++) {
					String tmp = rs.getString(i+1);
					retVal[i] = tmp;
				}
			} 
		} catch (SQLException ex2) {
			throw ex2;
		} finally {
			try {
				if (stmt != null) {
					stmt.close();
				}
				if (rs != null) {
					rs.close();
				}
			} catch (SQLException ex3) {
				//swallow
			}
		}
		
		return retVal;
	}
	
}
