/*
 * Finds the current user id for auditing from the AdminWorker stored in the HTTP session. It
 * returns an empty string when no AdminWorker is stored or its authorization level is below 1.
 */
package com.velronia.wefmanager.users;

import com.velronia.ajaxfe.audit.UserIdentifier;
import com.velronia.sradef.servlet.helper.AdminWorker;

import javax.servlet.http.HttpServletRequest;

import unnamed.StringDecoder;

public class SynaManUserIdentifier implements UserIdentifier {

	@Override
	public String getUserCurrentUserId(HttpServletRequest request) {
		AdminWorker authStates = (AdminWorker)request.getSession().getAttribute(StringDecoder.decode(""));
		if (authStates == null){
			return "";
		} else if (authStates.getAuthorizationLevel() < 1){
			return "";
		}
		return authStates.getCurrentUserName();
	}
}
