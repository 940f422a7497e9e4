/*
 * Reads JVM system properties to choose how zip bytes are opened and which version limit applies.
 * createZipStreamFactory returns the UTF-8 factory when isNonStandardJvm is true and the default
 * factory otherwise. getJvmVersionLimit checks isKnownJvm before it parses a version from a second
 * property.
 */
package com.velronia.commons.util.zip;

import com.velronia.commons.util.FileUtil;
import unnamed.StringDecoder;

public class JvmZipSupport {
	public static boolean isNonStandardJvm() {
		String vendor = System.getProperty(StringDecoder.decode(""));

		// True only when the value equals none of the four decoded strings; a match on any of them
		// gives false.
		if (!vendor.equals(StringDecoder.decode("")) &&
				!vendor.equals(StringDecoder.decode("")) &&
				!vendor.equals(StringDecoder.decode("")) &&
				!vendor.equals(StringDecoder.decode("")))
			return true;
		return false;
	}


	public static ZipStreamFactory createZipStreamFactory() {
		if (isNonStandardJvm())
			return new Utf8ZipStreamFactory();
		else return new DefaultZipStreamFactory();
	}

	public static boolean isKnownJvm() {
		String vendor = System.getProperty(StringDecoder.decode(""));

		// True when the value equals none of the five decoded strings; a match on any of them
		// makes getJvmVersionLimit return -1.
		if (!vendor.equals(StringDecoder.decode("")) &&
				!vendor.equals(StringDecoder.decode("")) &&
				!vendor.equals(StringDecoder.decode("")) &&
				!vendor.equals(StringDecoder.decode("")) &&
				!vendor.equals(StringDecoder.decode("")))
			return true;
		return false;
	}

	public static int getJvmVersionLimit() {
		if (!isKnownJvm())
			return -1;
		else {
			String jvm = System.getProperty(StringDecoder.decode(""));
			// With the prefix present, the rest of the value is parsed as an int with -2 as the
			// fallback; without it the limit is 1000000.
			if (jvm.startsWith(StringDecoder.decode(""))) {
				int len = StringDecoder.decode("").length();
				String version = jvm.substring(len);
				return FileUtil.parseIntOrDefault(version, -2);
			}
			return 1000000;
		}

	}
}
