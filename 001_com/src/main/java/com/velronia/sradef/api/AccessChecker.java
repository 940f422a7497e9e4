/*
 * Declares a per-request access check over a path, selector, flag bits and recursion indicator,
 * plus a call recording the outcome.
 */
package com.velronia.sradef.api;

import javax.servlet.http.HttpServletRequest;

public interface AccessChecker {

	public boolean isAllowed(HttpServletRequest request, String actualPath, String selector, int flags,
			boolean recursionIndicator);

	public String getTypeName();

	public void recordAccess(HttpServletRequest request, String actualPath, String selector, boolean deny, int flags,
			boolean recursionIndicator);
}
