package com.velronia.commons.util.pool;

import com.velronia.commons.util.logging.LoggingFW;
import java.sql.Connection;
import java.util.Enumeration;

/** Class to see if any of the connections are not checked back in the
 * connection pool.
 */
final class LeakDetector implements Runnable {

	private ConnectionPool pool;
	
	LeakDetector( ConnectionPool pool ){
		this.pool = pool;
	}
	
	@Override
	public final void run(){
		
		Connection aConnection;
		ConnectionRecord aConnectionRecord;
		Enumeration theConnections;
				
		// Runs forever; an interrupt only cuts one sleep short.
		while( true ){
			try{
				// 1000 * 60 * 2 = 120,000 ms between scans.
				Thread.sleep( 1000 * 60 * 2 );	// Run every two minutes
			}catch( InterruptedException e ){
				// No big deal
			}
						
			// Only connections checked out at least once have a record here.
			theConnections = this.pool.connectionInfo.keys();
			while (theConnections.hasMoreElements()) {
				aConnection = (Connection) theConnections.nextElement();
				aConnectionRecord = (ConnectionRecord) this.pool.connectionInfo.get(aConnection);
				if( aConnectionRecord.status == 2){
					// Connection has been checked in
					continue;
				}
				
				// At this point, the status MUST BE 1, which mean the connection has been checked out.
				
				if( aConnectionRecord.timestamp < System.currentTimeMillis() - (ConnectionPool.leakTimeoutMs << 1 )){					
					LoggingFW.log(40000, "LEAK_DETECTOR", "DB Connection leak encountered. Parameters = " + (aConnectionRecord.parameters == null ? "Not provided" : aConnectionRecord.parameters) + "\n\nStack trace = \n\n" + aConnectionRecord.stackTrace);
				}
				
				if( aConnectionRecord.timestamp < System.currentTimeMillis() - (ConnectionPool.leakTimeoutMs << 1 )){
					LoggingFW.log(30000, "LEAK_DETECTOR", "Forcefully returning a connection back to the pool.");
					// Writes a status 2 record, so the same connection is not reported again on
					// the next scan.
					this.pool.releaseConnection(aConnection);
				}
			}
			

		}
	}
	
}
