package com.velronia.commons.util.regex;

import java.io.Serializable;

/**
 * This class represents a Regular Expression for Search.<br>
 * <li>
 * MatchingEngine to perform a specific search<br>
 * <li>
 * MatchedPosition to understand at which position the search result occurred in
 * the original text
 */
public class RegexSearchParam implements Serializable, Cloneable {

	/**
	 * Fixed so serialized instances stay readable as long as the fields keep their names and
	 * types.
	 */
	static final long serialVersionUID = 2829014653659226000L;
	private String regexString;
	private int instanceNumber;
	private int groupNumber;

	/**
	 * Default constructor. Creates a default set of values for regular
	 * expression used for searching a pattern within a string
	 * <li> Regex string = empty string ""
	 * <li> Instance Number = -1
	 * <li> Group Number = -1
	 */
	public RegexSearchParam() {
		// An empty regex makes MatchingEngine.search stop the chain at this row.
		this.regexString = "";
		this.instanceNumber = -1;
		this.groupNumber = -1;
	}

	/**
	 * 
	 * @param regexString
	 * @param instanceNumber
	 * @param groupNumber
	 */
	public RegexSearchParam(String regexString, int instanceNumber, int groupNumber) {
		this.regexString = regexString;
		this.instanceNumber = instanceNumber;
		this.groupNumber = groupNumber;
	}

	/**
	 * Clone this object
	 */
	public Object clone()  {
		try {
			// A field copy is enough: the fields are ints and a String, so the clone is
			// independent.
			return super.clone();
		}
		catch (CloneNotSupportedException ex) {
			// Not reached in practice, since this class implements Cloneable.
			return null;
		}
	}
	/**
	 * Compares two RegexSearchParam objects between themselves
	 */
	public boolean equals(Object rsp) {
		if(!(rsp instanceof RegexSearchParam)) return false;
		boolean result = true;
		RegexSearchParam rsp2 = (RegexSearchParam)rsp;
		// All three comparisons are always evaluated; regexString of this object must be non-null,
		// the other's may be null.
		result = result & groupNumber==rsp2.groupNumber;
		result = result & (instanceNumber==rsp2.instanceNumber);
		result = result & regexString.equals(rsp2.regexString);
		return result;
	}
	/**
	 * Get the Group number portion of this rule
	 * Group Number is to say that the output of the search we are really 
	 * interested in groupNumber row
	 * @return Returns the groupNumber portion of the regex
	 */
	public int getGroupNumber() {
		// 1-based in MatchingEngine.search: 1 picks the whole match, and larger values than the
		// stored groups fall back to the last one.
		return groupNumber;
	}
	/**
	 * Get the Instance Number portion of this rule
	 * Instance Number is to say on which instance of the text being searched 
	 * need to return a result
	 * @return returns the instanceNumber portion of the regex
	 */
	public int getInstanceNumber() {
		// 1-based; a value above the match count falls back to the last match.
		return instanceNumber;
	}
	/**
	 * Get the regex String portion of this object
	 * @return Returns the regexString.
	 */
	public String getRegexString() {
		return regexString;
	}
	/**
	 * Set the Group Number portion of this object
	 * Group Number is to say that the output of the search we are really 
	 * interested in groupNumber row
	 * @param groupNumber The groupNumber to set.
	 */
	public void setGroupNumber(int groupNumber) {
		this.groupNumber = groupNumber;
	}
	/**
	 * Set the Instance Number portion of this object
	 * Instance Number is to say on which instance of the text being searched 
	 * need to return a result
	 * @param instanceNumber The instanceNumber to set.
	 */
	public void setInstanceNumber(int instanceNumber) {
		this.instanceNumber = instanceNumber;
	}
	/**
	 * Set the regex String portion of this object
	 * @param regexString The regexString to set.
	 */
	public void setRegexString(String regexString) {
		this.regexString = regexString;
	}
	
	/*
	 * Convert this object to simple string, that is generally used for
	 * visual consumption
	 */
	public String toString() {
		return regexString +  ", Instance number = " + instanceNumber + ", Group number = " + groupNumber;
	}
}
