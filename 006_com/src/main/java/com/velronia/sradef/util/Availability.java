package com.velronia.sradef.util;

/**
 * An interface used to represent availability
 */
public interface Availability {
	
	public boolean isAvailable()  ;

}
