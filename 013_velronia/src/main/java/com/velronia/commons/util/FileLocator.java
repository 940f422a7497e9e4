package com.velronia.commons.util;

import java.io.File;
import java.io.FilenameFilter;
import java.util.regex.Pattern;

/**
 * Matches file names against a wildcard pattern (* any run of characters, ? one character).
 */
public final class FileLocator {

	/** A filter accepting the regular files whose name matches the wildcard pattern (case-insensitive). */
	public static FilenameFilter getPathnameFilter(String wildcard) {
		StringBuilder re = new StringBuilder();
		for (char c : wildcard.toCharArray()) {
			if (c == '*') {
				re.append(".*");
			} else if (c == '?') {
				re.append('.');
			} else {
				re.append(Pattern.quote(String.valueOf(c)));
			}
		}
		final Pattern p = Pattern.compile(re.toString(), Pattern.CASE_INSENSITIVE);
		return new FilenameFilter() {
			public boolean accept(File dir, String name) {
				return p.matcher(name).matches() && new File(dir, name).isFile();
			}
		};
	}
}
