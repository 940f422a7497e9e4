package com.velronia.sradef.util;

import com.velronia.sradef.api.RequestAuthorizer;
import com.velronia.sradef.servlet.helper.AuthStates;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Dispatches requests to the current handler, which can be swapped.
 */
public class RequestDispatcher2 {

	private static RequestDispatcher2 instance = null;
	private RequestAuthorizer handler = null; // Handler to process the request

	private RequestDispatcher2 (){
	}

	public static RequestDispatcher2 getInstance () {
		if (null == instance){
			instance = new RequestDispatcher2 ();
		}
		return instance;
	}

	/**
	 * 
	 * @param how
	 * @param req
	 * @param resp
	 * @return true if handled
	 */
	public boolean dispatch (AuthStates how, HttpServletRequest req, HttpServletResponse resp) {
		if (how == null) {
			return false;
		}
		if (handler != null) {
			return handler.handle (how, req, resp);
		} else {
			return false; // We don't know how to dispatch this request
		}
	}

	/**
	 * Sets the given handler as the current one.
	 * @return the previous handler
	 */
	public RequestAuthorizer swapHandler (RequestAuthorizer newHandler){
		RequestAuthorizer handerToReturn = this.handler;
		this.handler = newHandler;
		return handerToReturn;		
	}
}
