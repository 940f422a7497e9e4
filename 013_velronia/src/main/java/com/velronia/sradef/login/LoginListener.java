package com.velronia.sradef.login;

import javax.servlet.http.HttpServletRequest;

/**
 * Told about login attempts by {@link com.velronia.sradef.util.LoginAttemptTracker}.
 */
public interface LoginListener {

	/** @return true to refuse the login of loginId, after failCount failed attempts from the request's address */
	boolean isLoginDenied(HttpServletRequest request, String loginId, int failCount);

	void loginProcessed(HttpServletRequest request, String loginId, boolean success, int failCount);
}
