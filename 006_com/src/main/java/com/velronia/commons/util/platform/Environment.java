package com.velronia.commons.util.platform;

/**
 * What the Java runtime the program runs on offers.
 */
public class Environment {

	/** java.nio.file stands in every runtime this program runs on (Java 7 and later). */
	public static boolean supportsNio() {
		try {
			Class.forName("java.nio.file.Files");
			return true;
		} catch (ClassNotFoundException e) {
			return false;
		}
	}
}
