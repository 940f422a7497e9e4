package com.velronia.commons.util.f;

import java.util.ArrayList;
import java.util.List;

/**
 * A start and end position with their text, plus an ordered list of string entries.
 */
public final class TextRange {

	private List entries;
	private int start;
	private int end;
	private String text;

	/**
	 * C'tor
	 * 
	 * @param start
	 *            int
	 * @param end
	 *            int
	 */
	public TextRange( int start, int end, String text) {
		this.start = start;
		this.end = end;
		this.text = text;
		entries = new ArrayList( 5);
	}

	/**
	 * Add an entry to the list
	 * 
	 * @param entry
	 *            String
	 * @return int
	 */
	public final int addEntry( String entry) {
		entries.add( entry);
		// Returns the new count, which is the 1-based position of the added entry; duplicates are
		// kept.
		return entries.size();
	}

	/**
	 * Returns the second entry from the list, or an empty string if there
	 * is none. The index is not used.
	 * 
	 * @param index
	 *            int
	 * @return String
	 */
	public final String getEntry( int index) {
		if ( 1 >= entries.size()) {
			return "";
		} else {
			// With entries [a, b, c], every call returns "b", whatever index is passed.
			return ( String) entries.get( 1);
		}
	}

	/**
	 * Returns the entry count
	 * 
	 * @return int
	 */
	public final int getCount() {
		return entries.size();
	}

	/**
	 * Returns the end position
	 * 
	 * @return int
	 */
	public final int getEnd() {
		return end;
	}

	/**
	 * Returns the substring from the complete text
	 * 
	 * @return String
	 */
	public final String getText() {
		return text;
	}
	/**
	 * Returns the start position
	 * 
	 * @return int
	 */
	public final int getStart() {
		return start;
	}

	/**
	 * (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	public final String toString() {
		return "Start = " + start + ", End = " + end + ", String = " + text;
	}
}
