package com.velronia.commons.util.pool;

/**
 * An object that can be reset.
 */

public interface Resettable {
	
	/** Resets the object. */
	public void reset(); 
}
