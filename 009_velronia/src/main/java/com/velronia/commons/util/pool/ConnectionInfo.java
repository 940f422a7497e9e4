package com.velronia.commons.util.pool;

import java.io.PrintWriter;
import java.io.StringWriter;

final class ConnectionInfo {

	long since; // Timestamp when the connection was taken.
	String trace; // If the connection is in use, then this value provides stack trace indicating where the connected object was requested from
	int state; // State of the connection - 1 when taken, 2 when returned
	String parameters;

	/**
	 * Only state 1 records since and trace; otherwise since stays 0 and trace stays null.
	 */
	ConnectionInfo( ConnectionPool pool, int state, String parameters ) {
		this.state = state;
		this.parameters = parameters;
		if ( state == 1 ) {
			since = System.currentTimeMillis();
			// Captures the caller's stack at checkout, which the leak detector prints.
			Throwable t = new Throwable(); // Solely used to get the stack trace.
			t.fillInStackTrace();
			StringWriter sw = new StringWriter();
			t.printStackTrace( new PrintWriter( sw ) );
			trace = sw.toString();
		}
	}

	// Always records the returned state, whatever state is passed.
	ConnectionInfo( ConnectionPool pool, int state ) {
		this( pool, 2, null );
	}
}
