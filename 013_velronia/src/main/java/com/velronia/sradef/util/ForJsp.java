/*
 * Static helpers for JSP pages that format a timestamp as a full-style date and pass file-size
 * formatting and line splitting on to TimeFormatter.
 */
package com.velronia.sradef.util;

import com.velronia.commons.util.TimeFormatter;

import java.text.DateFormat;
import java.util.Date;

/**
 * This class is used by JSP pages for basic layout and formatting
 *
 */
public class ForJsp
{

	/**
	 * Takes milliseconds since the epoch and uses the JVM's default locale; any exception is
	 * printed and an empty string returned instead.
	 */
	public static String formatDate(long aDate)
	{
		try
		{
			return DateFormat.getDateInstance(DateFormat.FULL).format(new Date(aDate));
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}

		return "";
	}

	public static String formatFileSize(long aLength)
	{
		return TimeFormatter.formatFileSize(aLength);
	}

	public static String[] breakLines(String aText)
	{
		return TimeFormatter.splitLines(aText);
	}

	public static String breakLines(String aText, String leadingIndent, String htmlBreak)
	{
		return TimeFormatter.splitLines(aText, leadingIndent, htmlBreak);
	}
}
