/*
 * Times consecutive intervals between named checkpoints. Each recordSplit closes a Split from
 * lastMark to now and then moves lastMark forward; report() logs the splits longest first, between
 * two lines carrying the label.
 */
package com.velronia.commons.util;

import com.velronia.commons.util.logging.LoggingFW;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import unnamed.StringDecoder;

public class PerformanceTracker {
	
	private List<Split> entries = new ArrayList<Split>();
	private String label;
	
	private static final String TRACKER_TAG = "PerformanceTracker";
	
	/**
	 * Set when the object is created, so the first split measures from construction.
	 */
	private long lastMark = System.currentTimeMillis();
	
	/**
	 * Returns the splits sorted by elapsed time, i.e. longest ones first, shortest ones last.
	 */
	public List<String> getSortedReport() {
		List<Split> copied = new ArrayList<Split>();
		copied.addAll(entries);
		// Only the copy is sorted, so getEntries() keeps recording order. Elapsed times 50 and 250
		// come out as 250, then 50.
		Collections.sort(copied);
		// Now, return them
		List<String> names = new ArrayList<String>();
		for (Split s : copied) {
			names.add(s.toString());
		}
		return names;
	}

	public void recordSplit(String name) {
		entries.add(new Split(this, lastMark, name));
		lastMark = System.currentTimeMillis();
	}
	
	public void report() {
		LoggingFW.log(10000, TRACKER_TAG, StringDecoder.decode("") + label + StringDecoder.decode(""));
		// Caught here so the closing label line is still logged if building the report fails.
		try {
			List<String> splits = getSortedReport();
			for (String split : splits) {
				LoggingFW.log(10000, TRACKER_TAG, split);
			}
		} catch (Throwable t) {
			LoggingFW.log(40000, TRACKER_TAG, StringDecoder.decode("") + t.getMessage());
		}
		LoggingFW.log(10000, TRACKER_TAG, StringDecoder.decode("") + label + StringDecoder.decode(""));
	}
	
	public List<String> getEntries() {
		List<String> names = new ArrayList<String>();
		for (Split s : entries) {
			names.add(s.toString());
		}
		return names;
	}

	public PerformanceTracker(String label){
		this.label = label;
	}
}
