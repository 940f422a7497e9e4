/*
 * Lazily creates one shared instance on the first getInstance call and holds a mutable string that
 * stays null until setValue is called.
 */
package com.velronia.sradef.util;

/**
 * Singleton holder for a single string value.
 */
public class ValueHolder {
	private static ValueHolder instance = null;
	private String value;

	public String getValue() {
		return value;
	}

	public static ValueHolder getInstance() {
		if (ValueHolder.instance == null) {
			ValueHolder.instance = new ValueHolder();
		}
		return ValueHolder.instance;
	}

	private ValueHolder() {
	}

	public void setValue(final String value) {
		this.value = value;
	}
}
