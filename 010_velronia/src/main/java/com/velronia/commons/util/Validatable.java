/*
 * Single-method contract for objects that report whether they are valid.
 */
package com.velronia.commons.util;

public interface Validatable {
	boolean isValid();
}
