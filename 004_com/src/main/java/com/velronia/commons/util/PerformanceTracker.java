/*
 * Times labelled laps. Each mark records the span since the previous mark, or since construction,
 * as a TimingEntry and then restarts the clock. report lists laps in insertion order, sortedReport
 * lists them longest first, and logReport logs the sorted list between header and footer lines at
 * level 10000.
 */
package com.velronia.commons.util;

import com.velronia.commons.util.logging.LoggingFW;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import unnamed.StringDecoder;

public class PerformanceTracker {

	private List<TimingEntry> laps = new ArrayList<TimingEntry>();
	private static final String TAG = "PerformanceTracker";
	private String name;
	
	private long lastTime = System.currentTimeMillis();
	
	public PerformanceTracker(final String name__) {
		
		name = name__;
	}
	/**
	 * The end time is taken inside TimingEntry's constructor, and lastTime is reset right after
	 * it. For example, construction at 1000 ms and marks at 1250 and 1300 give laps of 250 and 50.
	 */
	public void mark(final String comment) {
		laps.add(new TimingEntry(this,lastTime,comment));
		lastTime = System.currentTimeMillis();
	}
	public List<String> sortedReport() {
		// Sorts a copy so that laps keeps insertion order for report.
		final List<TimingEntry> t = new ArrayList<TimingEntry>();
		t.addAll(laps);
		Collections.sort(t);
		final List<String> result = new ArrayList<String>();
		for(final TimingEntry e:t) {
			result.add(e.toString());
		}
		return result;
	}
	public List<String> report() {
		
		List<String> result = new ArrayList<String>();
		for(final TimingEntry e:laps) {
			result.add(e.toString());
		}
		return result;
	}
	public void logReport() {
		LoggingFW.log(10000,TAG,new StringBuilder(StringDecoder.decode("")).append(name).
				append(StringDecoder.decode("")).toString());
		try {
			List<String> result = sortedReport();
			for(final String s:result) {
				LoggingFW.log(10000,TAG,s);
			}
		}catch(final Throwable t) {
			// A failure while building or logging the report is logged at level 40000, and the
			// footer is still written.
			LoggingFW.log(40000, TAG, new StringBuilder(StringDecoder.decode("")).append(t.getMessage()).toString());
		}
		LoggingFW.log(10000,TAG,
				new StringBuilder(StringDecoder.decode("")).append(name).append(StringDecoder.decode("")).toString());
	}
}
