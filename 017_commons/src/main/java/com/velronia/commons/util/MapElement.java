package com.velronia.commons.util;

/**
 * One key and its value in an OrderedMap.
 */
public class MapElement {
	private final String key;
	private Object value;

	public MapElement(String key, Object value) {
		this.key = key;
		this.value = value;
	}

	public String getKey() {
		return key;
	}

	public Object getValue() {
		return value;
	}

	public void setValue(Object value) {
		this.value = value;
	}
}
