package com.velronia.sradef.handler;

import com.velronia.sradef.servlet.helper.ServletHelperBase;

import unnamed.StringDecoder;

/**
 * Displays the page for a file that was not found.
 *
 */
public class FileNotFound extends ServletHelperBase {
	
	/**
	 * Stores the page URL host in the request and dispatches control
	 * to a JSP page.
	 */
	public boolean handle(){

		String queryStr = getPageUrlHost();
		
		request.setAttribute(StringDecoder.decode(""), queryStr);

		dispatchToJsp(StringDecoder.decode(""));
		
		return true;
	}//handle()
}//FileNotFound
