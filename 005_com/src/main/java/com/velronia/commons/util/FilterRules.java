/*
 * Turns an href into a link. Null becomes empty, and an href starting, case-insensitively, with
 * either of two fixed prefixes passes through unchanged. Anything else is normalized by
 * CommonUtil.normalizeLink and given a fixed leading string.
 */
package com.velronia.commons.util;

class FilterRules implements StringConverter {

	final HtmlAnchorWrapperTest wrapper;
	
	FilterRules(HtmlAnchorWrapperTest wrapper) {
		this.wrapper = wrapper;
	}

	@Override
	public String convert(String href) {

		if (href == null) {

			return "";

		} else if (href.toLowerCase().startsWith(unnamed.F.c(""))	|| href.toLowerCase().startsWith(unnamed.F.c(""))) {

			return href;
		}

		String result = CommonUtil.normalizeLink(href);
		return unnamed.F.c("") + result;

	}
}
