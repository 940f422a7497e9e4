/*
 * Runs a background loop that sleeps for one interval, then pings the shared connection pool's
 * free connections and logs the result, logging an SQLException as an error. getInstance lazily
 * builds one scheduler, and startScheduler launches the loop on a new thread that never exits.
 */
package com.velronia.commons.util.maintenance;

import com.velronia.commons.util.logging.LoggingFW;

import java.sql.SQLException;

import unnamed.StringDecoder;

public class MaintenanceScheduler {

	/** CleanupInterval in millis. */
	public static int cleanupIntervalMillis = 30 * 60 * 1000;

	private static MaintenanceScheduler instance = null;

	/**
	 * Returns the shared instance.
	 * 
	 * @return the scheduler
	 */
	public static MaintenanceScheduler getInstance() {

		if (instance == null)
			instance = new MaintenanceScheduler();

		return instance;
	}

	/**
	 * Default constructor
	 */
	private MaintenanceScheduler() {
	}

	/**
	 * Starts Cleanup scheduler
	 */
	public void startScheduler() {

		// Logs the interval in whole seconds; for example, the default 1,800,000 ms is logged as
		// 1800.
		LoggingFW.log(20000, this, StringDecoder.decode("") + (cleanupIntervalMillis / 1000) + StringDecoder.decode(""));

		// Create a new runnable
		Runnable cleanup = new Runnable() {

			public void run() {

				while (true) {

					try {

						// The interval is reread on each pass, so a new value applies at the next
						// sleep; an interrupt skips that pass's ping.
						Thread.sleep(cleanupIntervalMillis);
						try {
							ConnectionPool.getSharedInstance().pingFreeConnections();
							LoggingFW.log(20000, this, StringDecoder.decode(""));
						} catch (SQLException e1) {
							LoggingFW.log(40000, this, StringDecoder.decode(""));
						}
					} catch (InterruptedException e) {
					}
				}
			}
		};

		// Spawn off a new thread
		Thread t = new Thread(cleanup);
		t.start();
	}

}
