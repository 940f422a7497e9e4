/*
 * Finds the current user by reading an AdminWorker from the HTTP session. It returns an empty
 * string when no worker is stored or its authorization level is below 1, and the worker's user
 * name otherwise.
 */
package com.velronia.syncrify.fileserver;

import com.velronia.ajaxfe.audit.UserIdentifier;
import com.velronia.sradef.servlet.helper.AdminWorker;

import javax.servlet.http.HttpServletRequest;

import unnamed.StringDecoder;

public class SessionUserIdentifier implements UserIdentifier {

	@Override
	public String getUserCurrentUserId(HttpServletRequest req) {
		AdminWorker rc = (AdminWorker)req.getSession().getAttribute(StringDecoder.xorDecode(""));
		if (rc == null)
			return "";
		if (rc.getAuthorizationLevel() < 1)
			return "";
		return rc.getCurrentUserName();
	}


}
