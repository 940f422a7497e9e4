/*
 * Declares control calls for a lifecycle: start, stop, finish, reset, and advance with an int
 * code.
 */
package com.velronia.sradef.api;

public interface Lifecycle {

	public void advance(int code);
	
	public void reset();
	
	public void start();
	
	public void stop();
	
	public void finish();
}
