/*
 * Holds one pooled connection's state and the label of the caller that holds it. An in-use record
 * also stamps its checkout time and keeps the current call stack as text.
 */
package com.velronia.commons.util.m;

import java.io.PrintWriter;
import java.io.StringWriter;

class ConnectionInfo {
	final static int IN_USE = 1;
	final static int RETIRED = 2;
	final ConnectionPool pool;
	int state ;
	String caller;
	long checkedOutAt;
	String stackTrace;
	
	ConnectionInfo(ConnectionPool cp, int nState) {
		this(cp, nState, null);
	}
	
	ConnectionInfo(ConnectionPool cp, int nState, String clientLabel) {
		pool = cp;
		state = nState;
		caller = clientLabel;
		if (nState == IN_USE) {
			checkedOutAt = System.currentTimeMillis();
			// The Throwable is never thrown; it only captures the stack of the code that checked
			// the connection out.
			Throwable t = new Throwable();
			t.fillInStackTrace();
			StringWriter sw = new StringWriter();
			t.printStackTrace(new PrintWriter(sw));
			stackTrace = sw.toString();
		}
	}
}
