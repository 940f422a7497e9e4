/*
 * Holds a fixed table of eighteen message strings and the int constants that index it, so callers
 * fetch a message by number through getMessage. The table is filled once when the class is
 * initialized. The alias constants reuse existing indexes rather than adding entries.
 */
package com.velronia.commons.util.net.smtp;

import unnamed.StringDecoder;

public final class SmtpMessages {
	/**
	 * These constants contain the indexes for the messages array below.
	 */
	public final static int MSG_IDX_0                                   = 0;
	public final static int MSG_IDX_1                                   = 1;
	public final static int MSG_IDX_2                                   = 2;
	public final static int MSG_IDX_3                                   = 3;
	public final static int MSG_IDX_4                                   = 4;
	public final static int MSG_IDX_5                                   = 5;
	public final static int MSG_IDX_6                                   = 6;
	public final static int MSG_IDX_7                                   = 7;
	public final static int MSG_IDX_8                                   = 8;
	public final static int MSG_IDX_9                                   = 9;
	public final static int MSG_IDX_10                                  = 10;	
	public final static int MSG_IDX_11                                  = 11;
	public final static int MSG_IDX_12                                  = 12;
	public final static int MSG_IDX_13                                  = 13;
	public final static int MSG_IDX_14                                  = 14;
	public final static int MSG_IDX_15                                  = 15;
	public final static int MSG_IDX_16                                  = 16;
	public final static int MSG_IDX_17                                  = 17;

	/**
	 * Only static members are used, so the private constructor blocks instances.
	 */
	private SmtpMessages() {}

	/**
	 * Entries are listed in index order, and each position must match its MSG_IDX_ constant, so
	 * inserting or removing one shifts every later message. Positions 7, 11 and 13 are literal
	 * empty strings, while the rest are decoded during class initialization.
	 */
	static final String[] messages = {
		/* MSG_IDX_0 */  StringDecoder.decode(""),
		/* MSG_IDX_1 */  StringDecoder.decode(""),
		/* MSG_IDX_2 */  StringDecoder.decode(""),
		/* MSG_IDX_3 */  StringDecoder.decode(""),
		/* MSG_IDX_4 */  StringDecoder.decode(""),
		/* MSG_IDX_5 */  StringDecoder.decode(""),
		/* MSG_IDX_6 */  StringDecoder.decode(""),
		/* MSG_IDX_7 */  "",
		/* MSG_IDX_8 */  StringDecoder.decode(""),
		/* MSG_IDX_9 */  StringDecoder.decode(""),
		/* MSG_IDX_10 */ StringDecoder.decode(""),
		/* MSG_IDX_11 */ "",
		/* MSG_IDX_12 */ StringDecoder.decode(""),
		/* MSG_IDX_13 */ "",
		/* MSG_IDX_14 */ StringDecoder.decode(""),
		/* MSG_IDX_15 */ StringDecoder.decode(""),
		/* MSG_IDX_16 */ StringDecoder.decode(""),
		/* MSG_IDX_17 */ StringDecoder.decode(""),
	};
	
	
	/**
	 * Alternate names for some of the indexes above.
	 */
	public final static int   MSG_IDX_0_ALT= MSG_IDX_0;        
	
	public final static int   MSG_IDX_1_ALT= MSG_IDX_1;        
	
	public final static int   MSG_IDX_2_ALT= MSG_IDX_2;        
	
	public final static int   MSG_IDX_3_ALT= MSG_IDX_3;        
	
	public final static int   MSG_IDX_4_ALT= MSG_IDX_4; 	     
	
	public final static int   MSG_IDX_5_ALT= MSG_IDX_5;   	
	
	public final static int   MSG_IDX_6_ALT= MSG_IDX_6;        
	
	public final static int   MSG_IDX_7_ALT= MSG_IDX_7;        

	public final static int   MSG_IDX_8_ALT= MSG_IDX_8;   
	
	public final static int   MSG_IDX_9_ALT= MSG_IDX_9;  
	
	/**
	 * A second alias for index 0, so MSG_IDX_0, MSG_IDX_0_ALT and this constant all return the
	 * same message.
	 */
	public final static int   MSG_IDX_0_ALT_2= MSG_IDX_0;  
	
	public final static int   MSG_IDX_13_ALT= MSG_IDX_13;  
	
	/**
	 * Reads the array directly with no range check, so an index below 0 or above 17 throws
	 * ArrayIndexOutOfBoundsException; every constant defined above stays within that range.
	 */
	public static final String getMessage (int idx) {
		return messages [idx];
	}
}
