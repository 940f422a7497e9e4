package com.velronia.commons.util;

import com.velronia.commons.util.logging.LoggingFW;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Records checkpoints with the time spent since the previous checkpoint and
 * writes a report of them to the log.
 */
public class PerformanceTracker {
	private static final String TAG = "PerformanceTracker";
	private long startTime;
	private String label;
	private List<Checkpoint> entries = new ArrayList<Checkpoint>();

	/**
	 * Writes accumulated entries to the log
	 */
	public void printReport() {
		LoggingFW.log(10000, TAG, unnamed.F.c("") + label + unnamed.F.c(""));
		try {
			for (String msg : getReport()) {
				LoggingFW.log(10000, TAG, msg);
			}
		} catch (Throwable th) {
			LoggingFW.log(40000, TAG, unnamed.F.c("") + th.getMessage());
		}
		LoggingFW.log(10000, TAG, unnamed.F.c("") + label + unnamed.F.c(""));
	}

	/**
	 * Saves current checkpoint; label is something readable, so that it can be
	 * matched with code.
	 */
	public void checkpoint(String label) {
		entries.add(new Checkpoint(this, startTime, label));
		startTime = System.currentTimeMillis();
	}

	/**
	 * Returns a sorted list of report items with the longest elapsed time first
	 */
	public List<String> getReport() {
		List<Checkpoint> origValues = new ArrayList<Checkpoint>();
		origValues.addAll(entries);
		Collections.sort(origValues);

		List<String> retValues = new ArrayList<String>();
		for (Checkpoint entry : origValues) {
			retValues.add(entry.toString());
		}

		return retValues;
	}

	/**
	 * Constructor - Accepts and stores the label
	 */
	public PerformanceTracker(String label) {
		startTime = System.currentTimeMillis();
		this.label = label;
	}

	/**
	 * Returns the string form of each entry in the order the checkpoints were
	 * recorded.
	 */
	public List<String> getEntries() {
		List<String> entries = new ArrayList<String>();
		for (Checkpoint entry : this.entries) {
			entries.add(entry.toString());
		}
		return entries;
	}
}
