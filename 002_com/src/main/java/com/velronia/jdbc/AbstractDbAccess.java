/*
 * Holds a JDBC connection and offers two one-shot helpers on it. One is a count query that reads
 * the first column of the first row, and the other is an update that returns the affected row
 * count. Each helper opens its own Statement, closes it in a finally block, and turns any
 * SQLException into an ErrorCodeException. Subclasses supply open, moveNext, hasMoreRows and
 * close, and share the protected fields for SQL text, row limits and flags.
 */
package com.velronia.jdbc;

import com.velronia.crypto.ErrorCodeException;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public abstract class AbstractDbAccess {

	/**
	 * Builds the query by joining fixed text, sqlSelect and addOn. It returns 0 when the result
	 * set has no row, and otherwise the first column read as an int.
	 */
	public int executeCount(String sqlSelect, String addOn) throws ErrorCodeException{
		Statement statement = null;
		int count = 0;
		try {
			statement = connection.createStatement();
			ResultSet resultSet = statement.executeQuery(unnamed.b.g("") + sqlSelect + unnamed.b.g("") + addOn);
			if (resultSet.next()) {
				count = resultSet.getInt(1);
			}
		} catch (SQLException se) {
			throw new ErrorCodeException(se.getMessage(), se);
		} finally {
			// A failure while closing is swallowed so it cannot replace the returned count or the
			// exception already being thrown.
			try{
				if (statement != null)
					statement.close();
			} catch (SQLException e1) {
				// ignore lower level failure
			}

		}
		return count;
	}


	public int executeUpdate2(String sqlUpdate) throws ErrorCodeException {
		
		// A null statement is treated as nothing to run, so 0 rows are reported without touching
		// the connection.
		if(sqlUpdate == null) {
			return 0;
		}
		
		Statement statement = null;
		try {

			try {
				statement = connection.createStatement();
				return statement.executeUpdate(sqlUpdate);
			} catch (SQLException se) {
				throw new ErrorCodeException(se.getMessage(), se);
			} 

		} finally {
			try{
				if (statement != null) {
					statement.close();
				}
			} catch (SQLException e1) {
				// ignore lower level failure
			}
		}

		
	}
		
	public abstract void close();
	
	
	/**
	 * A caller-supplied connection sets autoClose to false, while the no-argument constructor
	 * below leaves connection null and sets autoClose to true.
	 */
	public AbstractDbAccess(Connection connection) {
		this.connection = connection;
		this.autoClose = false;
		this.readOnly = false;
		valid = false;
	}

	public AbstractDbAccess() {
		this.connection = null;
		this.autoClose = true;
		this.readOnly = false;
		valid = false;
	}



	protected boolean valid;
	protected boolean readOnly;
	protected boolean autoClose;

	public boolean isReadOnly() {
		return readOnly;
	}
	public boolean isValid() {
		return valid;
	}	
	
	protected static String defaultUser = null;
	protected static String defaultPassword = null;
		
	protected Connection connection;
	protected static String cachedMessage = null;
	protected String sqlText;

	protected int fetchSize;
	protected int maxRows;
	protected int updateCount;
	
	protected int rowIndex;
	
	public abstract void open() throws Exception;
	public abstract boolean moveNext() throws Exception;
	public abstract boolean hasMoreRows() throws Exception;
	
}
