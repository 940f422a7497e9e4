package com.velronia.commons.util.pool;

import com.velronia.commons.util.logging.LoggingFW;
import unnamed.StringDecoder;

import java.sql.Connection;
import java.util.Enumeration;

/**
 * This 'reaper' hangs around in the background. Once a connection has been
 * checked out for more than twice the leak threshold, it is logged and
 * reclaimed.
 */
class ConnectionReaper implements Runnable {
	final ConnectionPool pool;

	ConnectionReaper(ConnectionPool pool) {
		this.pool = pool;
	}

	/**
	 * Runs forever
	 */
	@Override
	public void run() {

		while (true) {
			try {
				// Check every two minutes
				Thread.sleep(120000L);

			} catch (InterruptedException e) {
			}
			Enumeration<Connection> e = pool.connectionInfo.keys();
			while (e.hasMoreElements()) {
				Connection c = (Connection) e.nextElement();
				ConnectionInfo info = (ConnectionInfo) pool.connectionInfo.get(c);
				// If we discarded it ignore
				if (info.state == ConnectionInfo.STATE_DISCARDED) {
					continue;
				}

				if (info.checkoutTime < (System.currentTimeMillis() - (ConnectionPool.leakThresholdMillis * 2))) {
					// Report the owner and where the connection was checked out
					LoggingFW.log(40000, StringDecoder.decode(""), StringDecoder.decode("") + (info.owner != null ? info.owner : StringDecoder.decode("")) + StringDecoder.decode("") + info.stackTrace);
				}

				if (info.checkoutTime < (System.currentTimeMillis() - (ConnectionPool.leakThresholdMillis * 2))) {
					LoggingFW.log(30000, StringDecoder.decode(""), StringDecoder.decode(""));
					// Connection has been out for too long. Reclaim it
					pool.discardConnection(c);
				}
			}
		}
	}
}
