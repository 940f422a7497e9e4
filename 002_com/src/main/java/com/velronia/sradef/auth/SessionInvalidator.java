package com.velronia.sradef.auth;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * 
 *	When the user logs out, there are times when session needs to be invalidated. In some cases, this kind of logic
 *	needs to be run only for certain requests. This class holds the handler that decides which ones.<p>
 *	 
 *	To introduce extra behavior, set the handler via {@link #setValidator(RequestPredicate)} method	 
 */
public class SessionInvalidator {
	private RequestPredicate validator = null;
	private static SessionInvalidator instance = null;
	
	private SessionInvalidator(){
		
	}
	
	public static SessionInvalidator getInstance(){
		if (instance == null){
			instance = new SessionInvalidator();
		}
		return instance;
	}
	
	/**
	 * Invalidates the current session if the request matches the configured validator.
	 * 
	 * @param request  HTTP request to use
	 * @return true if the session was invalidated, false otherwise 
	 */
	public boolean invalidateSession(HttpServletRequest request){
		if (validator == null){
			return false;
		}

		HttpSession session = request.getSession(false);
		
		// Check if the HTTP request matches the requested pattern and that the session exists
		if (validator.matches(request) && session != null){
			session.invalidate(); 
			return true;
		}else{
			return false;
		}
	}

	public void setValidator(RequestPredicate validator) {
		this.validator = validator;
	}
	
}
