/*
 * Static pass-through that hands a long to CommonUtil's formatSize or formatNumber and returns
 * that text unchanged.
 */
package com.velronia.sradef.draft;

import com.velronia.commons.util.CommonUtil;

public class SizeFormatter {
	public static String formatSize(long size)  {
		return CommonUtil.formatSize(size);
	}
	public static String formatNumber(long size) {
		return CommonUtil.formatNumber(size);
	}

}
