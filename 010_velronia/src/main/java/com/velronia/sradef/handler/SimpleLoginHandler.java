/*
 * Processes a login request: handle() picks either the two-factor verification step or the
 * credential step, based on a request parameter. Credentials come from request parameters, from an
 * archive entry kept in the session, or from an encrypted login token that createCode builds and
 * parseLoginToken reads back using the same key and separator. After optional IP throttling and a
 * SecurityManager check, a two-factor code may be sent. proceedWithLogin then either parks the
 * login details in the session and shows the code page, or finishes the login by renewing the
 * session and redirecting. handleTwoFactor reads those parked details back when the code is
 * submitted, so the two steps share state only through session attributes.
 */
package com.velronia.sradef.handler;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.model.ArchiveEntryInfo;
import com.velronia.commons.throttle.AccessGuard;
import com.velronia.commons.tfa.TFAManager;
import com.velronia.commons.tfa.TFARecord;
import com.velronia.commons.util.Base64Codec;
import com.velronia.commons.util.ClientIpResolver;
import com.velronia.commons.util.AesFileCipher;
import com.velronia.commons.util.CommandLine;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.FileUtil;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.config.SecurityManager;
import com.velronia.sradef.config.StaticConfig;
import com.velronia.sradef.servlet.helper.ServerWorker;
import com.velronia.sradef.servlet.helper.PageHandler;
import com.velronia.sradef.util.RequestTracker;
import com.velronia.sradef.util.RequestGuard;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.Hashtable;

import unnamed.StringDecoder;

/**
 * Handles user login, including login tokens and two-factor authentication.
 */
public class SimpleLoginHandler extends PageHandler {

	/**
	 * Key shared by createCode and parseLoginToken, read once at class load from a system property
	 * with a FileUtil-supplied default, so a changed property only takes effect after a restart.
	 */
	private static final String cryptKey = System.getProperty(StringDecoder.decode(""), FileUtil.getDefaultValue(StringDecoder.decode(""))); 
	private static final String blankValue = "";
	private static final String blankDefault = "";
	/**
	 * Joins the three token fields; parseLoginToken accepts a decrypted token only when splitting
	 * on it yields exactly three arguments.
	 */
	private static final String tokenSeparator = "^^^^^^^^"; 
	
