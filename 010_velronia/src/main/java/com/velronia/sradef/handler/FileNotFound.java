package com.velronia.sradef.handler;

import com.velronia.sradef.servlet.helper.PageHandler;

import unnamed.StringDecoder;

/**
 * This class displays an error page when a file is not found. It gobbles up
 * the "file not found" request and dispatches to a page.
 * 
 */
public class FileNotFound extends PageHandler {

	/**
	 * Dispatch to the error page with the host name of the page
	 */
	public boolean handle() {
		
		String hostName = getPageUrlHost();

		request.setAttribute( StringDecoder.decode(""), hostName);
		dispatchToJsp( StringDecoder.decode(""));
		
		return true;
	}
}
