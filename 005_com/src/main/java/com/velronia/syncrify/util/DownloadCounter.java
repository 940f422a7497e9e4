package com.velronia.syncrify.util;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.AppConfig;

import java.util.Hashtable;

public class DownloadCounter {
	private static DownloadCounter instance = null;

	private static final String LOG_SOURCE = "DownloadWatcher";

	/**
	 * Download count per file name.
	 */
	private Hashtable<String, Integer> counters = new Hashtable<String, Integer>();

	private DownloadCounter() {
		// do nothing
	}

	public static DownloadCounter getInstance() {
		if( instance == null ) {
			instance = new DownloadCounter();
		}
		return instance;
	}

	public Hashtable<String, Integer> getCounters() {
		return counters;
	}

	public int increment(String fileName) {
		Integer c = counters.get(fileName);

		// First time after a reset, initialize the counter and return with 1
		if( c == null ) {
			LoggingFW.log(10000, LOG_SOURCE, unnamed.F.c("") + fileName + unnamed.F.c(""));
			counters.put(fileName, new Integer(1));
			return 1;
		}

		// Increment the counter
		int temp = c.intValue() + 1;
		LoggingFW.log(10000, LOG_SOURCE, unnamed.F.c("") + fileName + unnamed.F.c("") + temp);
		counters.put(fileName, new Integer(temp));
		return temp;
	}

	public int decrement(String fileName) {
		Integer c = counters.get(fileName);

		// Nothing counted for this file, stay at 0
		if( c == null || c.intValue() <= 0) {
			LoggingFW.log(10000, LOG_SOURCE, unnamed.F.c("") + fileName + unnamed.F.c(""));
			return 0;
		}

		// Decrement the counter
		int temp = c.intValue() - 1;
		LoggingFW.log(10000, LOG_SOURCE, unnamed.F.c("") + fileName + unnamed.F.c("") + temp);
		counters.put(fileName, new Integer(temp));
		return temp;
	}


	/**
	 * Returns true if the download count of the file has reached the configured threshold.
	 * @param fileName
	 */
	public boolean isThresholdReached(String fileName) {
		Integer c = counters.get(fileName);

		// Nothing counted for this file
		if( c == null || c.intValue() <= 0) {
			return false;
		}

		int dirtyThreshold = AppConfig.getInstance().getIntValue(unnamed.F.c(""), 10);

		if( c.intValue() >= dirtyThreshold ) {
			return true;
		}

		// Threshold not reached yet
		return false;
	}
}
