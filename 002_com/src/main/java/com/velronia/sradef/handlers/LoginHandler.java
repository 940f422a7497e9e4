/*
 * Validates login requests and, on success, moves the user into a fresh session and redirects
 * them. process picks between the credential path and a second verification step based on a
 * request parameter. Credentials come from request parameters, from session info, or from an
 * encrypted token that parseToken reads and createToken builds with the same separator and key.
 * validateCredentials applies address rules and lockout checks, authenticates through
 * AccessManager, may create an external account or start a challenge, then hands off to
 * completeLogin. When the state is expired or pending, completeLogin parks the details in the
 * session for validateSecondStep to resume once a code is verified.
 */
package com.velronia.sradef.handlers;

import com.velronia.common.access.AddressRules;
import com.velronia.common.accounts.Account;
import com.velronia.common.accounts.AccountStore;
import com.velronia.common.data.SessionInfo;
import com.velronia.common.errors.EncryptionException;
import com.velronia.common.errors.SettingsException;
import com.velronia.common.util.Base64Codec;
import com.velronia.common.util.RequestUtil;
import com.velronia.common.util.TextCipher;
import com.velronia.common.util.TextUtil;
import com.velronia.util.Tokenizer;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.AccessManager;
import com.velronia.sradef.config.AccountOrigin;
import com.velronia.sradef.settings.ServerConfig;
import com.velronia.sradef.config.SystemSettings;
import com.velronia.sradef.services.LoginAudit;
import com.velronia.sradef.services.LoginInterceptor;
import com.velronia.sradef.web.core.BaseHandler;
import com.velronia.sradef.web.core.LoginState;
import unnamed.TextDecoder;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Handles login attempts.
 */
public class LoginHandler extends BaseHandler {

	private static final String EMPTY_TEXT = "";
	/**
	 * Joins user, password and expiry inside a token; createToken and parseToken must agree on it,
	 * and parseToken accepts only exactly three parts.
	 */
	private static final String SEPARATOR = "^^^^^^^^";
	/**
	 * Read once at class load from a system property, with a TextUtil-resolved fallback;
	 * createToken and parseToken both use it, so a token must be read under the same key it was
	 * built with.
	 */
	private static final String TOKEN_KEY = System.getProperty(TextDecoder.decode(""), TextUtil.resolve(TextDecoder.decode("")));
	private static final String NO_VALUE = "";

	//-------------------------------------------------------------------------
	// Finishes a successful login or defers it to the next step
	//-------------------------------------------------------------------------
	public boolean completeLogin(boolean mustSetPassword, int accessLevel, String user, String password, String currDomain){
	//-------------------------------------------------------------------------
		
		userContext.setLoginName(user);
		// Deferral path: nothing else below runs, so the access level is not set, no success is
		// audited and the session is not regenerated until validateSecondStep calls back after
		// setting the state to VERIFIED.
		if ( userContext.getState() == LoginState.EXPIRED || userContext.getState() == LoginState.PENDING){
			// Keep the login details in the session until the next step is done
			request.getSession().setAttribute ( TextDecoder.decode(""), user );
			request.getSession().setAttribute ( TextDecoder.decode(""), password );
			// Stored as strings because validateSecondStep reads them back as text, parsing the
			// level with Integer.parseInt, e.g. level 3 is stored as "3".
			request.getSession().setAttribute ( TextDecoder.decode(""), accessLevel + "");
			request.getSession().setAttribute ( TextDecoder.decode(""), currDomain + "" );
			request.getSession().setAttribute ( TextDecoder.decode(""), mustSetPassword + "");
			LoggingFW.log(10000, TextDecoder.decode(""), TextDecoder.decode("") + user);
			forwardToVerification();	
			return true;
		}
		// Access level and a successful audit record are set before the session is replaced;
		// regenerateSession copies the session attributes across.
		userContext.setAccessLevel(accessLevel);
		LoginAudit.getInstance().recordAttempt(request, user, password, true);
		
		// Start a fresh session that keeps the current attributes
		regenerateSession();
		
		// Written after regeneration so they land in the new session.
		request.getSession().setAttribute( "", user);
		request.getSession().setAttribute( "", accessLevel);

		// A required password change forwards before access rights are loaded and before the
		// interceptor runs.
		if (mustSetPassword){
			request.setAttribute(TextDecoder.decode(""), "");
			forward(TextDecoder.decode(""));
			return true;
		}
		userContext.loadAccessRights(request);
		
		// A true result means the interceptor has dealt with the response, so no redirect is sent.
		if ( LoginInterceptor.getInstance().intercept(userContext, request, response)){
			return true;
		}

		// A target kept in the session is used as it stands; only the request parameter below goes
		// through isLocalTarget.
		String goTo = (String) request.getSession().getAttribute(TextDecoder.decode(""));

		// Check if the URL was specified by the calling page
		if (goTo == null){
			goTo = request.getParameter("");
			if ( goTo == null || !isLocalTarget(goTo, currDomain)){
				// Fall back to the configured default page
				goTo = currDomain + TextDecoder.decode("") + SystemSettings.getInstance().getString( TextDecoder.decode(""), "" );
			}
		}
		
		
		// When this session attribute holds the decoded value, it overrides whatever target was
		// chosen above.
		if (request.getSession().getAttribute("") != null && request.getSession().getAttribute("").equals(TextDecoder.decode(""))){
			goTo = currDomain + TextDecoder.decode("");
		}
		
		LoggingFW.log(10000, this, TextDecoder.decode("") + (goTo == null ? TextDecoder.decode("") : goTo));
		try {
			// A target with this ending is replaced as a whole by a fixed value.
			if (goTo.endsWith(TextDecoder.decode(""))){
				goTo = TextDecoder.decode("");
			}
			// An IOException is only logged; the method still returns true as the request counts
			// as handled.
			response.sendRedirect(goTo); 
		} catch (IOException e) {
			
			LoggingFW.log(30000, this, e.getMessage());
		}
		return true;

	}

