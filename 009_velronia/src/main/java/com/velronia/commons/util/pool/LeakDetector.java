/*
 * Runs on a thread the pool starts, waking every two minutes to scan the pool's inUse table; a
 * connection still marked taken past twice leakTimeoutMillis is logged with its checkout stack
 * trace and released, which records it as returned so later scans skip it.
 */
package com.velronia.commons.util.pool;

import com.velronia.commons.util.logging.LoggingFW;
import java.sql.Connection;
import java.util.Enumeration;

final class LeakDetector implements Runnable {

	private ConnectionPool pool;

	LeakDetector( ConnectionPool pool ) {
		this.pool = pool;
	}

	public final void run() {
		while ( true ) {
			try { // Sleep for 120 seconds
				Thread.sleep( 120000 );
			} catch ( InterruptedException e ) {
			}
			Enumeration keys = pool.inUse.keys(); // Enumerate the tracked connections
			Connection key;
			ConnectionInfo info;
			while ( keys.hasMoreElements() ) {
				key = (Connection)keys.nextElement(); // Check the usage time of each connection
				info = (ConnectionInfo)pool.inUse.get( key );
				if ( info.state != 2 ) { // Skip connections that were already returned
					// The shift doubles the limit: with the initial 30 minutes, a connection taken
					// more than 60 minutes ago counts as leaked.
					if ( info.since < System.currentTimeMillis() - ( ConnectionPool.leakTimeoutMillis << 1 ) ) {
						LoggingFW.log( 40000, "LEAK_DETECTOR", "DB Connection leak encountered. Parameters = " + ( info.parameters == null ? "Not provided" : info.parameters ) + "\n\nStack trace = \n\n" + info.trace );
					}
					if ( info.since < System.currentTimeMillis() - ( ConnectionPool.leakTimeoutMillis << 1 ) ) {
						LoggingFW.log( 30000, "LEAK_DETECTOR", "Forcefully returning a connection back to the pool." );
						pool.release( key );
					}
				}
			}
		}
	}
}
