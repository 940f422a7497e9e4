/*
 * Runs the password recovery pages. handle() checks one app setting, then routes on a request
 * parameter to a forgot step, a link step, a reset step or a default page. The forgot step finds
 * the stored password and an email address for the submitted login, then mails either that
 * password or a timed, encrypted reset link, depending on a system property. The link step
 * decrypts the token, checks its embedded expiry and stores the address in the session. The reset
 * step reads that session value, validates the new password and saves it through SecurityManager.
 * Mail bodies come from template files in the config folder, created on first use.
 */
package com.velronia.wefmanager.handler;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.net.mail.MailUtils;
import com.velronia.commons.util.FileCipher;
import com.velronia.commons.util.CommonUtil;
import com.velronia.commons.util.FileUtil;
import com.velronia.commons.util.ClientIpResolver;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.config.SecurityManager;
import com.velronia.sradef.config.StaticConfig;
import com.velronia.sradef.servlet.helper.BaseRequestHandler;
import com.velronia.sradef.util.PasswordPolicy;
import com.velronia.wefmanager.users.UserHolder;
import com.velronia.wefmanager.users.UserManager;
import com.velronia.wefmanager.util.EmailSender;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Hashtable;

import unnamed.StringDecoder;

/**
 * Per-request handler; request, dispatchToJsp, displayError and sendRedirect come from
 * BaseRequestHandler.
 */
public class RestorePassword extends BaseRequestHandler {
	private static final String blankValue = "";
	private static final String blankMarker = "";
 
	/**
	 * Returns the path of the template used by sendNewPassword. An existing file is returned
	 * untouched, so edits to it persist; only a missing file gets the built-in default body.
	 */
	private String ensureConfigFile() {
		String configFolder = StaticConfig.getInstance().getConfigFolder();
		String configPath = configFolder + StringDecoder.decode("");
		File configFile = new File(configPath);
		if (configFile.exists()) {
			return configPath;
		}

		// Create the file now
		StringBuffer messageBody = new StringBuffer(201);
		// Default body: four decoded parts joined by one CRLF, then two CRLF pairs.
		messageBody.append(StringDecoder.decode("")).append("\r\n")
				.append(StringDecoder.decode(""))
				.append("\r\n").append("\r\n")
				.append(StringDecoder.decode("")).append("\r\n").append("\r\n")
				.append(StringDecoder.decode(""));
		CommonUtil.writeFile(configFile, messageBody.toString());
		return configPath;
	}

	/**
	 * Shows the reset form for an address. The session key set here is the one handleResetPassword
	 * reads and later removes, so this call is what authorises a reset in the same session.
	 */
	private void dispatchResult(String userEmailAddr) {
		request.getSession().setAttribute("", userEmailAddr);
		request.setAttribute(StringDecoder.decode(""),
				StringDecoder.decode(""));
		request.setAttribute(StringDecoder.decode(""),userEmailAddr);
		
		// If encryption fails, the error is logged and an error attribute set, but the form is
		// still dispatched.
		try {
			request.setAttribute(StringDecoder.decode(""),
				FileCipher.encryptToken( userEmailAddr ) );
		}
		catch( VelroniaException se ) {
			LoggingFW.log( 40000, this, StringDecoder.decode(""));
			request.setAttribute(StringDecoder.decode(""),
					StringDecoder.decode(""));
		}
		dispatchToJsp(StringDecoder.decode(""));
	}
 
	/**
	 * Mails the existing password, filling the template with the client IP, the password and the
	 * skin setting.
	 */
	private void sendNewPassword(String mailTo,String newPwd) {
		String skin = AppConfig.getInstance().getStringValue("");
		Hashtable<String, String> substitutions = new Hashtable<String, String>();
		substitutions.put(StringDecoder.decode(""), ClientIpResolver.getClientIp(request));
		substitutions.put(StringDecoder.decode(""), newPwd);
		substitutions.put(StringDecoder.decode(""), skin);
		
		String subject = System.getProperty("",
				StringDecoder.decode(""));
		
		// resData keeps this default when reading the template throws, and the result page is
		// still shown.
		String resData = StringDecoder.decode("");
		try {
			// ensureConfigFile creates the template when missing, so the read normally finds a
			// file.
			String configPath = CommonUtil.readFileToString(ensureConfigFile());
			String message = CommonUtil.expandTemplate(configPath, substitutions);
			int retVal = new EmailSender().sendAdminQuietly(mailTo, subject,
					message);
			// A return value of 3 is logged and selects one result message; any other value
			// selects the other.
			if (retVal == 3) {
				LoggingFW.log(40000, this, StringDecoder.decode(""));
				resData = StringDecoder.decode("");
			} else {
				 resData = StringDecoder.decode("");
			}
		} catch (FileNotFoundException e) {
			LoggingFW.log(40000, this, e.getMessage());
		} catch (IOException e) {
			LoggingFW.log(40000, this, e.getMessage());
		}

		request.setAttribute(StringDecoder.decode(""),
				resData);
		dispatchToJsp(StringDecoder.decode(""));
	}

