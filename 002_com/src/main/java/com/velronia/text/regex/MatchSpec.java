package com.velronia.text.regex;

import java.io.Serializable;

import unnamed.StringDecoder;

/**
 * Represents a sub-match expression.
 * Sub-match expression identifies input text by search for occurrences of the given pattern,
 * filtering based on the given occurrence index, and getting a capture group value based on the given capture group index.
 **/
public class MatchSpec implements Serializable, Cloneable {

	static final long serialVersionUID = 2829014653659226000L;
	private String pattern; // A regular expression
	private int occurrence; // 1-based; values past the last match select the last match
	private int groupIndex; // 1-based index into the groups of the selected match

	public int getOccurrence() {
		return occurrence;
	}

	public void setPattern(String p) {
		pattern = p;
	}

	public String getPattern() {
		return pattern;
	}

	public boolean equals(Object o) {

		if (!(o instanceof MatchSpec)) {
			return false;
		}

		boolean returnValue = true;

		o = (MatchSpec) o;

		returnValue &= (this.groupIndex == ((MatchSpec) o).groupIndex);
		returnValue &= (this.occurrence == ((MatchSpec) o).occurrence);
		returnValue &= (this.pattern.equals(((MatchSpec) o).pattern));

		return returnValue;
	}

	public int getGroupIndex() {
		return groupIndex;
	}

	public void setOccurrence(int o) {
		occurrence = o;
	}

	public String toString() {
		return (pattern + StringDecoder.decode("") + occurrence + StringDecoder.decode("") + groupIndex);
	}

	public MatchSpec(String pattern, int nthOccurrence, int groupIndex) {
		this.pattern = pattern;
		this.occurrence = nthOccurrence;
		this.groupIndex = groupIndex;
	}

	public MatchSpec() {
		this.pattern = "";
		this.occurrence = -1;
		this.groupIndex = -1;
	}

	public Object clone() {
		try {
			return super.clone();
		} catch (CloneNotSupportedException e) {
			return null;
		}
	}

	public void setGroupIndex(int i) {
		groupIndex = i;
	}
}
