package com.velronia.commons.util.lookup;

/**
 * This class represents a parameter. Used by different classes for different parameters.
 * 
 */
public class Parameter2 {

	private String name;
	private String value;
	private boolean enabled;

	public String getName() {
		return name;
	}

	public Parameter2() {
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Initialize the parameter.
	 * 
	 * @param name
	 * @param value
	 * @param enabled
	 */
	public Parameter2(String name, String value, boolean enabled) {
		this.name = name;
		this.value = value;
		this.enabled = enabled;
	}

}
