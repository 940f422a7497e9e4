/*
 * Pairs an int key with an int value and orders entries by key alone, so two entries with equal
 * keys compare as 0 whatever their values.
 */
package com.velronia.commons.records;

public class SortedEntry implements Comparable<SortedEntry> {

	private int key;
	private int value;
	
	@Override
	public int compareTo(SortedEntry s) {
		if (key - s.key < 0) {
			return -1;
		} else if (key - s.key > 0) {
			return 1;
		} 
		
		return 0;
	}

	public int getValue() {
		return value;
	}

	public int getKey() {
		return key;
	}

	public void setValue(int value) {
		this.value = value;
	}

	public void setKey(int key) {
		this.key = key;
	}

}
