/*
 * Records one connection checkout for ConnectionPool as a state code and optional label. Only
 * in-use checkouts also capture the acquisition time and the caller's stack trace; any other state
 * leaves acquiredAt at zero and stackTrace null.
 */
package com.velronia.pool;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Used for holding information about a connection - time of checkout
 * and who checked it out.
 */
class Checkout {
	long acquiredAt;
	int state;
	final ConnectionPool pool;
	String label;
	String stackTrace;

	static final int STATE_IN_USE = 1;
	static final int STATE_DISCARDED = 2;

	Checkout(ConnectionPool pool, int state, String label) {
		this.pool = pool;
		this.state = state;
		this.label = label;
		if (state == STATE_IN_USE) {
			acquiredAt = System.currentTimeMillis();
			// A new Throwable captures the stack of whoever builds this record, and it is printed
			// into a string so the borrower can be reported later.
			Throwable t = new Throwable();
			t.fillInStackTrace();
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			t.printStackTrace(pw);
			stackTrace = sw.toString();
		}
	}

	Checkout(ConnectionPool pool, int state) {
		this(pool, state, null);
	}
}
