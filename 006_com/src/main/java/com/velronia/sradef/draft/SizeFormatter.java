package com.velronia.sradef.draft;

import com.velronia.commons.util.FileUtils;

public class SizeFormatter {
	public static String formatSize(long size)  {
		return FileUtils.formatSize(size);
	}
	public static String formatNumber(long size) {
		return FileUtils.formatNumber(size);
	}

}
