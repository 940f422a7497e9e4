/*
 * Checks a uid/pwd pair and either shows the login page again with a message, or records the user
 * on the worker and sends them onward. The attempt tracker is asked before the credentials are
 * checked, so a blocked caller is refused without checking them. On success, flags and username
 * are stored before any redirect or password-change page.
 */
package com.velronia.sradef.handler;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.config.SecurityManager;
import com.velronia.sradef.config.StaticConfig;
import com.velronia.sradef.servlet.worker.OperationHandler;
import com.velronia.sradef.util.LoginAttemptTracker;

import java.io.IOException;

public class SimpleLoginHandler extends OperationHandler {

	@Override	
	public boolean handle() {

		String uid = request.getParameter("uid");
		String pwd = request.getParameter("pwd");
		String controllerPath = StaticConfig.getInstance().getControllerPath();

		if ((uid == null || pwd == null || uid.trim().length() == 0)) {
			request.setAttribute("errorMessage", "Invalid user id or password. Please try again...");
		} else {
			// Runs on every non-empty login attempt; its result later decides whether the user
			// goes to the password-change page instead of the usual redirect.
			boolean initializeSecurity = SecurityManager.getInstance().initializeSecurity("admin", "letmein", false); 
			// A true result means the caller is blocked, so the login page is shown and checkUser
			// is never reached.
			if( LoginAttemptTracker.getInstance().checkLogin(request, uid, pwd)) {
				request.setAttribute("errorMessage", "Your IP address has been temporarily blocked due to too many failed login attempts. Please contact the system administrator for details.");
				dispatchToJsp("Login.jsp");
				return true;
			}
			
			int flags = SecurityManager.getInstance().checkUser(uid, pwd, request.getRemoteAddr());
			// checkUser returns -1 for a rejected login; any other value becomes the worker's
			// flags.
			if (flags == -1) {
				LoginAttemptTracker.getInstance ().recordFailedLogin(request, uid, pwd, false);
				request.setAttribute("errorMessage", "Invalid user id or password. Please try again...");
				dispatchToJsp("Login.jsp");
				return true;
			} 		

			LoginAttemptTracker.getInstance().recordFailedLogin(request, uid, pwd, true);
			worker.setFlags(flags);
			worker.setUsername(uid);
			if( initializeSecurity ) {
				request.setAttribute("userid", "admin");
				dispatchToJsp("ChangePassword.jsp");
				return true;
			}

			// Redirect to the "nextLink" session value, else to the "nl" parameter, else to the default operation
			String nextLink = (String) request.getSession().getAttribute("nextLink");
			if (nextLink == null) {
				nextLink = request.getParameter("nl");
				if (nextLink == null) {
					// Example of the fallback: with controller path "/ctl" and no defaultOperation
					// setting, this gives "/ctl?operation=0".
					nextLink = controllerPath + "?operation="+ AppConfig.getInstance().getStringValue("defaultOperation", "0");
				}
			}
			try {
				response.sendRedirect( nextLink);
			} catch (IOException e) {
				LoggingFW.log(30000, this, e.getMessage());
			}
			return true;
		}
		dispatchToJsp("Login.jsp");
		return true;
	}
}
