/*
 * Answers server-info requests with a small XML document. handleRequest first checks the caller's
 * client IP through isRequestAllowed, then picks a branch on the command parameter. The branches
 * report license data, a user email list, the license expiry, the license limit, a pipe-separated
 * list of mail ports, or the result of a credential check. Every branch ends in writeXmlResponse,
 * usually through writeResponse, which wraps a numeric status, the command echoed as SubType, and
 * a payload string. One shared instance is handed out by getInstance.
 */
package com.velronia.xeams.serverinfo;

import com.velronia.commons.ldap.LdapFactory;
import com.velronia.commons.protocol.PayloadConstants;
import com.velronia.commons.util.ClientIpResolver;
import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.NetworkUtils;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.xml.XmlWriter;
import com.velronia.xeams.config.AdParams;
import com.velronia.xeams.config.AppConfig;
import com.velronia.xeams.config.MultipleAdManager;
import com.velronia.xeams.stagingserver.StagingServerConfig;
import com.velronia.xeams.users.User;
import com.velronia.xeams.users.UserRepository;
import com.velronia.xeams.util.LicenseManager2;
import com.velronia.xeams.util.UpdateManager;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import unnamed.StringDecoder;

public class ServerInfoServlet implements PayloadConstants {

    /**
     * Stays null until the first getInstance call creates it.
     */
    private static ServerInfoServlet instance = null;

    /**
     * The checks run cheapest first: a local address, then a private range, and only then the
     * allow file under the config directory. That file is read again on every call, so edits to it
     * apply to the next request. With no file, only local and private callers pass.
     */
    private boolean isRequestAllowed (HttpServletRequest req) {
        // Request must come from a local or private address, or be listed in the allow file
        String ip = ClientIpResolver.getClientIp(req);
        if (NetworkUtils.isLocalAddress(ip))
            return true;
        if (NetworkUtils.isInPrivateRange(ip))
            return true;
        
        File f = new File (AppConfig.getConfigPath(), StringDecoder.decode(""));
        if (f.exists()){
            // Filled from the file's entries. The lookup is an exact string match against the
            // resolved client IP, so entries cannot express ranges or masks.
            Set allowed = new HashSet();
            TGlob.fillSetWithFileEntries(allowed, f);
            if (allowed.contains(ClientIpResolver.getClientIp(req)))
                return true;
        }
        return false;
    }

	/**
	 * Replies 1 with the email as payload on success, -3 when either credential is missing or
	 * empty, and -4 when the user is unknown or the password differs. Domain users are first tried
	 * against LDAP when lookup and integration are both enabled and their directory parameters
	 * exist. A failed LDAP check does not end the method; it falls through to the local password
	 * comparison.
	 */
	private void authenticateUser(HttpServletRequest req, HttpServletResponse resp, String command) {
		// Read email and password
		String email = req.getParameter(StringDecoder.decode(""));
		String password = req.getParameter(StringDecoder.decode(""));
		// The null checks come before isEmpty, so an absent parameter cannot throw here.
		if (email == null || password == null || email.isEmpty() || password.isEmpty()) {
			writeResponse(resp, command, -3, "");
			return;
		}
		
		
		// Authenticate against database or if appropriate against LDAP
		User user = UserRepository.getInstance().getUser(email);
		// Resolved only for a known user, from the user's stored key into the multiple-directory
		// settings; stays null when there is no user.
		AdParams params = user == null ? null : MultipleAdManager.getInstance().getParamByPk(user.getMadpk());
		if (user != null && user.isFromAD() && AppConfig.getInstance().isLdapLookupRequired() && AppConfig.getInstance().isLdapIntegratedUser() && params != null) {
			// User is a domain user, authenticate against LDAP
			String server = params.getLdapServer();
			String serverName = params.getLdapRootName();
			String baseDn = params.getLdapBaseDN();
		
			// Any non-null result from validateUser counts as a successful login.
			if (LdapFactory.getInstance().createDirectory(LdapFactory.LdapType.ltExchange)
					.validateUser(email, password, serverName, server, baseDn) != null) {
				writeResponse(resp, command, 1, email);
				return;
			}
		
		}
		
		// The user == null test comes first so getPassword is never called on a missing user.
		if (user == null || !user.getPassword().equals(password)){	
			writeResponse(resp, command, -4, email);
			return;
		}
		
		// Write response
		writeResponse(resp, command, 1, email);
	
	}