	/**
	 * Checks run in order: missing login, user level 2, no stored password. Each one sets a
	 * message and dispatches, and only a login passing all of them gets a mail.
	 */
	private void handleForgotPassword() {
		String login = request.getParameter("");
		
		if (login == null) {
			request.setAttribute(StringDecoder.decode(""),
					StringDecoder.decode(""));
			dispatchToJsp(StringDecoder.decode(""));
		} else if (SecurityManager.getInstance().getUserLevel(login) == 2) {
			request.setAttribute(StringDecoder.decode(""),
					StringDecoder.decode(""));
			dispatchToJsp(StringDecoder.decode(""));
		} else {
			String pwd = SecurityManager.getInstance().getPassword(login, false);
			
			if (pwd == null || pwd.equals("")) {
				request.setAttribute(StringDecoder.decode(""),
						StringDecoder.decode(""));
				dispatchToJsp(StringDecoder.decode(""));
			} else {
				if (pwd.equals("")) {
					LoggingFW.log(40000, this,
							StringDecoder.decode(""));
					request.setAttribute(StringDecoder.decode(""),
							StringDecoder.decode(""));
					dispatchToJsp(StringDecoder.decode(""));
				} else {
					UserManager.getInstance().fetchUserByLogin(login);
					String mailTo = login;
					// A login that is not a valid address falls back to the user record's email.
					// mailTo is reassigned inside the condition, so the empty branch means a
					// usable address was found.
					if (!MailUtils.isValidEmail( mailTo )) {
						UserHolder user;
						// login name is not an email address, take the
						// email from the user holder instead
						if ((user = UserManager.getInstance().fetchUserByLogin(login)) != null
								&& MailUtils.isValidEmail( mailTo = user.getEmail() ) ) {							
						} else {
							request.setAttribute(StringDecoder.decode(""),
									StringDecoder.decode(""));
							dispatchToJsp(StringDecoder.decode(""));
							// Returning here keeps the mail step from running with an invalid
							// address.
							return;
						}
					}
					// This system property, or its decoded default when unset, picks a reset link
					// or the plain password.
					String linkType = System.getProperty("",
							StringDecoder.decode(""));
					if ( linkType.equals(StringDecoder.decode(""))) { // send a password reset link in
													// the email
						sendResetLink(mailTo);
					} else {
						sendNewPassword(mailTo, pwd);
					}
				}
			}
		}
	}
	
	/**
	 * Works only after dispatchResult has put the address in the session. Without it an error page
	 * is shown and nothing changes.
	 */
	private void handleResetPassword() {
		String pwd = request.getParameter(StringDecoder.decode(""));
		String cnfPwd = request.getParameter(StringDecoder.decode(""));
		String user = (String) request.getSession().getAttribute(""); 		
		if( user == null ) {
			displayError(StringDecoder.decode(""),
					StringDecoder.decode(""));			
			return;
		}			
		
		// A request without both fields just shows the form again.
		if (pwd == null || cnfPwd == null) {
			dispatchResult(user);
			return;
		} else if (!pwd.equals(cnfPwd)) {
			request.setAttribute(StringDecoder.decode(""),
					StringDecoder.decode(""));
			dispatchResult(user);
			return;
		} else {
			// Check the new password against the password policy
			String errMsg = null;			
			// validatePassword returns null for an acceptable password, otherwise a message shown
			// after a fixed prefix.
			if ((errMsg = new PasswordPolicy().validatePassword(pwd)) != null) {
				request.setAttribute(StringDecoder.decode(""),
						StringDecoder.decode("")+errMsg);				
				dispatchResult(user);
				return;
			}	
			
			
			UserHolder userHolder;

			// The session value may be a login or an email, so login lookup is tried first, then
			// email lookup.
			if ((userHolder = UserManager.getInstance().fetchUserByLogin( user ) ) == null  ) {
				if ((userHolder =UserManager.getInstance().fetchUserByEmail( user ) ) != null ) {
					// found by email address
				} else {
					// no user matches the login or email address
					LoggingFW.log(40000, this,	StringDecoder.decode("")+ClientIpResolver.getClientIp(request)
							+ StringDecoder.decode("")
							+ user );					
					request
					.setAttribute(StringDecoder.decode(""),
							StringDecoder.decode(""));
					dispatchResult(user);
					return;
				}			
			} 
			String ret;
			// A null stored password is logged with the client IP and the change is refused.
			if( (ret =SecurityManager.getInstance().getPassword( userHolder.getLogin(), true ) ) == null ) {
				LoggingFW.log(40000, this,
						StringDecoder.decode("")
						+ ClientIpResolver.getClientIp(request)
						+ StringDecoder.decode("")
						+ user);
				request
				.setAttribute(StringDecoder.decode(""),
								StringDecoder.decode("")
						);
				dispatchResult(user);
				return;
			}			
			// Two stored values, compared ignoring case, also block the change.
			if (ret.equalsIgnoreCase("") ||  ret.equalsIgnoreCase("")) {
				LoggingFW.log(40000, this,
						StringDecoder.decode("")
						+ ClientIpResolver.getClientIp(request)
						+ StringDecoder.decode("")
						+ user);
				request
				.setAttribute(StringDecoder.decode(""),
								StringDecoder.decode(""));
				dispatchResult(user);
				return;
			} else {
				// The config is saved only when alterPwd reports success, but the redirect below
				// happens either way.
				if( SecurityManager.getInstance().alterPwd(userHolder.getLogin(), pwd, null ) ) {
					SecurityManager.getInstance().saveConfig();
				}					
			}
			// Removing the session address means a further change needs a new link.
			request.getSession().removeAttribute(""); // remove the attribute
			sendRedirect(getConnectingUrl());
		}
		return;
	}
	
