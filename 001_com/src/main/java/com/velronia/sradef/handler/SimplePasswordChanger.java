/*
 * Changes the logged-in user's password. With no password fields it shows the form; otherwise it
 * checks the inputs in turn, verifies the old password, applies the password policy, stores the
 * new password and saves the security config. Each failing step forwards back to the form with the
 * user name and a message attribute. On success it redirects to a page remembered in the session,
 * or shows an error page when none is stored.
 */
package com.velronia.sradef.handler;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.servlet.helper.ServletHelperBase;
import com.velronia.sradef.util.PasswordPolicy;

import java.io.IOException;

import unnamed.StringDecoder;

/**
 * 
 * This is a mechanism to change the password
 */
public class SimplePasswordChanger extends ServletHelperBase {

	@Override
	public boolean handle() {
		
		// userName starts as null, so it always comes from the worker and never from the request.
		String userName  = null;
		String oldPass = request.getParameter(StringDecoder.decode(""));
		String newPass = request.getParameter(StringDecoder.decode(""));
		String newPass2 = request.getParameter(StringDecoder.decode(""));
		
		if (userName == null) {
			userName = worker.getUserId();
		}
		
		
		// No passwords given yet: show the form
		if (oldPass == null && newPass == null && newPass2 == null) {
				
			if (request.getParameter(StringDecoder.decode("")) != null
					&& request.getParameter(StringDecoder.decode("")).equals("")){
	
				request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
			}
			request.setAttribute(StringDecoder.decode(""), userName);
			dispatchToJsp(StringDecoder.decode(""));
			return true;
		}

		// A partly filled form, or no logged-in user, is rejected before any password is compared.
		if (userName == null || oldPass == null || newPass == null || newPass2 == null) {
			
			request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
			request.setAttribute(StringDecoder.decode(""), userName);
			dispatchToJsp(StringDecoder.decode(""));
			return true;						
		}
			

		if (newPass.equals(newPass2) == false) {
			
			request.setAttribute(StringDecoder.decode(""), userName);
			request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
			
			dispatchToJsp(StringDecoder.decode(""));
			return true;
		}
		
		// Test the user credentials			
		if (com.velronia.sradef.config.SecurityManager.getInstance().checkUser(userName, oldPass, null) < 0) {
			
			// Any negative result from checkUser, which is called here without a request, is
			// treated as a wrong old password.
			request.setAttribute(StringDecoder.decode(""), userName);
			request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
			
			dispatchToJsp(StringDecoder.decode(""));
			return true;
		}
		
		// Validate the new password
		
		String reason = new PasswordPolicy().validatePassword(newPass);			
		// A non-null reason from the policy is appended to the message shown on the form.
		if (reason != null) {
			
			request.setAttribute(StringDecoder.decode(""), userName);
			request.setAttribute(StringDecoder.decode(""), StringDecoder.decode("")+reason);
			
			dispatchToJsp(StringDecoder.decode(""));
			return true;
		}

		// If we are here, we can actually change the password.
		com.velronia.sradef.config.SecurityManager.getInstance().alterPwd(request, userName, newPass, null);
				

		com.velronia.sradef.config.SecurityManager.getInstance().saveConfig();
		
		
		// Redirect to the original page
		String redirectPage = (String)request.getSession().getAttribute(StringDecoder.decode(""));
		if (redirectPage != null) {
			try {
				response.sendRedirect(redirectPage);
			} catch (IOException e) {
				LoggingFW.log(40000, this,  e.getMessage());				
				displayInternalServerError();
			}
			// The remembered page is removed even when the redirect throws, so it is used at most
			// once.
			request.getSession().removeAttribute(StringDecoder.decode(""));
		}		
		else {
			displayError(StringDecoder.decode(""), StringDecoder.decode(""));
		}
		
		return true;
	}

}
