/*
 * Times a sequence of steps: each addCheckpoint closes the interval that began at the previous
 * checkpoint, or at construction for the first one, and starts the next. Entries can be read in
 * insertion order or sorted longest first. logReport writes the sorted entries between a header
 * line and a footer line that both carry the label.
 */
package com.velronia.commons.util;

import com.velronia.commons.util.logging.LoggingFW;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import unnamed.StringDecoder;

public class PerformanceTracker {
	private final static String logTag = "PerformanceTracker";
	private String label;
	private List<Checkpoint> checkpoints = new ArrayList<Checkpoint>();
	private long lastTimeMillis = System.currentTimeMillis();

	public PerformanceTracker(String label) {
		this.label = label;
	}

	public void addCheckpoint(String label) {
		Checkpoint cp = new Checkpoint(this, lastTimeMillis, label);
		checkpoints.add(cp);
		// The clock is read again after the add, so the short time spent creating and storing the
		// checkpoint counts toward neither interval.
		lastTimeMillis = System.currentTimeMillis();
	}

	public List<String> getSortedEntries(){
		List<String> arrayList = new ArrayList<String>();
    	// Sorting a copy keeps checkpoints in insertion order for getEntries.
    	List<Checkpoint> arrayList2 = new ArrayList<Checkpoint>();
    	arrayList2.addAll(checkpoints);
    	Collections.sort(arrayList2);
    	for (Checkpoint cp : arrayList2) {
			String str = cp.toString();
			arrayList.add(str);
		}
    	
    	return arrayList;
	}

	public List<String> getEntries() {
		List<String> arrayList = new ArrayList<String>();
		for (Checkpoint cp : checkpoints) {
			String str = cp.toString();
			arrayList.add(str);
		}
		return arrayList;
	}

	public void logReport() {
		LoggingFW.log(10000, logTag, StringDecoder.decode("") + this.label + StringDecoder.decode(""));

		try {
			List<String> list = getSortedEntries();
			for (String str : list) {
				LoggingFW.log(10000, logTag, str);
			}
		} catch (Throwable e) {
			LoggingFW.log(40000, logTag, StringDecoder.decode("") + e.getMessage());
		}

		LoggingFW.log(10000, logTag, StringDecoder.decode("") + this.label + StringDecoder.decode(""));
	}
}