	/**
	 * Handles a click on the mailed link. It carries the encoded token and the expiry in
	 * milliseconds, and a valid pair ends in dispatchResult.
	 */
	private void verifyResetToken() {
		String passwordResetLink = request.getParameter(StringDecoder.decode(""));
		String linkExpiryTime = request.getParameter(StringDecoder.decode(""));
		String decodedLink;
		
		if( passwordResetLink == null ) {
			displayError(StringDecoder.decode(""),
							"");
			return;
		}
		
		if( linkExpiryTime == null ) // defensive coding so that null is not passed.
			linkExpiryTime = "";
		
		long milliSecondsElasped = Long.parseLong( linkExpiryTime );
		String linkType = System.getProperty("",
				StringDecoder.decode(""));
		
		// Expiry is enforced only for the link-type setting that matches. For example, a link with
		// expiry 1000 ms after its creation passes for one second and is refused after that.
		if ( linkType.equals(StringDecoder.decode("")) && milliSecondsElasped < System.currentTimeMillis() ) {
			displayError(StringDecoder.decode(""),
							StringDecoder.decode(""));
			return;
		}

		try {
			// The token is Base64url text. Its bytes are read with the named charset, or with the
			// platform default if that charset is unsupported.
			decodedLink = new String(  FileUtil.decodeBase64Url( passwordResetLink.toCharArray() ), "" );
		} catch (UnsupportedEncodingException e) {
			decodedLink = new String(  FileUtil.decodeBase64Url( passwordResetLink.toCharArray()) );
		}
		String userEmailAddr = null;;

		// Only text ending with FileCipher.tokenSuffix is decrypted; anything else is refused.
		if ( decodedLink.endsWith(FileCipher.tokenSuffix) ) { 
			try {
				String originalPath = FileCipher.decryptToken(decodedLink);				
				// The decrypted text is split at the first '#'. For example, "x#5000" gives
				// address "x" and expiry "5000". The expiry must equal the URL parameter exactly,
				// so editing the expiry in the URL fails.
				int idx = originalPath.indexOf('#');
				if (idx == -1) {
					displayError(StringDecoder.decode(""), "");
					return;
				}
				if( ! originalPath.substring(idx+1).equals(linkExpiryTime) ) {
					displayError(StringDecoder.decode(""), "");
					LoggingFW.log(30000,  this, StringDecoder.decode(""));
					return;
				}
				userEmailAddr = originalPath.substring(0, idx);				
			} catch (VelroniaException e) {
				LoggingFW.log(30000,  this, StringDecoder.decode("")+e.getMessage());
				displayError(StringDecoder.decode(""), "");
				return;
			}
		} else {
			displayError(StringDecoder.decode(""), "");
			return;
		}
		dispatchResult(userEmailAddr);
		return;
	}
 
	@Override
	public boolean handle() {
		// When this setting, read with its decoded default, matches the checked value, every
		// request gets an error page before any routing.
		String requestType = request.getParameter(StringDecoder.decode(""));

		if( AppConfig.getInstance().getStringValue( 
				StringDecoder.decode(""), StringDecoder.decode("")).equals("") ) {
			displayError(StringDecoder.decode(""),
					StringDecoder.decode(""));		
			return true;
		}		
		// Each branch writes its own response, and handle() returns true in all cases.
		if (requestType != null && requestType.equals(StringDecoder.decode(""))) {
			handleForgotPassword(); 
		} else if (requestType != null && requestType.equals(StringDecoder.decode(""))) {
			// clicked the link in the email
			verifyResetToken();
		} else if (requestType != null && requestType.equals(StringDecoder.decode(""))) { 
			// user has entered password and confirm password and clicked reset
			handleResetPassword();
		} else {
			dispatchToJsp(StringDecoder.decode(""));
		}		
		return true;
	}
 
