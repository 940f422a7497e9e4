/*
 * Mutable holder of a key, a label and a target string. The constructor takes key before label,
 * which differs from the field order.
 */
package com.velronia.sradef.util;

public class MappingEntry {
	private String label, key, target;

	public void setLabel(String label) {
		this.label = label;
	}

	public String getKey() {
		return key;
	}

	public String getTarget() {
		return target;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public void setTarget(String target) {
		this.target = target;
	}

	public String getLabel() {
		return label;
	}

	public MappingEntry(String key, String label, String target) {
		this.label = label;
		this.key = key;
		this.target = target;
	}
}
