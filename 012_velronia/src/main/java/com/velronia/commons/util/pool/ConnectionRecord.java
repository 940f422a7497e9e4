package com.velronia.commons.util.pool;

import java.io.PrintWriter;
import java.io.StringWriter;

/** This class is stored as an entry in a hash table, which keeps
 * relevant information about active and inactive connections.
 */ 
final class ConnectionRecord {
	/**
	 * Whether the connection is checked out (1) or checked in (2).
	 */
	
	int status;
	
	/**
	 * The time this connection was checked out.
	 */
	long timestamp;
	
	/**
	 * Additional parameters passed into the getConnection() method. Useful for debugging
	 */
	String parameters;
	
	/**
	 * Stack trace of the code that checked out this connection.
	 */
	String stackTrace;
	
	/**
	 * Builds a record containing necessary elements to be stored in a hashtable. If connection
	 * is checked in (2) that timestamp variable is not set. 
	 */
	ConnectionRecord( ConnectionPool pool, int status ){
		// Ignores the status argument: always a check-in record, with timestamp 0 and stackTrace
		// null.
		this( pool, 2, null );	// 2 = check in
	}
	/** 
	 * Builds a new record to be added for a connection. 
	 */
	ConnectionRecord( ConnectionPool pool, int status, String parameters ){
		super();
		
		this.status = status;
		this.parameters = parameters;
		
		if( status == 1 ){ // Check out
			this.timestamp = System.currentTimeMillis();
		
			// The new Throwable captures the call chain that checked the connection out, for leak
			// reports.
			Throwable t = new Throwable();
			t.fillInStackTrace(); 
			
			StringWriter st = new StringWriter();
			t.printStackTrace( new PrintWriter( st ));
			this.stackTrace = st.toString();
		}
	}

}
