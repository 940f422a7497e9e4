/*
 * Authenticates a user from request parameters, from a key resolver held in the session, or from
 * an encrypted login token. It enforces attempt limits, may start a second-factor check, and on
 * success renews the session and redirects. handle sends a second-factor submission to
 * verifyTfaCode and every other request to processLoginRequest. When a second factor is needed,
 * proceedWithLogin stores the credentials, level, controller path and setup flag in the session as
 * strings and shows the prompt. verifyTfaCode reads those values back and, on a valid code, calls
 * proceedWithLogin again with the state set to pass.
 */
package com.velronia.sradef.handler;

import com.velronia.commons.callback.RequestKeyResolver;
import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.l.UsageTracker;
import com.velronia.commons.tfa.TFARecord;
import com.velronia.commons.tfa.TfaManager;
import com.velronia.commons.util.TokenHolder;
import com.velronia.commons.util.AesFileCipher;
import com.velronia.commons.util.ClientAddressResolver;
import com.velronia.commons.util.HexCodec;
import com.velronia.commons.util.FileUtil;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.config.StaticConfig;
import com.velronia.sradef.servlet.helper.AuthStates;
import com.velronia.sradef.servlet.helper.ServletHelperBase;
import com.velronia.sradef.util.AccessTracker;
import com.velronia.sradef.util.RequestDispatcher2;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.Hashtable;

import unnamed.StringDecoder;

public class SimpleLoginHandler extends ServletHelperBase {
	private static final String blankText = "";
	private static final String tokenSeparator = "^^^^^^^^";
	private static final String emptyText = "";
	/**
	 * Read once at class load. The system property wins; otherwise FileUtil supplies a default
	 * key. createCode and parseLoginToken both use it, so a token only parses under the key it was
	 * made with.
	 */
	private static final String cryptoKey = System.getProperty(StringDecoder.decode(""), FileUtil.getDefaultKey(StringDecoder.decode("")));
	
