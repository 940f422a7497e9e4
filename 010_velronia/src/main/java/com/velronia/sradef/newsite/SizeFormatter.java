package com.velronia.sradef.newsite;

import com.velronia.commons.util.FileUtil;

/**
 * Formats sizes given in bytes.
 */
public class SizeFormatter {
	
	/**
	 * Formats the given size in bytes in its long form
	 * @param size
	 * @return
	 */
	public static String formatSizeLong(final long size) {
		
		return FileUtil.formatSize(size);
	}

	/**
	 * Formats the given size in bytes in its short form
	 * @param size
	 * @return
	 */
	public static String formatSizeShort(final long size) {
		
		return FileUtil.formatCompact(size); 
	}
}
