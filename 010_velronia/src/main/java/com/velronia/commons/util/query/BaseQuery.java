/*
 * Abstract base for JDBC query helpers. It holds a connection and cursor-state flags, and it
 * declares the navigation and print operations that subclasses must supply. It also offers two
 * concrete helpers, each running one SQL statement on the held connection. Both helpers open a
 * Statement, wrap any SQLException in a VelroniaException, and close the Statement in a finally
 * block that ignores close errors.
 */
package com.velronia.commons.util.query;

import com.velronia.commons.exception.VelroniaException;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public abstract class BaseQuery {
	protected static String defaultName = null;
	
	protected Connection connection = null;
	/**
	 * Only the connection-taking constructor sets this to false, which marks the connection as
	 * supplied by the caller.
	 */
	protected boolean ownsConnection = true;
	protected boolean closed = false;
	protected boolean done = false;
	protected String lastSql;
	protected static String lastLabel = null;
	protected static String lastError = null;
	protected int count;

	protected int fetchSize;
	protected int maxRows;
	protected int timeout;
	
	public BaseQuery() {
	}
	
	public BaseQuery(Connection conn) {
		connection = conn;
		ownsConnection = false;
	}
	
	public abstract void moveToLast() throws Exception;

	public abstract boolean moveToPrevious() throws Exception;

	public abstract boolean moveToNext() throws Exception;

	public abstract void print();

	public boolean isClosed() {
		return closed;
	}

	public boolean isDone() {
		return done;
	}

	public int queryInt(String name, String sql) throws VelroniaException {
		Statement statement = null;

		// The query text is built from both arguments
		name = ""  +name + "" + sql;
		// Stays 0 when the query returns no row, so an empty result reads the same as a real zero
		// in column 1.
		int value = 0;
		try {
			statement = connection.createStatement();
			ResultSet rst = statement.executeQuery(name);
			if (rst.next()) {
				value = rst.getInt(1);
			}
		} catch (SQLException e) {
			throw new VelroniaException(e.getMessage(), e);
		} finally {
			try {
				if (statement != null) {
					statement.close();
				}
			} catch (SQLException e) {
			}
		}
		return value;
	}
	

	public int executeUpdate2(String sql)
			throws VelroniaException {
		Statement statement = null;
		// A null statement returns 0 without touching the connection.
		if (sql == null) {
			return 0;
		}

		int count = 0;
		try {
			statement = connection.createStatement();

			count = statement.executeUpdate(sql);
		} catch (SQLException e) {
			throw new VelroniaException(e.getMessage(), e);
		} finally {
			try {
				if (statement != null) {
					statement.close();
				}
			} catch (SQLException e) {
			}
		}
		return count;
	}
}
