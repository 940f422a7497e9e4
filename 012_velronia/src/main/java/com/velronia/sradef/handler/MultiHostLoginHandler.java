package com.velronia.sradef.handler;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.config.SecurityManager;
import com.velronia.sradef.config.StaticConfig;
import com.velronia.sradef.db.ExSITEADMIN;
import com.velronia.sradef.servlet.helper.WorkerHandler;
import com.velronia.sradef.util.LoginAttemptTracker;
import com.velronia.sradef.util.SiteManager;

import java.io.IOException;

public class MultiHostLoginHandler extends WorkerHandler {

	/*
	 * This is an alternate login handler to be used in multi host mode. 
	 * 
	 * After successful login user is redirected to nextLink (from the session), nl (if provided) or defaultOperation
	 * 
	 */
	@Override
	public boolean handle() {
		
		// Retrieve parameters and make some obvious check
		String username = request.getParameter("uid");
		String password = request.getParameter("pwd");		
		String controller = StaticConfig.getInstance().getControllerPath();
		
		if (username == null || password == null || username.trim().length() == 0) {
			request.setAttribute("errorMessage", "Invalid user id or password. Please try again...");
			dispatchToJsp("HomePage.jsp");		
			return true;
		}

		// Load security profile with the default account
		SecurityManager.getInstance().initializeSecurity("admin", "letmein", false);	
		
		// Attempt to log in as user
		int userLevel = -1;
		
		// userLevel = -1 means user has not logged in
		// if the host is default, then validate with the security manager
		
		if(SiteManager.getInstance().usesImagesFolder(request)){
			userLevel = SecurityManager.getInstance().checkUser(username, password, request.getRemoteAddr());
		}
		
		if (userLevel == -1) {
			
			// Try to log in as site administrator
			ExSITEADMIN admin = new ExSITEADMIN(dbConnection);
			if (!admin.authenticate(username, password, SiteManager.getInstance().getHostedSiteName(request))) {
				LoggingFW.log(40000, this, "An unsuccessful login attempt was made from "+request.getRemoteAddr()+", uid = "+username);
				request.setAttribute("errorMessage", "Invalid user id or password. Please try again...");
				
				LoginAttemptTracker.getInstance().recordFailedLogin(request, username, username, false);
				dispatchToJsp("Login.jsp");					
				return true;			
			}
			
			admin.detachConnection();
			request.getSession().setAttribute("AdminUser", admin);
			userLevel = admin.getUserLevel();
		}
		worker.setAuthorizationLevel(userLevel);
		worker.setCurrentUserName(username);
		
		LoginAttemptTracker.getInstance().recordFailedLogin(request, username, username, true);
		
		// *** Session is now successfully logged in ***

		request.getSession().setAttribute("authLevel", String.valueOf(userLevel));
		request.getSession().setAttribute("userName", username);

		// Redirect the user
		String nextLink = (String) request.getSession().getAttribute("nextLink");
		
		if (nextLink == null) {

			// Check to see if caller has explicitly requested us to go with that link
			nextLink = request.getParameter("nl");
			
			if (nextLink == null) {
				nextLink = controller + "?operation="+ AppConfig.getInstance().getStringValue("defaultOperation", "0");
			}

		}
		
		try {
			response.sendRedirect(nextLink);
		} catch (IOException e) {
			LoggingFW.log(30000, this, e.getMessage());
		}
		
		return true;
	}

}