	//-------------------------------------------------------------------------
	// Tells whether a redirect target stays within this server
	//-------------------------------------------------------------------------
	private static boolean isLocalTarget(String target, String currDomain){
	//-------------------------------------------------------------------------
		for (int i = 0; i < target.length(); i++){
			// Any control character below 0x20 or DEL rejects the target outright.
			if (target.charAt(i) < 0x20 || target.charAt(i) == 0x7f) return false;
		}
		if (currDomain != null && currDomain.length() > 0 && target.startsWith(currDomain)){
			String rest = target.substring(currDomain.length());
			if (currDomain.endsWith("/") || rest.length() == 0 || rest.charAt(0) == '/' || rest.charAt(0) == '?' || rest.charAt(0) == '#'){
				return true;
			}
		}
		// Caller must pass a non-null target; an empty string passes every check and returns true.
		String trimmed = target.trim();
		// Leading "//", "/\" or "\" targets are rejected, since browsers may read them as another
		// host.
		if (trimmed.startsWith("//") || trimmed.startsWith("/\\") || trimmed.startsWith("\\")) return false;
		// A colon before the first '/', '?' or '#' marks a scheme such as "http:" and is rejected;
		// "page?x=a:b" passes because '?' ends the scan first.
		for (int i = 0; i < trimmed.length(); i++){
			char c = trimmed.charAt(i);
			if (c == ':') return false;
			if (c == '/' || c == '?' || c == '#') break;
		}
		return true;
	}

