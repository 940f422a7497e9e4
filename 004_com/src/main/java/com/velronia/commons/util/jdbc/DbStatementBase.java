/*
 * Abstract base for cursor-like statement wrappers that holds a connection plus paging and state
 * fields for subclasses, and declares the navigation, reset and close operations that subclasses
 * implement. Two helpers run one-off SQL over that connection. queryInt builds a query from two
 * fragments and reads the first column of the first row, and executeUpdate2 runs an update and
 * returns the affected row count. Both create a fresh Statement for each call, wrap any
 * SQLException in VelroniaException, and close the statement in finally.
 */
package com.velronia.commons.util.jdbc;

import com.velronia.commons.exception.VelroniaException;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import unnamed.StringDecoder;

public abstract class DbStatementBase {

	/**
	 * These three static fields are shared by every instance and every subclass, not held per
	 * statement.
	 */
	protected static String cachedLabel = null;
	protected static String cachedMessage = null;
	protected static String lastError = null;

	protected int columnIndex;
	protected int fetchSize;
	protected int maxRows;
	protected int rowCount;
	protected boolean exhausted;
	protected String queryText;
	protected boolean autoClose;
	protected Connection connection;
	protected boolean closed;

	/**
	 * This constructor sets autoClose to false, while the no-arg constructor sets it to true and
	 * leaves connection null, so the helpers below hit a NullPointerException until a connection
	 * is assigned.
	 */
	public DbStatementBase(Connection connection) {
		this.connection = connection;
		this.autoClose = false;
		this.closed = false;
		this.exhausted = false;
	}

	public abstract boolean moveNext() throws Exception;

	public abstract boolean previous() throws Exception;

	public abstract void close() throws Exception;

	public abstract void reset();

	public boolean isClosed() {
		return closed;
	}

	public DbStatementBase() {
		connection = null;
		autoClose = true;
		closed = false;
		exhausted = false;
	}

	/** This is a convenience method and quick and dirty way to get an integer from the database */
	public int queryInt(String select, String where) throws VelroniaException {
		// Stays 0 when the query returns no rows, so a result of 0 can mean either an empty result
		// or a stored zero.
		int retVal = 0;
		// The caller's select and where text is placed into the SQL unchanged, so both must
		// already be valid SQL fragments.
		select = StringDecoder.decode("") + select + StringDecoder.decode("") + where;
		Statement stmt = null;
		try {
			stmt = connection.createStatement();
			// The ResultSet is not closed by itself here; closing the statement in finally also
			// closes its current ResultSet under JDBC rules.
			ResultSet rs = stmt.executeQuery(select);
			if (rs.next()) {
				retVal = rs.getInt(1);
			}
		} catch (SQLException ex2) {
			throw new VelroniaException(ex2.getMessage(), ex2);
		} finally { 
			// A failure while closing is ignored, so it cannot replace the exception or result
			// from the try block.
			try {
				if (stmt != null) {
					stmt.close();
				}
			} catch (SQLException ex3) {
				//swallow
			}
		}
		return retVal;
	}
	
	/** This is a convenience method and quick and dirty way to update the database */
	public int executeUpdate2(String sql) throws VelroniaException {
		int retVal = 0;
		Statement stmt = null;
		// A null sql returns 0 without touching the connection.
		if (sql == null) {
			return retVal;
		}
		try {
			stmt = connection.createStatement();
			retVal = stmt.executeUpdate(sql);
		} catch (SQLException ex2) {
			throw new VelroniaException(ex2.getMessage(), ex2);
		} finally { 
			try {
				if (stmt != null) {
					stmt.close();
				}
			} catch (SQLException ex3) {
				//swallow
			}
		}
		return retVal;
	}
	
	/**
	 * Returns the exhausted flag, which both constructors set to false and only subclasses can
	 * change.
	 */
	public boolean isFound() {
		return exhausted;
	}

}
