/*
 * Listener for state changes; the old state arrives as an int, the new one as an Object.
 */
package com.velronia.commons.callback;

public interface StateListener {
	public static final int STATE_READY=1;
	public static final int STATE_RUNNING=2;
	public static final int STATE_DONE=3;
	public static final int STATE_FAILED=4;

	public void onStateChanged(int oldValue, Object newValue);

}