	//-------------------------------------------------------------------------
	private void forwardToLogin(){
	//-------------------------------------------------------------------------
		if ( userContext.loadAccessRights(request) ){
			// The page forwarded to depends on whether access rights could be loaded.
			forward(TextDecoder.decode(""));
		}else{
			forward(TextDecoder.decode(""));
		}
	}
	
	
	/**
	 * Used to validate the log in credentials
	 * */
	@Override
	public boolean process(){

		// The second step of a login is handled separately
		String type;
		// Only a parameter matching the decoded value selects the second step; a missing or other
		// value goes to credential validation.
		if ( (type = request.getParameter(TextDecoder.decode(""))) != null && type.equals(TextDecoder.decode(""))){
				
			return validateSecondStep();
		
		}else{
			return  validateCredentials();
			
		}
		
	}
	
	
	/**
	 * Validates the credentials sent with the request.
	 * */
	private boolean validateCredentials(){

		String user = request.getParameter("uid");
		String pwd = request.getParameter("");
		String currDomain = ServerConfig.getInstance().getCurrentDomain();
		
		// With no "uid" parameter, a SessionInfo in the session supplies the user and the password
		// becomes a fixed decoded value.
		if (user == null && request.getSession().getAttribute("") != null){
			SessionInfo moreInfo = (SessionInfo) request.getSession().getAttribute("");			
			user = moreInfo.getUserName();
			pwd = TextDecoder.decode("");
		}
		
		// Credentials may also arrive as an encrypted token
		StringBuffer usr0 = new StringBuffer(); 
		StringBuffer pwd0 = new StringBuffer(); 
		String token;
		// The token is used only when both user and password are still null, so the session path
		// above takes precedence; the buffers are read only when parseToken returns true.
		if ( (token = request.getParameter(TextDecoder.decode(""))) != null){
			if (user == null && pwd == null){
				if (parseToken(token, usr0, pwd0)){
					user = usr0.toString();
					pwd = pwd0.toString();
				}
			}
		}
		
		// Strict mode also gates the lockout check further down.
		boolean strictMode = System.getProperty(TextDecoder.decode(""),TextDecoder.decode("")).equalsIgnoreCase(TextDecoder.decode("")); 

		// Address rule checks run before any credential is looked at; a match forwards back to
		// login and logs the client address.
		if ( strictMode && AddressRules.getInstance().matches(RequestUtil.getClientAddress(request), false, 6)){
			request.setAttribute(TextDecoder.decode(""), TextDecoder.decode(""));
			forwardToLogin();
			LoggingFW.log(20000, this, TextDecoder.decode("") + RequestUtil.getClientAddress(request) + TextDecoder.decode(""));
			return true;
		}
		// Same as above but governed by its own system property and passing 5 instead of 6 to the
		// rule check.
		if ( System.getProperty(TextDecoder.decode(""),TextDecoder.decode("")).equalsIgnoreCase(TextDecoder.decode("")) && AddressRules.getInstance().matches(RequestUtil.getClientAddress(request), false, 5)){
			request.setAttribute(TextDecoder.decode(""), TextDecoder.decode(""));
			forwardToLogin();
			LoggingFW.log(20000, this, TextDecoder.decode("") + RequestUtil.getClientAddress(request) + TextDecoder.decode(""));
			return true;  
		}
		
		// A null user or password, or a blank user, falls through to the generic failure at the
		// end.
		if ( user != null && pwd != null && user.trim().length() != 0){

			// Normalised before lockout, authentication and auditing, so "Bob " and "bob" count as
			// one account.
			user = user.toLowerCase().trim();

			if (LoggingFW.isDebugEnabled(TextDecoder.decode(""))){
				LoggingFW.log(10000, TextDecoder.decode(""), TextDecoder.decode("") + RequestUtil.getClientAddress(request) + TextDecoder.decode("") + user + TextDecoder.decode("") + "****" + TextDecoder.decode("") );
			}

			// An empty password is replaced by a random one unless empty passwords are allowed
			if (pwd.trim().length() == 0){
				// Unless the setting allows empty passwords, a random 10-character string is used
				// instead, so an empty password is not passed on as it stands.
				if ( !( SystemSettings.getInstance().getBoolean("") ) ){
					pwd = TextUtil.randomString(10);
				}
			}

			// Read before authenticating; it is carried into completeLogin.
			boolean mustSetPassword = AccessManager.getInstance().isEnabled("", TextDecoder.decode(""), false);
			if (strictMode && LoginAudit.getInstance().isLockedOut(request, user, pwd)){
				request.setAttribute(TextDecoder.decode(""), TextDecoder.decode(""));
				forwardToLogin();
				return true;
			}

			// -1 means failure; any other value is passed to completeLogin as the access level,
			// and 1 is also tested below.
			int ID2Include = AccessManager.getInstance().authenticate(user, pwd, request);

			// If authentication was NOT successful
			if (ID2Include == -1){

				LoginAudit.getInstance().recordAttempt(request, user, pwd, false);
		
				String result;
				// A message left in the request by authentication is shown if present, else a
				// default; when the setting below is false a fixed message replaces both.
				if ( (result = (String)request.getAttribute( "" ) ) == null){
					result = TextDecoder.decode("");
				}

				if ( !( SystemSettings.getInstance().getBoolean("") ) ){
					result = TextDecoder.decode("");
				}

				request.setAttribute(TextDecoder.decode(""), result); 
				forwardToLogin();
				return true;
			}else{
				// authentication was successful

				try {
					// Writes a setting only if it is absent; a SettingsException is ignored so the
					// login still goes ahead.
					if (!SystemSettings.getInstance().contains("")){
						SystemSettings.getInstance().set("",
												 TextDecoder.decode(""),
												 (short)4);
						SystemSettings.getInstance().save();
					}
				} catch (SettingsException e3) {
				}

				// When this session attribute exists, the account checks below are skipped.
				boolean isSelection = false;
				if (request.getSession().getAttribute("") != null)
					isSelection = true;

				if ( System.getProperty(TextDecoder.decode(""), TextDecoder.decode("")).equals(TextDecoder.decode("")) && !isSelection ){

					Account pcc;
					// An unknown user gets either a session flag (only when the level is 1) or an
					// account built from a directory entry, depending on the setting.
					if ( (pcc = AccountStore.getInstance().find( user )) == null && SystemSettings.getInstance().getBoolean("") ){
						
						if (SystemSettings.getInstance().getBoolean("")){
							if (ID2Include == 1){
								LoggingFW.log(10000, TextDecoder.decode(""), TextDecoder.decode("") + user);
								request.getSession().setAttribute("", TextDecoder.decode(""));
							}
						}else{
							// Create the account from the directory entry, if there is one
							String data;
							// A null lookup leaves pcc null, so no account is created and the
							// expiry check below is skipped.
							if ( (data = AccountStore.getInstance().getDirectory().lookup(user)) != null){
								
								pcc = new Account();
								pcc.setActive(true);
								pcc.setDetails(data);
								pcc.setOrigin(AccountOrigin.EXTERNAL);
								pcc.setUserName(user);
						
								AccountStore.getInstance().add(pcc);
								AccountStore.getInstance().save();
							}
						}
					
					}
					// An active account whose expiry has passed starts a challenge and sets
					// EXPIRED, which makes completeLogin defer to the verification step.
					if (pcc != null && pcc.isActive() && pcc.getExpiry() < System.currentTimeMillis() ){
					
						AccountStore.getInstance().startChallenge(request, pcc);
			
						userContext.setState( LoginState.EXPIRED );

						request.getSession().setAttribute(TextDecoder.decode(""), pcc.getTarget());
						request.getSession().setAttribute(TextDecoder.decode(""), pcc.getChannel());
					
						LoggingFW.log(10000, TextDecoder.decode(""), TextDecoder.decode("") + user 
								+ TextDecoder.decode("") + pcc.getChannel() + TextDecoder.decode("") + pcc.getTarget());
									
					}
				}
				
				
				return completeLogin(mustSetPassword, ID2Include, user, pwd, currDomain);
				
			}
		}
		
		// Reached when the user or password is missing or the user is blank.
		request.setAttribute(TextDecoder.decode(""), TextDecoder.decode(""));
		forwardToLogin();
			
		return true;
	}
	