	/**
	 * Joins the three values with tokenSeparator, AES-encrypts the text under cryptoKey,
	 * hex-encodes the resulting bytes and URL-encodes the hex. parseLoginToken undoes the hex and
	 * AES steps and reads three fields back.
	 */
	public static String createCode(String key, String user, long expirationTime) throws VelroniaException {
		
		String encrypted = AesFileCipher.encryptString(key + tokenSeparator + user + tokenSeparator + expirationTime, cryptoKey);
		String temp = StringDecoder.decode("");
		try {
			temp = new String(HexCodec.encode(encrypted.getBytes("")));
			temp = URLEncoder.encode(temp, "");
		} catch (UnsupportedEncodingException e) {
			// the value reached so far is returned
		}
		return temp;
	}
	
	
	/**
	 * Important: You must exercise extreme caution on changing anything in here. Look out for tempUserId and do not display it directly
	 * 
	 * @return true once the request has been handled
	 */
	@SuppressWarnings("rawtypes")
	private boolean processLoginRequest() {
		
		 // Credentials come from three sources in turn: request parameters, then a
		 // RequestKeyResolver in the session when no uid was sent, then the login token only when
		 // both values are still null.
		 String tempUserId = request.getParameter("uid") ;		 
		 String tempPasswd = request.getParameter("") ;
		 String controllerPath = StaticConfig.getInstance().getControllerPath();
		 
		 if (tempUserId == null && request.getSession().getAttribute("") != null) {
			 
			 RequestKeyResolver resolver = (RequestKeyResolver) request.getSession().getAttribute("");
			 tempUserId = 		resolver.getKeyPrefix();
			 tempPasswd = 		StringDecoder.decode("");			 
		 }
		 String loginString = request.getParameter(StringDecoder.decode(""));
		 // The resolver branch always sets a password, so a token is never parsed after that
		 // branch has run.
		 if (loginString != null && tempUserId == null && tempPasswd == null) {
			 
			 StringBuffer sbUser = new StringBuffer();
			 StringBuffer sbPass = new StringBuffer();
			 if (parseLoginToken(loginString, sbUser, sbPass)) {
				 tempUserId = sbUser.toString();
				 tempPasswd = sbPass.toString();
			 }
		 }
		 

			// Check if we have exceeded allowed attempts
			boolean logFailuresEnabled = System.getProperty(StringDecoder.decode(""), StringDecoder.decode("")).equalsIgnoreCase(StringDecoder.decode(""));
			
			// The same flag also gates the AccessTracker check after the credentials are read.
			// When the client address is over the tracker limit, the login page is shown with a
			// message attribute and no credentials are checked.
			if (logFailuresEnabled) {
				if (UsageTracker.getInstance().exceedsLimit(ClientAddressResolver.getClientAddress(request), false, 6)) {
					request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
					showLoginPage();
					LoggingFW.log(20000, this, StringDecoder.decode("")+ ClientAddressResolver.getClientAddress(request) + StringDecoder.decode(""));
					return true;
				}
			}
			
			
			// A second, independent limit check, passing 5 instead of 6 as the limit argument.
			// Either check stopping ends the request before any credentials are looked at.
			String maxLimit = System.getProperty(StringDecoder.decode(""), StringDecoder.decode(""));
			if (maxLimit.equalsIgnoreCase(StringDecoder.decode(""))){
				if (UsageTracker.getInstance().exceedsLimit(ClientAddressResolver.getClientAddress(request), false, 5)) {
					request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
					showLoginPage();
					LoggingFW.log(20000, this, StringDecoder.decode("")+ ClientAddressResolver.getClientAddress(request) + StringDecoder.decode(""));
					return true;
				}
			}
			
			
		 

		// A missing id or password, or a blank id, falls through to the final else branch, which
		// shows the login page.
		if ((tempUserId != null) && (tempPasswd != null) && (tempUserId.trim().length() != 0)) {
			
			// Critical values like user id should always be in lower case. For this reason, we trim it and convert to lower case
			tempUserId = tempUserId.toLowerCase().trim();
			
			if (LoggingFW.isDebugEnabled(StringDecoder.decode(""))) {
				LoggingFW.log(10000, StringDecoder.decode(""), StringDecoder.decode("")+ClientAddressResolver.getClientAddress(request)+StringDecoder.decode("")+ tempUserId + StringDecoder.decode("")+ "********" + StringDecoder.decode(""));
			}
			
			// Unless blank passwords are allowed, a blank password is replaced by a random one
			if (tempPasswd.trim().length() == 0 && AppConfig.getInstance().getBooleanValue(StringDecoder.decode(""))==false) {
				// checkUser then receives a random ten-character value instead of an empty string.
				tempPasswd = FileUtil.generateRandomString(10);
			}
							
			// Initialize security before checking the password
			boolean setupComplete = com.velronia.sradef.config.SecurityManager.getInstance().initializeSecurity("", StringDecoder.decode(""), false);
			
			// When AccessTracker.isAllowed returns true for these credentials, the login page is
			// shown and checkUser is never reached.
			if (logFailuresEnabled) {
				if (AccessTracker.getInstance().isAllowed(request, tempUserId, tempPasswd)) {
					request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
					showLoginPage();
					return true;
				}
			}
			
			
			// Is it a valid user?
			int userLevel = com.velronia.sradef.config.SecurityManager.getInstance().checkUser(tempUserId, tempPasswd, request);
			// Only -1 counts as a failed check here. The failure is recorded with AccessTracker
			// before the page is shown.
			if (userLevel == -1) {
				
				// Record the failed attempt
				AccessTracker.getInstance().processRequest(request, tempUserId, tempPasswd, false);
				
				// Reason passed back by the authenticator, if any
				String reason = (String) request.getAttribute("");	
				if (reason == null) {
					reason = StringDecoder.decode("");
				}
				// Unless this config flag is set, the authenticator's reason is replaced by a
				// fixed message.
				if( !AppConfig.getInstance().getBooleanValue("")) {
					reason = StringDecoder.decode("");
				}
				request.setAttribute(StringDecoder.decode(""), reason);
				
				// Revert to the blank login screen
				showLoginPage();
				return true;
			}
			
			
			// Writes a default value once, when the key is not yet configured. An
			// InvalidInputException only skips the save; the login goes on.
			if( AppConfig.getInstance().isConfigured("")== false) {
				try {
					AppConfig.getInstance().addConfigValue("", StringDecoder.decode(""), 
							(short) 4);
					AppConfig.getInstance().saveConfig();
				} catch (InvalidInputException e) {
					// not saved; the login goes on
				}
			}
			
			
			// Second-factor setup runs only when this session attribute is absent and the system
			// property matches.
			boolean isChanged = request.getSession().getAttribute("") != null;
			if (isChanged == false && System.getProperty(StringDecoder.decode(""), StringDecoder.decode("")).equals(StringDecoder.decode(""))) {
				
				TFARecord rec = TfaManager.getInstance().getRecord(tempUserId);
				// With no record for the user and the config flag on, one config branch only marks
				// the session for level-1 users. The other asks the e-mail provider for a code and
				// stores a new active e-mail record, so the check below can use it at once.
				if (rec == null &&  AppConfig.getInstance().getBooleanValue(
						"")==true) {			
					if( AppConfig.getInstance().getBooleanValue("")) {
						if (userLevel == 1) {
							LoggingFW.log(10000, StringDecoder.decode(""), 
									StringDecoder.decode("")+ tempUserId);
							
							request.getSession().setAttribute("", StringDecoder.decode(""));
						}
					} else {
						// Create an e-mail record for the user
						String verCode = TfaManager.getInstance().getEmailProvider().getCode(tempUserId);
						if (verCode != null) {
							rec = new TFARecord();
							rec.setActive(true);
							rec.setTfaData(verCode);
							rec.setTfaType(TFARecord.TFAType.tfaEmail);
							rec.setUserId(tempUserId);
							TfaManager.getInstance().addRecord(rec);
							TfaManager.getInstance().save();
						}
					}
				}
				
				
				if (rec != null && rec.isActive()) {
					// A positive difference means the record's disabled period has ended, so a
					// code is sent. Otherwise no code is sent here.
					long timeInterval = System.currentTimeMillis() - rec.getDisabledUntil();
					if (timeInterval > 0) {
						
						TfaManager.getInstance().sendCode(request, rec);
	
						// proceedWithLogin reads this state to decide whether to stop at the
						// second-factor prompt.
						worker.setTfaState(AuthStates.TwoFactorAuthState.tfaAuthRequired);
						request.getSession().setAttribute(StringDecoder.decode(""), rec.getTfaTypeAsString());
						request.getSession().setAttribute(StringDecoder.decode(""), rec.getTfaData());
	
						LoggingFW.log(10000, StringDecoder.decode(""), 
								StringDecoder.decode("")+ tempUserId +StringDecoder.decode("")+ rec.getTfaData() + StringDecoder.decode("")+ rec.getTfaTypeAsString());
					}
				}
			}
			
			// Every path that reaches this point ends in proceedWithLogin, which either holds the
			// login for the second factor or completes it.
			return proceedWithLogin(setupComplete, userLevel, tempUserId, tempPasswd, controllerPath);
			
		} else  {
			
			// No usable credentials: show the login page
			request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
			showLoginPage();
		}
		
		return true;
	}
	
