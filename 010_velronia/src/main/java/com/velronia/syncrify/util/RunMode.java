/*
 * Holds one process-wide integer mode in a lazily created singleton that starts at STATE_2.
 * setMode stores any int without checking it against the STATE constants.
 */
package com.velronia.syncrify.util;

public class RunMode {

	private static RunMode instance = null;

	public static RunMode getInstance() {
		if (instance == null) {
			instance = new RunMode();
		}
		return instance;
	}

	/** Working mode */
	private int mode = STATE_2;

	/** Look up mode */
	public int getMode() {
		return mode;
	}

	/** Assign mode */
	public void setMode(int mode) {
		this.mode = mode;
	}

	/** Constructor */
	private RunMode() {

	}

	// All possible modes
	public static final int STATE_3 = 3;
	public static final int STATE_1 = 1;
	public static final int STATE_5 = 5;
	public static final int STATE_2 = 2;
	public static final int STATE_4 = 4;
}
