/*
 * Both static helpers pass the byte count unchanged to FileUtils.formatSize, so they return the
 * same text.
 */
package com.velronia.sradef.site;

import com.velronia.util.FileUtils;

public class SizeFormat {
	public static String formatBytes(long bytes) {
		return FileUtils.formatSize(bytes);
	}

	public static String formatBytesShort(long bytes) {
		return FileUtils.formatSize(bytes);
	}
}
