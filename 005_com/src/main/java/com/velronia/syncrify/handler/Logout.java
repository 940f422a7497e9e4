/*
 * Because an IOException from sendRedirect is only logged at level 40000, dealWithIt never throws
 * it, and the session stays invalidated either way.
 */
package com.velronia.syncrify.handler;

import com.velronia.commons.util.logging.LoggingFW;

import java.io.IOException;

import unnamed.StringDecoder;

/**
 * Invalidates the session and redirects the browser.
 */
public class Logout extends SyncrifyHandler{	

	@Override
	public void dealWithIt() {
		
		request.getSession().invalidate();
		
		try {
			response.sendRedirect(StringDecoder.decode(""));
		} catch (IOException e) {			
			LoggingFW.log( 40000, this, e.getMessage(), e);
		}
	}
}
