/*
 * Holds one regular expression match: start and end offsets, the matched text, and group texts
 * appended in order through addGroup. getGroups returns the kept list itself, so changes made
 * through it affect groupCount and getGroup.
 */
package com.velronia.text.regex;

import java.util.ArrayList;
import java.util.List;

import unnamed.StringDecoder;

/**
 * Provides an object oriented representation of regular expression match.
 **/
public class MatchResult {

	private int start;
	private String text;
	private int end;
	private List<String> groups; // Group texts of the match

	public int groupCount() {
		return groups.size();
	}

	public MatchResult(int start, int end, String text) {
		this.start = start;
		this.end = end;
		this.text = text;
		groups = new ArrayList<String>(5);
	}

	public void setEnd(int end) {
		this.end = end;
	}

	/**
	 * Returns the new count, so the first added group yields 1.
	 */
	public int addGroup(String group) {
		groups.add(group);
		return groups.size();
	}

	public String toString() {
		return (StringDecoder.decode("") + start + StringDecoder.decode("") + end + StringDecoder.decode("") + text);
	}

	public List<String> getGroups() {
		return groups;
	}

	public int getStart() {
		return start;
	}

	public int getEnd() {
		return end;
	}

	public String getText() {
		return text;
	}

	/**
	 * An index at or past the group count yields an empty string instead of throwing; with two
	 * groups, index 2 returns "".
	 */
	public String getGroup(int index) {
		if (index >= groups.size()) {
			return "";
		}
		return groups.get(index);
	}

	public void setStart(int start) {
		this.start = start;
	}

	public void setText(String text) {
		this.text = text;
	}
}
