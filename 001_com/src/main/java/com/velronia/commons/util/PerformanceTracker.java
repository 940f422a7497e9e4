/*
 * Measures consecutive intervals. lastTime starts at construction, and each mark stores an entry
 * spanning lastTime to now under the given label, then moves lastTime forward. For example,
 * created at t=1000, mark("a") at 1250 and mark("b") at 1300 record 250 ms and 50 ms.
 */
package com.velronia.commons.util;

import com.velronia.commons.util.logging.LoggingFW;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import unnamed.StringDecoder;

public class PerformanceTracker {

	private static final String TRACKER_NAME = "PerformanceTracker";
	
	private String label;

	private List<TrackerEntry> entries = new ArrayList<TrackerEntry>();

	private long lastTime = System.currentTimeMillis();

	public PerformanceTracker(String label) {
		this.label = label;
	}
	
	public void mark(String trackerLabel) {
		entries.add(new TrackerEntry(this, lastTime, trackerLabel));
		lastTime = System.currentTimeMillis();
	}
	
	public List<String> getEntries() {
		List<String> entryList = new ArrayList<String>();
		for (TrackerEntry entry : entries) {
			entryList.add(entry.toString());
		}
		return entryList;
	}
	
	/**
	 * Sorts a copy so that getEntries keeps mark order; TrackerEntry orders by elapsed time,
	 * longest first.
	 */
	public List<String> getSortedEntries() {
		
		List<TrackerEntry> toSort = new ArrayList<TrackerEntry>();
		toSort.addAll(entries);
		
		Collections.sort(toSort);
		
		List<String> entryList = new ArrayList<String>();
		for (TrackerEntry entry : toSort) {
			entryList.add(entry.toString());
		}
		return entryList;
	}

	public void logReport() {
		LoggingFW.log(10000, TRACKER_NAME, StringDecoder.decode("")+ label + StringDecoder.decode(""));
				
		// Any Throwable while building or logging the lines is logged, and the closing line is
		// still written.
		try {
			List<String> sortedEntries = getSortedEntries();

			for (String line : sortedEntries) {
				LoggingFW.log(10000, TRACKER_NAME, line);
			}
		} catch (Throwable  t) {
			LoggingFW.log(40000, TRACKER_NAME, StringDecoder.decode("")+ t.getMessage());
		}
		LoggingFW.log(10000, TRACKER_NAME, StringDecoder.decode("")+ label + StringDecoder.decode(""));
	}
}
