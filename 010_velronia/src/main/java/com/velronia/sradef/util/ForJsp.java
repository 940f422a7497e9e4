/*
 * Static helpers for page templates; all but formatDate delegate directly to FileUtil.
 */
package com.velronia.sradef.util;

import com.velronia.commons.util.FileUtil;

import java.text.DateFormat;
import java.util.Date;

public class ForJsp {
	public static String[] breakLines(String line) {
		return FileUtil.breakLines(line);
	}
	
	public static String breakLines(String line, String lineBreaks, String escapeSeq) {
		return FileUtil.breakLines(line, lineBreaks, escapeSeq);
	}

	/**
	 * Formats epoch milliseconds as a full-style date in the default locale. On any exception it
	 * prints the stack trace and returns an empty string.
	 */
	public static String formatDate(long l) {
		try { 
			return DateFormat.getDateInstance(DateFormat.FULL).format(new Date(l)); 
		} catch (Exception exp) { exp.printStackTrace(); }  
		return "";
	}

	public static String formatDatetime(long l) {
		return FileUtil.formatDatetime(l);
	}
	
	public static String formatFileSize(long l) {
		return FileUtil.formatFileSize(l);
	}
	
}
