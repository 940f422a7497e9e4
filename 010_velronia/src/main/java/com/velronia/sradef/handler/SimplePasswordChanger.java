/*
 * Changes the signed-in user's password. The user comes from the worker. All three password fields
 * must be present, the two new values must match, the old password must pass
 * SecurityManager.checkUser, and PasswordPolicy must accept the new one. Each failure re-renders
 * the form with a message. On success the change is saved, then the user is sent to a
 * session-stored target or shown a message.
 */
package com.velronia.sradef.handler;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.SecurityManager;
import com.velronia.sradef.servlet.helper.PageHandler;
import com.velronia.sradef.util.PasswordPolicy;

import java.io.IOException;

import unnamed.StringDecoder;

public class SimplePasswordChanger extends PageHandler {

	@Override
	public boolean handle() {
		String uid = null;
		String opwd = request.getParameter(StringDecoder.decode(""));
		String npwd1 = request.getParameter(StringDecoder.decode(""));
		String npwd2 = request.getParameter(StringDecoder.decode(""));
		
		if(uid == null) {
			// The user id is always taken from the worker's current user name.
			uid = worker.getUserName();
		}
		
		// No password fields at all means a first visit, so the empty form is shown.
		if(opwd == null && npwd1 == null && npwd2 == null) {
			if(request.getParameter(StringDecoder.decode("")) != null && request.getParameter(StringDecoder.decode("")).equals("")) {
				request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
			}
			request.setAttribute(StringDecoder.decode(""), uid);
			dispatchToJsp(StringDecoder.decode("")); 
			return true;
		} else if(uid == null || opwd == null || npwd1 == null || npwd2 == null) {
			request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
			request.setAttribute(StringDecoder.decode(""), uid);
			dispatchToJsp(StringDecoder.decode("")); 
			return true;
		} else if(npwd1.equals(npwd2) == false) {
			request.setAttribute(StringDecoder.decode(""), uid);
			request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
			dispatchToJsp(StringDecoder.decode("")); 
			return true;
		} else if(SecurityManager.getInstance().checkUser(uid, opwd, null) < 0) { 
			request.setAttribute(StringDecoder.decode(""), uid);
			request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
			dispatchToJsp(StringDecoder.decode("")); 
			return true;
		}
		
		PasswordPolicy pp = new PasswordPolicy(); 
		// A null result means the new password meets the policy.
		String invalidMessage = pp.validate(npwd1);
		if(invalidMessage != null) {
			request.setAttribute(StringDecoder.decode(""), uid);
			request.setAttribute(StringDecoder.decode(""), StringDecoder.decode("") + invalidMessage);
			dispatchToJsp(StringDecoder.decode("")); 
			return true;
		}
		
		// The new password is saved right after it is set.
		SecurityManager.getInstance().alterPwd(request, uid, npwd1, null);
		SecurityManager.getInstance().saveConfig();
		
		// Redirect to the page stored in the session, if any
		String targetUri = (String) request.getSession().getAttribute(StringDecoder.decode(""));
		if(targetUri != null) {
			try {
				response.sendRedirect(targetUri);
			} catch (IOException e) {
				LoggingFW.log(40000, this, e.getMessage());
				displayInternalServerError();
			}
			// The stored target is removed after the redirect attempt, even one that failed.
			request.getSession().removeAttribute(StringDecoder.decode(""));
		} else {
			displayError(StringDecoder.decode(""), StringDecoder.decode("")); 
		}
		return true;
	}
	

}
