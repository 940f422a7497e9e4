package com.velronia.sradef.util;

import com.velronia.commons.util.TokenHolder;
import com.velronia.commons.util.FileUtil;

/**
 * Encapsulates a class that has a label and a timestamp. 
 * The timestamp value can be used to sort and find old items
 */

public class TimestampedLabel implements Comparable<TimestampedLabel>{
	private long timestamp;
	private String label;
	
	public static String formatLabel (String input) {
		TokenHolder ap = new TokenHolder (input, unnamed.I.C(""));
		return new StringBuilder().append(ap.getArgument (0)).append(unnamed.I.C("")).append(ap.getArgument (1)).toString(); 
	}
	
	public TimestampedLabel(){		
	}
	
	public TimestampedLabel (String input) {
		this.label = formatLabel (input);
		this.timestamp = parseTimestamp (input);	
	}
	
	/**
	 * Extracts and returns the timestamp value from the given input
	 * @param input
	 * @return
	 */
	public static long parseTimestamp (String input) {
		TokenHolder ap = new TokenHolder (input, unnamed.I.C(""));		
		return new Long (ap.getArgument (2));		
	}
	
	public long getTimestamp() {
		return timestamp;
	}
	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}
	public String getLabel() {
		return label;
	}
	public void setLabel(String label) {
		this.label = label;
	}

	@Override
	public int compareTo(TimestampedLabel t) {
		if (this.timestamp > t.timestamp) return -1;
		return 1;
	}
	
	public String getAgeText (){
		long age = System.currentTimeMillis() - timestamp;
		return new StringBuilder().append(FileUtil.formatDuration(age)).append(unnamed.I.C("")).toString();		
	}	
}
