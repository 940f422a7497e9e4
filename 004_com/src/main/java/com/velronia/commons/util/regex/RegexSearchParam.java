/*
 * Describes one link in a chain for RegexUtil.extractChained: the pattern, which match to take
 * (counted from 1), and which group of that match to return (counted from 1). The default of -1
 * for both numbers means no choice has been made. An empty pattern string ends the chain when
 * extractChained reaches it.
 */
package com.velronia.commons.util.regex;

import java.io.Serializable;

public class RegexSearchParam implements Serializable, Cloneable
{
	static final long serialVersionUID = 2829014653659226000L;
	private String regexString;
	private int instanceNumber = -1;
	private int groupNumber = -1;
	
	/**
	 * Default constructor.
	 */
	public RegexSearchParam() {
		super();
		// An empty pattern rather than null, so equals and toString can read it without a null
		// check.
		this.regexString = "";
		this.instanceNumber = -1;
		this.groupNumber = -1;
	}
	
	/**
	 * RegexSearchParam constructor.
	 * @param newRegexString java.lang.String
	 * @param newInstanceNumber int
	 * @param newGroupNumber int
	 */
	public RegexSearchParam(String newRegexString, int newInstanceNumber, int newGroupNumber) {
		super();
		this.regexString = newRegexString;
		this.instanceNumber = newInstanceNumber;
		this.groupNumber = newGroupNumber;
	}
	
	/**
	 * 
	 * @param obj java.lang.Object
	 * @return boolean
	 */
	public boolean equals(Object obj)
	{
		if ( !(obj instanceof RegexSearchParam))
			return false;
		
		RegexSearchParam rsp = (RegexSearchParam) obj;
		// The non-short-circuit & evaluates all three comparisons. The result is true only when
		// the group number, the instance number and the pattern text are all equal.
		boolean b = true;
		
		b = b & this.groupNumber == rsp.groupNumber;
		b = b & this.instanceNumber == rsp.instanceNumber;
		b = b & this.regexString.equals( rsp.regexString);
		return b;
	}
	
	/**
	 * Returns a Clone of the object (Shallow Clone)
	 * 
	 * @return Clone of the regex search param
	 */
	public Object clone() {
		// The copy is independent in practice, because the fields are two ints and an immutable
		// String. The class implements Cloneable, so super.clone succeeds, and the catch exists
		// only because the checked exception must be handled.
		try {
			return super.clone();
		}
		catch( CloneNotSupportedException cse) {
			return null;
		}
	}

	public int getGroupNumber() {
		return groupNumber;
	}

	public int getInstanceNumber() {
		return instanceNumber;
	}

	public String getRegexString() {
		return regexString;
	}

	public void setGroupNumber(int newGroupNumber) {
		groupNumber = newGroupNumber;
	}

	public void setInstanceNumber(int newInstanceNumber) {
		instanceNumber = newInstanceNumber;
	}

	public void setRegexString(String newRegexString) {
		regexString = newRegexString;
	}

	public String toString() {
		return regexString + unnamed.h.k("") + instanceNumber + unnamed.h.k("") + groupNumber;
	}
}
