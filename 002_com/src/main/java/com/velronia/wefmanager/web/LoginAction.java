/*
 * Handles the two steps of accepting an invitation. validateToken decrypts the token from the
 * invitation URL, checks its validator, its expiry and that the invited address has no account,
 * then stores the address and a flag in the session. completeLogin reads the username from the
 * session, checks the chosen password, creates the account in LicenseCatalog and saves it. An
 * action request parameter picks the step, with validateToken as the default.
 */
package com.velronia.wefmanager.web;

import static unnamed.StringDecoder.decode;

import com.velronia.sradef.util.PasswordPolicy;
import com.velronia.sradef.settings.SettingsRegistry;
import com.velronia.util.ClientAddressResolver;
import com.velronia.util.FileEncryptor;
import com.velronia.util.FileUtils;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.util.Tokenizer;
import com.velronia.wefmanager.auth.AlertManager;
import com.velronia.wefmanager.auth.EmailSender;
import com.velronia.wefmanager.files.FileEntry;
import com.velronia.wefmanager.files.LicenseCatalog;

public class LoginAction extends BaseActionHandler {

	private static final String EMPTY = "";

	private void completeLogin( ) {
		String password = request.getParameter(decode(""));
		String passwordConfirm  = request.getParameter(decode(""));
		
		// A missing, empty or mismatched confirmation sends the user back with an error attribute
		// before any policy check.
		if (password == null || password.isEmpty() || ! password.equals( passwordConfirm )){
			request.setAttribute("", decode(""));
			redirectTo( decode("") );
			return;
		}

		String reason = ( new PasswordPolicy() ).validatePassword( password );
		if ( reason  != null ){ 			// Password does not meet policy
			request.setAttribute("", reason + decode(""));
			redirectTo( decode("") );
			return;
		}
		
		String username = (String)request.getSession().getAttribute(decode(""));
		if ( username == null ){ 			// Probably stale session. 
			showMessage ( decode(""), decode(""));
			return;
		}
		
		FileEntry adminFileEntry = LicenseCatalog.getInstance().findUser( username.toLowerCase() );
		if (  adminFileEntry != null ){ 	// Admin exists in the license store
			showMessage ( decode(""), decode(""));
			return;
		}
		
		if( LicenseCatalog.getInstance().canAddUser() == true ){
			showMessage ( decode(""), "");
			return;
		}
				
		String licenseCode = null;
		// When this setting is blank, licenseCode stays null and is passed to addUser as null.
		if ( SettingsRegistry.getInstance().getString("").trim().length() > 0 ){
			licenseCode = LicenseCatalog.getInstance().resolveUserHome( username, true);
			LoggingFW.log(10000,  "", decode("") + licenseCode);
		}

		// When the setting is present, it overrides the decoded default site code.
		String siteCode = decode("");
		if ( SettingsRegistry.getInstance().containsKey("") ){
			siteCode = SettingsRegistry.getInstance().getString("");
		}
		
		// Both flags come from JVM system properties; the second falls back to a decoded default
		// when the property is unset.
		boolean enableDormantLicAdmin = System.getProperty("", EMPTY).equals(decode(""));
		boolean isRenewed = System.getProperty("", decode("")).equals(decode(""));
		
		LicenseCatalog.getInstance().addUser( request.getParameter(decode("")), username, username, password, EMPTY, 0, licenseCode, siteCode, enableDormantLicAdmin, isRenewed );
		LicenseCatalog.getInstance().save();
		
		// Notify the configured address by e-mail when the session is flagged for it
		if ( request.getSession().getAttribute(decode("")) != null && request.getSession().getAttribute(decode("")).equals(decode("")) ) {
			String subject = decode("") + username + decode("");
			String message = decode("") + username + "\r\n" + 
					decode("") + request.getParameter( decode("") ) + "\r\n" + 
					decode("") + ClientAddressResolver.getClientAddress( request ) ;
			int statusCode = (new EmailSender()).sendToAdminOnce( SettingsRegistry.getInstance().getString(""), subject, message);
			// Status 3 from sendToAdminOnce is only logged, and the login still goes on to the
			// forward below.
			if ( statusCode == 3 ) {
				LoggingFW.log( 40000, this,  decode("") );
			}
		}
		
		this.pageRenderer.forward(decode(""), request, response );
		return;
	}
		
	/**
	 * Either completes the login or validates the invitation token, depending on the request.
	 */
	@Override
	public boolean process() {
		super.process();

		String action = request.getParameter(decode(""));

		// Any action other than the completing one, including none, goes to token validation.
		if ( action == null || ! action.equals("") ){
			validateToken();
		}else{
			completeLogin();
		}

		return true;
	}

	/**
	 * Validates the token to make sure that it has not been tampered with.
	 * Also, verifies that the expiration time has not passed and that the account does not exist yet.
	 */
	private void validateToken(  ) {
		String token = request.getParameter( "" );				
		if ( token == null || token.isEmpty() ){
			this.pageRenderer.forward( decode(""), request, response ); 
			return;
		}
				
		String tokenAsStr  = null;
		// Any exception from here on, such as bad Base64, an unsupported charset, a decryption
		// error or a non-numeric expiry, lands in the catch, which logs the client address and raw
		// token and renders nothing more.
		byte[] inputBytes = com.velronia.util.Base64Files.decodeBase64( token.toCharArray() );
		try {
			tokenAsStr  = new String ( inputBytes, EMPTY );
			String tokenLocal  = FileEncryptor.decryptWithKey( tokenAsStr , EMPTY );
			
			Tokenizer tokenizer = new Tokenizer( tokenLocal, decode("") );
			// Fields are read in the order InviteSender.createEncryptedToken writes them.
			String validator = tokenizer.getToken(0);
			long expiryTime = Long.parseLong(tokenizer.getToken(1) );
			boolean queryModificationAllowed = tokenizer.getToken(2).equals(EMPTY);
			String email = tokenizer.getToken(3);
			
			String validatorStored = SettingsRegistry.getInstance().getString("");
			// A validator that differs from the stored setting counts as tampering. A level 5
			// alert is raised with the client address and e-mail, and the method returns.
			if ( ! validatorStored.equals(validator) ){
				String msg = decode("") + ClientAddressResolver.getClientAddress(request) + decode("");
				msg += email + decode("");
				AlertManager.getInstance().logAndAlert( request, 5, msg, email );
				return;
			}
			
			// Expiry is an absolute time in milliseconds, so a value of 1,000 against a current
			// time of 2,000 is expired.
			if ( expiryTime < System.currentTimeMillis() ){
				showMessage ( decode(""), decode(""));
				return;
			}
	
			// Make sure that the account does not already exist
			FileEntry adminFileEntry = LicenseCatalog.getInstance().findUser( email.toLowerCase() );
			if (  adminFileEntry != null ){ 	// Admin exists in the license store
				showMessage ( decode(""), decode(""));
				return;
			}
	
			request.getSession().setAttribute( decode(""),  email);
			// The flag is stored in String form, so readers of this attribute compare text, not a
			// Boolean.
			request.getSession().setAttribute(decode(""), queryModificationAllowed + EMPTY);
			
			redirectTo ( decode("") ); 			
		} catch ( Exception e ){
			LoggingFW.log(40000, this, decode("") +  ClientAddressResolver.getClientAddress(request) + decode("") +  token );
			return;
		}
	}


}
