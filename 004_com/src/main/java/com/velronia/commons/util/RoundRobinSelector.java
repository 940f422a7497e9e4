package com.velronia.commons.util;

import java.util.Hashtable;

import unnamed.StringDecoder;

public class RoundRobinSelector {
	
	// Last index handed out, keyed by job name
	private Hashtable<String, Integer> lastIndexes; 
	private static RoundRobinSelector instance = null;
	
	private RoundRobinSelector() {
		
		lastIndexes = new Hashtable<String, Integer>(11);
		
	}
	
	/**
	 * Returns the next target in line
	 * @param jobName  Name of the job is uniquely used by the application to recognize the names on a fresh list.
	 * @param targetsStr A delimited string of targets
	 * @return Returns the next target
	 */
	public String nextItem(String jobName, String targetsStr) {

		return nextItem(jobName, targetsStr, "");
		
	}
	
	public static void main(String[] args) {
		
		String targetsStr = StringDecoder.decode("");
		for (int i = 0; i < 6; i++) {
			
			System.out.println(StringDecoder.decode("") + i + StringDecoder.decode("") + RoundRobinSelector.getInstance().nextItem(StringDecoder.decode(""), targetsStr).trim());
			
		}

		String targets2;
		
		targets2 = StringDecoder.decode("");
		for (int i = 0; i < 20; i++) {
			
			System.out.println(StringDecoder.decode("") + i + StringDecoder.decode("") + RoundRobinSelector.getInstance().nextItem(StringDecoder.decode(""), targets2).trim());
			
		}
		
		targetsStr = StringDecoder.decode("");
		for (int i = 0; i < 5; i++) {
			
			System.out.println(StringDecoder.decode("") + i + StringDecoder.decode("") + RoundRobinSelector.getInstance().nextItem(StringDecoder.decode(""), targetsStr).trim());
			
		}
		
	}

	public static RoundRobinSelector getInstance() {
		
		if (instance == null) {
			
			instance = new RoundRobinSelector();
			
		}
		
		return instance;
		
	}
	
	/**
	 * Returns the next target name
	 * @param jobName Unique identifier to keep track of the last index
	 * @param names A delimited names
	 * @param delimiter Delimiter for <code>names</code>
	 * @return The next name
	 */
	public String nextItem(String jobName, String names, String delimiter) {

		int nextIndex;
		Integer i;
		
		if (names == null || delimiter == null) {
			
			return "";
			
		}
		
		String[] ids = null;	
		ids = names.split(delimiter);
		
		if (ids == null || ids.length == 0) {
			
			return "";
			
		}
		
		if (ids.length == 1) {
			
			return ids[0];
			
		}
		
		i = lastIndexes.get(jobName);
		
		// No index found. Assume an index of -1
		int currentIndex;
		if (i == null) {
			
			currentIndex = 0;
			
		} else {
			
			currentIndex = i.intValue() + 1;
			
		}
		
		if (currentIndex >= ids.length) {
			
			nextIndex = 0;
			
		} else {
			
			nextIndex = currentIndex;
			
		}
		
		String targetId = ids[nextIndex];
		lastIndexes.put(jobName, new Integer(nextIndex));
		
		return targetId;
		
	}

}
