package com.velronia.sradef.settings;

import com.velronia.commons.util.CommonUtil;

/**
 * Formats byte counts by delegating to {@link CommonUtil}.
 */
public class SizeFormatter {

	/**
	 * Convert size in bytes to short readable format.
	 */
	public static String formatBytesShort(long bytes) {
		return CommonUtil.formatSizeShort(bytes);
	}

	/**
	 * Convert size in bytes to long readable format.
	 */
	public static String formatBytesLong(long bytes) {
		return CommonUtil.formatByteSize(bytes);
	}
}
