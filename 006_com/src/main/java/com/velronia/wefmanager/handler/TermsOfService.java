/*
 * Shows the terms of service or processes the user's answer to them. Without the action parameter,
 * renderTerms reads a text file from the config folder, substitutes tokens with a diagnostics
 * report and a configuration value, and dispatches the result to a JSP. With the action parameter,
 * the user is either logged out by invalidating the session, or optionally has user flag 2 set and
 * is then forwarded.
 */
package com.velronia.wefmanager.handler;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.FileUtils;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.config.StaticConfig;
import com.velronia.wefmanager.users.UserFlagsManager;
import com.velronia.wefmanager.util.DiagnosticsReport;

import java.io.File;
import java.util.Hashtable;

import unnamed.StringDecoder;

/**
 * Renders the "Terms Of Service" and allows the user to accept the terms.
 */

public class TermsOfService extends SynaManHandler {
		
	///////////////////////////////////////////////////////////////////////////
	
	private String renderTerms () {
		
		File tos = new File (StaticConfig.getInstance().getConfigFolder(), StringDecoder.decode (""));
		String body = FileUtils.readText (StringDecoder.decode (""), tos);
		
		Hashtable<String, String> li = new Hashtable<String, String> ();
		
		// If the diagnostics report cannot be generated, a fallback text is stored instead, so
		// rendering continues without the report.
		try { li.put (StringDecoder.decode (""), DiagnosticsReport.generate (true)); }
		catch (VelroniaException s) { li.put (StringDecoder.decode (""), StringDecoder.decode ("")); }
		
		li.put (StringDecoder.decode (""), AppConfig.getInstance().getStringValue (""));
		
		return FileUtils.replaceTokens (body, li, StringDecoder.decode (""));
	}
	
	///////////////////////////////////////////////////////////////////////////
	
	@Override
	public boolean handle() {		
		
		String o = request.getParameter (StringDecoder.decode (""));
		if (o != null && o.equals (StringDecoder.decode (""))) {
			
			if ((request.getParameter (StringDecoder.decode ("")) != null && request.getParameter (StringDecoder.decode ("")).equals (""))) {
				// The session is invalidated before the redirect, and this branch returns before
				// the flag below can be set.
				request.getSession().invalidate();
				sendRedirect ("");
				return true;
			}
						
			// Flag value 2L is set for the current worker user only when its own parameter
			// matches; forwarding follows either way.
			if ((request.getParameter (StringDecoder.decode ("")) != null && request.getParameter (StringDecoder.decode ("")).equals ("")))
				UserFlagsManager.getInstance().setFlag (worker.getUser(), 2L, true);
			
			worker.forward (StringDecoder.decode (""), request, response);
			return true;
		}
			
		String b = renderTerms ();		
		request.setAttribute (StringDecoder.decode (""), b);				
		dispatchToJsp (StringDecoder.decode (""));		
		
		return true;
	}
}
