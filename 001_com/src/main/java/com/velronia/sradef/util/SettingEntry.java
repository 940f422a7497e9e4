/*
 * Plain holder for a setting's name, its value and whether it is enabled; the values are only
 * stored and returned, with no checks.
 */
package com.velronia.sradef.util;

/**
 * Holds a name, a value and an enabled flag
 */

public class SettingEntry {
	private String name, value;
	private boolean enabled;
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public boolean isEnabled() {
		return enabled;
	}
	public String getValue() {
		return value;
	}
	public void setValue(String value) {
		this.value = value;
	}
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
}
