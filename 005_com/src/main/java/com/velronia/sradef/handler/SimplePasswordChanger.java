/*
 * Serves the password-change form for the user held by the request context. With no form fields it
 * only shows the page; with all three fields and a known user it checks that the new password and
 * its confirmation match, verifies the current password, applies the password policy, then stores
 * and saves the new password. Afterwards it redirects to a location kept in the session, or shows
 * an error page when none is stored. Any other mix of fields shows the page again with a message.
 */
package com.velronia.sradef.handler;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.SecurityManager;
import com.velronia.sradef.servlet.helper.BaseRequestHandler;
import com.velronia.sradef.util.PasswordPolicy;

import java.io.IOException;

import unnamed.StringDecoder;

public class SimplePasswordChanger extends BaseRequestHandler {

	
	@Override
	public boolean handle()   {
		String user = null;
		String cur = request.getParameter(StringDecoder.xorDecode(""));
		String np = request.getParameter(StringDecoder.xorDecode(""));
		String cp = request.getParameter(StringDecoder.xorDecode(""));

		if(user == null) {
			// The user always comes from the request context; if that gives null, a full
			// submission falls through to the final else branch.
			user = worker.getUsername();
		}

		// No form values submitted: display the page and return
		if(cur == null && np == null && cp == null) {
			if(request.getParameter(StringDecoder.xorDecode("")) != null && request.getParameter(StringDecoder.xorDecode("")).equals("")) {
				request.setAttribute(StringDecoder.xorDecode(""), StringDecoder.xorDecode(""));
			}
			request.setAttribute(StringDecoder.xorDecode(""), user);
			dispatchToJsp(StringDecoder.xorDecode(""));
			return true;
		}
		// User is entering change password stuff. Process now
		else if(user != null && cur != null && np != null && cp != null) {
			if(!np.equals(cp)) {
				request.setAttribute(StringDecoder.xorDecode(""), user);
				request.setAttribute(StringDecoder.xorDecode(""), StringDecoder.xorDecode(""));
				dispatchToJsp(StringDecoder.xorDecode(""));
				return true;
			}	

			// A negative level means the current password was rejected; no request is passed to
			// this check.
			if(SecurityManager.getInstance().checkUser(user, cur, null) < 0) {
				// The current password was not accepted
				request.setAttribute(StringDecoder.xorDecode(""), user);
				request.setAttribute(StringDecoder.xorDecode(""), StringDecoder.xorDecode(""));
				dispatchToJsp(StringDecoder.xorDecode(""));
				return true;
			}
			else {
				// A null result means the new password meets the policy; otherwise the returned
				// text is appended to the shown message.
				String err = (new PasswordPolicy()).validate(np);
				if(err != null) {
					request.setAttribute(StringDecoder.xorDecode(""), user);
					request.setAttribute(StringDecoder.xorDecode(""), new StringBuilder(StringDecoder.xorDecode("")).append(err).toString());
					dispatchToJsp(StringDecoder.xorDecode(""));
					return true;
				}

				SecurityManager.getInstance().alterPwd(request, user, np, null);
				SecurityManager.getInstance().saveConfig();
				String location;
				if((location = (String)request.getSession().getAttribute(StringDecoder.xorDecode(""))) != null) {
					try {
						response.sendRedirect(location);
					}
					catch (IOException e) {
						LoggingFW.log(40000, this, e.getMessage());
						displayInternalServerError();	   		
					}
					// The stored location is removed even when the redirect fails, so it is used
					// at most once.
					request.getSession().removeAttribute(StringDecoder.xorDecode(""));
				}
				else {
					displayError(StringDecoder.xorDecode(""), StringDecoder.xorDecode(""));
				}
			}
		}
		else {
			request.setAttribute(StringDecoder.xorDecode(""), StringDecoder.xorDecode(""));
			request.setAttribute(StringDecoder.xorDecode(""), user);
			dispatchToJsp(StringDecoder.xorDecode(""));
			return true;
		}

		return true;
	}

}
