/*
 * Logs a user in and redirects them. The user id and password are checked first by the security
 * manager, but only on the default site, and then against the site admin records of the current
 * site. On success the handler stores the access level and user id on the worker and in the
 * session, records a successful attempt with the request throttle, and picks a redirect target. A
 * failed admin lookup logs the client address and records a failed attempt.
 */
package com.velronia.sradef.handler;

import com.velronia.commons.util.ClientIpResolver;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.config.SecurityManager;
import com.velronia.sradef.config.StaticConfig;
import com.velronia.sradef.db.ExSITEADMIN;
import com.velronia.sradef.servlet.helper.BaseRequestHandler;
import com.velronia.sradef.util.RequestThrottle;
import com.velronia.sradef.util.SiteManager;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import unnamed.StringDecoder;

public class MultiHostLoginHandler extends BaseRequestHandler {

	@Override
	public boolean handle() {

		String userId = request.getParameter("uid");
		String password = request.getParameter("");
		String uri = StaticConfig.getInstance().getControllerPath();

		// A blank user id is rejected, but an empty password is passed on to the checks below.
		if (userId == null || password == null
				|| userId.trim().length() == 0) {

			request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
			dispatchToJsp(StringDecoder.decode(""));
			return true;
		}

		// Continue with regular processing
		SecurityManager sm = SecurityManager.getInstance();
		sm.initializeSecurity("", StringDecoder.decode(""), false);
		
		// -1 means not yet authenticated; on other sites it stays -1, so the admin lookup below
		// always runs there.
		int accessLevel = -1;
		
		if (SiteManager.getInstance().isDefaultSite2(
				request)) {
			accessLevel = sm.checkUser(userId, password, request);
		}
		
		if (accessLevel == -1) {

			ExSITEADMIN ta = new ExSITEADMIN(dbConnection);

			if (!ta.fetchByLoginID(userId, password, SiteManager.getInstance().getSiteName(request))) {

				LoggingFW.log(40000, this, StringDecoder.decode("")
						+ ClientIpResolver.getClientAddress(request) + StringDecoder.decode("") + userId);
				request.setAttribute(StringDecoder.decode(""),
						StringDecoder.decode(""));
				RequestThrottle.getInstance().recordRequest(request, userId, userId, false);

				dispatchToJsp(StringDecoder.decode(""));
				return true;
			}

			// The admin record is marked read only before it is put in the session.
			ta.setReadOnly(); // mark the object as read only.
			request.getSession().setAttribute("", ta);
			accessLevel = ta.getACCESSLEVEL();
		}

		// Set the new access level for the logged on user
		worker.setAccessLevel(accessLevel);
		worker.setUserId(userId);
		RequestThrottle.getInstance().recordRequest(request, userId, userId, true);
		
		// Store the access level as well as the user id in the session
		request.getSession().setAttribute(StringDecoder.decode(""), accessLevel + "");
		request.getSession().setAttribute("", userId);

		String forward = (String) request.getSession().getAttribute(
				StringDecoder.decode("")); 
		// The target is chosen in this order: the session value, then the request parameter if
		// isLocalTarget accepts it, then the controller path joined with a configured value.
		if (forward == null) {
			if ((forward = request.getParameter("")) == null || !isLocalTarget(forward)) {
				forward = (String) uri
						+ StringDecoder.decode("")
						+ AppConfig.getInstance().getStringValue(StringDecoder.decode(""), "");
			}
		}

		try {
			response.sendRedirect(forward);
		}

		catch (IOException e) {
			LoggingFW.log(30000, this, e.getMessage());
		}

		return true;
	}

	/**
	 * Accepts a target that has no control characters and does not start with a backslash or "/\",
	 * and is relative or points at this server's own host over http or https.
	 */
	private boolean isLocalTarget(String target) {
		for (int i = 0; i < target.length(); i++) {
			if (Character.isISOControl(target.charAt(i))) {
				return false;
			}
		}
		if (target.startsWith("\\") || target.startsWith("/\\")) {
			return false;
		}
		try {
			URI u = new URI(target);
			String scheme = u.getScheme();
			// For example, "/admin/home" has no scheme and no authority, so it is accepted;
			// "//other.host/x" has an authority, so its host is compared.
			if (scheme == null && u.getRawAuthority() == null) {
				return true;
			}
			return (scheme == null || "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme))
					&& u.getHost() != null && u.getHost().equalsIgnoreCase(request.getServerName());
		} catch (URISyntaxException e) {
			// A target that cannot be parsed passes only as a single-slash path.
			return target.startsWith("/") && !target.startsWith("//");
		}
	}
}