	/**
	 * Invalidates the session and copies the attributes of the earlier session into the new one.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	private void renewSession() {
		
			// Attributes are copied out before invalidate because the old session can no longer be
			// read afterwards. The next getSession call then creates a new session, which receives
			// the copied values.
			Hashtable oldAttr = new Hashtable();
			Enumeration names = request.getSession().getAttributeNames();
			while (names.hasMoreElements()) {
				String key = (String) names.nextElement();
				oldAttr.put(key, request.getSession().getAttribute(key));
				LoggingFW.log(10000, this, StringDecoder.decode("") + key);
			}
			request.getSession().invalidate();
			// Add all the values back
			names = oldAttr.keys();
			while (names.hasMoreElements()) {
				String key = (String) names.nextElement();
				request.getSession().setAttribute(key, oldAttr.get(key));
				LoggingFW.log(10000, this, StringDecoder.decode("") + key);
			}
	}
	
	
	private void showLoginPage() {
		
		// Mobile devices get their own page
		if (worker.isMobileDevice(request)) {
			
			dispatchToJsp(StringDecoder.decode(""));
		} else {
			
			dispatchToJsp(StringDecoder.decode(""));
		}
	}
	
	/**
	 * Called from both processLoginRequest and verifyTfaCode. The worker's second-factor state
	 * picks the path: required or failed holds the login at the prompt, and any other state,
	 * including pass, completes it.
	 */
	@SuppressWarnings("unchecked")
	public boolean proceedWithLogin(boolean setupComplete, int userLevel, String tempUserId, String tempPasswd, String controllerPath) {
		
		worker.setUserId(tempUserId);		
		
		AuthStates.TwoFactorAuthState tfaType = worker.getTfaState(); 
		
		boolean neesTfaAuth = false;
		if (tfaType == AuthStates.TwoFactorAuthState.tfaAuthRequired 
				|| tfaType == AuthStates.TwoFactorAuthState.tfaFail) {
			neesTfaAuth = true;
		}
		
		if (neesTfaAuth) {			
			// Keep the login details in the session for the second factor check
			request.getSession().setAttribute(StringDecoder.decode(""), tempUserId);
			request.getSession().setAttribute(StringDecoder.decode(""), tempPasswd);
			// Stored as strings because verifyTfaCode casts each value to String and parses the
			// level with Integer.parseInt. If any of the five is missing, verifyTfaCode restarts
			// the login.
			request.getSession().setAttribute(StringDecoder.decode(""), userLevel + "");
			request.getSession().setAttribute(StringDecoder.decode(""), controllerPath + "");
			request.getSession().setAttribute(StringDecoder.decode(""), setupComplete + "");
			
			LoggingFW.log(10000, StringDecoder.decode(""), StringDecoder.decode("")+ tempUserId);

			showTfaPrompt();	
			return true;
		}
		
		// Setting the level, recording the success and renewing the session only happen once the
		// second factor is passed or not needed.
		worker.setUserLevel(userLevel);	
					
		
		// Record the successful login
		AccessTracker.getInstance().processRequest(request, tempUserId, tempPasswd, true);
				
		// The session is renewed before the user id and level are stored, so the logged-in user
		// gets a new session that carries the earlier attributes.
		renewSession();		
					
		
		request.getSession().setAttribute("", tempUserId);
		request.getSession().setAttribute("", userLevel);
		
				
		// When setup is complete, the request is forwarded to a page and no redirect happens.
		if (setupComplete) {
			request.setAttribute(StringDecoder.decode(""), "");
			
			dispatchToJsp(StringDecoder.decode(""));
			return true;
		}
		
		worker.isMobileDevice(request);
		// If RequestDispatcher2 handles the request, the redirect below is skipped.
		if (RequestDispatcher2.getInstance().dispatch(worker, request, response)) {
			return true;
		}
		
		
		// Next page: from the session, else from the request, else the configured default
		String nextPage = (String) request.getSession().getAttribute(StringDecoder.decode(""));
		
		// A page taken from the request is used only when isLocalPath accepts it. Otherwise the
		// controller path plus the configured default page is used.
		if (nextPage == null) {
			nextPage = request.getParameter("");
			if (nextPage == null || !isLocalPath(nextPage)) {
				nextPage = controllerPath +StringDecoder.decode("")+  AppConfig.getInstance().getStringValue(
						StringDecoder.decode(""),
						"");
				}
			}
			
		// A matching session attribute overrides whatever page was chosen above.
		if (request.getSession().getAttribute("") != null 
				&& request.getSession().getAttribute("").equals(StringDecoder.decode(""))) {
			nextPage = controllerPath +StringDecoder.decode("");
		}

		LoggingFW.log(10000, this, StringDecoder.decode("")+ ((nextPage == null) ? StringDecoder.decode("") : nextPage));
		
		try {
			// A page ending in this suffix is replaced outright before the redirect. A failed
			// redirect is only logged, and the method still reports the request as handled.
			if (nextPage.endsWith(StringDecoder.decode(""))) {
				nextPage = StringDecoder.decode("");
			}
			response.sendRedirect(nextPage);
		} catch (IOException e) {
			LoggingFW.log(30000, this,  e.getMessage());
		}
		
		return true;
	}
	
	
	private static boolean isLocalPath(String page) {
		if (page.startsWith("//") || page.startsWith("\\") || page.startsWith("/\\")) {
			return false;
		}
		try {
			URI uri = new URI(page);
			return uri.getScheme() == null && uri.getRawAuthority() == null;
		} catch (URISyntaxException e) {
			return false;
		}
	}
	
