/*
 * Changes the password of the user named by pageRenderer.getPath(). With no password fields
 * submitted it shows the form. Otherwise it checks, in order, that every field is present, that
 * the new password and its confirmation match, that the old password authenticates, and that the
 * new one passes PasswordPolicy. The first failure forwards back to the form with a message. On
 * success the user is updated and saved, then the user is sent to a target stored in the session
 * or shown a message.
 */
package com.velronia.sradef.handlers;

import com.velronia.sradef.util.PasswordPolicy;
import com.velronia.sradef.settings.UserStore;
import com.velronia.sradef.auth.RequestHandler;
import com.velronia.commons.util.logging.LoggingFW;
import java.io.IOException;

import javax.servlet.http.HttpServletRequest;

import unnamed.StringDecoder;

/**
 * Lets a user change the password.
 */
public class RedirectHandler extends RequestHandler {

	@Override
	public boolean process() {
		
		
		String userName = null;
		
		String oldPasswPlain = request.getParameter(StringDecoder.decode(""));
		String newPasswPlain = request.getParameter(StringDecoder.decode(""));
		String confNewPasswPlain = request.getParameter(StringDecoder.decode(""));
		
		// userName starts null, so the name always comes from pageRenderer.getPath().
		if(userName==null) {
			userName = pageRenderer.getPath();
		}
		
		
		// First visit: only renders the form, optionally flagging it when a certain parameter is
		// present with an empty value.
		if(oldPasswPlain==null && newPasswPlain==null && confNewPasswPlain==null) {
			// Nothing submitted yet
			if(request.getParameter(StringDecoder.decode(""))!=null) {
				if(request.getParameter(StringDecoder.decode("")).equals("")) {
					request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
				}
			}
			
			request.setAttribute(StringDecoder.decode(""), userName);
			redirectTo(StringDecoder.decode(""));
			return true;
		}
		
		
		/////////////////////////////////////////////////////
		// Validate the form 
		////////////////////////////////////////////////////
		if(userName==null||oldPasswPlain==null|| newPasswPlain==null||confNewPasswPlain==null) {
			// Reached when some but not all fields were sent, or when getPath returned null.
			request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
			request.setAttribute(StringDecoder.decode(""), userName);
			redirectTo(StringDecoder.decode(""));
			return true;
		}
		
		if(!newPasswPlain.equals(confNewPasswPlain)) {
			request.setAttribute(StringDecoder.decode(""), userName);
			request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
			redirectTo(StringDecoder.decode(""));
			return true;
		}
		
		// Do the last validation 
		if(UserStore.getInstance().authenticate(userName, oldPasswPlain, (HttpServletRequest) null)<0) {
			request.setAttribute(StringDecoder.decode(""), userName);
			request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
			redirectTo(StringDecoder.decode(""));
			return true;			
		}
		
		// Enforce the password policy
		String error;
		// validatePassword returns null when the password is acceptable, otherwise a message that
		// is appended to a fixed prefix.
		if( (error=new PasswordPolicy().validatePassword(newPasswPlain))!=null) {
			request.setAttribute(StringDecoder.decode(""), userName);
			request.setAttribute(StringDecoder.decode(""), StringDecoder.decode("")+error);
			redirectTo(StringDecoder.decode(""));
			return true;
		}
			
		// The in-memory update comes first; save() then persists it.
		UserStore.getInstance().updateUser(request, userName, newPasswPlain, null);
		
		// Persist the updated user
		UserStore.getInstance().save();

		String target0;
		// The stored target is removed after the redirect attempt, even when sendRedirect failed
		// and the login page was shown.
		if( (target0 =(String)request.getSession().getAttribute(StringDecoder.decode("")))!=null) {
			try {
				response.sendRedirect(target0);					
			} catch (IOException e) {
				LoggingFW.log(40000, this, e.getMessage());
				showLoginPage();
			}
			
			request.getSession().removeAttribute(StringDecoder.decode(""));
		}else{
			showMessage(StringDecoder.decode(""), StringDecoder.decode(""));
		}
		
		
		return true;
	} 
}