	/**
	 * Second half of a login, after the credentials have been checked. If the worker's two-factor
	 * state is required or failed, the five arguments are stored in the session as strings so
	 * handleTwoFactor can rebuild this call, and the code page is shown. Otherwise the role is
	 * set, the session is renewed, and the request ends in a JSP, in RequestGuard or in a
	 * redirect; every branch returns true.
	 */
	public boolean proceedWithLogin(boolean securityFlag, int loginStatus, String username, String password, String controllerPath) {
		worker.setUserName(username);
		if(worker.getTwoFactorAuthState() == ServerWorker.TwoFactorAuthState.tfaAuthRequired || worker.getTwoFactorAuthState() == ServerWorker.TwoFactorAuthState.tfaFail) {
			request.getSession().setAttribute(StringDecoder.decode(""), username);
			request.getSession().setAttribute(StringDecoder.decode(""), password);
			// Stored as text; handleTwoFactor turns it back into an int with Integer.parseInt.
			request.getSession().setAttribute(StringDecoder.decode(""), loginStatus + "");
			request.getSession().setAttribute(StringDecoder.decode(""), controllerPath + "");
			// handleTwoFactor turns this back into a boolean with a case-insensitive string
			// comparison.
			request.getSession().setAttribute(StringDecoder.decode(""), securityFlag + "");
			LoggingFW.log(10000, StringDecoder.decode(""), StringDecoder.decode("") + username);
			dispatchTfaPage();
			return true;
		} else {
			worker.setUserRole(loginStatus);
			// RequestTracker gets the flag true here, where the failed-check path in
			// handleLoginParams passes false.
			RequestTracker.getInstance().onRequest(request, username, password, true);	
			// Preserve session
			preserveSession();
			
			// Keep track of the username & role
			request.getSession().setAttribute("", username);
			// Written after preserveSession, so these values land in the renewed session.
			request.getSession().setAttribute("", loginStatus);
			
			// securityFlag is the initializeSecurity result from handleLoginParams, or its copy
			// restored from the session, and leads to a JSP instead of a redirect.
			if(securityFlag) {
				request.setAttribute(StringDecoder.decode(""), "");
				dispatchToJsp(StringDecoder.decode(""));
				return true;
			} 
			else {
				worker.isAjaxRequest(request);
				// When RequestGuard takes over the response, nothing more is written; otherwise
				// control falls through to the redirect.
				if(RequestGuard.getInstance().authorize(worker, request, response)) {
					return true;
				}
			}
			
			// Target order: a session attribute, then a request parameter that isLocalTarget
			// accepts, then controllerPath plus a configured value; a matching session attribute
			// then overrides all of these with a fixed path under controllerPath.
			String serviceUri = (String) request.getSession().getAttribute(StringDecoder.decode(""));
			if(serviceUri == null) {
				serviceUri = request.getParameter("");
				if(serviceUri != null && !isLocalTarget(serviceUri)) {
					serviceUri = null;
				}
			}
			if(serviceUri == null ) {
				serviceUri = controllerPath + StringDecoder.decode("") + AppConfig.getInstance().getStringValue(StringDecoder.decode(""), "");
			}
			if(request.getSession().getAttribute("") != null && request.getSession().getAttribute("").equals(StringDecoder.decode(""))) {
				serviceUri = controllerPath + StringDecoder.decode("");
			}
			LoggingFW.log(10000, this, serviceUri + StringDecoder.decode("") == null ? StringDecoder.decode("") : serviceUri);
			
			try {
				if(serviceUri.endsWith(StringDecoder.decode(""))) {
					serviceUri = StringDecoder.decode("");
				}
				// An IOException from the redirect is only logged; the method still reports the
				// request as handled.
				response.sendRedirect(serviceUri);
			} catch (IOException e) {
				LoggingFW.log(30000, this, e.getMessage());
			}
			return true;
		}
	}


	
	
