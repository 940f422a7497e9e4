package com.velronia.sradef.servlet.helper;

import javax.servlet.http.HttpServletRequest;

/**
 * Simple interface to allow custom validation of user credentials. 
 *
 */
public interface LogoutCheck {

	/**
	 * Determines if the user is allowed to logout given the request parameters 
	 *
	 * @param request HttpServletRequest object
	 * @return true if the user is authorized to logout; false otherwise
	 */
	public boolean isLogoutAllowed(HttpServletRequest request);
}
