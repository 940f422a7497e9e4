package com.velronia.commons.util.watchdog;

import com.velronia.commons.util.logging.LoggingFW;

import unnamed.StringDecoder;

class WatchdogWorker implements Runnable {

	final Watchdog watchdog;

	/**
	 * Constructor.
	 */
	WatchdogWorker(Watchdog watchdog) {
		super();
		this.watchdog = watchdog;
	}

	public void run() {

		while (true) {

			// Set next expected invocation
			watchdog.nextCheckTime = System.currentTimeMillis() + Watchdog.intervalMillis;
			try {
				Thread.sleep(Watchdog.intervalMillis);
			} catch (InterruptedException e) {
				// Ignore
			}

			// If monitoring paused, do not proceed
			if (watchdog.paused) {
				LoggingFW.log(20000, this, StringDecoder.decode(""));
				continue;
			}

			// Set the check start time
			watchdog.lastCheckStart = System.currentTimeMillis();

			// Execute the scheduled tasks
			watchdog.runAll(false);

			// Set the duration
			watchdog.lastDuration = System.currentTimeMillis() - watchdog.lastCheckStart;

			// Replace if we have seen longer run
			if (watchdog.lastDuration > watchdog.longestRun) {
				watchdog.longestRun = watchdog.lastDuration;
				watchdog.longestRunStart = watchdog.lastCheckStart;
			}
		}
	}

}
