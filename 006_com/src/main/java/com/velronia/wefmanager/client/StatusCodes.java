/*
 * Named integer status codes from -8 to 24, with 0 absent. Classes implementing the interface can
 * use them without qualification. ServerResponse.getResultCode returns -3, the value of
 * STATUS_NEG_3, when it cannot read a code.
 */
package com.velronia.wefmanager.client;

public interface StatusCodes {
	int STATUS_17 = 17;
	int STATUS_18 = 18;
	int STATUS_19 = 19;
	int STATUS_20 = 20;
	int STATUS_21 = 21;
	int STATUS_22 = 22;
	int STATUS_23 = 23;
	int STATUS_24 = 24;
	int STATUS_15 = 15;
	int STATUS_14 = 14;
	int STATUS_13 = 13;
	int STATUS_16 = 16;
	int STATUS_NEG_1 = -1;
	int STATUS_NEG_2 = -2;
	int STATUS_NEG_3 = -3;
	int STATUS_NEG_4 = -4;
	int STATUS_NEG_5 = -5;
	int STATUS_NEG_6 = -6;
	int STATUS_NEG_7 = -7;
	int STATUS_NEG_8 = -8;
	
	int STATUS_12 = 12;
	
	int STATUS_11 = 11;
	
	int STATUS_10 = 10;

	/**
	 * Interface fields are implicitly public static final, so these declarations define the same
	 * kind of constant as the ones above.
	 */
	public static final int STATUS_9 = 9;

	public static final int STATUS_8 = 8;
	
	public static final int STATUS_7 = 7;
	
	public static final int STATUS_6 = 6;
	
	public static final int STATUS_5 = 5;
	
	public static final int STATUS_4 = 4;
	
	public static final int STATUS_3 = 3;
	
	public static final int STATUS_2 = 2;

	int STATUS_1 = 1;
	
}
