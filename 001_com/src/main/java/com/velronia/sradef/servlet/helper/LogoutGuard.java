package com.velronia.sradef.servlet.helper;

import javax.servlet.http.HttpServletRequest;

/**
 * Callback used by {@link LogoutManager} to decide whether a logout request is accepted.
 */
public interface LogoutGuard {
	boolean allowLogout(HttpServletRequest req);
}
