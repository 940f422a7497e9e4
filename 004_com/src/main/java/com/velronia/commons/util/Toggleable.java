/*
 * Contract for objects that report whether they are currently enabled.
 */
package com.velronia.commons.util;

public interface Toggleable {
	
	public boolean isEnabled();
	
}