	/**
	 * Builds and mails the reset link. On a token encryption failure it logs and returns without
	 * mailing or dispatching.
	 */
	private void sendResetLink(String mailTo ) {	
		String servletUrl = getConnectingUrlWithPath();
		
		CommonUtil.createTimedToken(mailTo, 8);
		int linkExpiryTime = Integer.parseInt( System.getProperty("",
				StringDecoder.decode("")));
		// The property is in minutes. For example, 30 gives now plus 1,800,000 ms.
		long linkExpiryAt = System.currentTimeMillis() + 60000L * linkExpiryTime;		
		String encryToken = null;
		try {		
			// Token plaintext is the address, a decoded separator and the expiry, which
			// verifyResetToken checks against the URL.
			encryToken = FileCipher.encryptToken( mailTo + StringDecoder.decode("") + linkExpiryAt );											
		} catch(VelroniaException se) {
			LoggingFW.log(40000, this,StringDecoder.decode("")+ se.getMessage()+StringDecoder.decode(""));
			return;
		}
		String link = null;
		try {
			// Base64url keeps the encrypted token usable as a URL parameter. The default charset
			// is used if the named one is unsupported.
			link = new String( CommonUtil.encodeBase64Url( encryToken.getBytes("") ) );
		} catch (UnsupportedEncodingException e) {
			link = new String(CommonUtil.encodeBase64Url(encryToken.getBytes()));
		}
		
		// The link is the servlet URL, the token parameter and the plain expiry parameter.
		link = servletUrl + StringDecoder.decode("") + link + StringDecoder.decode("") + linkExpiryAt;
		String skin = AppConfig.getInstance().getStringValue("");
		Hashtable<String, String> substitutions = new Hashtable<String, String>();
		substitutions.put(StringDecoder.decode(""), ClientIpResolver.getClientIp(request));
		substitutions.put(StringDecoder.decode(""), link);
		substitutions.put(StringDecoder.decode(""), skin);
		// The mail shows both the minutes and the formatted expiry time.
		substitutions.put(StringDecoder.decode(""), linkExpiryTime+"");
		substitutions.put(StringDecoder.decode(""),
				new StringBuilder().insert(0, CommonUtil.formatTimestamp(linkExpiryAt)).toString());
		
		String subject = System.getProperty("",
				StringDecoder.decode(""));
		
		String resData = StringDecoder.decode("");
		try {
			// Reads the link template, creating it if needed, and fills placeholders using a
			// decoded third argument to substitute.
			String configPath = CommonUtil.readFileToString(ensureConfigFileFromTemplate());
			String rawMessage = CommonUtil.substitute( configPath, substitutions,
					StringDecoder.decode(""));
			int retVal = new EmailSender().sendAdminQuietly(mailTo, subject,
					rawMessage);
			if (retVal == 3) {
				LoggingFW.log(40000, this, StringDecoder.decode(""));
				resData = StringDecoder.decode("");
			} else {
				resData = StringDecoder.decode("");
			}
		} catch (FileNotFoundException e) {
			LoggingFW.log(40000, this, e.getMessage());
		} catch (IOException e) {
			LoggingFW.log(40000, this, e.getMessage());
		}

		request.setAttribute(StringDecoder.decode(""),
				resData);
		dispatchToJsp(StringDecoder.decode(""));
	}
	
	/**
	 * Returns the path of the link template. A missing file is first filled from a fetched
	 * document with a limit of 5000. If fetching throws VelroniaException, a built-in body of
	 * seven decoded parts is written instead.
	 */
	private String ensureConfigFileFromTemplate() {
		String configFolder = StaticConfig.getInstance().getConfigFolder();
		String configPath = configFolder + StringDecoder.decode("");
		File configFile = new File(configPath);
		if (configFile.exists()) {
			return configPath;
		}
		try{
			String tpl = CommonUtil.fetchUrl( StringDecoder.decode("") , 5000);
			CommonUtil.writeFile(configFile,tpl);
		}
		catch( VelroniaException se ) {
			LoggingFW.log( 40000, this, 
					StringDecoder.decode(""));
			// Create the file now
			StringBuffer messageBody = new StringBuffer(201);
			messageBody.append(StringDecoder.decode("")).append(StringDecoder.decode(""))
					.append(StringDecoder.decode("")).append(StringDecoder.decode(""))
					.append(StringDecoder.decode("")).append(StringDecoder.decode(""))
					.append(StringDecoder.decode(""));
			CommonUtil.writeFile(configFile, messageBody.toString());
		}
		
		return configPath;
	}

}
