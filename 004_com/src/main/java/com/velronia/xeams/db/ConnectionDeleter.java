/*
 * Deletes one row by integer id with a plain JDBC statement on the connection inherited from
 * ItemCursor, logging any SQL error and returning -1 in its place.
 */
package com.velronia.xeams.db;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.logging.LoggingFW;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

public class ConnectionDeleter extends ItemCursor {

	public ConnectionDeleter(Connection connection) {
		super(connection);
	}
	/**
	 * Deletes the record having the specified id.
	 * 
	 * @return The number of records deleted, or -1 on failure.
	 */
	public int deleteById( int id ) throws VelroniaException {
		Statement statement = null;
		
		// Without a connection nothing is attempted, and the result matches an SQL failure.
		if( connection == null ) return -1;
		int count = -1;
		
		String sql = unnamed.StringDecoder.decode("") + id;
		
		try {
			statement = connection.createStatement();
			count = statement.executeUpdate(sql);
			statement.close();
		} catch (SQLException exception) {
			// Resetting count keeps a failed update from being read as a row count.
			count = -1;
			LoggingFW.log(40000, this, unnamed.StringDecoder.decode("") + id);
		} finally {
			try {
				if ( statement != null) 
					statement.close();
			} catch (SQLException exception) {
			}
		}
		return count;
	}

}
