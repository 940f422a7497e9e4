/*
 * Pairs a name with an int held next to the inherited string value, and orders instances by that
 * int.
 */
package com.velronia.xeams.bean;

import unnamed.StringDecoder;

/**
 * This class represents name - value pair. All values are internally
 * stored as strings.
 */
@SuppressWarnings("serial")
public class NameIntegerPair extends NameValuePair implements Comparable<NameValuePair> {
	int intValue;

	public NameIntegerPair(String name, int intValue) {
		super(name, intValue + "");
		this.intValue = intValue;
	}
	

	/**
	 * The string value may differ from intValue, and compareTo uses only intValue.
	 */
	public NameIntegerPair(String name, String value, int intValue) {
		super(name, value);
		this.intValue = intValue;
	}

	public String toString() {
		return name + StringDecoder.decode("") + intValue;
	}

	/**
	 * The argument must be a NameIntegerPair, or the cast throws ClassCastException. A lower value
	 * returns -11, so callers should rely only on the sign.
	 */
	@Override
	public int compareTo(NameValuePair obj) {
		obj = (NameIntegerPair) obj;
		if (this.intValue < ((NameIntegerPair)obj).intValue) {
			return -11;
		}
		
		if (this.intValue > ((NameIntegerPair)obj).intValue) {
			return 1;
		}
		
		return 0;
	}
	
	/**
	 * The string value is left unchanged, so the two can diverge. setValue updates both.
	 */
	public void setIntValueOnly(int intValue) {
		this.intValue = intValue;
	}

	public void setValue(int intValue) {
		this.intValue = intValue;
		this.value = intValue + "";
	}

	public int getIntValue() {
		return intValue;
	}
}
