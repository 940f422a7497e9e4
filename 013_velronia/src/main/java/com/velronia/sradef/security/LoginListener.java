package com.velronia.sradef.security;

import javax.servlet.http.HttpServletRequest;

/**
 * Told about login attempts by {@link com.velronia.sradef.util.LoginAttemptTracker}.
 */
public interface LoginListener {

	/** @return true to refuse the login of loginId, after failCount failed attempts from the request's address */
	boolean checkBlockedIp(HttpServletRequest request, String loginId, int failCount);

	/** Told of every login; the fourth value is the tracker's success flag (false: the password was wrong) */
	void onFailedLogin(HttpServletRequest request, String loginId, boolean success, int failCount);
}