	/**
	 * Appends to user and passwd only after every check has passed, so both buffers stay untouched
	 * whenever it returns false. By operator precedence the expiry test is (expiry > 0 and still
	 * in the future) or expiry == -1. So -1 never expires, while 0 and any past time are rejected.
	 * Any exception from decoding, decrypting or parsing the number is logged and gives false.
	 */
	static private boolean parseLoginToken(String loginString, StringBuffer user, StringBuffer passwd) {

		if (loginString == null || loginString.isEmpty()) {
			return false;
		}

		
		// Token holds user, password and expiry time
		try {
			String temp = new String(HexCodec.decode(loginString.toCharArray()), "");
			temp = AesFileCipher.decryptHex(temp, cryptoKey);
			TokenHolder ap = new TokenHolder(temp, tokenSeparator);
			if (ap.getTokenCount() == 3) {
				long expiryTime = Long.parseLong(ap.getToken(2));
				if (expiryTime > 0 && expiryTime > System.currentTimeMillis() || expiryTime == -1) {
					user.append(ap.getToken(0));
					passwd.append(ap.getToken(1));
					return true;
				}
			}
		} catch (Exception e) {
			LoggingFW.log(10000, StringDecoder.decode(""), e.getMessage());
		}

		return false;
	}
	

	/**
	 * Only a matching mfa parameter goes to the code check; every other request runs the full
	 * login.
	 */
	@Override
	public boolean handle() {
		
		String mfa = request.getParameter(StringDecoder.decode(""));
		if (mfa != null && mfa.equals(StringDecoder.decode(""))){
			return verifyTfaCode();
		}
	
		return processLoginRequest();
	}
	
