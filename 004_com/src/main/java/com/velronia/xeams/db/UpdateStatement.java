/*
 * Runs one update statement built from a gir_id. Returns the affected row count, or -1 when there
 * is no connection or the statement fails.
 */
package com.velronia.xeams.db;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.logging.LoggingFW;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

public class UpdateStatement extends RowCursor {

	public UpdateStatement( Connection myCon) {
		super( myCon);
	}

	public int runUpdate( int gir_id) throws VelroniaException {
		
		if( connection == null) {
			return -1;
		}
		Statement stmt = null;
		String query = "";
		int result = -1;
		
		// The id is appended as decimal text to the end of the decoded query.
		query = unnamed.StringDecoder.decode( "") + gir_id;

		try {
			stmt = connection.createStatement();
			result = stmt.executeUpdate( query);
			stmt.close();
			
		} catch( SQLException se) {
			// Failures are logged together with the id and reported as -1, not thrown.
			result = -1;
			LoggingFW.log( 40000, this, unnamed.StringDecoder.decode( "") + gir_id);
		} finally {
			try {
				if( stmt != null) {
					stmt.close();
				}
			} catch( SQLException DROPPED) {}
		}
		return result;
	}
}
