package com.velronia.text.regex;

import unnamed.StringDecoder;

/**
 * Indicates start and end location (0 based index) in a string.
 * Is filled in by the extractChain method.
 */
public class Span {

	private int end = -1;
	private int start = -1;

	public int getEnd() {
		return end;
	}
	public String toString() {
		return (StringDecoder.decode("") + start + StringDecoder.decode("") + end);
	}
	public void setStart(int i) {
		start = i;
	}
	public int getStart() {
		return start;
	}

	public boolean isValid() {
		if ( (end == start) && (start >= 0)) {
			return true;
		} else if ( (start >= 0) && (end > start)) {
			return true;
		} else {
			return false;
		}
	}
	public void setEnd(int e) {
		end = e;
	}
}
