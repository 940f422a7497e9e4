/*
 * Read-only pair of a label and a value, both returned as strings.
 */
package com.velronia.commons.util;

public interface NamedValue {
	public String getLabel();
	public String getValue();
}
