/*
 * Changes a user's password from a form holding the existing password and the new one typed twice.
 * Each failed check shows ChangePassword.jsp again with the userid kept. Only after checkUser
 * accepts the old password is the new one stored and saved. The user then goes to a saved nextLink
 * or sees a success page.
 */
package com.velronia.sradef.handler;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.SecurityManager;
import com.velronia.sradef.servlet.worker.OperationHandler;

import java.io.IOException;

public class SimplePasswordChanger extends OperationHandler {

	@Override
	public boolean handle() {
		String userId = request.getParameter("userid");
		String existingPwd = request.getParameter("existingPwd");
		String newPwd = request.getParameter("newPwd");
		String newPwd2 = request.getParameter("newPwd2");

		// A request with none of the three password fields counts as the first visit and shows the
		// empty form with no error message.
		if( existingPwd==null && newPwd == null && newPwd2 == null) {
			request.setAttribute("userid", userId);
		    dispatchToJsp("ChangePassword.jsp");
		    return true;			
		}
		
		if( userId == null || existingPwd == null || newPwd == null || newPwd2 == null ) {
			request.setAttribute("errorMessage", "Missing arguments");
			request.setAttribute("userid", userId);
		    dispatchToJsp("ChangePassword.jsp");
		    return true;			
		}
		
		if( !newPwd.equals(newPwd2)) {
			request.setAttribute("userid", userId);
			request.setAttribute("errorMessage", "The new passwords you typed does not match with each other.");
		    dispatchToJsp("ChangePassword.jsp");
		    return true;
		}
		
		// Null is passed as the address here, unlike in the login handler; a negative result means
		// the existing password was rejected.
		int flags = SecurityManager.getInstance().checkUser(userId, existingPwd, null);
		if( flags < 0 ) {
			request.setAttribute("userid", userId);
			request.setAttribute("errorMessage", "Your existing password is incorrect. Please try again.");
		    dispatchToJsp("ChangePassword.jsp");
		    return true;			
		} 
		
		SecurityManager.getInstance().alterPwd( userId, newPwd, null);
		SecurityManager.getInstance().saveConfig();
		
		// Redirect to the "nextLink" session value if one is set
		String nextLink = (String) request.getSession().getAttribute("nextLink");
		if (nextLink != null) {
			try {
				response.sendRedirect(nextLink);
			} catch (IOException e) {
				LoggingFW.log(40000, this, e.getMessage());
				displayInternalServerError();
			}
			// The saved link is cleared after use, so a later password change ends on the success
			// page instead.
			request.getSession().removeAttribute("nextLink");
		} else {
			displayError("Success", "Password has been successfully updated");
		}
		return true;
	}
}
