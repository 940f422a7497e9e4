package com.velronia.commons.util;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.List;

/** Accepts file names that start with one of its prefixes or match one of its patterns ('*' and '?' wildcards). */
public class PrefixFilter implements FilenameFilter {

	private final List<String> prefixes = new ArrayList<>();
	private final List<String> patterns = new ArrayList<>();
	private boolean ignoreCase;
	private boolean matchPrefix;

	public PrefixFilter() {
	}

	public PrefixFilter(boolean ignoreCase) {
		this.ignoreCase = ignoreCase;
	}

	public PrefixFilter(String prefix) {
		setPrefix(prefix);
	}

	public void setPrefix(String prefix) {
		prefixes.add(prefix);
	}

	/** Names starting with the given text are accepted. */
	public void validateEntryName(String prefix) {
		setPrefix(prefix);
	}

	public void addPattern(String pattern) {
		patterns.add(pattern);
	}

	/** With setMatchPrefix(true) the pattern is a prefix, else a wildcard pattern. */
	public void setPattern(String pattern) {
		if (matchPrefix) {
			setPrefix(pattern);
		} else {
			addPattern(pattern);
		}
	}

	public void setMatchPrefix(boolean matchPrefix) {
		this.matchPrefix = matchPrefix;
	}

	public void setIgnoreCase(boolean ignoreCase) {
		this.ignoreCase = ignoreCase;
	}

	@Override
	public boolean accept(File dir, String name) {
		String n = ignoreCase ? name.toLowerCase() : name;
		for (String p : prefixes) {
			if (n.startsWith(ignoreCase ? p.toLowerCase() : p)) {
				return true;
			}
		}
		for (String p : patterns) {
			if (n.matches(toRegex(ignoreCase ? p.toLowerCase() : p))) {
				return true;
			}
		}
		return false;
	}

	private static String toRegex(String wildcard) {
		StringBuilder sb = new StringBuilder();
		for (char c : wildcard.toCharArray()) {
			if (c == '*') {
				sb.append(".*");
			} else if (c == '?') {
				sb.append('.');
			} else {
				sb.append(java.util.regex.Pattern.quote(String.valueOf(c)));
			}
		}
		return sb.toString();
	}
}
