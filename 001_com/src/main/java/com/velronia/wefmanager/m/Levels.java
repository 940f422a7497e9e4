/*
 * Defines three integer constants named for the values 0, 1 and 2.
 */
package com.velronia.wefmanager.m;

public interface Levels {
	
	public static final int valueTwo = 2;
	
	public static final int valueOne = 1;
	
	public static final int valueZero = 0;
}
