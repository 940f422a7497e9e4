package com.velronia.sradef.handler;

import com.velronia.commons.util.HttpRequestUtil;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.config.SecurityManager;
import com.velronia.sradef.config.StaticConfig;
import com.velronia.sradef.db.ExSITEADMIN;
import com.velronia.sradef.servlet.helper.BaseRequestHandler;
import com.velronia.sradef.util.RequestTracker;
import com.velronia.sradef.util.SiteTemplates;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import unnamed.StringDecoder;

public class MultiHostLoginHandler extends BaseRequestHandler {

	@Override
	public boolean handle() {		

		String loginId = request.getParameter("uid");
		String password = request.getParameter("");
		String controllerPath = StaticConfig.getInstance().getControllerPath();
		if (loginId == null || password == null || loginId.trim().length() == 0) {
			request.setAttribute(StringDecoder.xorDecode(""), StringDecoder.xorDecode(""));
			dispatchToJsp(StringDecoder.xorDecode(""));
        	return true;
		}
		SecurityManager.getInstance().initializeSecurity("", StringDecoder.xorDecode(""), false);
		
		int accessLevel_tmp = -1;
		if (SiteTemplates.getInstance().isDefaultSite2(request)) {
			accessLevel_tmp = SecurityManager.getInstance().checkUser(loginId, password, request);
		}

		// If no match found, then search in the database 
		if (accessLevel_tmp == -1) {
			ExSITEADMIN siteAdmin = new ExSITEADMIN(dbConnection);
			if (!siteAdmin.fetchByLoginID(loginId, password, SiteTemplates.getInstance().getSiteName(request))) {
				LoggingFW.log(40000, this, new StringBuilder(StringDecoder.xorDecode("")).append(HttpRequestUtil.getClientIp(request)).append(StringDecoder.xorDecode(""))
						.append(loginId).toString());
				request.setAttribute(StringDecoder.xorDecode(""), StringDecoder.xorDecode(""));
				RequestTracker.getInstance().logAccess(request, loginId, loginId, false);
				dispatchToJsp(StringDecoder.xorDecode(""));
				return true;
			} else {
				siteAdmin.setReadOnly();
	    		request.getSession().setAttribute("", siteAdmin);
				accessLevel_tmp = siteAdmin.getACCESSLEVEL();
			}
		}
		worker.setAccessLevel(accessLevel_tmp);
		worker.setLoginId(loginId);	
		RequestTracker.getInstance().logAccess(request, loginId, loginId, true);
		request.getSession().setAttribute(StringDecoder.xorDecode(""), accessLevel_tmp+"");
		request.getSession().setAttribute(StringDecoder.xorDecode(""), loginId);

		String	 redirectTo = (String)request.getSession().getAttribute(StringDecoder.xorDecode(""));
		if (redirectTo == null) {
			redirectTo = request.getParameter("");
			if (redirectTo == null || !isLocalTarget(redirectTo))
				redirectTo = controllerPath + StringDecoder.xorDecode("") + AppConfig.getInstance().getStringValue(StringDecoder.xorDecode(""), "");
		}
		try {
			response.sendRedirect(redirectTo);
		} catch (IOException e) {
			LoggingFW.log(30000, this, e.getMessage());
		}
		return true;
	}

	private static boolean isLocalTarget(String target) {
		if (target.startsWith("//"))
			return false;
		try {
			URI uri = new URI(target);
			return uri.getScheme() == null && uri.getAuthority() == null;
		} catch (URISyntaxException e) {
			return false;
		}
	}
}
