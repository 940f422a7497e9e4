/*
 * Serves an authenticated user's settings as a short XML document. handle() reads the uid and a
 * password parameter and first asks RequestTracker whether to refuse the request; if so, it logs
 * and answers 401. It then looks the user up through a newly created user manager. A null holder
 * means the login failed: the failure is audited, answered with 401 and recorded with logAccess.
 * On success, buildUserXml assembles the lines, getting the encoded server key from buildNodeXml,
 * and displayXML writes them.
 */
package com.velronia.syncrify.handler;

import com.velronia.ajaxfe.audit.Auditor;
import com.velronia.commons.util.FileUtil;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.servlet.helper.BaseRequestHandler;
import com.velronia.sradef.util.RequestTracker;
import com.velronia.syncrify.users.DefaultUserHolder;
import com.velronia.syncrify.users.UserManagerFactory;
import com.velronia.syncrify.util.ServerIdentity;

import unnamed.StringDecoder;

/**
 * Returns the configuration of an authenticated user as XML.
 */
public class AuthenticatedConfig extends BaseRequestHandler {
	
	/**
	 * Every line of the generated XML ends with CR LF.
	 */
	final String lineBreak = "\r\n";

	private String buildUserXml(DefaultUserHolder user) {
		StringBuffer xmlBuffer = new StringBuffer();

		// Stays empty, and so writes an empty element, unless the isConfigured check below returns
		// false.
		String dbUrl = "";
		if (!AppConfig.getInstance().isConfigured("")) {
			dbUrl = AppConfig.getInstance().getStringValue("");
		}

		xmlBuffer.append(StringDecoder.decode("")).append(lineBreak);
		xmlBuffer.append(StringDecoder.decode("")).append(lineBreak);

		xmlBuffer.append(StringDecoder.decode("")).append(buildNodeXml()).append(StringDecoder.decode("")).append(lineBreak);
		// Writes a boolean text: a user keeping 3 versions gives "true", and 0 gives "false".
		xmlBuffer.append(StringDecoder.decode("")).append(user.getNumVersionsToKeep() > 0).append(StringDecoder.decode("")).append(lineBreak);
		xmlBuffer.append(StringDecoder.decode("")).append(AppConfig.getInstance().getStringValue("")).append(StringDecoder.decode("")).append(lineBreak);
		xmlBuffer.append(StringDecoder.decode("")).append(dbUrl).append(StringDecoder.decode("")).append(lineBreak);

		xmlBuffer.append(StringDecoder.decode("")).append(lineBreak);

		return xmlBuffer.toString();
	}




	/**
	 * Returns an empty string when the config flag is off or the server identity is not loaded;
	 * otherwise returns the identity's encryption key as encoded by FileUtil.encode.
	 */
	private String buildNodeXml() {

		if (!AppConfig.getInstance().getBooleanValue(""))
			return "";

		if (ServerIdentity.getInstance().isLoaded())
			return FileUtil.encode(ServerIdentity.getInstance().getEncryptionKey());
		
		return "";
	}



	@Override
	public boolean handle() {

		String uid 		= request.getParameter("uid");
		String password 	= request.getParameter("");
		
		// A true result refuses the request before any credential lookup, and returning true marks
		// the request as handled.
		if (RequestTracker.getInstance().checkHandlers(request, uid, password)) {
			LoggingFW.log(30000, this,
					StringDecoder.decode("") + uid + StringDecoder.decode(""));

			send401();
			return true;
		}

		DefaultUserHolder user = UserManagerFactory.getInstance().createUserManager().fetchUserHolder(uid, password);
		
		if (user == null) {	// User was not authenticated
			// Audit event 14 records the uid of the failed login.
			Auditor.getInstance().log(request, 14, StringDecoder.decode("") + uid);
			send401();
			
			// Only the failed path calls logAccess here, with false as the outcome.
			RequestTracker.getInstance().logAccess(request, uid, password, false);
			return true;
		}

		String xml = buildUserXml(user);
		displayXML(xml, "");

		return true;
	}

}
