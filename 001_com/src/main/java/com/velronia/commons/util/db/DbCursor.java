/*
 * Base class for cursors over a JDBC connection: subclasses supply execute, next2, reset and
 * close, while queryInt and update run one-off statements on the shared connection field. Each
 * helper wraps SQLException in VelroniaException and closes its Statement in a finally block. The
 * no-arg constructor leaves connection null and sets ownsConnection true; the Connection
 * constructor stores the caller's connection and sets it false.
 */
package com.velronia.commons.util.db;

import com.velronia.commons.exception.VelroniaException;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public abstract class DbCursor {
	protected String name;
	protected int count;
	protected int position;
	protected Connection connection;
	protected boolean ready;
	protected boolean done;
	protected boolean ownsConnection;
	protected static String separator = null;
	protected int index;
	protected int limit;
	protected static String defaultSuffix = null;
	protected static String defaultPrefix = null;

	/**
	 * The connection stays null here, so a subclass must assign it before queryInt or update is
	 * called.
	 */
	public DbCursor() {
		ready = false;
		done = false;
		connection = null;
		ownsConnection = true;
	}

	public DbCursor(Connection co) {
		ready = false;
		done = false;
		connection = co;
		ownsConnection = false;
	}

	public abstract boolean next2() throws Exception;

	/**
	 * @return the done
	 */
	public boolean isDone() {
		return done;
	}

	public abstract boolean execute() throws Exception;

	public abstract void reset() throws Exception;

	/**
	 * Run the query and return the first column of the first row, or 0 if
	 * the query returns no rows.
	 *
	 * @param prefix
	 * @param suffix
	 * @return result of the query
	 * @throws VelroniaException
	 */
	public int queryInt(String prefix, String suffix)
			throws VelroniaException {
		// Stays 0 when the query returns no row.
		int result = 0;
		Statement stmt = null;
		ResultSet rs;
		String sql;

		sql = unnamed.I.C("") + prefix + unnamed.I.C("") + suffix;
		try {
			stmt = connection.createStatement();
			if ((rs = stmt.executeQuery(sql)).next())
				result = rs.getInt(1);
		} catch (SQLException se) {
			throw new VelroniaException(se.getMessage(), se);
		} finally {
			// Close failures are swallowed so that they cannot replace the result or the already
			// wrapped exception.
			try {
				if (stmt != null)
					stmt.close();
			} catch (SQLException e) {
			}
		}

		return result;
	}

	public int update(String sql) throws VelroniaException {
		Statement stmt = null;

		// A null statement never reaches the database and reports 0 affected rows.
		if (sql == null) {
			return 0;
		}

		int retVal = 0;
		try {
			stmt = connection.createStatement();
			retVal = stmt.executeUpdate(sql);
		} catch (SQLException se) {
			throw new VelroniaException(se.getMessage(), se);
		} finally {
			try {
				if (stmt != null)
					stmt.close();
			} catch (SQLException e) {
			}
		}
		return retVal;

	}

	public abstract void close();

	/**
	 * @return the ready
	 */
	public boolean isReady() {
		return ready;
	}
}
