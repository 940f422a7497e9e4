package com.velronia.sradef.servlet.helper;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * Application may need to invalidate sessions programmatically. To make it easier to do so, 
 * a mechanism is provided via this singleton pattern and a RequestMatcher that uses an 
 * application specific logic to check for a request that should trigger the invalidation of
 * the session.
 *  
 *
 */
public class SessionInvalidator {

	/** Application specific class that returns a boolean on check of the request object */
	private RequestMatcher checker = null;
	
	/** static member */
	private static SessionInvalidator instance = null;
	
	/**
	 * Set the checker that tells whether the session of a request needs to be invalidated
	 * @param k
	 */
	public void setChecker(RequestMatcher k) {
		this.checker = k;
	}
	
	/** Needed to use Singleton Pattern */
	private SessionInvalidator() {
		
	}
	
	/**
	 * Return true if the session is invalidated. false, otherwise
	 * 
	 * @param req
	 * @return
	 */
	public boolean invalidateSession(HttpServletRequest req) {
		
		if (checker == null) {
			return false;
		}
		
		HttpSession session = req.getSession(false);
		 
		if (!checker.matches(req) || session == null) {
			return false;
		}
		
		// If we are here, the checker matched the request and there is a session to invalidate
		
		session.invalidate();
		
		return true;
	}
	
	/**
	 * 
	 * @return static member
	 */
	public static SessionInvalidator getInstance() {
		if (instance == null) {
			instance = new SessionInvalidator();
		}
		
		return instance;
	}
	
	
}
