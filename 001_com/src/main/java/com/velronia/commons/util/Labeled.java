/*
 * Contract for objects that expose a label and a description as strings.
 */
package com.velronia.commons.util;

public interface Labeled {

	public String getLabel();

	public String getDescription();
}
