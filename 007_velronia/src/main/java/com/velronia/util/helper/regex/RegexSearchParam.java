package com.velronia.util.helper.regex;

import java.io.Serializable;

/**
 * This class manages the regular expression pattern to be used
 * for searching a string.
 */
public class RegexSearchParam implements Serializable, Cloneable{
	
	/**
	 * A fixed serialVersionUID keeps earlier serialized forms readable while field changes stay
	 * compatible.
	 */
	static final long serialVersionUID = 2829014653659226000L;
	
	private String regexString; // the regular expression pattern
	private int instanceNumber; // example: 2nd or 3rd occurrence of a pattern
	/**
	 * In MatchingEngine.search, group 1 selects the whole match and group 2 the first capturing
	 * group. A larger number than exists falls back to the last group.
	 */
	private int groupNumber;	// example: 2nd or 3rd group in the match

	/**
	 * Constructor. Captures the primary information about the
	 * search data.
	 * @param regexString regular expression string
	 * @param instanceNumber instance number begins with 1
	 * @param groupNumber group number begins with 1
	 */
	public RegexSearchParam(String regexString, int instanceNumber, int groupNumber){
		this.regexString = regexString;
		this.instanceNumber = instanceNumber;
		this.groupNumber = groupNumber;						
	}
	
	/**
	 * Constructs an object with some unallocated values
	 */
	public RegexSearchParam(){
		// -1 is below the 1-based range and marks the value as unset. Instance and group must be
		// set before the object is used in MatchingEngine.search.
		regexString = "";
		instanceNumber = -1;
		groupNumber = -1;			
	}	

	/**
	 * Overridden implementation of clone. Calls <tt>super.clone()</tt>. Returns
	 * null if there is an exception
	 */
	public Object clone(){
		try{
			// The class implements Cloneable, so super.clone does not throw here. The copy is
			// shallow, and the String field is immutable.
			return super.clone();
		}catch (CloneNotSupportedException ex){
			return null;
		}
	}	
	
	/**
	 * Overridden to compare the objects
	 */
	public boolean equals(Object rsp){
		if (!(rsp instanceof RegexSearchParam))
			return false;
		boolean result = true;
		RegexSearchParam r = (RegexSearchParam) rsp;
		// Objects are equal only when all three fields match, and the regex text is compared
		// case-sensitively.
		result &= (groupNumber == r.groupNumber);
		result &= (instanceNumber == r.instanceNumber);
		result &= regexString.equals(r.regexString);
		return result;
	}	
	
	/**
	 * Returns the group number
	 * @return group number
	 */
	public int getGroupNumber() {
		return groupNumber;
	}

	/**
	 * Returns the instance number
	 * @return instance number
	 */
	public int getInstanceNumber() {
		return instanceNumber;
	}

	/**
	 * Returns the regular expression string pattern
	 * @return regular expression string pattern 
	 */
	public String getRegexString() {
		return regexString;
	}

	/**
	 * Sets the group number property. Numbering begins with 1. 
	 * @param groupNumber group number 
	 */
	public void setGroupNumber(int groupNumber) {
		this.groupNumber = groupNumber;
	}

	/**
	 * Sets the instance number property. Instance number begins with 1.
	 * @param instanceNumber instance number
	 */
	public void setInstanceNumber(int instanceNumber) {
		this.instanceNumber = instanceNumber;
	}

	/**
	 * Sets the regular expression string property
	 * @param regexString regular expression string property
	 */
	public void setRegexString(String regexString) {
		this.regexString = regexString;
	}

	/**
	 * Displays the object. Use only in debug mode
	 * @return String Printable variable
	 */
	public String toString(){
		return regexString + ", Instance number = " + instanceNumber + ", Group number = " + groupNumber;  
	}
}
