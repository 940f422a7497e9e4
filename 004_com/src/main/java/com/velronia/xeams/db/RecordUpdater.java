package com.velronia.xeams.db;

import com.velronia.commons.util.logging.LoggingFW;

import java.sql.SQLException;

import unnamed.StringDecoder;

public class RecordUpdater extends RecordCursor2 {

	public RecordUpdater(java.sql.Connection connection) {
		super(connection);
	}

	/**
	 * Runs an update for the given id. Returns the number of affected rows,
	 * or -1 if there is no connection or the update fails.
	 */
	public int runUpdate(int id) throws com.velronia.commons.exception.VelroniaException {
		
		if (connection == null) {
			return -1;
		}
		int ret = -1;
		String query = StringDecoder.decode("") + id;
		java.sql.Statement statement = null;
		try {
			statement = connection.createStatement();
			ret = statement.executeUpdate(query);
						
			statement.close();

		} catch (java.sql.SQLException e) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + id);
		} finally {
			try {
				if (statement != null) {
					statement.close();
				}
			} catch (SQLException e) {
			}
		}
		return ret;
	}

}
