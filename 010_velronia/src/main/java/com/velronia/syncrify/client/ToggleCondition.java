/*
 * Groups ten int codes, seven in the 200 range and three in the 100 range. Interface fields are
 * implicitly public static final, so implementers and callers read them as constants.
 */
package com.velronia.syncrify.client;

public interface ToggleCondition {

	// ---------------------------------------------------------
	// Fields
	// ---------------------------------------------------------
	public final int	CODE_101								= 101;
	public final int	CODE_204								= 204;
	public final int	CODE_206								= 206;
	public final int	CODE_201								= 201;
	public final int	CODE_203								= 203;
	public final int	CODE_202								= 202;
	public final int	CODE_200								= 200;
	public final int	CODE_100								= 100;
	public final int	CODE_102								= 102;
	public final int	CODE_205								= 205;	
	
}