	/**
	 * Collects credentials, applies throttling, checks the user, sets up two-factor authentication
	 * when it applies, and hands off to proceedWithLogin; every failure shows the login page with
	 * a message.
	 */
	private boolean handleLoginParams() {
		String username = request.getParameter("uid");
		String password = request.getParameter("");
		String controllerPath = StaticConfig.getInstance().getControllerPath();

		// With no uid parameter, the user id comes from an ArchiveEntryInfo in the session, paired
		// with a fixed password.
		if(username == null && request.getSession().getAttribute("") != null) {
			ArchiveEntryInfo aei = (ArchiveEntryInfo) request.getSession().getAttribute("");
			username = aei.getUserId();
			password = StringDecoder.decode("");
		}
		
		String loginToken = request.getParameter(StringDecoder.decode(""));
		// A token is read only when neither username nor password came from the earlier steps; the
		// buffers act as output values and are used only when parsing succeeds.
		if(loginToken != null && username == null && password == null) {
			StringBuffer userNameBuff = new StringBuffer();
			StringBuffer passwordBuff = new StringBuffer();
			if(parseLoginToken(loginToken, userNameBuff, passwordBuff)) {
				username = userNameBuff.toString();
				password = passwordBuff.toString();
			}
		}
		
		// Two separate throttles, each switched on by its own system property, check the client
		// address with AccessGuard at limits 6 and 5; going over either one shows the login page
		// before any credential check.
		boolean useIp4Throttle = System.getProperty(StringDecoder.decode(""), StringDecoder.decode("")).equalsIgnoreCase(StringDecoder.decode("")); 
		if(useIp4Throttle) {
			if(AccessGuard.getInstance().isOverLimit(ClientIpResolver.getClientAddress(request), false, 6)) {
				request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
				dispatchLoginPage();
				LoggingFW.log(20000, this, StringDecoder.decode("") +  ClientIpResolver.getClientAddress(request) + StringDecoder.decode(""));
				return true;
			}
		}
		if(System.getProperty(StringDecoder.decode(""), StringDecoder.decode("")).equalsIgnoreCase(StringDecoder.decode(""))) {
			if( AccessGuard.getInstance().isOverLimit(ClientIpResolver.getClientAddress(request), false, 5)) {
				request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
				dispatchLoginPage();
				LoggingFW.log(20000, this, StringDecoder.decode("") +  ClientIpResolver.getClientAddress(request) + StringDecoder.decode(""));
				return true;
			} 
		}
		
		// A null password, or a username that is null or only whitespace, goes to the final
		// branch, which shows the login page.
		if(username != null && password != null && username.trim().length() != 0) {
			
			
			// Normalised before any check, so "  Alice " is looked up as "alice".
			username = username.toLowerCase().trim();

			if(LoggingFW.isDebugEnabled(StringDecoder.decode(""))) {
				LoggingFW.log(10000, StringDecoder.decode(""),  ClientIpResolver.getClientAddress(request) + StringDecoder.decode("") + username + StringDecoder.decode("") + StringDecoder.decode(""));
			}
			// When the configured boolean is false, a blank password is replaced by a random
			// 10-character string before checkUser sees it.
			if(password.trim().length() == 0 && AppConfig.getInstance().getBooleanValue(StringDecoder.decode("")) == false) {
				password = FileUtil.randomString(10);
			}
			// The result is later passed to proceedWithLogin as securityFlag.
			boolean userNotfound = SecurityManager.getInstance().initializeSecurity("", StringDecoder.decode(""),  false);

			// Stays -1 when the RequestTracker branch returns early; otherwise holds the checkUser
			// result, where -1 means the check failed.
			int code = -1;
			if(useIp4Throttle && RequestTracker.getInstance().tryHandle(request, username, password)) {
				request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
				dispatchLoginPage();
				return true;
			} else if((code = SecurityManager.getInstance().checkUser(username, password, request)) == -1) {
				// The message comes from a request attribute or a default; when a configuration
				// flag is off it is replaced by a fixed message, whatever checkUser set.
				RequestTracker.getInstance().onRequest(request, username, password, false);	
				String errorMessage = (String) request.getAttribute("");
				if(errorMessage == null) {
					errorMessage = StringDecoder.decode("");
				}
				if(!AppConfig.getInstance().getBooleanValue(""))
					errorMessage = StringDecoder.decode("");
				request.setAttribute(StringDecoder.decode(""), errorMessage);
				dispatchLoginPage();
				return true;
			}
			
			// Writes a configuration default once and saves it; an InvalidInputException is
			// ignored so the login still continues.
			if(!AppConfig.getInstance().isConfigured("")) { // If no value
				try {
					AppConfig.getInstance().addConfigValue("", StringDecoder.decode(""), (short) 4);
					AppConfig.getInstance().saveConfig();
				} catch (InvalidInputException e) {
				}
			}
	
			// An existing session attribute skips all two-factor setup below.
			boolean validSession = request.getSession().getAttribute("") != null; 
			if(System.getProperty(StringDecoder.decode(""), StringDecoder.decode("")).equals(StringDecoder.decode("")) && !validSession) {
				TFARecord tfa = TFAManager.getInstance().getRecord(username);
				// With no record and a configuration flag on, either the session is marked when
				// code is 1 (under a second flag), or an email-based record is created and saved
				// at once for a user with a known email address.
				if(tfa == null && AppConfig.getInstance().getBooleanValue("")) {
					if(AppConfig.getInstance().getBooleanValue("")) {
						if(code == 1) {
							LoggingFW.log(10000, StringDecoder.decode("") , StringDecoder.decode("") + username);
							request.getSession().setAttribute("", StringDecoder.decode(""));
						}
					} else {
						String email = TFAManager.getInstance().getEmailHandler().getEmailAddress(username);
						if(email != null) {
							tfa = new TFARecord();
							tfa.setActive(true);
							tfa.setTfaData(email);
							tfa.setTfaType(TFARecord.TFAType.tfaEmail);
							tfa.setUserId(username);
							TFAManager.getInstance().addRecord(tfa);
							TFAManager.getInstance().save();
						}
					}
				}

				// A code is sent only for an active record whose disabledUntil time has passed;
				// tfaAuthRequired makes proceedWithLogin divert to the code page.
				if(tfa != null && tfa.isActive() && tfa.getDisabledUntil() < System.currentTimeMillis()) { 
					TFAManager.getInstance().sendCode(request, tfa);
					worker.setTwoFactorAuthState(ServerWorker.TwoFactorAuthState.tfaAuthRequired);
					// store the two-factor details in the session for the verification page
					request.getSession().setAttribute(StringDecoder.decode(""), tfa.getTfaTypeAsString());
					request.getSession().setAttribute(StringDecoder.decode(""), tfa.getTfaData());
					LoggingFW.log(10000, StringDecoder.decode(""), StringDecoder.decode("") + username + StringDecoder.decode("") + tfa.getTfaData() + StringDecoder.decode("") + tfa.getTfaTypeAsString());
				}
			}
			// The checkUser result travels on as loginStatus.
			return proceedWithLogin(userNotfound, code, username, password, controllerPath);
			
		} else {
			request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
			dispatchLoginPage();
			return true;			
		}
	}
	
	
	/**
	 * Joins username, password and expTime with the separator, encrypts with cryptKey, then
	 * Base64- and URL-encodes the result. parseLoginToken accepts expTime as a future epoch
	 * millisecond value or -1 for no expiry, so currentTimeMillis() plus 3600000 gives a one-hour
	 * token. On UnsupportedEncodingException the value out held at that moment is returned.
	 */
	public static String createCode(String username, String password, long expTime) throws VelroniaException {
		String code = AesFileCipher.encryptWithKey( username + tokenSeparator + password + tokenSeparator + expTime, cryptKey); 
		String out = StringDecoder.decode("");
		try {
			out = new String(Base64Codec.encode(code.getBytes("")));
			out = URLEncoder.encode(out, "");
		} catch (UnsupportedEncodingException e) {
		}
		return out;
	}
	
	
	/**
	 * Reads the five session values written by proceedWithLogin; if any is missing, falls back to
	 * a full credential login. A missing code re-shows the code page with a message, and a wrong
	 * code is logged and does the same.
	 */
	private boolean handleTwoFactor() {
		String usernameStr = (String) request.getSession().getAttribute(StringDecoder.decode(""));
		String passwordStr = (String) request.getSession().getAttribute(StringDecoder.decode(""));
		String loginStatusStr = (String) request.getSession().getAttribute(StringDecoder.decode(""));
		String controllerPathStr = (String) request.getSession().getAttribute(StringDecoder.decode(""));
		String twoFactorAuthStateStr = (String) request.getSession().getAttribute(StringDecoder.decode(""));
		if(usernameStr == null || passwordStr == null || loginStatusStr == null || controllerPathStr == null || twoFactorAuthStateStr == null) {
			return handleLoginParams();
		} else {
			String code = request.getParameter(StringDecoder.decode(""));
			if(code == null) {
				request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
				LoggingFW.log(10000, StringDecoder.decode(""), StringDecoder.decode("") + usernameStr);
				dispatchTfaPage();
				return true;
			} else {
				if(TFAManager.getInstance().validateCode(request, usernameStr, code)) {
					LoggingFW.log(10000, StringDecoder.decode(""), StringDecoder.decode("") + usernameStr);
					worker.setTwoFactorAuthState(ServerWorker.TwoFactorAuthState.tfaPass);
					// tfaPass is set before the call, so proceedWithLogin's state check lets the
					// login finish instead of diverting again.
					return proceedWithLogin(
							twoFactorAuthStateStr.equalsIgnoreCase(StringDecoder.decode("")), 
							Integer.parseInt(loginStatusStr), 
							usernameStr, 
							passwordStr, 
							controllerPathStr
							);
				} else {
					LoggingFW.log(10000, StringDecoder.decode(""), StringDecoder.decode("") + usernameStr);
				}
				request.setAttribute(StringDecoder.decode(""), StringDecoder.decode("")); 
				dispatchTfaPage();
				return true;
			}
		}
	}

