/*
 * Runs one SQL update, built by appending the numeric id to a string, over the connection the base
 * class holds, and returns the affected-row count, or -1 on failure.
 */
package com.velronia.xeams.db;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.logging.LoggingFW;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

public class SqlUpdater extends DaoBase {

	public SqlUpdater(Connection conn) {
		super( conn);
	}

	public int runUpdate( int updateId) throws VelroniaException{
		// With no connection nothing runs.
		if ( dbConn == null) return -1;
		Statement  stmt = null;
		int status = -1;

		String query = unnamed.I.C("") + updateId;

		try {
			stmt = dbConn.createStatement() ;
			status = stmt.executeUpdate( query);
			stmt.close();
		} catch ( SQLException sql ) {
			LoggingFW.log( 40000, this,
			unnamed.I.C("") +
			updateId);
			// SQL errors are logged with the id and reported as -1 rather than thrown.
			return -1;
		} finally {
			// Closes the statement if executeUpdate threw before the earlier close.
			try { if (stmt != null) stmt.close();} catch (SQLException e) {}
		}
		return status;

	}
}
