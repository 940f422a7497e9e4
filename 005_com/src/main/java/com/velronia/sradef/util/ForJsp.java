package com.velronia.sradef.util;

import com.velronia.commons.util.CommonUtil;

import java.text.DateFormat;
import java.util.Date;

/**
* Provides public methods that can be invoked from JSP pages. 
* Classes that are not public or methods that are not static can't be 
* invoked from within JSP pages.
*/
public class ForJsp {

	/**
	* Breaks lines and replaces certain delimiter values with HTML line breaks in the 
	* string to make them more presentable.
	* @param str String to be changed
	* @param hdLineBreak Delimiter for line break in plain text
	* @param hdTagBreak Delimiter for line break in HTML
	* @return Line broken string
	*/
	public static String breakLines(final String str, final String hdLineBreak, final String hdTagBreak) {
		return CommonUtil.breakLines(str, hdLineBreak, hdTagBreak);
	}
	
	/**
	* Formats a file size in a human readable format.
	* @param fileSize in bytes
	* @return File size in a human readable format
	*/
	public static String formatFileSize(final long fileSize) {
		return CommonUtil.formatFileSize(fileSize);
	}
	
	/**
	* Formats the date and time in a human readable format.
	* @param date timestamp of date to be formated
	* @return Date and time in a human readable format
	*/
	public static String formatDatetime(final long date) {
		return CommonUtil.formatDatetime(date);
	}
	
	/**
	* Formats the date in a human readable format in full length. Returns an empty 
	* string if formatting fails.
	* @param date timestamp of date to be formated
	* @return Date in a human readable format in full length
	*/
	public static String formatDate(final long date) {
		try {
			return java.text.DateFormat.getDateInstance(java.text.DateFormat.FULL).format(new java.util.Date(date));
		} catch(Exception e) {
			e.printStackTrace();
			return "";
		}
	}
	
	/*
	* Breaks lines and replaces certain delimiter values with HTML line breaks in the 
	* string to make them more presentable.
	* @param str String to be changed
	* @return Line broken string as an array of strings
	*/
	public static String[] breakLines(final String str) {
		return CommonUtil.splitLines(str);
	}
}
