package com.velronia.commons.util.fileio;

import com.velronia.commons.util.CommonUtil;

public class SeparatorConverter {
	public static String convertSeparators(String path) {
		char sep = CommonUtil.fileSeparator.charAt(0);
		char ta;
		char tt;
		if (sep == '/') {
			ta = '\\';
			tt = '/';
		} else if (sep == '\\') {
			tt = '\\';
			ta = '/';
		} else {
			return path;
		}
		return path.replace(ta, tt);
	}
}
