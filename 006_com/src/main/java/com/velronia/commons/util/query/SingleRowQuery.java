package com.velronia.commons.util.query;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * This class fetches only the first row of a query's result set.
 */
public class SingleRowQuery extends UnsupportedQuery {

	/**
	 * Constructor for creating this class
	 * 
	 * @param inConn
	 *            - Database connection to use
	 */
	public SingleRowQuery(Connection inConn) {
		connection = inConn;
	}

	/**
	 * This method assumes that a given SQL would return just one row. To be safe, this class only
	 * returns the first row of the result set.
	 * 
	 * @param inSQL
	 *            - The SQL to execute
	 * @return The row that was fetched, in the form of a string array, or null if there is no row
	 * @throws SQLException
	 *             If an error occurs
	 */
	public String[] fetchFirstRow(String inSQL) throws SQLException {
              Statement stmt = null;
              ResultSet rs = null;
              String[] row = null;
              try {
                     stmt = connection.createStatement();
                     rs = stmt.executeQuery(inSQL);
                     if (rs.next()) {
                            ResultSetMetaData rsmd = rs.getMetaData();
                            int fields = rsmd.getColumnCount();
                            row = new String[fields];
                            for (int i = 0; i < fields; i++ ) {
                                   row[i] = rs.getString(i + 1);
                            }
                     }
              } catch (SQLException e) {
                     throw e;
              } finally {
                     try {
                            if (stmt != null) {
                                   stmt.close();
                            }
                            if (rs != null) {
                                   rs.close();
                            }
                     } catch (SQLException e) {
                            // Ignore the exception raised while closing.
                     }
              }
              return row;
	}
}
