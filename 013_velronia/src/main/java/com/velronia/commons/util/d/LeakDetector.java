package com.velronia.commons.util.d;

import com.velronia.commons.util.logging.LoggingFW;

import java.sql.Connection;
import java.util.Enumeration;

/**
 * Watches out for the connections that are leaked. A leak equals that the caller has
 * taken the connection but failed to return it back. The connection would continue to
 * be on loan unless we ever reclaim it.
 * 
 * This guy runs in its own thread, repetitively taking measurement of connections to see
 * if they were acquired more than twice the "leakTimeout" ago. If yes, it would produce an
 * error message and collect the guilty ones back to the pool.
 * 
 */
final class LeakDetector implements Runnable {

	/**
	 * C'tor
	 * @param pool ConnectionPool
	 */
	LeakDetector( ConnectionPool pool) {
		this.pool = pool;
	}

	/** The connection pool for which this leak detector was made for **/
	private ConnectionPool pool;

	/**
	 * The method that runs in the background. It would wake up every two minutes and inspect
	 * the connections to see if leaks have occurred. Leak is defined to be a connection that
	 * is on loan for a period of time longer than twice the "leakTimeout" period. More
	 * than anything it is used to reclaim the connections that leak. For the monitoring then
	 * one can always write supporting code to watch out the error messages produced by this.
	 */
	public final void run() {

		Connection temp;
		ConnectionRecord cRec;
		// 2 * 60 * 1000 = 120,000 ms between scans; an interrupt only cuts one sleep short, and
		// the loop goes on.
		long leakWatchPeriod = 2 * 60 * 1000; // Two minutes

		while ( true) {

			try {
				Thread.sleep( leakWatchPeriod);
			} catch ( InterruptedException e) {

			}

			Enumeration i = pool.records.keys();
			while( i.hasMoreElements()) {
				temp = (Connection) i.nextElement();
				cRec = (ConnectionRecord) pool.records.get( temp);
				// 2 = released
				if ( cRec.state == 2) continue ;

				// leakTimeout << 1 doubles the timeout: with the 30-minute default, a connection
				// on loan longer than 60 minutes is logged here and then released below.
				if ( cRec.timestamp < System.currentTimeMillis() - ( ConnectionPool.leakTimeout << 1)) {
					LoggingFW.log( 40000, "LEAK_DETECTOR", "DB Connection leak encountered. Parameters = "
							+ ((cRec.params == null)?"Not provided":cRec.params) + "\n\nStack trace = \n\n"
							+ cRec.stackTrace);
				}

				if ( cRec.timestamp < System.currentTimeMillis() - ( ConnectionPool.leakTimeout << 1)) {
					LoggingFW.log( 30000, "LEAK_DETECTOR", "Forcefully returning a connection back to the pool.");
					// Releasing writes a released record, so the same connection is not reported
					// again on the next scan.
					pool.releaseConnection( temp);
				}

			}
		}
	}
}
