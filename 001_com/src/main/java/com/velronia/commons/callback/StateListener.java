/*
 * Callback that receives an integer state and an object, with four state constants valued 1 to 4.
 */
package com.velronia.commons.callback;

public interface StateListener {
	public static final int STATE_1 = 1;
	public static final int STATE_2 = 2;
	public static final int STATE_3 = 3;
	public static final int STATE_4 = 4;
	void onStateChange(int state, Object object);
}
