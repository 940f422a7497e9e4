/*
 * Holds one replaceable RequestFilter in a lazily created singleton and routes authorization
 * through it. authorize denies when no worker is given or no filter is installed; otherwise the
 * filter's answer is returned as is.
 */
package com.velronia.sradef.util;

import com.velronia.sradef.api.RequestFilter;
import com.velronia.sradef.servlet.helper.AdminWorker;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class RequestGuard {
	private static RequestGuard instance = null;
	private RequestFilter handler=null;
	
	private RequestGuard(){	}
	
	public boolean authorize( AdminWorker worker, HttpServletRequest req, HttpServletResponse res ){
		if( worker == null )
			return false;
		if( handler != null )
			return handler.handleRequest(worker,req,res);
		return false;
		}
	
	/**
	 * Returns the previous filter so a caller can restore it; installing null makes authorize deny
	 * every request.
	 */
	public RequestFilter swapHandler( RequestFilter newAuthenticator ){
		RequestFilter temp = handler;
		handler = newAuthenticator;
		return temp;
		}
	public static RequestGuard getInstance(){
		if( instance == null )
			instance = new RequestGuard();
		return instance;
		}
	}
