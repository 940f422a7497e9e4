package com.velronia.commons.util.maintenance;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * ConnectionState:
 * 
 * State of a connection that has been borrowed from or returned to the pool.
 */
class ConnectionState {
	/**
	 * When a connection is issued from the ConnectionPool, its state
	 * is changes to STATE_BORROWED.
	 */
	static final int STATE_BORROWED = 1;

	/**
	 * When a connection is returned back to the pool, its state is 
	 * changed to STATE_RETURNED.
	 */
	static final int STATE_RETURNED = 2;
	
	/**
	 * Parent pool
	 */
	final ConnectionPool pool;
	
	/** 
	 * State of the connection
	 */
	int state;

	/**
	 * Time at which this connection was borrowed
	 */
	long lastUsed;

	/**
	 * Label based on what is the connection being borrowed
	 */
	String label;

	/**
	 * Stack trace showing where the connection was borrowed...
	 */
	String stackTrace;
	
	/**
	 * Creates an instance of the connection state object
	 * @param pool Source pool
	 * @param state Current state - either BORROWED or RETURNED
	 */
	ConnectionState(ConnectionPool pool, int state) {
		this(pool, state, null);
	}

	/**
	 * Creates an instance of the connection state object and allows the 
	 * creator to specify the current selected label that it is using the 
	 * database connection for.
	 * @param pool Source pool
	 * @param state Current state - either BORROWED or RETURNED
	 * @param label Label for the borrowed connection
	 */
	ConnectionState(ConnectionPool pool, int state, String label) {
		this.pool = pool;
		this.state = state;
		this.label = label;
		if (state == STATE_BORROWED) {
			lastUsed = System.currentTimeMillis();

			final Throwable t = new Throwable();
			t.fillInStackTrace();

			StringWriter sw = new StringWriter();
		    t.printStackTrace(new PrintWriter(sw));

		    stackTrace = sw.toString();
			
		}
	}	
}
