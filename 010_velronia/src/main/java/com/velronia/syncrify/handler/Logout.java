package com.velronia.syncrify.handler;

import com.velronia.commons.util.logging.LoggingFW;

import java.io.IOException;

import unnamed.StringDecoder;

/**
 * Handles user's logout
 */
public class Logout extends SyncrifyHandler {
	
	public void dealWithIt(){
		request.getSession().invalidate();
		try {
			response.sendRedirect(StringDecoder.decode(""));
		} catch (IOException ex){
			// Not much we can do about it
			LoggingFW.log(40000, this, ex.getMessage(), ex);
		}
	}
}
