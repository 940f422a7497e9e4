package com.velronia.commons.util;

import unnamed.StringDecoder;

/**
 * This class provides utility methods to detect the operating system platform
 * and the Java version.
 *   
 */
public class PlatformDetector {
	private static final int CACHE_INDEX_0 = 0;
	private static final int CACHE_INDEX_1 = 1;
	private static final int CACHE_INDEX_2 = 2;
	private static final int CACHE_INDEX_3 = 3;
	private static final int CACHE_INDEX_4 = 4;

	private static int[] detectionCache = { -1, -1, -1, -1, -1 };

	public final static float VERSION_5_0 = 5.0f;
	public final static float VERSION_5_1 = 5.1f;
	public final static float VERSION_5_2 = 5.2f;
	public final static float VERSION_6_0 = 6.0f;
	public final static float VERSION_6_1 = 6.1f;
	public final static float VERSION_6_2 = 6.2f;
	public final static float VERSION_6_0_ALT = 6.0f;
	public final static float VERSION_6_2_ALT = 6.2f;
	
	public static float getJavaSpecVersion() {
		float floatVersion = 0f;
		String javaVerSt = System.getProperty(StringDecoder.decode(""), StringDecoder.decode(""));
		try {
			floatVersion = Float.parseFloat(javaVerSt);
			return floatVersion;
		} catch (Throwable e) {
		}
		return floatVersion;
	}
	

	/**
	 * Determines whether the underlying operating-system is a UNIX based one.
	 * 
	 * @return if OS is UNIX then true.
	 */
	public static boolean isLinux() {
		if (detectionCache[CACHE_INDEX_2] == -1) {
			String OS = System.getProperty(StringDecoder.decode("")).toLowerCase();
			detectionCache[CACHE_INDEX_2] = (OS.indexOf(StringDecoder.decode("")) >= 0) ? 1 : 0;
		}
		if (detectionCache[CACHE_INDEX_2] == 1) {
			return true;
		}
		return false;
	}

	/**
	 * Determines whether the underlying operating-system is a Windows one.
	 * 
	 * @return if OS is Windows then true.
	 */
	public static boolean isWindows() {
		if (detectionCache[CACHE_INDEX_0] == -1) {
			String OS = System.getProperty(StringDecoder.decode("")).toLowerCase();
			detectionCache[CACHE_INDEX_0] = (OS.indexOf("") >= 0) ? 1 : 0;
		}
		if (detectionCache[CACHE_INDEX_0] == 1) {
			return true;
		}
		return false;
	}

	/**
	 * Determines whether the underlying operating-system is "Other".
	 * 
	 * @return if OS is none of the other detected ones then true.
	 */
	public static boolean isOtherOs() {
		if (detectionCache[CACHE_INDEX_3] == -1) {
			detectionCache[CACHE_INDEX_3] = (!isLinux() && !isWindows() && !isMacOs() && !isSolaris()) ? 1 : 0;
		}
		if (detectionCache[CACHE_INDEX_3] == 1) {
			return true;
		}
		return false;
	}

	/**
	 * Is Solaris OS. 
	 * 
	 * @return true if this is the OS else false.
	 */
	public static boolean isSolaris() {
		if (detectionCache[CACHE_INDEX_4] == -1) {
			String OS = System.getProperty(StringDecoder.decode("")).toLowerCase();
			detectionCache[CACHE_INDEX_4] = (OS.indexOf(StringDecoder.decode("")) >= 0) ? 1 : 0;
		}
		if (detectionCache[CACHE_INDEX_4] == 1) {
			return true;
		}
		return false;
	}

	public static String getOsName() {
		return System.getProperty(StringDecoder.decode(""));
	}

	/**
	 * Determines whether the underlying operating-system is a Mac one.
	 * 
	 * @return if OS is Mac then true.
	 */
	public static boolean isMacOs() {
		if (detectionCache[CACHE_INDEX_1] == -1) {
			String OS = System.getProperty(StringDecoder.decode("")).toLowerCase();
			detectionCache[CACHE_INDEX_1] = (OS.indexOf(StringDecoder.decode("")) >= 0 || OS.indexOf(StringDecoder.decode("")) >= 0) ? 1 : 0;
		}
		if (detectionCache[CACHE_INDEX_1] == 1) {
			return true;
		}
		return false;
	}
	
	public static boolean isFlagEnabled() {
		String OS = System.getProperty(StringDecoder.decode(""), StringDecoder.decode(""));
		return OS.equalsIgnoreCase(StringDecoder.decode(""));
	}
	
}
