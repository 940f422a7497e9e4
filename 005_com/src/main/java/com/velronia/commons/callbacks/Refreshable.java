/*
 * Anything that can be told to flush through a single method.
 */
package com.velronia.commons.callbacks;

public interface Refreshable {
	public void flush();
}
