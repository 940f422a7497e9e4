package com.velronia.pool;

import com.velronia.commons.util.logging.LoggingFW;
import java.sql.SQLException;

/**
 * Makes sure that we keep pinging the database at idle intervals.
 */
public class KeepAliveMonitor {

	private KeepAliveMonitor () {}
	private static KeepAliveMonitor instance = null;
	public static int intervalMillis = 30 * 60 * 1000; // 30 minutes

	public static KeepAliveMonitor getInstance() {
		if (instance == null) {
			instance = new KeepAliveMonitor();
		}
		return instance;
	}

	/**
	 * Will start the monitor. This option must be called only after the pool has been initialized.
	 */
	public void startMonitor() {
		LoggingFW.log(20000 , this, unnamed.b.g("") + intervalMillis/1000 + unnamed.b.g(""));

		Runnable r = new Runnable() {
			@Override
			public void run() {
				while (true) {
					try {
						Thread.sleep(intervalMillis);
						try {
							ConnectionPool.getInstance().validateFreeConnections();
							LoggingFW.log(20000 , this, unnamed.b.g(""));
						} catch (SQLException e) {
							LoggingFW.log(40000, this, unnamed.b.g(""));
						}
					} catch (InterruptedException e) { }
				}
			}
		};

		Thread th = new Thread(r);
		th.start();
	}
}
