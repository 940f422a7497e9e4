/*
 * Groups int constants in the 100s and 200s, each named after its own value, for classes such as
 * DefaultClientConfig that implement the interface.
 */
package com.velronia.syncrify.client;

// Numeric result codes shared by the client
public interface ResultCodes {
	public static final int CODE_205 = 205;
	public static final int CODE_102 = 102;
	public static final int CODE_204 = 204;
	public static final int CODE_206 = 206;
	public static final int CODE_100 = 100;
	public static final int CODE_202 = 202;
	public static final int CODE_203 = 203;
	public static final int CODE_101 = 101;
	public static final int CODE_201 = 201;
	public static final int CODE_200 = 200;
}
