/*
 * Abstract base for database work units whose subclasses supply load, save, reset and execute. The
 * base stores a connection, retry, timeout, name and row-count fields, and active and done flags
 * that both start false and that isActive and isDone report.
 */
package com.velronia.sradef.db;

/**
 * Base class for database tasks that keep active and done flags.
 */

public abstract class DbTask {

	protected boolean active, done;
	protected int retries;
	protected int timeout;
	protected java.sql.Connection connection;
	/**
	 * True only through the no-argument constructor, which leaves connection null; the other
	 * constructor marks the passed connection as not owned.
	 */
	protected boolean ownsConnection;
	protected String name;
	protected int rowTotal;
	protected int maxRows;

	protected static String schemaName = null;
	protected static String querySuffix;
	protected static String queryPrefix;

	static {
		queryPrefix = null;
		querySuffix = null;
	}

	public DbTask() {
		connection = null;
		ownsConnection = true;
		active = false;
		done = false;
	}

	public DbTask( java.sql.Connection connection ) {
		this.connection = connection;
		ownsConnection = false;
		active = false;
		done = false;
	}

	public boolean isActive() {
		return active;
	}

	public boolean isDone() {
		return done;
	}

	public abstract boolean load() throws Exception;

	public abstract boolean save() throws Exception;

	public abstract void reset() throws Exception;

	public abstract void execute();
}
