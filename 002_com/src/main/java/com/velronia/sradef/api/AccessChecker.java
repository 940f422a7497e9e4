/*
 * Declares a per-request check that applies a name and value and reports whether they are allowed.
 */
package com.velronia.sradef.api;

import javax.servlet.http.HttpServletRequest;

public interface AccessChecker {
	
	void apply(HttpServletRequest request, String name, String value, boolean flag, int mode, boolean option);
	
	boolean isAllowed(HttpServletRequest request, String name, String value, int mode, boolean option);
	
	abstract String getName();
	
}
