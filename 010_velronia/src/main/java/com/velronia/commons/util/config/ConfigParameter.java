package com.velronia.commons.util.config;

/**
 * ConfigParameter represents a Name-Value pair in configuration file.
 * 
 */
public class ConfigParameter {
	private String name, value;
	private boolean encrypted;

	public String getValue() {
		return value;
	}

	/**
	 * Creates empty instance
	 */
	public ConfigParameter() {
		super();
	}

	public boolean isEncrypted() {
		return encrypted;
	}

	public void setEncrypted(boolean newEncrypted) {
		encrypted = newEncrypted;
	}

	public void setValue(String newValue) {
		value = newValue;
	}

	/**
	 * Creates instance of this class with specified name and value
	 * 
	 * @param n
	 *            name
	 * @param v
	 *            value
	 * @param isEncrypted
	 *            whether the value is encrypted
	 */

	public ConfigParameter(String n, String v, boolean isEncrypted) {
		this.name = n;
		this.value = v;
		encrypted = isEncrypted;
	}

	public void setName(String newName) {
		name = newName;
	}

	public String getName() {
		return name;
	}
}
