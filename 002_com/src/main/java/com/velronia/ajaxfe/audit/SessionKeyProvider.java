package com.velronia.ajaxfe.audit;

import javax.servlet.http.HttpServletRequest;

/**
 * An interface to get the session key. This is an optional value.
 *
 */
public interface SessionKeyProvider {

	public String getSessionKey(HttpServletRequest request);
}
