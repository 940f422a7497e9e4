package com.velronia.commons.util.d;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * An entry that goes into the collection to keep records of the leaks. For an acquired
 * connection it remembers when and from where it was handed out.
 *  
 */
final class ConnectionRecord {

	/**
	 * Only acquired records (state 1) get a stack trace and timestamp; released records keep null
	 * and 0.
	 */
	String stackTrace;
	String params;
	long timestamp;
	int state;

	ConnectionRecord( ConnectionPool pool, int state, String params) {
		this.state  = state;
		this.params = params;

		// 1 = acquired
		if ( state == 1) {

			this.timestamp = System.currentTimeMillis();

			// The throwable is never thrown; its printed stack trace records the acquiring caller,
			// for the leak report.
			Throwable t=new Throwable();
			t.fillInStackTrace();
			StringWriter sw=new StringWriter();
			t.printStackTrace(new PrintWriter(sw));
			stackTrace = sw.toString();
			
		}
	}

	// Always creates a released (2) record; the given state is not used
	ConnectionRecord( ConnectionPool pool, int state) {
		this( pool, 2, null);
	}
}
