/*
 * Pairs a record value with an integer priority parsed from text; a non-numeric priority throws
 * NumberFormatException.
 */
package com.velronia.xeams.spf;

public class PriorityRecord {
	
	public int priority = 0;
	
	public String value = null;
	
	public PriorityRecord (String priority, String value) {
		
		this.priority = Integer.parseInt(priority);
		this.value = value;
		
	}

}
