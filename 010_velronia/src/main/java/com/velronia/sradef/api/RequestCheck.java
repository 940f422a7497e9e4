/*
 * Declares a named check on a request: isAllowed decides on a command value against a maximum
 * count, and recordResult stores that outcome.
 */
package com.velronia.sradef.api;

import javax.servlet.http.HttpServletRequest;

public interface RequestCheck {

	public boolean isAllowed(HttpServletRequest req, String cmdName, String value, int maxCount, boolean isYearly);
	public String getName();
	public void recordResult(HttpServletRequest req, String cmdName, String value, boolean isAllowed, int maxCount, boolean isYearly);
}
