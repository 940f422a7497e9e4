package com.velronia.sradef.servlet.helper;

import javax.servlet.http.HttpServletRequest;

/**
 * Resolves a string value for an HTTP request.
 */
public interface RequestResolver {
	/**
	 * Resolve the value for the current request.
	 *
	 * @param request HTTP request being processed
	 * @return resolved value
	 */
	public abstract String resolve(HttpServletRequest request);
}
