/*
 * Holds state codes plus a callback that reports a move between two states.
 */
package com.velronia.syncrify.statviewer;

public interface StatusCallback {
	public static final int NONE = 0;
	public static final int ACTIVE = 1;
	public static final int PAUSED = 2;
	
	public abstract void onLayoutChanged(int oldState, int newState);
}
