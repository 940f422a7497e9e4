package com.velronia.xeams.rulesengine.s;

/**
 * Holds the value and the name of a looked-up entry.
 * 
 */
public class RuleEntry {
	private String value;
	private String name;

	public String getName() {
		return name;
	}

	RuleEntry(String value, String name) {
		this.value = value;
		this.name = name;
	}

	/**
	 * @return java.lang.String
	 */
	public String getValue() {
		return value;
	}

	/**
	 * @param newValue java.lang.String
	 */
	public void setValue(String newValue) {
		value = newValue;
	}

	public void setName(String newName) {
		name = newName;
	}

	RuleEntry() {
		super();
	}
}
