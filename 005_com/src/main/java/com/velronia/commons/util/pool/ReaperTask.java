package com.velronia.commons.util.pool;

import com.velronia.commons.util.logging.LoggingFW;

import java.sql.Connection;
import java.util.Enumeration;

import unnamed.StringDecoder;

/**
 * This thread releases connections that are held longer than twice the idle timeout
 */
class ReaperTask implements Runnable {
	
	final ConnectionPool pool;
	
	ReaperTask( ConnectionPool pool ){
		this.pool = pool;
	}
	
	
	@Override
	public void run() {

		// Checks every 2 minutes for connections that were not released in time.
		
		ReaperTask rt = null;
		ConnectionInfo conInfo = null;
		Connection connection = null;
		Enumeration enumConnection = null;
		
		while( true ){
			rt = this;
			try { Thread.sleep( ( long ) ( 2 * 60 * 1000 ) );} catch ( InterruptedException e ) {}
			
			// Loop through all tracked connections
			enumConnection = rt.pool.connectionInfo.keys();
			while( enumConnection.hasMoreElements() ){
				connection = (Connection) enumConnection.nextElement();
				conInfo = (ConnectionInfo) rt.pool.connectionInfo.get( connection );
				if( conInfo.type == ConnectionInfo.TYPE_RELEASED )
					continue;			
								
				// Held longer than twice ConnectionPool.idleTimeoutMillis: log the owner and
				// the stack trace at checkout.
				
				if( conInfo.timestamp < System.currentTimeMillis() -  2 * ConnectionPool.idleTimeoutMillis )	
		    		LoggingFW.log( 40000, 
		    					   StringDecoder.xorDecode(""),
		    					   StringDecoder.xorDecode( "" ) + (conInfo.owner == null ? StringDecoder.xorDecode("") : conInfo.owner ) + StringDecoder.xorDecode("") + conInfo.stackTrace
		    					   );
				
				
				// If connection has been timed out, and not "marked" as "released", then release it
				if( conInfo.timestamp < System.currentTimeMillis() - ( 2 * ConnectionPool.idleTimeoutMillis ) ) {
					LoggingFW.log( 30000,
								   StringDecoder.xorDecode(""),
								   StringDecoder.xorDecode("")
								   );
					rt.pool.releaseConnection( connection );
				}
			}
		}
	}
}
