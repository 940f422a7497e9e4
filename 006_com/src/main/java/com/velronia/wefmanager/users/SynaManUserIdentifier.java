/*
 * Returns the logged-in user's id from the RequestContext stored in the HTTP session. Returns an
 * empty string when no context is stored or its login status is below 1.
 */
package com.velronia.wefmanager.users;

import com.velronia.ajaxfe.audit.UserIdentifier;
import com.velronia.sradef.servlet.helper.RequestContext;

import javax.servlet.http.HttpServletRequest;

import unnamed.StringDecoder;

public class SynaManUserIdentifier implements UserIdentifier {

	@Override
	public String getUserCurrentUserId(HttpServletRequest request) {
		RequestContext requestContext = (RequestContext)request.getSession().getAttribute(StringDecoder.decode(""));
		if (requestContext == null) {
			return "";
		}
		if (requestContext.getLoginStatus() < 1) {
			return "";
		}
		return requestContext.getUserId();
	}

}
