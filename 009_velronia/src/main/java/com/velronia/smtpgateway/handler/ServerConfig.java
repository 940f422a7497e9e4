/*
 * Serves the gateway's configuration page. The ctype parameter picks at most one update: adding or
 * removing a user, an allowed domain or a relay IP, or saving the basic settings. Each update
 * changes and saves one or more of the UserMapping, RelayConfig, LocalDNS and AppConfig
 * singletons, and its outcome text goes into the infoMessage attribute. Whatever the action, the
 * handler then reads current values back from those singletons into request attributes and
 * forwards to ServerConfig.jsp, so the page shows the state after the change.
 */
package com.velronia.smtpgateway.handler;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.TextUtil;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.net.LocalDNS;
import com.velronia.smtpgateway.smtp.RelayConfig;
import com.velronia.smtpgateway.config.UserMapping;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.servlet.helper.WorkerHandler;

/**
 * Displays and updates the configuration of the SMTP gateway. 
 *
 */
public class ServerConfig extends WorkerHandler {

	@Override
	public boolean handle() {

		String ctype = request.getParameter("ctype");
		// A missing ctype becomes empty so the equalsIgnoreCase tests cannot throw; empty matches
		// no branch, so the page is only displayed.
		if (ctype==null) ctype="";
		if ( ctype.equalsIgnoreCase("addUser") ) {
			String userName = request.getParameter("userName");
			String userPwd  = request.getParameter("userPwd");
			// The name is removed before addUser runs, so submitting an existing user name
			// replaces that user's entry with the new password.
			UserMapping.getInstance().removeUser(userName);
			// addUser appends its failure reason to this buffer, which is shown after the error
			// prefix.
			StringBuffer buf = new StringBuffer();
			if (UserMapping.getInstance().addUser(userName, userPwd, buf)) {
				request.setAttribute("infoMessage", "User has been added successfully");
			} else {
				request.setAttribute("infoMessage", "<strong>ERROR:</strong> Unable to add user. " + buf.toString());
			} 
			// saveUsers runs on both outcomes, so the removal above is persisted even when addUser
			// reports failure.
			UserMapping.getInstance().saveUsers();
		} else if ( ctype.equalsIgnoreCase("removeuser") ) {
			String userName;
			if ( (userName=request.getParameter("username")) != null ) {
				UserMapping.getInstance().removeUser(userName);
				UserMapping.getInstance().saveUsers();
			}
		} else if (ctype.equalsIgnoreCase("domain")) {
			String domainName = request.getParameter("domainName");
			String ipAddress  = request.getParameter("ipAddress");
			
			// Only a missing parameter is rejected here; an empty string passes the test and is
			// added.
			if (domainName==null) {
				request.setAttribute("infoMessage", "<strong>ERROR:</strong> Cannot add a blank domain name"); 				
				
			} else if (ipAddress == null) {
				request.setAttribute("infoMessage", "<strong>ERROR:</strong> IP address for the given domain is blank. Please add an IP Address."); 								
				
			} else {
				// A valid pair does two things: the domain joins the relay's allowed list, and it
				// is mapped to its IP in LocalDNS.
				RelayConfig.getInstance().addAllowedDomain(domainName);
				
				// Removing the name before adding it makes the new IP replace any earlier entry
				// for this domain, whatever add does with an existing name.
				LocalDNS.getInstance().remove(domainName);
				LocalDNS.getInstance().add(domainName, ipAddress);
				LocalDNS.getInstance().save();
			
				RelayConfig.getInstance().saveConfig();
				
			}
			
		} else if (ctype.equalsIgnoreCase("removedomain") ) {
			String domainName;
			// Only the relay's allowed-domain entry is removed here; the LocalDNS mapping that the
			// domain branch created stays in place.
			if ( (domainName=request.getParameter("domainname")) != null ) {
				RelayConfig.getInstance().removeAllowedDomain(domainName);
				RelayConfig.getInstance().saveConfig(); 
			}
		} else if (ctype.equalsIgnoreCase("basic")) {
			// Each numeric field below goes through the same checks, in order: missing, not an
			// integer, then outside 0..65000. Every failure appends one line to errMsg. A field
			// that passes is written to AppConfig at once, even if a later field fails.
			String httpPort      = request.getParameter("httpPort");
			String smtpPort      = request.getParameter("smtpPort");			
			String bindingIP     = request.getParameter("bindingIP");	
			String retryInterval = request.getParameter("retryInterval");
			String retryCount    = request.getParameter("retryCount");
			String ndrEnabled    = request.getParameter("ndrEnabled");
			String sendBodyInNDR = request.getParameter("sendBodyInNDR");
			String senderEmailForNdr = request.getParameter("senderEmailForNdr");
			String dnsServer     = request.getParameter("dnsServer");
			
			StringBuffer errMsg  = new StringBuffer();
			if (httpPort != null) {
				try {
					int x = Integer.parseInt(httpPort);
					// Values 0 through 65000 pass. For example, "70000" or "-1" add the error
					// line, while "abc" throws NumberFormatException and is caught below.
					if (x < 0 || x > 65000) {
						errMsg.append("Http port must be a valid integer between 1 and 65000<br>");
					} else {
						try {
							// AppConfig can still reject a value that passed the range check by
							// throwing InvalidInputException. Its message is logged and added to
							// errMsg.
							AppConfig.getInstance().setConfigValue("httpPort", httpPort);
						} catch (InvalidInputException e) {
							LoggingFW.log(40000, this, e.getMessage(), e);
							errMsg.append("Http port must be a valid integer between 1 and 65000. " + e.getMessage() + "<br>");														
						}
					}
				} catch (NumberFormatException e) {
					errMsg.append("Http port must be a valid integer between 1 and 65000<br>");
				}
			} else {
				errMsg.append("Http port must be a valid integer between 1 and 65000<br>");				
			}
			if (smtpPort != null) {
				try {
					int x = Integer.parseInt(smtpPort);
					if (x < 0 || x > 65000) {
						errMsg.append("SMTP port must be a valid integer between 1 and 65000<br>");
					} else {
						try {
							AppConfig.getInstance().setConfigValue("smtpPort", smtpPort);
						} catch (InvalidInputException e) {
							LoggingFW.log(40000, this, e.getMessage(), e);
							errMsg.append("Smtp port must be a valid integer between 1 and 65000. " + e.getMessage() + "<br>");														
						}
					}
				} catch (NumberFormatException e) {
					errMsg.append("Smtp port must be a valid integer between 1 and 65000<br>");
				}
			} else {
				errMsg.append("Smtp port must be a valid integer between 1 and 65000<br>");				
			}
			
			if (retryInterval != null) {
				try {
					int x = Integer.parseInt(retryInterval);
					if (x < 0 || x > 65000) {
						errMsg.append("Retry interval must be a valid integer between 0 and 65000<br>");
					} else {
						try {
							AppConfig.getInstance().setConfigValue("SmtpRetryInterval", retryInterval);
						} catch (InvalidInputException e) {
							LoggingFW.log(40000, this, e.getMessage(), e);
							errMsg.append("Retry interval must be a valid integer between 0 and 65000<br>");
						}
					}
				} catch (NumberFormatException e) {
					errMsg.append("Retry interval must be a valid integer between 0 and 65000<br>");
				}
			} else {
				errMsg.append("Retry interval must be a valid integer between 0 and 65000<br>");				
			}
			
			if (retryCount != null) {
				try {
					int x = Integer.parseInt(retryCount);
					if (x < 0 || x > 65000) {
						errMsg.append("Retry count must be a valid integer between 0 and 65000<br>");
					} else {
						try {
							AppConfig.getInstance().setConfigValue("SmtpRetryCount", retryCount);
						} catch (InvalidInputException e) {
							LoggingFW.log(40000, this, e.getMessage(), e);
							errMsg.append("Retry count must be a valid integer between 0 and 65000<br>");
						}
					}
				} catch (NumberFormatException e) {
					errMsg.append("Retry count must be a valid integer between 0 and 65000<br>");
				}
			} else {
				errMsg.append("Retry count must be a valid integer between 0 and 65000<br>");				
			}
			try {
				// These settings are stored without range checks. ndrEnabled and sendBodyInNDR are
				// checkboxes: they become "true" when the parameter is present at all, whatever
				// its value, and "false" when it is absent.
				AppConfig.getInstance().setConfigValue("smtpBindingIP", bindingIP);
				AppConfig.getInstance().setConfigValue("ndrEnabled", (ndrEnabled != null) ? "true" : "false");
				AppConfig.getInstance().setConfigValue("sendBodyInNDR", (sendBodyInNDR != null) ? "true" : "false" );
				AppConfig.getInstance().setConfigValue("senderEmailForNdr", senderEmailForNdr);
				// A missing or invalid DNS server is stored as empty. Only a valid IP is also set
				// as the default.dns.server system property, and that happens even if errMsg later
				// stops saveConfig.
				if (dnsServer==null) {
					dnsServer = "";					
				} else if (!TGlob.isValidIP(dnsServer)) {
					dnsServer = "";
				} else {
					System.setProperty("default.dns.server", dnsServer);
				}
				AppConfig.getInstance().setConfigValue("dnsServer", dnsServer);				
			} catch (InvalidInputException e) {
				LoggingFW.log(40000, this, e.getMessage(), e);
				errMsg.append("Invalid input. " + e.getMessage());
			}
			
			// saveConfig runs only when every check passed. On any error it is skipped, though the
			// setConfigValue calls above have already run.
			if (errMsg.length() > 0) {
				request.setAttribute("infoMessage", "<b>Error</b>: " + errMsg.toString());
			} else {
				AppConfig.getInstance().saveConfig();
				request.setAttribute("infoMessage", "<h4>Values saved successfully</h4>");
			}
		} else if (ctype.equalsIgnoreCase("addRelayIP")) {
			String allowedIP = request.getParameter("allowedIP");
			String enableOpenRelay = request.getParameter("enableOpenRelay");
			String enableAuth = request.getParameter("enableAuth");
			
			// A valid allowedIP is added to the relay list. A missing or empty one adds nothing
			// but still lets the two flags below be updated.
			if (allowedIP != null && allowedIP.length() > 0 && TGlob.isValidIP(allowedIP)) {
				RelayConfig.getInstance().addAllowedIp(allowedIP);				
			}
			
			// A non-empty invalid IP only shows the error; the flags are left unchanged and
			// nothing is saved.
			if (allowedIP != null && allowedIP.length() > 0 && !TGlob.isValidIP(allowedIP)) {
				request.setAttribute("infoMessage",  "<h4>Error - IP address is invalid</h4>");
			} else {
				// The flags come from checkbox presence, so a form submitted without them turns
				// both authentication and open relay off.
				RelayConfig.getInstance().setRequireAuthentication((enableAuth != null));
				RelayConfig.getInstance().setOpenRelay((enableOpenRelay != null));
				RelayConfig.getInstance().saveConfig();
				request.setAttribute("infoMessage", "Values have been added successfully");				
			}	
			
		} else if (ctype.equalsIgnoreCase("removeIP")) {
			String ipaddress;
			// The lowercase ipaddress parameter names the entry to drop; if it is missing, nothing
			// changes or is saved.
			if ( (ipaddress=request.getParameter("ipaddress")) != null ) {
				RelayConfig.getInstance().removeAllowedIp(ipaddress);
				RelayConfig.getInstance().saveConfig();
			}			
		}
			
		// Every value is read back after the update, so the form reflects any change just made.
		// Booleans are turned into "true"/"false" strings by appending "".
		request.setAttribute("smtpPort"      , AppConfig.getInstance().getLongValue("smtpPort"));
		request.setAttribute("httpPort"      , AppConfig.getInstance().getLongValue("httpPort"));
		request.setAttribute("smtpRetryInterval", AppConfig.getInstance().getLongValue("SmtpRetryInterval"));
		request.setAttribute("smtpRetryCount", AppConfig.getInstance().getLongValue("SmtpRetryCount"));
		request.setAttribute("ndrEnabled"    , AppConfig.getInstance().getBooleanValue("ndrEnabled") + "");		   		
		request.setAttribute("sendBodyInNDR" , AppConfig.getInstance().getBooleanValue("sendBodyInNDR") + "");		   
		request.setAttribute("senderEmailForNdr", AppConfig.getInstance().getStringValue("senderEmailForNdr"));
		request.setAttribute("dnsServer"     , AppConfig.getInstance().getStringValue("dnsServer"));		

		request.setAttribute("openRelay"     , RelayConfig.getInstance().isOpenRelay() + "");
		request.setAttribute("requireAuthentication", RelayConfig.getInstance().isRequireAuthentication() + "");		

			String bindingIP     = AppConfig.getInstance().getStringValue("smtpBindingIP");
			String formattedBinding = TextUtil.format(bindingIP);
		request.setAttribute("smtpBindingIP", formattedBinding);
		
		// The user, domain and allowed-IP lists are handed to the JSP for its tables and remove
		// links.
		request.setAttribute("userList"      , UserMapping.getInstance().getUserNames());		
		request.setAttribute("domainList"    , RelayConfig.getInstance().getAllowedDomains());		
		request.setAttribute("allowedIP"     , RelayConfig.getInstance().getAllowedIps());				

		request.setAttribute("selectedTab", "Configuration");	
		dispatchToJsp("ServerConfig.jsp");
		return true;
	}

}
