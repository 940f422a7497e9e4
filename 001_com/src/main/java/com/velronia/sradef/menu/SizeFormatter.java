package com.velronia.sradef.menu;

import com.velronia.commons.util.FileUtil;

public class SizeFormatter {

	/**
	 * Convert the byte-value into a compact readable size
	 */
	public static String formatSizeCompact(long sizeInBytes) {
		return FileUtil.formatCompact(sizeInBytes);
	}

	/**
	 * Convert the byte-value into a readable size
	 */
	public static String formatBytes(long sizeInBytes) {
		return FileUtil.formatBytes(sizeInBytes);
	}

}