	/**
	 * Relative URIs (no scheme and no authority), such as "/home", pass. "//other/x" has an
	 * authority but no scheme and fails. Absolute URIs pass only for http or https with a host
	 * equal to the server name, compared case-insensitively. Unparseable input is rejected.
	 */
	private boolean isLocalTarget(String uri) {
		try {
			URI target = new URI(uri);
			if(target.getScheme() == null && target.getRawAuthority() == null) {
				return true;
			}
			String scheme = target.getScheme();
			return scheme != null && (scheme.equalsIgnoreCase("http") || scheme.equalsIgnoreCase("https"))
					&& target.getHost() != null && target.getHost().equalsIgnoreCase(request.getServerName());
		} catch (URISyntaxException e) {
			return false;
		}
	}

	/**
	 * AJAX requests get a different JSP from full-page requests.
	 */
	private void dispatchTfaPage() {
		if(worker.isAjaxRequest(request)) {
			dispatchToJsp(StringDecoder.decode(""));
		} else {
			dispatchToJsp(StringDecoder.decode(""));
		}
	}
	
	
	/**
	 * AJAX requests get a different JSP from full-page requests.
	 */
	private void dispatchLoginPage() {
		if(worker.isAjaxRequest(request)) {
			dispatchToJsp(StringDecoder.decode(""));
		} else {
			dispatchToJsp(StringDecoder.decode(""));
		}
	}

