package com.velronia.commons.util.db;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class FirstRowCursor extends StubCursor {

	public FirstRowCursor(Connection co) {
		connection = co;
	}

	/**
	 * Returns the columns of the first row of the query result as strings, or
	 * null if the query returns no rows.
	 *
	 * @param sql
	 * @return
	 * @throws SQLException
	 */
	public String[] queryFirstRow(String sql) throws SQLException {

		Statement stmt = null;
		ResultSet rs = null;

		String[] tmp = null; 
		int cols;

		try {
			stmt = connection.createStatement();
			rs = stmt.executeQuery(sql);

			if (rs.next()) {
				cols = rs.getMetaData().getColumnCount();
				tmp = new String[cols];
				for (int j = 0; j < cols; j++) {
					tmp[j] = rs.getString(j + 1);
				}
			}

		} catch (SQLException e) {
			throw e;
		} 

		finally {
			try {
				if (stmt != null)
					stmt.close();
				if (rs != null)
					rs.close();
			} catch (SQLException se) {
			}
		}
		return tmp;
	}

}
