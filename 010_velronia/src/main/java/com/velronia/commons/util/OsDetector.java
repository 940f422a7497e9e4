package com.velronia.commons.util;

/**
 * The operating system as the callers group it: category zero Windows, one Mac OS, two Linux,
 * four the other Unix systems (BSD and the rest). Detection is OSInfo's.
 */
public final class OsDetector {

	private OsDetector() {
	}

	public static boolean isCategoryZero() {
		return OSInfo.isWindows();
	}

	public static boolean isCategoryOne() {
		return OSInfo.isMac();
	}

	public static boolean isCategoryTwo() {
		return OSInfo.isLinux();
	}

	public static boolean isCategoryFour() {
		return OSInfo.isBSD() || OSInfo.isOther();
	}

	public static boolean isWindows() {
		return OSInfo.isWindows();
	}

	public static boolean isMac() {
		return OSInfo.isMac();
	}

	public static String getOsName() {
		return OSInfo.getOSName();
	}

	/** The Java feature version: 8 for "1.8.0_202", 17 for "17.0.2". */
	public static float getJavaVersionFloat() {
		String v = System.getProperty("java.specification.version", "0");
		if (v.startsWith("1."))
			v = v.substring(2);
		try {
			return Float.parseFloat(v);
		} catch (NumberFormatException e) {
			return 0f;
		}
	}
}
