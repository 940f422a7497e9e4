/*
 * Records one match found by RegexUtils.findAll: its start and end offsets in the searched text,
 * the matched substring, and the group strings, which are appended in order through addGroup.
 */
package com.velronia.commons.util.regex;

import java.util.ArrayList;
import java.util.List;

import unnamed.StringDecoder;

public class RegexMatch {
	private int start;
	private int end;
	private String text; //The text between start and end
	private List<String> groups; //The various matched groups

	public RegexMatch(int s, int e, String t) {
		start = s;
		end = e;
		text = t;
		// Groups start empty; findAll adds m.group(i) for i from 0 below groupCount, so index 0
		// holds the whole matched text.
		groups = new ArrayList<String>(5);
	}

	public String getText() {
		return text;
	}
	
	public int getStart() {
		return start;
	}

	public List<String> getGroups() {
		return groups;
	}

	public int groupCount() {
		return groups.size();
	}

	/**
	 * The returned size is also the 1-based position of g.
	 */
	public int addGroup(String g) {
		groups.add(g);
		return groups.size();
	}

	public void setEnd(int p) {
		end = p;
	}

	public int getEnd() {
		return end;
	}

	public void setText(String p) {
		text = p;
	}


	public String getGroup(int index) {
		// An index past the end gives an empty string instead of throwing.
		if(index >= groups.size()) {
			return "";
		}
		return (String)groups.get(index);		
	}
	
	public void setStart(int start) {
		this.start = start;
	}

	public String toString() {
		return new StringBuilder(StringDecoder.decode("")).append(start)
				.append(StringDecoder.decode(""))
				.append(end)
				.append(StringDecoder.decode(""))
				.append(text).toString();
	}
}
