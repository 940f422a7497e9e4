/*
 * Holds the start and end offsets of a match, both -1 until set; RegexUtils.extractGroup writes
 * into it the bounds of the match it last selected.
 */
package com.velronia.commons.util.regex;

import unnamed.StringDecoder;

public class MatchBounds {
	private int start = -1;
	private int end = -1;
	
	public MatchBounds() {
	}
	
	public void setStart(int p) {
		start = p;
	}
	
	public int getEnd() {
		return end;
	}
	
	public int getStart() {
		return start;
	}
	
	public String toString() {
		return new StringBuilder(StringDecoder.decode("")).append(start)
				.append(StringDecoder.decode(""))
				.append(end).toString();
	}
	
	/**
	 * A match needs a non-negative start and an end no earlier than the start, so 3..3 counts as
	 * an empty match but the initial -1..-1 does not.
	 */
	public boolean isMatched() {
		if (end == start && start >= 0) return true;
		else if (start >= 0 && end > start) return true;
		else return false;
	}
	
	public void setEnd(int p) {
		end = p;
	}
}