    /**
     * Every reply carries the build id and server mode besides Status, SubType and Payload. A null
     * command or payload is written as empty text. PayloadList is added only when a list is given,
     * with one oneItem child per entry. An IOException while writing is logged and swallowed, so
     * callers never learn that the reply failed.
     */
    private void writeXmlResponse(HttpServletResponse resp, String command, int status, String payload, List<String> payloadList) {
    	XmlWriter xmlw = new XmlWriter("SynaPostComm");
    	xmlw.addCDataElement("XeamsBuild", String.valueOf(UpdateManager.baseId));
    	xmlw.addCDataElement("ModeType", String.valueOf(AppConfig.getInstance().getServerType()));
        xmlw.addLongElement("Status", status);
        xmlw.addTextElement("SubType", command==null?"":command);
        xmlw.addTextElement("Payload", payload == null?"":payload);
        if (payloadList != null) {
        	xmlw.addElements("PayloadList", "oneItem", payloadList);
        }
        String str = xmlw.saveDocumentToString();
        try{
        	resp.setContentType(StringDecoder.decode(""));
            ServletOutputStream out = resp.getOutputStream();
            // getBytes encodes with the platform default charset.
            out.write(str.getBytes());
            out.flush();

        } catch (IOException e){
            LoggingFW.log(40000, this, new StringBuilder(StringDecoder.decode(""))
            	.append(e.getMessage()).toString());
        }

    }

    private ServerInfoServlet () {

	}

    /**
     * The command is read before the IP check, so even a rejected caller sees it echoed in SubType
     * with status -1. Commands are compared in order, and an unmatched or missing command gets
     * status -2.
     */
    public void handleRequest (HttpServletRequest req, HttpServletResponse resp) {
        // Make sure the client is allowed
        String command = req.getParameter("");
        
        if (!isRequestAllowed(req)) {
            writeError (resp, command);
            return;
        }
        
        if (command != null && command.equals("")) {
        	String payload = StringDecoder.decode("");
        	// The payload keeps this default unless the license status check passes and the expiry
        	// date lies in the future; in that case it carries the license key.
        	if (LicenseManager2.getInstance().getLicenseStatus(false) == "" && 
        			LicenseManager2.getInstance().getExpiryDate().getTime() > System.currentTimeMillis()){
                payload = LicenseManager2.getInstance().getLicenseKey() + "";
                
            } else if (LicenseManager2.getInstance().getLicenseStatus(false) == "" && 
            		LicenseManager2.getInstance().getExpiryDate().getTime() > System.currentTimeMillis()) 
            {
                    payload = StringDecoder.decode("");
            }
        	writeResponse(resp, command, 1, payload);
        } else if (command != null && command.equals("")) {
        	// Sends the emails as PayloadList items, with an empty Payload.
        	writeXmlResponse(resp, command, 1, "", UserRepository.getInstance().listEmails(true, true));
        } else if (command != null && command.equals("")) {
        	// The expiry is sent as epoch milliseconds in decimal text.
        	writeResponse(resp, command, 1, LicenseManager2.getInstance().getExpiryDate().getTime()+"");
        } else if (command != null && command.equals("")) {
        	writeResponse(resp, command, 1, LicenseManager2.getInstance().getLicenseLimit() + "");
        } else if (command != null && command.equals("")) {
        	// Builds five pipe-separated fields in this order: IMAP, IMAP SSL, POP3, POP3 SSL,
        	// then SMTP, e.g. 143|993|110|995|25. The last field is the proxy SMTP port when the
        	// SMTP proxy is enabled, otherwise the staging server's primary port.
        	String port = "";
        	port = AppConfig.getInstance().getImapPort() + "|";		
        	port += AppConfig.getInstance().getImapSSLPort() + "|";
        	port += AppConfig.getInstance().getPop3Port() + "|";
        	port += AppConfig.getInstance().getPop3SSLPort() + "|";
			if (AppConfig.getInstance().isSmtpProxyServerEnabled()){
				port += AppConfig.getInstance().getProxySmtpPort();
			} else {
				port += StagingServerConfig.getInstance().getPrimaryPort();
			}
			writeResponse(resp, command, 1, port);
        } else if (command != null && command.equals("")){
        	authenticateUser(req, resp, command);
        } else {
            writeResponse(resp, command, -2,  StringDecoder.decode(""));
        }
    }

    /**
     * Shortcut for replies without a PayloadList.
     */
    private void writeResponse(HttpServletResponse resp, String command, int status, String payload) {
    	writeXmlResponse(resp, command, status, payload, null);
    }

    /**
     * Creates the instance on the first call; later calls return the same object.
     */
    public static ServerInfoServlet getInstance() {
        if (instance == null) {
            instance = new ServerInfoServlet();
        }
        return instance;
    }

    /**
     * Status -1 marks a caller refused by the IP check; the payload is empty.
     */
    private void writeError(HttpServletResponse resp, String command) {
        writeResponse(resp, command, -1, "");
    }


}
