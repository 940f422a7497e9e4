/*
 * Holds the state shared by cursors over query results and leaves moving, reloading and closing to
 * subclasses; both constructors start with closed and open false and differ only in connection and
 * standalone.
 */
package com.velronia.sradef.db;

import java.sql.Connection;

public abstract class AbstractDomainCursor {

	protected boolean			closed, open;
	protected Connection 		connection;
	protected int				mode;
	protected int				size, pageSize, position;
	protected boolean			standalone; 
	protected String			query;
	/**
	 * Static, so all cursor instances share one default schema, catalog and last error.
	 */
	protected static String		defaultSchema=null, defaultCatalog=null;
	protected static String		lastError = null;
	

	public AbstractDomainCursor() {
		connection = null;
		standalone = true;
		closed = false;
		open = false;
	}

	public AbstractDomainCursor(Connection conn) {
		connection = conn;
		standalone = false;
		closed = false;
		open = false;
	}

	public boolean isClosed() { return closed; }
	public boolean isOpen() { return open; }

	public abstract void reload();
	public abstract boolean moveFirst() throws Exception;
	public abstract boolean moveNext() throws Exception;
	public abstract void close() throws Exception;
}
