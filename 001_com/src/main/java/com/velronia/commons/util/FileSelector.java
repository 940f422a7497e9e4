package com.velronia.commons.util;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Accepts the files whose name matches one of the included patterns: wildcards (* and ?) by default,
 * regular expressions after {@link #setUseRegex(boolean)}.
 */
public class FileSelector implements FileFilter {

	private final boolean ignoreCase;
	private boolean useRegex;
	private final List<String> includes = new ArrayList<String>();

	public FileSelector() {
		this(false);
	}

	/** @param ignoreCase names match whatever their case */
	public FileSelector(boolean ignoreCase) {
		this.ignoreCase = ignoreCase;
	}

	public void setUseRegex(boolean useRegex) {
		this.useRegex = useRegex;
	}

	public void addInclude(String pattern) {
		includes.add(pattern);
	}

	public boolean accept(File file) {
		String name = file.getName();
		for (String p : includes) {
			String regex = useRegex ? p : toRegex(p);
			Pattern pt = ignoreCase ? Pattern.compile(regex, Pattern.CASE_INSENSITIVE) : Pattern.compile(regex);
			if (pt.matcher(name).matches()) {
				return true;
			}
		}
		return false;
	}

	private static String toRegex(String wildcard) {
		StringBuilder sb = new StringBuilder();
		for (char c : wildcard.toCharArray()) {
			if (c == '*') sb.append(".*");
			else if (c == '?') sb.append('.');
			else sb.append(Pattern.quote(String.valueOf(c)));
		}
		return sb.toString();
	}
}
