package com.velronia.commons.util.regex;

import java.util.ArrayList;
import java.util.List;

public class RegexMatch {
	private int start;
	private int end;
	private String text;
	private List<String> groups;

	public RegexMatch(int start, int end, String txt) {
		this.start = start;
		this.end = end;
		text = txt;
		groups = new ArrayList<String>(5);
	}

	public int addGroup(String data) {
		groups.add(data);
		return groups.size();
	}

	public List<String> getGroups() {
		return groups;
	}

	public String getText() {
		return text;
	}

	public String getGroup(int i) {
		if (i < groups.size()) {
			return groups.get(i);
		} else {
			return "";
		}
	}

	public int groupCount() {
		return groups.size();
	}

	/**
	 * @param start
	 *            the start to set
	 */
	public void setStart(int start) {
		this.start = start;
	}

	/**
	 * @return the start
	 */
	public int getStart() {
		return start;
	}

	/**
	 * @param end
	 *            the end to set
	 */
	public void setEnd(int end) {
		this.end = end;
	}

	/**
	 * @return the end
	 */
	public int getEnd() {
		return end;
	}

	public String toString() {
		return (unnamed.I.C("") + start + unnamed.I.C("") + end + unnamed.I.C("") + text);
	}

	/**
	 * @param text
	 *            the text to set
	 */
	public void setText(String text) {
		this.text = text;
	}

}
