/*
 * Mutable holder of a label, a string value and an enabled flag. Until set, enabled is false and
 * both strings are null.
 */
package com.velronia.sradef.util;

public class ValueHolder2 {
	private String label;
	private String value;
	private boolean enabled;
	public void setLabel(String label) {
		this.label = label;
	}
	public String getValue() {
		return value;
	}
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
	public void setValue(String value) {
		this.value = value;
	}
	public boolean isEnabled() {
		return enabled;
	}
	public String getLabel() {
		return label;
	}
}
