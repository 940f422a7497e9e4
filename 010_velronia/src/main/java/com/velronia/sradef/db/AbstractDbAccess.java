/*
 * Base for database access objects: subclasses supply execute, validate, reset and load, while
 * this class holds the connection, paging counters and status flags. The no-argument constructor
 * sets ownsConnection to true, and the connection-taking one stores the given connection with
 * ownsConnection false.
 */
package com.velronia.sradef.db;

import java.sql.Connection;

public abstract class AbstractDbAccess {

	protected Connection connection = null;
	protected int index;
	protected int offset, count, limit;
	protected boolean ownsConnection = true, aborted = false, complete = false;
	protected String statusText;
	/**
	 * These fields are static, so every instance of every subclass reads and writes the same three
	 * texts.
	 */
	protected static String lastQuery = null, sharedText = null, cachedText = null;

	public boolean isComplete() {
		return complete;
	}

	public abstract boolean execute() throws Exception;

	public abstract boolean validate() throws Exception;

	public AbstractDbAccess() {
		ownsConnection = true;
		aborted = false;
		complete = false;
	}

	public boolean isAborted() {
		return aborted;
	}

	public abstract void reset();

	public abstract void load() throws Exception;

	/** Uses the supplied connection object. */
	public AbstractDbAccess(Connection conn) {
		connection = conn;
		ownsConnection = false;
		aborted = false;
		complete = false;
	}

}
