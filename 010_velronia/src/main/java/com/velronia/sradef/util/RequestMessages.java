package com.velronia.sradef.util;

import javax.servlet.http.HttpServletRequest;

import unnamed.StringDecoder;

/**
 * Error messages are sent to the web pages through the HTTP request. 
 *
 */
public class RequestMessages {

	/**
	 * Set the error message.
	 * @param request
	 * @param errorMessage
	 */
	public static void setErrorMessage( HttpServletRequest request, String errorMessage ) {
		request.setAttribute(StringDecoder.decode(""), errorMessage);
		request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
	}
	
}
