/*
 * Holds the bookkeeping for one pooled connection: whether it is checked out or discarded, who
 * took it, when, and the call stack at checkout, which the reaper reads to report and reclaim
 * long-held connections.
 */
package com.velronia.commons.util.pool;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Miscellaneous information about a connection
 */
class ConnectionInfo {
	int state;
	String owner;
	String stackTrace;

	static final int STATE_CHECKED_OUT = 1;
	static final int STATE_DISCARDED = 2;

	long checkoutTime;

	final ConnectionPool pool;

	ConnectionInfo(ConnectionPool pool, int state) {
		this(pool, state, null);
	}

	ConnectionInfo(ConnectionPool pool, int state, String owner) {
		this.pool = pool;
		this.state = state;
		this.owner = owner;
		// Only a checkout stamps the time and stack, so discarded entries keep checkoutTime 0 and
		// a null stackTrace.
		if (state == STATE_CHECKED_OUT) {
			checkoutTime = System.currentTimeMillis();

			Throwable t = new Throwable();
			t.fillInStackTrace();
			StringWriter sw = new StringWriter();
			t.printStackTrace(new PrintWriter(sw));

			// Take a snapshot of the stack state for later
			stackTrace = sw.toString();
		}
	}

}
