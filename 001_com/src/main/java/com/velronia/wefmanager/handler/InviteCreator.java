/*
 * Lets an invited person turn an encrypted invitation token into an account. Without the create
 * action, handle() decrypts the hex token into originating address, expiry time, admin flag and
 * login, checks them, and on success stores the login and admin flag in the session before showing
 * the password form. The create action reads that login back from the session, validates the
 * password, checks uniqueness and the user limit, creates and saves the user, may email the
 * administrator and redirects. If the first step never stored the login, creation ends on an error
 * page.
 */
package com.velronia.wefmanager.handler;

import com.velronia.commons.util.TokenHolder;
import com.velronia.commons.util.AesFileCipher;
import com.velronia.commons.util.ClientAddressResolver;
import com.velronia.commons.util.FileUtil;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.util.PasswordPolicy;
import com.velronia.wefmanager.users.UserHolder;
import com.velronia.wefmanager.users.UserManager;
import com.velronia.wefmanager.util.AlertNotifier;
import com.velronia.wefmanager.util.EmailSender;

import unnamed.StringDecoder;

/**
 * Public page for users to choose a password and create their account.
 */
public class InviteCreator extends SynaManHandler {

	private static final String defaultValue = "";
	
	
	private void createInvitedUser() {
	
		String newPassword = request.getParameter(StringDecoder.decode(""));
		String confirmPassword = request.getParameter(StringDecoder.decode(""));
	
		// A null confirmation counts as a mismatch, because equals(null) returns false.
		if( newPassword == null || newPassword.isEmpty() || !newPassword.equals(confirmPassword) ) {
			request.setAttribute("", StringDecoder.decode(""));
			dispatchToJsp(StringDecoder.decode(""));
			return ;
		}
		
		//	Check password policy
		PasswordPolicy policy = new PasswordPolicy();
		// A non-null return is the policy's error text, which is shown together with a decoded
		// suffix.
		String errMessage = policy.validatePassword(newPassword);
		if( errMessage != null ) {
			request.setAttribute("", errMessage + StringDecoder.decode(""));
			dispatchToJsp(StringDecoder.decode(""));
			return ;
		}
		
		String invitedUser = (String)request.getSession().getAttribute(StringDecoder.decode(""));
		if( invitedUser == null ) {
			displayError(StringDecoder.decode(""), StringDecoder.decode(""));
			return ;
		}
		
		//	Fail if the login already exists
		if( UserManager.getInstance().fetchUserByLogin(invitedUser.toLowerCase())!= null ) {
			displayError(StringDecoder.decode(""), StringDecoder.decode(""));
			return ;
		}
	
		//	Check if the maximum user limit has been reached
		if( UserManager.getInstance().isMaxUsersReached() ) {
			displayError(StringDecoder.decode(""), "");
			return ;
		}
		
		String homeFolder = null;
		// A home folder is only computed when this setting is non-blank; otherwise null is passed
		// to addOrModifyUser.
		if( AppConfig.getInstance().getStringValue("").trim().length() > 0 ) {
			homeFolder = UserManager.getInstance().calculateHomeDirectoryPath(invitedUser, true);
			LoggingFW.log(10000, "", StringDecoder.decode("") + homeFolder);
		}
		
		String sharedFolder = StringDecoder.decode("");
		if( AppConfig.getInstance().isConfigured("") ) {
			sharedFolder = AppConfig.getInstance().getStringValue("");
		}
		// Both permissions come from system properties, and their defaults differ: an empty
		// default for downloading and a decoded default for uploading.
		boolean canDownload = System.getProperty("", "").equals(StringDecoder.decode("")); 
		boolean canUpload = System.getProperty("", StringDecoder.decode("")).equals(StringDecoder.decode("")); 
		
		// The role is taken from a request parameter, not from the admin flag stored in the
		// session.
		UserManager.getInstance().addOrModifyUser(request.getParameter(StringDecoder.decode(""))/* role */,
					invitedUser/*currentLogin */, 
					invitedUser/* newLogin */, 
					newPassword/* newPassword */, 
					"" /*email*/, 
					0 /* max login */, 
					homeFolder/* homeFolder */, 
					sharedFolder, 
					canDownload /*canDownload*/, 
					canUpload /*canUpload*/);
		UserManager.getInstance().save();
	
		if( request.getSession().getAttribute(StringDecoder.decode("")) != null 
				&& request.getSession().getAttribute(StringDecoder.decode("")).equals(StringDecoder.decode("")) ) {
			
			String emailSubject = StringDecoder.decode("") + invitedUser + StringDecoder.decode("");
			String emailMessage = StringDecoder.decode("") + invitedUser
									+ "\r\n" + StringDecoder.decode("") + request.getParameter(StringDecoder.decode("")) 
									+ "\r\n" + StringDecoder.decode("") + ClientAddressResolver.getClientAddress(request);
			EmailSender sender = new EmailSender();
			// A return code of 3 from the quiet send is logged as an error, and the redirect still
			// happens.
			if(sender.sendAdminQuietly(AppConfig.getInstance().getStringValue(""), emailSubject, emailMessage)  == 3 ) {
				LoggingFW.log(40000, this, StringDecoder.decode(""));
			}
		}
	
		sendRedirect(StringDecoder.decode(""));
	
	}
	
	
	private void acceptInvitation() {
		String token = request.getParameter("");
		if( token == null || token.isEmpty() ) {
			sendRedirect(StringDecoder.decode(""));
			return ;
		}
	
		// Hex text becomes bytes, then a string, and is then decrypted; the fields are read by
		// position 0 to 3.
		byte bytToken[] = FileUtil.hexToBytes(token);
		String strDecrypted = null;
		try {
			String strToken = new String(bytToken, "");
			strDecrypted = AesFileCipher.decryptHex(strToken, "");
			TokenHolder parse = new TokenHolder(strDecrypted, "");
			String originatingIP = parse.getToken(0);
			// The expiry is compared below as epoch milliseconds; non-numeric text throws and ends
			// in the catch block.
			long expiration = Long.parseLong(parse.getToken(1));
			boolean isAdmin = parse.getToken(2).equals("");
			String newLogin = parse.getToken(3);
	
			// If the originating address does not match, raise a security alert
			if( !AppConfig.getInstance().getStringValue("").equals(originatingIP) ) {
				StringBuilder message = new StringBuilder();
				message.append(StringDecoder.decode(""));
				message.append(ClientAddressResolver.getClientAddress(request));
				message.append(StringDecoder.decode(""));
				message.append(newLogin);
				message.append(StringDecoder.decode(""));
				AlertNotifier.getInstance().notifyIfEnabled(request, 5, message.toString(), newLogin);
				return ;
			}
	
			if( expiration < System.currentTimeMillis() ) {
				displayError(StringDecoder.decode(""), StringDecoder.decode(""));
				return ;
			}
	
			UserHolder newUser;
			if( (newUser = UserManager.getInstance().fetchUserByLogin(newLogin.toLowerCase())) != null ) {
				displayError(StringDecoder.decode(""), StringDecoder.decode(""));
				return ;
			}
	
			// If we reached here, the invitation is valid and the new user can be created.
			request.getSession().setAttribute(StringDecoder.decode(""), newLogin);
			request.getSession().setAttribute(StringDecoder.decode(""), "" + isAdmin);
			dispatchToJsp(StringDecoder.decode(""));
			
		} catch (Exception e) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + ClientAddressResolver.getClientAddress(request));
			return ;
		}
	}
	
	
	@Override
	public boolean handle() {
		// The base handler runs first, and its return value is not used.
		super.handle();
	
		String action = request.getParameter(StringDecoder.decode(""));
		
		if ( action != null && action.equals("")) {
			createInvitedUser();
		} else {
			acceptInvitation();
		}
		
		return true;
	}
}
