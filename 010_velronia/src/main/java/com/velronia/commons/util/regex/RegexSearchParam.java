package com.velronia.commons.util.regex;

import java.io.Serializable;

import unnamed.StringDecoder;

public class RegexSearchParam implements Serializable, Cloneable {
	static final long serialVersionUID = 2829014653659226000L;
	private String regexString;
	private int instanceNumber;
	private int groupNumber;

	public void setRegexString(String param) {
		regexString = param;
	}

	public Object clone() {
		try {
			Object cloneObj = super.clone();
			return cloneObj;
		}
		catch(CloneNotSupportedException cnse) {
		}
		return null;
	}

	/**
	 * Creates an instance of RegexSearchParam
	 * @param regexStr The Regular expression
	 * @param instanceNum The instance #, which one of the occurance of the regular expression to match
	 * @param groupNum The group number in the matched text
	 */
	public RegexSearchParam(String regexStr, int instanceNum, int groupNum) {
		this.regexString = regexStr;
		this.instanceNumber = instanceNum;
		this.groupNumber = groupNum;
	}

	public String getRegexString() {
		return regexString;
	}
	
	/**
	 * Accessor method. Returns the number of the instance in the string one match occurance to return
	 * @return an integer
	 */
	public int getInstanceNumber() {
		return instanceNumber;
	}

	/**
	 * Accessor method. Returns the number of the group in the matching string to return
	 * @return an integer
	 */
	public int getGroupNumber() {
		return groupNumber;
	}

	/**
	 * String representation of this class
	 * @return A string
	 */
	public String toString() {
		return new StringBuilder("").append(regexString)
				.append(StringDecoder.decode(""))
				.append(instanceNumber)
				.append(StringDecoder.decode(""))
				.append(groupNumber).toString();
	}

	public void setGroupNumber(int groupNumber) {
		this.groupNumber = groupNumber;
	}

	public RegexSearchParam() {
		regexString="";
		instanceNumber = -1;
		groupNumber = -1;
	}

	public void setInstanceNumber(int instanceNumber) {
		this.instanceNumber = instanceNumber;
	}
	
	
	public boolean equals(Object other) {
		if(other instanceof RegexSearchParam) {
			return regexString.equals(((RegexSearchParam)other).regexString)
			      & instanceNumber == ((RegexSearchParam)other).instanceNumber
			      & groupNumber == ((RegexSearchParam)other).groupNumber;
		}
		return false;
	}
}
