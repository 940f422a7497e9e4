package com.velronia.sradef.servlet.helper;

import javax.servlet.http.HttpServletRequest;

/**
 * Decides whether a request matches.
 */
public interface RequestMatcher {
	public boolean matches(HttpServletRequest req);
}
