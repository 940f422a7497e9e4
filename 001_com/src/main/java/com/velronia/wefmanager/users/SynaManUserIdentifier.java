package com.velronia.wefmanager.users;

import com.velronia.ajaxfe.audit.UserIdentifier;
import com.velronia.sradef.servlet.helper.AuthStates;

import javax.servlet.http.HttpServletRequest;

import unnamed.StringDecoder;

public class SynaManUserIdentifier implements UserIdentifier {

	@Override
	public String getUserCurrentUserId(HttpServletRequest request) {
		AuthStates authStates = (AuthStates)request.getSession().getAttribute(StringDecoder.decode(""));
		if (authStates == null){
			return "";
		} else if (authStates.getLoginState() < 1){
			return "";
		}
		return authStates.getUserId();
	}
}