	private void showTfaPrompt() {
		
		if (worker.isMobileDevice(request)) {
			dispatchToJsp(StringDecoder.decode(""));
		} else {
			dispatchToJsp(StringDecoder.decode(""));
		}
	}
	
	
	/**
	 * Reads back the five values that proceedWithLogin stored in the session. If any is missing,
	 * the full login runs instead and its result is ignored. A missing code shows the prompt again
	 * with a message. A valid code sets the state to pass, so proceedWithLogin completes the login
	 * instead of prompting again. An invalid code falls through to the prompt with an error
	 * attribute.
	 */
	@SuppressWarnings("unchecked")
	private boolean verifyTfaCode() {

		String    tempUserId = (String) request.getSession().getAttribute(StringDecoder.decode(""));
		String tempPasswd = (String) request.getSession().getAttribute(StringDecoder.decode(""));
		String userLevel = (String) request.getSession().getAttribute(StringDecoder.decode(""));
		String controllerPath = (String) request.getSession().getAttribute(StringDecoder.decode(""));
		String setupCompleteStr = (String) request.getSession().getAttribute(StringDecoder.decode(""));

		if (tempUserId == null || tempPasswd == null || userLevel == null || controllerPath == null || setupCompleteStr == null) {
			processLoginRequest();			
			return true;
		}

	
		String valueEntered = request.getParameter(StringDecoder.decode(""));
		if (valueEntered == null) {
			request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
			LoggingFW.log(10000, StringDecoder.decode(""), 
					StringDecoder.decode("")+ tempUserId);
			showTfaPrompt();
			return true;
		}

		boolean isHit = TfaManager.getInstance().validateCode(request, tempUserId, valueEntered);
		if (isHit) {
			LoggingFW.log(10000, StringDecoder.decode(""), 
					StringDecoder.decode("")+ tempUserId );
			worker.setTfaState(AuthStates.TwoFactorAuthState.tfaPass);
			
			// The setup flag is rebuilt by a case-insensitive text comparison. The level parses
			// because it was stored as userLevel plus an empty string.
			return proceedWithLogin(setupCompleteStr.equalsIgnoreCase(StringDecoder.decode("")), 
					Integer.parseInt(userLevel), tempUserId, tempPasswd, controllerPath);
			
		} else {
			LoggingFW.log(10000, StringDecoder.decode(""), 
					StringDecoder.decode("")+ tempUserId);
		}

		request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
		showTfaPrompt();
		
		return true;
	}

}
