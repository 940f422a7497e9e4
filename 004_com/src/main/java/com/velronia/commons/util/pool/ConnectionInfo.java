/*
 * Records one acquire or release event for a pooled connection; ConnectionPool keeps the latest
 * one per connection, and its reaper checks acquired ones by timestamp.
 */
package com.velronia.commons.util.pool;

import java.io.PrintWriter;
import java.io.StringWriter;

class ConnectionInfo {
	static final int ACQUIRED = 1;
	final ConnectionPool owner;
	static final int RELEASED = 2;
	long timestamp;
	int kind;
	String label;
	String stackTrace;

	ConnectionInfo(ConnectionPool pool, int kind) {
		this(pool, kind, null);
	}

	ConnectionInfo(ConnectionPool pool, int kind, String label) {
		this.owner = pool;
		this.kind = kind;
		this.label = label; 
		// Only acquisitions get a time and stack, so released entries keep timestamp 0 and a null
		// trace.
		if (kind == ACQUIRED) {
			timestamp = System.currentTimeMillis();
			Throwable t = new Throwable();
			t.fillInStackTrace();
			StringWriter sw = new StringWriter();
			PrintWriter p = new PrintWriter(sw);
			t.printStackTrace(p);
			stackTrace = sw.toString();
		}

	}

}
