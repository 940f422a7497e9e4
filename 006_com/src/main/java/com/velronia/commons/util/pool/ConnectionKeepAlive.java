package com.velronia.commons.util.pool;

import com.velronia.commons.util.logging.LoggingFW;
import unnamed.StringDecoder;

import java.sql.SQLException;

/**
 * This class periodically validates the idle connections of the connection
 * pool by running its validation query in a background thread.
 */
public class ConnectionKeepAlive {

	private static ConnectionKeepAlive instance = null;

	/**
	 * Interval between two checks, in milliseconds.
	 */
	public static int intervalMillis = 30 * 60 * 1000;

	public static ConnectionKeepAlive getInstance() {
		if (instance == null) {
			instance = new ConnectionKeepAlive();
		}
		return instance;
	}

	private ConnectionKeepAlive() {
	}
	
	public void startMonitor() {
		LoggingFW.log(20000,
				this,
				StringDecoder.decode("") + (intervalMillis / 1000) + StringDecoder.decode(""));

		Runnable r = new Runnable() {
			@Override
			public void run() {
				while (true) {					
					try {
						Thread.sleep(intervalMillis);
						try {
							ConnectionPool.getInstance().validateIdleConnections();
							LoggingFW.log(20000, this, StringDecoder.decode(""));
						} catch (SQLException e) {
							LoggingFW.log(40000, this, StringDecoder.decode(""));
						}
					} catch (InterruptedException ie) {
					}

				}
			}
		};

		new Thread(r).start();
	}
}
