package com.velronia.sradef.util;

import com.velronia.commons.util.FormatUtil;

import java.text.DateFormat;
import java.util.Date;

/**
 * This is a class that contains a set of static methods that are meant to be
 * used by JSPs. This way, we centralized all the methods that can be used in
 * JSPs.
 */
public class ForJsp {

	public static String formatDatetime(long milliseconds) {
		return FormatUtil.formatDatetime(milliseconds);
	}

	public static String[] breakLines(String s) {
		return FormatUtil.breakLines(s);
	}

	public static String formatDate(long milliseconds) {
		try {
			DateFormat df = DateFormat.getDateInstance(DateFormat.FULL);
			return df.format(new Date(milliseconds));
		} catch (Exception ignore) {
			ignore.printStackTrace();
		}
		return "";
	}

	public static String breakLines(String s, String prefix, String suffix) {
		return FormatUtil.breakLines(s, prefix, suffix);
	}

	public static String formatFileSize(long size) {
		return com.velronia.commons.util.FormatUtil.formatFileSize(size);
	}
}
