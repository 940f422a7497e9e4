/*
 * Deletes rows by an integer id through the connection inherited from RecordResultSet and returns
 * the number of rows affected. It returns -1 when there is no connection or when the statement
 * fails.
 */
package com.velronia.xeams.db;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.logging.LoggingFW;
import unnamed.StringDecoder;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

public class DeleteExecutor extends RecordResultSet {

	public int deleteById(int id) throws VelroniaException {
		Statement stmt = null;
		if(connection == null) return -1;
		int rows = -1;
		// The id is added to the SQL text rather than bound as a parameter. An int prints only
		// digits and an optional minus sign.
		String sql = StringDecoder.decode("") + id;
		try {
			stmt = connection.createStatement();
			rows = stmt.executeUpdate(sql);
			stmt.close();
		}catch (SQLException ex) {
			// The failure is logged with code 40000 and then swallowed, so -1 stands for an error
			// and 0 means no row matched.
			LoggingFW.log(40000, this, StringDecoder.decode("") + id);
			return -1;
		} finally {
			try {
				if(stmt != null) stmt.close();
			} catch(SQLException ex) { }
		}
		return rows;
	}
	
	public DeleteExecutor(Connection connection) {
		super(connection);
	}
}
