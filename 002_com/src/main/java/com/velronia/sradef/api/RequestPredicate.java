/*
 * Declares a yes-or-no test over a page servlet with the current request and response.
 */
package com.velronia.sradef.api;

import com.velronia.sradef.auth.PageServlet;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface RequestPredicate {
	
	
	public boolean test(PageServlet page, HttpServletRequest request, HttpServletResponse response);
	
}
