/*
 * Byte constants for the numbers 0 through 9, used as plain numeric bounds, such as lookup modes
 * 1..4 in BlacklistServer and the length cut-off in WordScorer; CONST_SEVEN and CONST_SEVEN_ALT
 * are both 7.
 */
package com.velronia.xeams.rulesengine;

/**
 * Contains constants used by the rules engine
 * 
 */
public interface FilterConstants {
	
	public final static byte NONE 				= 0; 
	public final static byte CONST_ONE 			= 1; 
	public final static byte CONST_EIGHT		= 8;
	public final static byte CONST_NINE			= 9;
	public final static byte CONST_FIVE			= 5;
	public final static byte CONST_THREE		= 3;
	public final static byte CONST_TWO			= 2;
	public final static byte CONST_FOUR			= 4;
	public final static byte CONST_SEVEN		= 7;
	public final static byte CONST_SIX	    	= 6;	
	public final static byte CONST_SEVEN_ALT    = 7;	
	
}
