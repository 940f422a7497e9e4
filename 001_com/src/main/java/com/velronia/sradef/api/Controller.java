/*
 * Declares reset, refresh, close and apply operations plus an integer level setter.
 */
package com.velronia.sradef.api;

public interface Controller {
	public void reset();

	public void refresh();

	public void close();

	public void setLevel(int level);

	public void apply();

}