	/**
	 * Reverses createCode by Base64-decoding, decrypting with cryptKey and splitting on
	 * tokenSeparator. Any exception, such as bad Base64, a failed decryption or a non-numeric
	 * expiry, is logged and yields false.
	 */
	private static boolean parseLoginToken(String token, StringBuffer un, StringBuffer pwd) {
		if(token == null || token.isEmpty()) {
			return false;
		} else {
			String decodedStr = ""; 
			try {
				decodedStr = new String(Base64Codec.decode(token.toCharArray()), "");
				decodedStr = AesFileCipher.decryptWithKey(decodedStr, cryptKey);
				CommandLine cLine = new CommandLine(decodedStr, tokenSeparator);
				if(cLine.argCount() == 3) {
					long expiration;
					// Accepts a positive expiry still in the future, or exactly -1 for no expiry;
					// 0 or any past time is rejected.
					if(((expiration = Long.parseLong(cLine.getArg(2))) > 0 && expiration > System.currentTimeMillis()) || expiration == -1L) {
						un.append(cLine.getArg(0));
						pwd.append(cLine.getArg(1));
						return true;
					} else { // Token has expired
						return false;
					}
				} else {
					return false;
				}
			} catch (Exception e) {
				LoggingFW.log(10000, StringDecoder.decode("") , e.getMessage());
				return false;
			}
		}
	}
	
	
	
	/**
	 * Entry point: a request parameter with a set value routes to the code-verification step, and
	 * everything else goes to the credential step.
	 */
	@Override
	public boolean handle() {
		String twoFactorAuth = request.getParameter(StringDecoder.decode(""));
		if(twoFactorAuth != null && twoFactorAuth.equals(StringDecoder.decode(""))) {
			return handleTwoFactor();
		} else {
			return handleLoginParams();
		}
	}
	

	
	/**
	 * Invalidating a session loses all its attributes, so before the session is invalidated
	 * the attributes are saved away and set again on the new session.
	 */
	private void preserveSession() {
		Enumeration<?> enumNames = request.getSession().getAttributeNames();
		// Save values from old session
		Hashtable<String, Object> table = new Hashtable<String, Object>();
		// Attributes are copied into a Hashtable before invalidation, because the old session's
		// values can't be read afterwards.
		while(enumNames.hasMoreElements()) {
			String ele = (String) enumNames.nextElement();
			table.put(ele,request.getSession().getAttribute(ele));
			LoggingFW.log(10000, this, StringDecoder.decode("") + ele);
		}
		// Invalidate old session
		request.getSession().invalidate();
		
		// Restore the saved attributes into the new session
		enumNames = table.keys();
		// After invalidate(), request.getSession() creates a fresh session, so each copied
		// attribute is written into the new one.
		while(enumNames.hasMoreElements()) {
			String ele = (String) enumNames.nextElement(); 
			request.getSession().setAttribute(ele, table.get(ele));
			LoggingFW.log(10000, this, StringDecoder.decode("") + ele);				
		}		
	}
}
