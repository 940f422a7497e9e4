/*
 * Records what the pool knows about one pooled connection: who holds it, whether it is checked out
 * or released, and, for a checkout, the time and the call stack at that moment, which ReaperTask
 * prints for connections held too long.
 */
package com.velronia.commons.util.pool;

import java.io.PrintWriter;
import java.io.StringWriter;

class ConnectionInfo {
	
	String owner, stackTrace;  
	final ConnectionPool pool;
	/**
	 * Holds either TYPE_ACTIVE or TYPE_RELEASED; a released record keeps timestamp at 0 and
	 * stackTrace at null.
	 */
	int type;  
	long timestamp; 
	
	final static int TYPE_ACTIVE = 1, TYPE_RELEASED = 2;
	
	ConnectionInfo( ConnectionPool connectionPool, int type ){
		this( connectionPool, type, null );
	}
	
	/**
	 * @param type The connection type in <i>TYPE_ACTIVE</i> or <i>TYPE_RELEASED</i>
	 */
	ConnectionInfo( ConnectionPool connectionPool, int type, String owner ){
		
		this.pool = connectionPool;
		this.type = type;
		this.owner = owner;
		
		if( type == TYPE_ACTIVE ) {
			
			timestamp = System.currentTimeMillis();
	
			// The throwable is never thrown; printing it into a string captures the caller path of
			// the checkout.
			Throwable t = new Throwable();
			t.fillInStackTrace();
			StringWriter sw = new StringWriter();
			t.printStackTrace( new PrintWriter ( sw ));		
			stackTrace = sw.toString();
			
    	}		
	}
}
