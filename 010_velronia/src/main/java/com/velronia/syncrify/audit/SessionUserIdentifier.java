/*
 * Returns the user name of the AdminWorker kept in the HTTP session, or an empty string when no
 * worker is stored there.
 */
package com.velronia.syncrify.audit;

import com.velronia.ajaxfe.audit.UserIdentifier;
import com.velronia.sradef.servlet.helper.AdminWorker;

import javax.servlet.http.HttpServletRequest;

import unnamed.StringDecoder;

public class SessionUserIdentifier implements UserIdentifier{

	public String getUserCurrentUserId(HttpServletRequest req) {
		String userId="";
		AdminWorker sw = (AdminWorker) req.getSession().getAttribute(StringDecoder.decode(""));
		if (sw==null){
			return userId;
		}

		// Only a positive authorization level yields the name; a level of zero or below also gives
		// an empty string.
		if (sw.getAuthorizationLevel()>0){
			userId=sw.getCurrentUserName();
		}else{
			userId="";
		}
		return userId;
	}

}
