package com.velronia.sradef.settings;

import com.velronia.commons.util.FileUtils2;

/**
 * Formats byte counts by delegating to {@link FileUtils2}.
 */
public class SizeFormatter {

	/**
	 * Convert size in bytes to short readable format.
	 */
	public static String formatBytesShort(long bytes) {
		return FileUtils2.formatBytesShort(bytes);
	}

	/**
	 * Convert size in bytes to long readable format.
	 */
	public static String formatBytesLong(long bytes) {
		return FileUtils2.formatBytesLong(bytes);
	}
}
