package com.velronia.sradef.settings;

import com.velronia.commons.util.regex.RegexUtil;
import com.velronia.commons.util.regex.RegexMatch;

import java.util.ArrayList;
import java.util.List;

import unnamed.StringDecoder;

public class PatternEntry {

	private int		index;
	private String	primary;
	private String	secondary;

	/**
	 * Construct an entry with the given index, taking primary and secondary 
	 * values from the line.
	 */
	public PatternEntry(int index, String line) {
		this.index = index;
		parsePattern(line);
	}

	public void setPrimary(String primary) {
		this.primary = primary;
	}

	public String getPrimary() {
		return primary;
	}

	public String getSecondary() {
		return secondary;
	}

	public void setSecondary(String secondary) {
		this.secondary = secondary;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	/**
	 * Sets primary and secondary from the first group of a single match of 
	 * the respective pattern in the line.
	 * 
	 * @param line
	 *               String to be parsed.
	 */
	@SuppressWarnings("unchecked")
	private void parsePattern(String line) {
		int indexPrimaryExcludeOpen = -1;
		int indexPrimaryExcludeClose = -1;
		List v = new ArrayList();
		RegexUtil.findMatches(line, StringDecoder.xorDecode(""), v);
		if (v.size() == 1 && ((RegexMatch) v.get(0)).groupCount() > 1) {
			primary = ((RegexMatch) v.get(0)).getGroup(1);
		}
		v = new ArrayList();
		RegexUtil.findMatches(line, StringDecoder.xorDecode(""), v);
		if (v.size() == 1 && ((RegexMatch) v.get(0)).groupCount() > 1) {
			secondary = ((RegexMatch) v.get(0)).getGroup(1);
		}
	}

	public PatternEntry(String secondary, String primary, int index) {
		this.secondary = secondary;
		this.primary = primary;
		this.index = index;
	}

	public int getIndex() {
		return index;
	}
}
