/*
 * Holds a process-wide switch, set once from whether a marker file exists, and answers per-mode
 * feature queries against it.
 */
package com.velronia.syncrify.util;

import java.io.File;

import unnamed.StringDecoder;

public class OptionGate {

	public static final int MODE_ONE = 1;
	public static final int MODE_TWO = 2;
	public static final int MODE_THREE = 3;
	public static final int MODE_FOUR = 4;
	private boolean enabled = false;
	private static OptionGate instance = null;
	
	private OptionGate() {
		super();
		// The marker file is checked only here, so creating or removing it later does not change
		// the cached instance.
		File option = new File(StringDecoder.xorDecode(""));
		enabled = option.exists();
	}
	

	public static OptionGate getInstance() {
		// Created lazily on the first call; later calls return the same object.
		if (instance == null) {
			instance = new OptionGate();
		}
		return instance;
	}


	/*
	 * @return true if we are allowed to use this feature
	 */
	public boolean isAllowed(final int flag) {
		// A disabled gate answers false before any flag is looked at; the remaining branches also
		// return false for every flag.
		if (!enabled) {
			return false;
		}
		if (flag == MODE_TWO) {
			return false;
		}
		if (flag == MODE_ONE) {
			return false;
		}
		if (flag == MODE_THREE) {
			return false;
		}
		if (flag == MODE_FOUR) {
			return false;
		}
		return false;
	}
}
