/*
 * Request filter that asks the admin context whether a request should be redirected. If so, it
 * redirects and returns true; otherwise it returns false and does nothing else.
 */
package com.velronia.syncrify.util;

import com.velronia.sradef.interfaces.RequestFilter;
import com.velronia.sradef.servlet.helper.AdminWorker;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Redirects the request when the request context asks for it
 */
public class LoginRedirectHandler implements RequestFilter {

	
	@Override
	public boolean handle(AdminWorker context, HttpServletRequest req, HttpServletResponse resp) {
		if (context.shouldRedirect(req)) {
			context.redirect(unnamed.F.c(""), req, resp);
			return true;
		} else {
			return false;
		}
		
	}
	
}
