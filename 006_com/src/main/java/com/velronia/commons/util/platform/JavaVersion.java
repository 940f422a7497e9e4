package com.velronia.commons.util.platform;

/**
 * The version of the Java runtime the program runs on, as one number made of
 * the first three digits of <code>java.version</code> ("1.6.2" is 162, "17.0.9" is 170).
 */
public class JavaVersion {

	public static int getVersionNumber() {
		String digits = System.getProperty("java.version", "").replaceAll("[^0-9]", "");
		digits = (digits + "000").substring(0, 3);
		return Integer.parseInt(digits);
	}
}
