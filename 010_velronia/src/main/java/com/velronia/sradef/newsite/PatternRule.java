package com.velronia.sradef.newsite;

import com.velronia.commons.util.regex.RegexMatch;
import com.velronia.commons.util.regex.RegexUtils;

import java.util.ArrayList;
import java.util.List;

import unnamed.StringDecoder;

/**
 * A name part and a value part with a priority, either given directly or extracted from an item
 * string.
 */
public class PatternRule {

	private String namePart;
	private String valuePart;
	private int priority;

	public PatternRule(final int priority, final String namePart) {

		this.priority = priority;
		parseParts(namePart);
	}

	/**
	 * @return the namePart
	 */
	public String getNamePart() {

		return this.namePart;
	}

	/**
	 * @param priority the priority to set
	 */
	public void setPriority(int priority) {

		this.priority = priority;
	}

	/**
	 * @param valuePart the valuePart to set
	 */
	public void setValuePart(String valuePart) {

		this.valuePart = valuePart;
	}

	/**
	 * Extracts the name part and the value part from the given item
	 *
	 * @param item
	 */
	private void parseParts(final String item) {

		//
		// Parse the name part
		//
		int nameMinGrp = -1;
		int nameMaxGrp = -1;
		List<RegexMatch> results = new ArrayList<>();
		RegexUtils.findAll(item, StringDecoder.decode(""), results);
		if (results.size() == 1 && results.get(0).groupCount() > 1) {
			this.namePart = results.get(0).getGroup(1);
		}

		//
		// Parse the value part
		//
		String valueRex = StringDecoder.decode("");
		results = new ArrayList<>();
		RegexUtils.findAll(item, valueRex, results);
		if (results.size() == 1 && results.get(0).groupCount() > 1) {
			this.valuePart = results.get(0).getGroup(1);
		}
	}

	/**
	 * @return the priority
	 */
	public int getPriority() {

		return this.priority;
	}

	/**
	 * @param namePart the namePart to set
	 */
	public void setNamePart(String namePart) {

		this.namePart = namePart;
	}


	/**
	 * @return the valuePart
	 */
	public String getValuePart() {

		return this.valuePart;
	}

	/**
	 * @param valueStr
	 * @param nameStr
	 * @param priority
	 */
	public PatternRule(String valueStr, String nameStr, int priority) {

		this.valuePart = valueStr;
		this.namePart = nameStr;
		this.priority = priority;
	}
}
