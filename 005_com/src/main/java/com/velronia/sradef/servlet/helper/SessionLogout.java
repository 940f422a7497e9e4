package com.velronia.sradef.servlet.helper;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * Invalidates the current session once the pluggable LogoutCheck
 * validator allows the logout.
 */
public class SessionLogout {

	private LogoutCheck validator = null;
	private static SessionLogout instance = null;

	/**
	 * Returns an instance of the SessionLogout class
	 * @return an instance of SessionLogout
	 */
	public static SessionLogout getInstance() {
		if (instance == null) {
			instance = new SessionLogout();
		}
		return instance;
	}
	
	/**
	 * Validates user credentials and logout if the user is authorized
	 * @param request HttpServletRequest object 
	 * @return true if the session was invalidated; false otherwise
	 */
	public boolean logout(HttpServletRequest request) {
		if (validator == null) {
			return false;
		}
		HttpSession session = request.getSession(false);
		if (validator.isLogoutAllowed(request) && session != null) {
			session.invalidate();
			return true;
		}
		return false;
	}

	/**
	 * Constructs a new SessionLogout object
	 */
	private SessionLogout() {
		super();
	}

	/**
	 * Sets the LogoutCheck validator
	 * @param validator LogoutCheck object
	 */
	public void setValidator(LogoutCheck validator) {
		this.validator = validator;
	}
}
