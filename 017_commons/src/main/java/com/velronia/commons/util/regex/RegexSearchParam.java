package com.velronia.commons.util.regex;

import java.io.Serializable;

/**
 * Contains a regular expression String/Pattern, the instance and the group number. The instance specifies
 * which value of the pattern to use if there are multiple instances matching the pattern.  
 */
public class RegexSearchParam implements Serializable, Cloneable {

	/**
	 * Instance and group numbers are 1-based as MatchingEngine.search reads them.
	 */
	private String regexString;
	private int instanceNumber;
	private int groupNumber;
	
	/** 
	 * Increment this if the data contained here have changed in some way that will cause the program
	 * to break in a subtle way, otherwise an occasional error my occur if a serialized object
	 * was saved in an old format. No need to increment it if members are added.
	 */
	static final long serialVersionUID = 2829014653659226000L;

	/**
	 * Create a RegexSearchParam object with a regular expression pattern to search
	 * a given instance of the pattern.
	 */	
	public RegexSearchParam(String regexString, int instanceNumber, int groupNumber) {
		this.regexString = regexString;
		this.instanceNumber = instanceNumber;
		this.groupNumber = groupNumber;
	}

	/**
	 * Constructor
	 */
	public RegexSearchParam() {
		// The -1 values mark an unset instance and group. The empty regex makes
		// MatchingEngine.search stop its chain at this row.
		regexString="";
		instanceNumber = -1;
		groupNumber = -1;
	}
	
	/**
	 * Standard Cloneable interface implementation.
	 */
	public Object clone() {
        try {
            // This is a shallow copy. All fields are ints or an immutable String, so the copy
            // shares no mutable state.
            return super.clone();
        } catch (CloneNotSupportedException ex) {
           // Cannot be reached, because this class implements Cloneable.
           return null;  
        }
    }
	
	/**
	 * Returns true if the RegexSearchParam parameters are identical to this
	 * one.
	 * @param rsp RegexSearchParam object to compare with.
	 * @return true if the parameters are the same, false otherwise.
	 */
	public boolean equals(Object rsp) {
		// A null argument fails the instanceof test and returns false.
		if (!(rsp instanceof RegexSearchParam)) {
			return false;
        }

		boolean result = true;
		RegexSearchParam r = (RegexSearchParam) rsp;
		
		result &= (groupNumber == r.groupNumber);
		result &= (instanceNumber == r.instanceNumber);
		result &= regexString.equals(r.regexString);

		return result;
    }

	/**
	 * Group number of the match that the UI will present to the user.
	 **/
	public int getGroupNumber() {
		return groupNumber;
	}

	/**
	 * The instance of the match that this class points to.
	 **/
	public int getInstanceNumber() {
		return instanceNumber;
	}

	/**
	 * The regex expression that the UI will present to the user.
	 **/
	public String getRegexString() {
		return regexString;
	}

	/**
	 * Set the group of the match that the UI will present to the user.
	 **/
	public void setGroupNumber(int groupNumber) {
		this.groupNumber = groupNumber;
	}

	/**
	 * Set the instance of the match to be used.
	 **/
	public void setInstanceNumber(int instanceNumber) {
		this.instanceNumber = instanceNumber;
	}

	/**
	 * Set the regex of the match that the user searches for.
	 **/
	public void setRegexString(String regexString) {
		this.regexString = regexString;
	}
	
	/**
	 * Provide a text representation of this object, for debugging purposes.
	 */
	public String toString() {
		return (regexString + ", Instance number = " + instanceNumber + ", Group number = " + groupNumber);
	}	
}
