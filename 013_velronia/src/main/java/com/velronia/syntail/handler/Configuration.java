/*
 * Serves the admin configuration area from one handler: the "st" parameter picks a branch that
 * either renders a page or applies a posted form and then re-renders it. Display branches copy
 * values from the AppConfig and SecurityManager singletons, and the session list in SessionCache,
 * into request attributes and dispatch to a JSP. Save branches write into those singletons,
 * persist them, put a result text in "errorMessage" and end in showMainConfig, so the form shows
 * the stored values again. A missing or unknown "st" shows the admin home.
 */
package com.velronia.syntail.handler;

import com.velronia.ajaxtail.server.TailHolderInSession;
import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.util.TimeFormatter;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.servlet.helper.WorkerHandler;
import com.velronia.syntail.session.SessionCache;
import com.velronia.syntail.bean.ActiveSessionBean;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class Configuration extends WorkerHandler
{

	@Override
	public boolean handle()
	{
		String tab = null;
		// /////////////////////////////////////////////////////////////////////
		// Decide which page we are serving
		// /////////////////////////////////////////////////////////////////////
		tab = request.getParameter("st");
		// These two attributes are set before branching, so every page rendered below gets them.
		request.setAttribute("selectedTab", "Configuration");
		request.setAttribute("showForm", "true");

		// Every branch test checks tab for null first, so a request without "st" skips all of them
		// and reaches the final else.
		if (tab != null && tab.equals("main")) {
			showMainConfig();

		} else if (tab != null && tab.equals("kickout")) {
			String id ;
			// Without an "id" parameter nothing is aborted and the admin home is shown. The loop
			// does not stop at the first hit: it aborts every cached session whose id matches
			// ignoring case, and it skips sessions with a null id.
			if ( (id = request.getParameter("id")) != null ) {
				Iterator its = SessionCache.getInstance().sessionIterator() ;
				TailHolderInSession th = null ;
				while (its.hasNext()){
					th = (TailHolderInSession) its.next() ;
					if ( th.getSessionId() != null && th.getSessionId().equalsIgnoreCase(id)){
						th.manuallyAbortSession();
					}
				}
			}
			// The session list is built after the aborts are requested, not before.
			showAdminHome();
		} else if (tab != null && tab.equals("ad")) {
			populateActiveSessions();
			dispatchToJsp("ActivityDataHolder.jsp");

		} else if ( tab != null && tab.equals("saveBasic") ) {
			String httpPort		= request.getParameter("httpPort");
			String httpPort2	= request.getParameter("httpPort2");
			String httpPortSSL	= request.getParameter("httpPortSSL");
			
			// All three fields must pass isInteger before anything is written. One bad field
			// rejects the whole form: nothing is saved, and the message below is shown with the
			// stored values.
			if ( TimeFormatter.isInteger( httpPort ) && TimeFormatter.isInteger( httpPort2 ) && TimeFormatter.isInteger( httpPortSSL ) ) {
				
				// require becomes true when any submitted port differs from the stored one, for
				// example stored 8080 and submitted 8081. It has to be worked out here, before the
				// setConfigValue calls below overwrite the stored values.
				boolean require = false ;
				if ( AppConfig.getInstance().getLongValue("httpPort") != Integer.parseInt(httpPort)) {
					require = true ;
				}
				if ( AppConfig.getInstance().getLongValue("httpPort2") != Integer.parseInt(httpPort2)) {
					require = true ;
				}
				if ( AppConfig.getInstance().getLongValue("httpPortSSL") != Integer.parseInt(httpPortSSL)) {
					require = true ;
				}

				// Save
				try {
					// Here the boolean from setConfigValue is ignored. The other save branches
					// check it and fall back to addConfigValue when it returns false.
					AppConfig.getInstance().setConfigValue("httpPort", httpPort);
					AppConfig.getInstance().setConfigValue("httpPort2", httpPort2);
					AppConfig.getInstance().setConfigValue("httpPortSSL", httpPortSSL);
					AppConfig.getInstance().saveConfig() ;
					
					
					if ( require) {
						request.setAttribute("errorMessage", "Values have been saved. However, these values won't have any affect until SynaMan is restarted.");
					} else {
						request.setAttribute("errorMessage", "Values have been saved successfully");
					}
					showMainConfig();
				} catch (InvalidInputException e) {
					LoggingFW.log(40000, this, e.getMessage(), e);
					displayInternalServerError();
				}
			} else {
				request.setAttribute("errorMessage", "HTTP Port, Secondary HTTP and SSL port must be a valid integer less than 60000");
				showMainConfig();
			}
			
		}  else if ( tab != null && tab.equals("saveSmtp") ) {
			String admin		= request.getParameter("adminEmail");
			String server		= request.getParameter("smtpServer");
			String port			= request.getParameter("smtpPort");
			String smtpUser		= request.getParameter("smtpUser");
			String smtpPassword	= request.getParameter("smtpPassword");
			String smtpSecurity	= request.getParameter("smtpSecurity");
			
			// An absent security choice is stored as "None", the same default showMainConfig uses
			// when it reads the value back.
			if ( smtpSecurity == null )
				smtpSecurity = "None" ;

			// Save
			try {
				// admin+"" turns a null parameter into the text "null". adminEmail is the only
				// SMTP key that is created with addConfigValue when setConfigValue returns false;
				// the SMTP keys below are only set.
				if ( ! AppConfig.getInstance().setConfigValue("adminEmail", admin+"")) {
					AppConfig.getInstance().addConfigValue("adminEmail", admin+"", (short)1);
				}
				AppConfig.getInstance().setConfigValue("smtpServer", server);
				AppConfig.getInstance().setConfigValue("smtpPort", port);
				AppConfig.getInstance().setConfigValue("smtpUser", smtpUser);
				AppConfig.getInstance().setConfigValue("smtpPassword", smtpPassword);
				AppConfig.getInstance().setConfigValue("smtpSecurity", smtpSecurity);
				AppConfig.getInstance().saveConfig() ;

				request.setAttribute("errorMessage", "Values have been saved successfully");
				showMainConfig();

			} catch (InvalidInputException e) {
				LoggingFW.log(40000, this, e.getMessage(), e);
				displayInternalServerError();
			}
			
		} else if ( tab != null && tab.equals("saveSecurity") ) {
			// Save Password
			String password	= request.getParameter("adminPassword");

			// Each flag is true only when its parameter equals exactly "true". An unchecked box
			// sends no parameter, so it saves false.
			boolean restrictToLocalhost = (request.getParameter("restrictAdminToLocalhost") != null && request.getParameter("restrictAdminToLocalhost").equals("true") ) ;
			boolean alertInvalidPassword = (request.getParameter("alertInvalidPassword") != null && request.getParameter("alertInvalidPassword").equals("true") ) ;
			boolean blockIP	= (request.getParameter("blockIP") != null && request.getParameter("blockIP").equals("true") ) ;
			boolean alertManualPath = (request.getParameter("alertManualPath") != null && request.getParameter("alertManualPath").equals("true") ) ;
			boolean alertWriteToReadOnly = (request.getParameter("alertWriteToReadOnly") != null && request.getParameter("alertWriteToReadOnly").equals("true") ) ;
			boolean alertReadFromWriteOnly = (request.getParameter("alertReadFromWriteOnly") != null && request.getParameter("alertReadFromWriteOnly").equals("true") ) ;

			
			boolean dirty = false ;
			// A blank or whitespace-only password leaves the admin password unchanged, so the form
			// can be submitted without typing it again.
			if (password != null && password.trim().length() > 0) {
				com.velronia.sradef.config.SecurityManager.getInstance().alterPwd("admin", password, "");
				dirty = true ;
			}
			
			// Localhost
			if ( com.velronia.sradef.config.SecurityManager.getInstance().getIPRestriction("admin").equals("localhost")  != restrictToLocalhost) {
				com.velronia.sradef.config.SecurityManager.getInstance().alterIPRestriction("admin", restrictToLocalhost ? "localhost" : "" );
				dirty = true ;
			}

			// Save
			if ( dirty )
				com.velronia.sradef.config.SecurityManager.getInstance().saveConfig();
			

			// By this point the SecurityManager changes have already been saved, whatever happens
			// in this block.
			try {
				// Alert Invalid Password
				if ( ! AppConfig.getInstance().setConfigValue("alertInvalidPassword", alertInvalidPassword+"")) {
					// When setConfigValue returns false, the key is created with addConfigValue.
					// The same set-or-add step repeats for each flag below.
					AppConfig.getInstance().addConfigValue("alertInvalidPassword", alertInvalidPassword+"", (short)4);
				}
				
				// Block IP
				if ( ! AppConfig.getInstance().setConfigValue("blockIP", blockIP+"")) {
					AppConfig.getInstance().addConfigValue("blockIP", blockIP+"", (short)4);
				}

				// Alert manual paths
				if ( ! AppConfig.getInstance().setConfigValue("alertManualPath", alertManualPath+"")) {
					AppConfig.getInstance().addConfigValue("alertManualPath", alertManualPath+"", (short)4);
				}

				// Alert for Write to read-only
				if ( ! AppConfig.getInstance().setConfigValue("alertWriteToReadOnly", alertWriteToReadOnly+"")) {
					AppConfig.getInstance().addConfigValue("alertWriteToReadOnly", alertWriteToReadOnly+"", (short)4);
				}

				// Alert for Read from Write only
				if ( ! AppConfig.getInstance().setConfigValue("alertReadFromWriteOnly", alertReadFromWriteOnly+"")) {
					AppConfig.getInstance().addConfigValue("alertReadFromWriteOnly", alertReadFromWriteOnly+"", (short)4);
				}
				
				// Save
				AppConfig.getInstance().saveConfig() ;
				
				request.setAttribute("errorMessage", "Values have been saved successfully");
				showMainConfig();
			} catch (InvalidInputException e) {
				LoggingFW.log(40000, this, e.getMessage(), e);
				displayInternalServerError();
			}

		} else if ( tab != null && tab.equals("saveHttpProxy") ) {
			String host		= request.getParameter("httpProxyHost");
			String port		= request.getParameter("httpProxyPort");
			String user		= request.getParameter("httpProxyUser");
			String pass		= request.getParameter("httpProxyPassword");
			
			// Cleanup
			if ( host == null ) host = "";
			// A missing or non-numeric port is stored as "0". With port 0 the proxy is not applied
			// below.
			if ( port == null || ! TimeFormatter.isInteger(port) ) port = "0" ;
			if ( user == null ) user = "";
			if ( pass == null ) pass = "";

			// Save
			try {
				// The values are written into AppConfig and then read back from it.
				// TimeFormatter.setProxy is called only when the stored host is non-empty and the
				// stored port is above zero; otherwise it is not called at all.
				if ( ! AppConfig.getInstance().setConfigValue("httpProxyHost", host)) {
					AppConfig.getInstance().addConfigValue("httpProxyHost", host, (short)1);
				}
				if ( ! AppConfig.getInstance().setConfigValue("httpProxyPort", port)) {
					AppConfig.getInstance().addConfigValue("httpProxyPort", port, (short)2);
				}
				if ( ! AppConfig.getInstance().setConfigValue("httpProxyUser", user)) {
					AppConfig.getInstance().addConfigValue("httpProxyUser", user, (short)1);
				}
				if ( ! AppConfig.getInstance().setConfigValue("httpProxyPassword", pass)) {
					AppConfig.getInstance().addConfigValue("httpProxyPassword", pass, (short)1);
				}

				// Now update internal values
				if ( AppConfig.getInstance().getStringValue("httpProxyHost", "").length() > 0 && 
						AppConfig.getInstance().getLongValue("httpProxyPort", 0) > 0 )  {
					
					// Set them
					TimeFormatter.setProxy(
							AppConfig.getInstance().getStringValue("httpProxyHost"),
							AppConfig.getInstance().getLongValue("httpProxyPort", 0),
							-1,
							"",
							AppConfig.getInstance().getStringValue("httpProxyUser", ""),
							AppConfig.getInstance().getStringValue("httpProxyPassword", "") ) ;
				}

				// Save
				AppConfig.getInstance().saveConfig() ;
				
				// This is reached only after saveConfig returns without an exception.
				request.setAttribute("errorMessage", "Values have been saved successfully");
				showMainConfig();
				
			} catch (InvalidInputException e) {
				LoggingFW.log(40000, this, e.getMessage(), e);
				displayInternalServerError();
			}
			
		} else {

			showAdminHome();

		}
		return true;
	}

	/**
	 * Builds one ActiveSessionBean per cached session, in iterator order, and stores the list
	 * under "activeSessions" for the JSP.
	 */
	private void populateActiveSessions()
	{

		Iterator it = SessionCache.getInstance().sessionIterator() ;
		List retVal = new ArrayList();
		while (it.hasNext()) {
			// Beans for JSP page
			ActiveSessionBean bean = new ActiveSessionBean();
			TailHolderInSession tail = (TailHolderInSession) it.next();
			bean.setUserEmail(tail.getUserLoginId());
			bean.setSessionId(tail.getSessionId()) ;
			// Active since
			bean.setActiveSince(TimeFormatter.formatDuration(System.currentTimeMillis() - tail.getCreationTime()));
			bean.setFileName(tail.getWatchFile().getAbsolutePath());

			// Status
			bean.setStatus(tail.isStale() ? "<span class='statusExpired'>Expired</span>" : "<span class='statusActive'>Active</span>");
			bean.setExpired(tail.isStale());
			bean.setClientIP(tail.getClientIP());
			bean.setSessionSince(TimeFormatter.formatDate(tail.getCreationTime())) ;
			
			// The last access time is only logged; it is not put on the bean.
			LoggingFW.log(10000, this, "Last activity: " + TimeFormatter.formatDate(tail.getLastAccessTime()) ) ;
			retVal.add(bean);
		}
		request.setAttribute("activeSessions", retVal);
	}

	
	/**
	 * Ports are read as longs with default 0 (SMTP port default 25) and turned into text with +""
	 * for the form fields.
	 */
	private void showMainConfig()
	{
		request.setAttribute("httpPort",	AppConfig.getInstance().getLongValue("httpPort", 0) + ""); 
		request.setAttribute("httpPort2",	AppConfig.getInstance().getLongValue("httpPort2", 0) + ""); 
		request.setAttribute("httpPortSSL",	AppConfig.getInstance().getLongValue("httpPortSSL", 0) + ""); 
		
		request.setAttribute("smtpServer",	AppConfig.getInstance().getStringValue("smtpServer", "")); 
		request.setAttribute("smtpPort",	AppConfig.getInstance().getLongValue("smtpPort", 25) + ""); 
		request.setAttribute("smtpUser",	AppConfig.getInstance().getStringValue("smtpUser", "")); 
		request.setAttribute("smtpPassword",	AppConfig.getInstance().getStringValue("smtpPassword", "")); 
		request.setAttribute("smtpSecurity",	AppConfig.getInstance().getStringValue("smtpSecurity", "None"));
		request.setAttribute("adminEmail",	AppConfig.getInstance().getStringValue("adminEmail", "")); 

		// Checkbox attributes are "checked" or "" so the form can use them directly. When a key is
		// absent, the first three flags default to on and the last two default to off, matching
		// the defaults written by the security save.
		request.setAttribute("restrictAdminToLocalhost", com.velronia.sradef.config.SecurityManager.getInstance().getIPRestriction("admin").equals("localhost") ? "checked" : ""); 
		request.setAttribute("alertInvalidPassword", AppConfig.getInstance().getStringValue("alertInvalidPassword", "true").equals("true") ? "checked" : ""); 
		request.setAttribute("blockIP", AppConfig.getInstance().getStringValue("blockIP", "true").equals("true") ? "checked" : ""); 
		request.setAttribute("alertManualPath", AppConfig.getInstance().getStringValue("alertManualPath", "true").equals("true") ? "checked" : ""); 

		request.setAttribute("alertWriteToReadOnly", AppConfig.getInstance().getStringValue("alertWriteToReadOnly", "false").equals("true") ? "checked" : ""); 
		request.setAttribute("alertReadFromWriteOnly", AppConfig.getInstance().getStringValue("alertReadFromWriteOnly", "false").equals("true") ? "checked" : ""); 

		
		request.setAttribute("httpProxyHost", AppConfig.getInstance().getStringValue("httpProxyHost", "")); 
		request.setAttribute("httpProxyPort", AppConfig.getInstance().getStringValue("httpProxyPort", "")); 
		request.setAttribute("httpProxyPortSSL", AppConfig.getInstance().getStringValue("httpProxyPortSSL", "")); 
		request.setAttribute("httpProxyHostBypass", AppConfig.getInstance().getStringValue("httpProxyHostBypass", "")); 
		request.setAttribute("httpProxyUser", AppConfig.getInstance().getStringValue("httpProxyUser", "")); 
		request.setAttribute("httpProxyPassword", AppConfig.getInstance().getStringValue("httpProxyPassword", "")); 
		// The proxy tab appears when a proxy host is stored or the request carries "showProxy", so
		// the tab can be opened before any host is set.
		if ( AppConfig.getInstance().getStringValue("httpProxyHost", "").length() > 0 || request.getParameter("showProxy") != null ) {
			request.setAttribute("showProxyTab", "true"); 
		}
		
		
		dispatchToJsp("ConfigMain.jsp");
	}
	
	/**
	 * The kickout branch and the default branch both use this to render the session list on
	 * AdminHome.jsp.
	 */
	private void showAdminHome()
	{
		populateActiveSessions();
		dispatchToJsp("AdminHome.jsp");
	}
}
