package com.velronia.commons.util.regex;

import java.io.Serializable;

/**
 * This simple container class holds the regex pattern, the instance number, and
 * the group number of the regex pattern.
 * @see RegexUtils#extractParams(String, RegexSearchParam[], MatchBounds)
 */
public class RegexSearchParam implements Cloneable, Serializable {

	static final long serialVersionUID = 2829014653659226000L;
	private String regexString;
	private int instanceNumber;
	private int groupNumber;

	public RegexSearchParam() {
		regexString = "";
		instanceNumber = -1;
		groupNumber = -1;
	}

	/**
	 * 
	 * @param regex
	 * @param inst
	 * @param grp
	 */
	public RegexSearchParam(String regex, int inst, int grp) {
		regexString = regex;
		instanceNumber = inst;
		groupNumber = grp;
	}

	/**
	 * 
	 * @return a copy of this object, or null if it cannot be cloned
	 */
	@Override
	public Object clone() {
		try {
			return super.clone();
		} catch (CloneNotSupportedException e) {
			return null;
		}
	}


	/**
	 * @param instanceNumber
	 *            the instanceNumber to set
	 */
	public void setInstanceNumber(int instanceNumber) {
		this.instanceNumber = instanceNumber;
	}

	/**
	 * @return the regexString
	 */
	public String getRegexString() {
		return regexString;
	}

	/**
	 * @return the instanceNumber
	 */
	public int getInstanceNumber() {
		return instanceNumber;
	}

	public String toString() {
		return (regexString + unnamed.I.C("") + instanceNumber
				+ unnamed.I.C("") + groupNumber);
	}

	/**
	 * @param regexString the regexString to set
	 */
	public void setRegexString(String regexString) {
		this.regexString = regexString;
	}

	/**
	 * Returns true if obj is a RegexSearchParam with the same group number,
	 * instance number and regex string.
	 *
	 * @param obj
	 * @return
	 */
	public boolean equals(Object obj) {
		if (!(obj instanceof RegexSearchParam))
			return false;
		else {
			obj = (RegexSearchParam) obj;
		}
		return ((groupNumber == ((RegexSearchParam) obj).groupNumber)
				& (instanceNumber == ((RegexSearchParam) obj)
						.instanceNumber) & (regexString
				.equals(((RegexSearchParam) obj).regexString)));
	}

	/**
	 * @param groupNumber
	 *            the groupNumber to set
	 */
	public void setGroupNumber(int groupNumber) {
		this.groupNumber = groupNumber;
	}

	/**
	 * @return the groupNumber
	 */
	public int getGroupNumber() {
		return groupNumber;
	}

}
