/*
 * Plain holder for one option of a setting: a label, a value and an enabled flag, each set through
 * a setter with no checks.
 */
package com.velronia.sradef.util;

public class SettingOption {
	private boolean enabled;
	private String label;
	private String value;

	/**
	 * Default constructor
	 */
	public SettingOption() {
	}

	public String getValue() {
		return value;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public String getLabel() {
		return label;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