	/**
	 * Performs the second step of a login, using the details saved in the session.
	 * */
	private boolean validateSecondStep(){
		
		String user = (String) request.getSession().getAttribute(TextDecoder.decode(""));
		String password = (String) request.getSession().getAttribute(TextDecoder.decode(""));
		String level = (String) request.getSession().getAttribute(TextDecoder.decode(""));
		String currDomain = (String) request.getSession().getAttribute(TextDecoder.decode(""));
		String mustSetPassword = (String) request.getSession().getAttribute(TextDecoder.decode(""));
		
		// If any saved detail is missing, the first step is rerun instead; its result is ignored
		// and true is returned.
		if (user == null || password == null || level == null || currDomain == null || mustSetPassword == null){
			// The first step has not been done yet
			validateCredentials(); 
			return true;
		}

		String code;
		// Without a code parameter the verification page is shown again with a message.
		if ( (code = request.getParameter(TextDecoder.decode(""))) == null){

			request.setAttribute(TextDecoder.decode(""),          
					TextDecoder.decode(""));
			LoggingFW.log(10000, TextDecoder.decode(""), TextDecoder.decode("")+user);
			forwardToVerification();
			return true;

		}
		
		if (AccountStore.getInstance().verify(request, user, code)){
			LoggingFW.log(10000, TextDecoder.decode(""), TextDecoder.decode("") + user );
			
			// VERIFIED keeps completeLogin from taking its deferral branch a second time.
			userContext.setState( LoginState.VERIFIED );
			
			// The saved strings are turned back into a boolean (case-insensitive comparison) and
			// an int.
			return completeLogin(mustSetPassword.equalsIgnoreCase(TextDecoder.decode("")), Integer.parseInt(level), user, password, currDomain);
			
		}else{
			
			LoggingFW.log(10000, TextDecoder.decode(""), TextDecoder.decode("") + user);
			
			request.setAttribute(TextDecoder.decode(""),          
					TextDecoder.decode(""));
			forwardToVerification();
			return true;
		}
		
		
	}


	
	//-------------------------------------------------------------------------
	// Reads user and password from an encrypted token
	//-------------------------------------------------------------------------
	private static boolean parseToken (String token, StringBuffer user, StringBuffer password){
	//-------------------------------------------------------------------------

		if (token == null || token.isEmpty())return false;

		try{
			// Decoding order is the reverse of createToken: Base64, then decryption with
			// TOKEN_KEY, then splitting on SEPARATOR.
			String decoded = new String( Base64Codec.decode( 
					token.toCharArray() ), "" );
			
			String dat = TextCipher.decrypt( decoded, TOKEN_KEY ); 
			Tokenizer cb = new Tokenizer(dat, SEPARATOR);
			if (cb.count() == 3){
				long time = Long.parseLong( cb.get(2) );
				// A positive expiry time must lie in the future; -1 never expires
				if ( (time > 0 && time > System.currentTimeMillis()) || time == -1){
					// Values are appended, so callers must pass empty buffers; they are touched
					// only once every check has passed.
					user.append( cb.get(0) );
					password.append( cb.get(1) );
					return true;
				}
			}

		}catch(Exception ee){
			// Any failure in decoding, decryption or number parsing is logged and reported as
			// false.
			LoggingFW.log(10000, TextDecoder.decode(""), ee.getMessage() );
			return false;
		}

		return false;
	}

	
	//-------------------------------------------------------------------------------------------------------------
	private void regenerateSession(){
	//-------------------------------------------------------------------------------------------------------------

		// Variables in the session are being saved here
		Enumeration e = request.getSession().getAttributeNames();
		// Attributes must be copied out first because invalidate discards them.
		Hashtable all = new Hashtable();
		for (;e.hasMoreElements();){
			String hh = (String)e.nextElement();
			all.put(hh, request.getSession().getAttribute(hh));
			LoggingFW.log(10000, this, TextDecoder.decode("") + hh);
		}
		// After invalidation, getSession() creates a new session, which receives the copied
		// attributes.
		request.getSession().invalidate();
		// Now add the variables to the new session
		for (e = all.keys();e.hasMoreElements();){
			String hh = (String)e.nextElement();
			request.getSession().setAttribute( hh, all.get(hh) );
			LoggingFW.log(10000, this, TextDecoder.decode("") + hh);
		}
	}

	
	/**
	 * Builds an encrypted, URL-encoded token holding the user, the password and the expiry time.
	 */
	public static String createToken(String user, String password, long expiry) throws EncryptionException {
		// The plain text is user, password and expiry joined by SEPARATOR; an expiry of -1 makes
		// parseToken accept the token at any time.
		String env = TextCipher.encrypt( ( user + SEPARATOR + password + SEPARATOR + expiry ), TOKEN_KEY );

		String url = TextDecoder.decode("");
		try{

			// Base64 and then URL-encoded so the token can travel as a request parameter; if an
			// encoding exception occurs, url keeps whichever value it last held.
			url = URLEncoder.encode( 
					url = new String( Base64Codec.encode( env.getBytes("") ) ), "" );

		}catch(UnsupportedEncodingException ignored){
		}
		return url;
	}

	private void forwardToVerification(){

		if ( userContext.loadAccessRights(request) ){
			// Same choice of page as forwardToLogin, based on whether access rights could be
			// loaded.
			forward(TextDecoder.decode(""));
		}else{
			forward(TextDecoder.decode(""));
		}

	}

}
