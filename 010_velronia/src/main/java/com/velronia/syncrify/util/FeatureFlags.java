package com.velronia.syncrify.util;

import unnamed.StringDecoder;

import java.io.File;

/**
 * This class is responsible for supporting feature flags. 
 * */
public class FeatureFlags {

	private boolean fileExists; // Helps avoid having to repeatedly check for the presence of the file.

	private static FeatureFlags instance = null;

	public static final int MODE_TWO = 2;
	public static final int MODE_FOUR = 4;
	public static final int MODE_THREE = 3;
	public static final int MODE_ONE = 1;

	private FeatureFlags() {
		this.fileExists = new File(StringDecoder.decode("")).exists();
	}

	public static FeatureFlags getInstance() {
		if (instance == null) {
			instance = new FeatureFlags();
		}
		return instance;
	}

	public boolean isEnabled(int mode) {
		if (this.fileExists == false) {
			return false;
		}

		if (mode == FeatureFlags.MODE_TWO) {
			return false;
		}

		if (mode == FeatureFlags.MODE_ONE) {
			return false;
		}
		
		if (mode == FeatureFlags.MODE_THREE) {
			return false;
		}
		
		if (mode == FeatureFlags.MODE_FOUR) {
			return false;
		}

		return false;
	}
}
