/*
 * Derives a string key from a servlet request, and exposes the key name, prefix, value and
 * default.
 */
package com.velronia.commons.callback;

import javax.servlet.http.HttpServletRequest;

public interface RequestKeyResolver {
	String resolveKey(HttpServletRequest servletRequest);
	String getKeyName();
	String getKeyPrefix();
	String getKeyValue();
	public String getDefaultKey();
}
