/*
 * Plain holder for a named string value with an enabled flag, set through the constructor or the
 * setters.
 */
package com.velronia.xml;

public class NamedOption {
	private String name;
	private String value;
	private boolean enabled;

	/**
	 * Leaves name and value null and enabled false.
	 */
	public NamedOption(){}
	
	public NamedOption(String name, String value, boolean enabled) {
		super();
		this.name = name;
		this.value = value;
		this.enabled = enabled;
	}
	
	public boolean isEnabled() {
		return enabled;
	}
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
	
	public String getValue() {
		return value;
	}
	public void setValue(String value) {
		this.value = value;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
}
