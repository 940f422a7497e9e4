package com.velronia.commons.util;

import java.util.StringTokenizer;

/**
 * Builds the name filter of a folder listing from the user's exclusion list: a list of names or name endings (such as
 * ".tmp"), separated by commas or semicolons, that the filter rejects while it accepts every other entry of the given kind
 * ({@link PatternFileFilter#MODE_ANY}, MODE_FILES_ONLY or MODE_DIRS_ONLY). Written from its callers.
 */
public class NameFilterFactory {

	public PatternFileFilter createFilter(String excludes, int mode) {
		PatternFileFilter filter = new PatternFileFilter();
		filter.setDefaultAccept(true);
		filter.setMode(mode);
		StringTokenizer st = new StringTokenizer(excludes, ",;");
		while (st.hasMoreTokens()) {
			String name = st.nextToken().trim();
			if (name.length() > 0) {
				filter.addExclude(name);
			}
		}
		return filter;
	}

	public PatternFileFilter create(String excludes, int mode) {
		return createFilter(excludes, mode);
	}
}
