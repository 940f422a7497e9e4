/*
 * Declares one boolean authorization decision taking an AuthStates value, the servlet request and
 * the response.
 */
package com.velronia.sradef.api;

import com.velronia.sradef.servlet.helper.AuthStates;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface RequestAuthorizer {
	public boolean authorize(AuthStates state, HttpServletRequest req,
			HttpServletResponse resp);
}
