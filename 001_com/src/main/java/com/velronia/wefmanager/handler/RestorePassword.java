/*
 * Handles the forgotten-password flow for a web request: handle checks a configuration gate, then
 * picks a branch from an operation parameter, and each branch ends by dispatching to a JSP,
 * showing an error or redirecting. The recovery branch resolves the login to a mail address and,
 * depending on a system property, either mails the stored password or mails a link holding an
 * encrypted address plus expiry time. The link branch checks the expiry, decodes and decrypts the
 * key, and compares its embedded time with the plain one before showing the reset page. The change
 * branch depends on the session attribute that showResetPage sets, and clears it after the new
 * password is applied.
 */
package com.velronia.wefmanager.handler;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.net.mail.EmailValidator;
import com.velronia.commons.util.RequestUtil;
import com.velronia.commons.util.CryptoConstants;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.FileUtil;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.config.SecurityManager;
import com.velronia.sradef.config.StaticConfig;
import com.velronia.sradef.servlet.helper.BaseHandler;
import com.velronia.sradef.util.PasswordPolicyChecker;
import com.velronia.wefmanager.users.UserHolder;
import com.velronia.wefmanager.users.UserManager;
import com.velronia.wefmanager.util.MailSender;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Hashtable;

import unnamed.StringDecoder;

/**
 * Has no instance fields of its own; request, dispatchToJsp, displayError, sendRedirect and the
 * connecting-URL helpers all come from BaseHandler.
 */
public class RestorePassword extends BaseHandler {
	/**
	 * Name of the request parameter read as the login in processPasswordRecovery.
	 */
	private final static String LOGIN_PARAM="";
	private static final String OPERATION_PARAM = "";
	
	/**
	 * Looks up the password of the requested login and either mails it or mails a reset link.
	 */
	private void processPasswordRecovery () {
		String login = request.getParameter(LOGIN_PARAM);
		// A missing login sets a message attribute and returns to a page without looking up any
		// account.
		if ( login == null ) {
			request.setAttribute (StringDecoder.decode(""), StringDecoder.decode(""));
			dispatchToJsp(StringDecoder.decode(""));
			return;
		}

		// Users with level 2 cannot recover their password here
		int level = SecurityManager.getInstance().getUserLevel(login);
		if ( level == 2 ) {
			request.setAttribute (StringDecoder.decode(""), StringDecoder.decode(""));
			dispatchToJsp(StringDecoder.decode(""));
			return;
		}
	
		// The false argument is passed through to SecurityManager.getPassword; a null result stops
		// the flow with a message.
		String pwd = SecurityManager.getInstance().getPassword( login, false);
		if ( pwd == null ) {
			request.setAttribute (StringDecoder.decode(""), StringDecoder.decode(""));
			dispatchToJsp(StringDecoder.decode(""));
			return;
		}
		
		if ( pwd.equals( "" )) {
			// Unlike the earlier rejections, this case is also logged at level 40000 before the
			// page is shown.
			LoggingFW.log(40000, this, StringDecoder.decode(""));
			request.setAttribute (StringDecoder.decode(""), StringDecoder.decode(""));
			dispatchToJsp(StringDecoder.decode(""));
			return;
		}
		
		// Prepare email message
		String email = null;
		UserManager.getInstance().fetchUserByLogin(login);
		
		// If login is an email address, use it directly
		if ( EmailValidator.isValid(login)){
			email =  login;
		} else {
			// in case login is user name
			UserHolder userHolder = UserManager.getInstance().fetchUserByLogin(login);
			// The account's address must also pass EmailValidator, so an account without a valid
			// address is treated like an unknown login.
			if ( userHolder != null && EmailValidator.isValid(userHolder.getEmail())) {
				email =  userHolder.getEmail();
			} else {
				request.setAttribute (StringDecoder.decode(""), StringDecoder.decode(""));
				dispatchToJsp(StringDecoder.decode(""));	// Login not found
				return;
			}
		}
		
		// The property is read with a default, so an unset property still selects one branch; when
		// it matches, a reset link is mailed instead of the password itself.
		if ( System.getProperty("", StringDecoder.decode("")).equals(StringDecoder.decode( "")) ) {
			sendResetLink( email );
		} else {
			sendPasswordToEmail( email, pwd );
		}	
	}
	
	/**
	 * Sends email to the given address
	 * @param address the destination
	 * @param password the password needs to be mailed to the specified destination
	 */
	private void sendPasswordToEmail(String address, String password) {		
		String sender = AppConfig.getInstance().getStringValue("");
		// Values substituted by FileUtil.fillTemplate: the requesting client's address, the
		// password and the sender value from AppConfig.
		Hashtable<String,String> hash = new Hashtable<String,String>();
		hash.put( StringDecoder.decode(""), RequestUtil.getClientAddress(request ));
		hash.put( StringDecoder.decode(""), password );
		hash.put( StringDecoder.decode(""), sender );
		
		// The From address handed to MailSender comes from a system property, not from the
		// AppConfig value placed in the template.
		String from = System.getProperty("", StringDecoder.decode( ""));
		// Default message; it stays in place when reading the template throws, because both catch
		// blocks only log.
		String msg 	= StringDecoder.decode("");
		
		try {
			// Creates the template file on first use, so a fresh config folder still yields a
			// mail.
			String messageTemplateFileName = ensureTemplateFile();
			String emailMessageTemplate = FileUtil.readFile( messageTemplateFileName );
			
			// Fill in the template
			String output = FileUtil.fillTemplate(emailMessageTemplate, hash);
			
			int errorCode = new MailSender().sendMail(address , from, output);
			// Error code 3 from MailSender is logged and selects one message; every other code
			// selects the other.
			if ( errorCode == 3 ) {
				LoggingFW.log(40000, this, StringDecoder.decode(""));
				msg = StringDecoder.decode("");
			} else {
				msg = StringDecoder.decode("");
			}
		} catch (FileNotFoundException e) {
			LoggingFW.log(40000, this, e.getMessage());
		} catch (IOException e) {
			LoggingFW.log(40000, this, e.getMessage());
		}
		
		// The outcome is shown on the same page whether mailing succeeded, failed or never ran.
		request.setAttribute (StringDecoder.decode(""), msg );
		dispatchToJsp(StringDecoder.decode(""));
	}
	
	/**
	 * Ensures that the configuration file containing the email message template exists under the config directory of the
	 * current product. If the file does not exist, generate the file with default values.
	 * @return The name of the configuration file
	 */
	private String ensureTemplateFile() {
		String outputFileName = StaticConfig.getInstance().getConfigFolder() + StringDecoder.decode( "");
		
		File file = new File( outputFileName );
		// An existing file is never overwritten; defaults are written only when it is absent, so
		// edits to that file shape all later mails.
		if ( file.exists()) {
			return outputFileName;
		}
		
		// Default template made of CRLF-terminated lines with blank lines between sections; 201 is
		// only the initial capacity and the buffer grows as needed.
		StringBuffer buffer = new StringBuffer(201);
		buffer.append( StringDecoder.decode( "")).append( "\r\n" );
		buffer.append( StringDecoder.decode( "") ).append( "\r\n" );
		buffer.append( "\r\n" );
		buffer.append( StringDecoder.decode( "")).append( "\r\n" );
		buffer.append( "\r\n" );
		buffer.append( StringDecoder.decode( "") );
		
		// Written before returning so the caller's readFile finds it.
		FileUtil.writeFile(file, buffer.toString() );
		return outputFileName;
	}
	
	@Override
	public boolean handle() {
		// Operation selector; null or an unrecognised value falls through to the default page.
		String op = request.getParameter(StringDecoder.decode(""));
		
		// Gate checked before any operation: when the AppConfig value, read with a default,
		// matches the compared literal, an error is displayed and no branch runs.
		if ( AppConfig.getInstance().getStringValue( StringDecoder.decode(""),
			StringDecoder.decode("")).equals( "" )) {
			displayError(StringDecoder.decode(""), StringDecoder.decode(""));
			return true; 
		}
		
		if ( op != null && op.equals( StringDecoder.decode("") )) {
			processPasswordRecovery();
		}
		else if ( op != null && op.equals( StringDecoder.decode("")) ) {
			verifyResetLink();
		}
		else if ( op != null && op.equals( StringDecoder.decode("")) ) {
			changePassword();
		} else {
			dispatchToJsp(StringDecoder.decode(""));
		}
		
		// Every path returns true; results reach the user through the page, error or redirect each
		// branch produced.
		return true;
	}

	
	/**
	 * Stores the username in the session, which changePassword requires, then puts the name and an
	 * encrypted copy on the request for the reset JSP; if encryption fails it is logged, another
	 * attribute is set, and the page is still shown.
	 */
	private void showResetPage ( String username ) {
		request.getSession().setAttribute ("", username);

		request.setAttribute (StringDecoder.decode(""), StringDecoder.decode(""));
		request.setAttribute (StringDecoder.decode(""), username);

		try {
			request.setAttribute (StringDecoder.decode(""), FileUtil.encrypt(username));
		} catch (VelroniaException e) {
			LoggingFW.log(40000, this, StringDecoder.decode(""));
			request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
		}
		dispatchToJsp(StringDecoder.decode(""));
	}

	/**
	 * Mails a password reset link to the given address. The link carries the encrypted address
	 * and an expiry time, which are validated before the password may be changed.
	 */
	private void sendResetLink (String email) {
		String url = getConnectingUrlWithPath ();
		
		String partialKey = FileUtil.shorten(email, 8);
		// Link lifetime in minutes from a system property with a default; a non-numeric value
		// makes parseInt throw NumberFormatException.
		int count = Integer.parseInt(System.getProperty( "", StringDecoder.decode("")));
		
		long now = System.currentTimeMillis();
		// Example: if count were 30, the expiry is now plus 60000 × 30 = 1,800,000 ms, thirty
		// minutes ahead.
		long validityExpiryTime = now + ( 60000L * count);
		
		// The partial key is encrypted with a system specific key
		try {
			// verifyResetLink accepts the link only when the decrypted text after its first '#'
			// equals the plain expiry parameter, so this address-separator-time layout must keep
			// that split exact.
			partialKey =  FileUtil.encrypt ( email + StringDecoder.decode("") + validityExpiryTime );
		} catch (VelroniaException e) {
			LoggingFW.log(40000, this, StringDecoder.decode( "") + e.getMessage() + StringDecoder.decode( "") );
			// On encryption failure nothing is mailed and no page is dispatched from this method.
			return;
		}
		
		// Encode the encrypted key for use in the link
		String encryptedCurrentTime = null; 
		try {
			// The encrypted text is encoded with FileUtil.encodeBytes for use in the URL; if the
			// named charset is unsupported, the platform default charset is used instead.
			encryptedCurrentTime = new String ( FileUtil.encodeBytes( partialKey.getBytes("") ));
		} catch (UnsupportedEncodingException e) {
			encryptedCurrentTime = new String ( FileUtil.encodeBytes( partialKey.getBytes() ));
		}
		
		// The link carries the encoded key and the expiry in clear; verifyResetLink reads them
		// back as two request parameters.
		String rLink = url + StringDecoder.decode("") + encryptedCurrentTime + StringDecoder.decode("") + validityExpiryTime;
		// This AppConfig value only fills the template; the variable is later reassigned to the
		// system-property From address used for sending.
		String 	from = AppConfig.getInstance().getStringValue("");
		
		Hashtable<String,String> hash = new Hashtable<String,String>();
		hash.put( StringDecoder.decode(""), RequestUtil.getClientAddress(request ));
		hash.put( StringDecoder.decode(""), rLink);
		hash.put( StringDecoder.decode(""), from);
		// The lifetime in minutes and the formatted expiry time are offered to the template as
		// well.
		hash.put( StringDecoder.decode(""), String.valueOf(count) );
		hash.put( StringDecoder.decode(""), FileUtil.formatTime(validityExpiryTime) );
		
		from =  System.getProperty("", StringDecoder.decode("") );
		String msg 	= StringDecoder.decode("");

		try {
			// Same first-use creation as the password template, except that a bundled resource is
			// tried before the built-in default.
			String messageTemplateFileName = ensureLinkTemplateFile();
			String emailMessageTemplate = FileUtil.readFile( messageTemplateFileName );
			
			// Fill in the template
			String output = FileUtil.fillTemplateWithMarker( emailMessageTemplate, hash, StringDecoder.decode(""));
			
			// sendLinkMail is used here instead of sendMail; error code 3 is handled as in
			// sendPasswordToEmail.
			int errorCode = new MailSender ().sendLinkMail( email , from, output );
			
			if ( errorCode == 3 ) {
				LoggingFW.log(40000, this, StringDecoder.decode(""));
				msg = StringDecoder.decode("");
			} else {
				msg = StringDecoder.decode("");
			}			
		} catch (FileNotFoundException e) {
			LoggingFW.log(40000, this, e.getMessage());
		} catch (IOException e) {
			LoggingFW.log(40000, this, e.getMessage());
		}
		
		request.setAttribute(StringDecoder.decode(""), msg);
		dispatchToJsp(StringDecoder.decode(""));
	}

	/**
	 * Ensures the file that contains the email template is generated.
	 * @return File name of the template
	 */
	private String ensureLinkTemplateFile() {
		String outputFileName = StaticConfig.getInstance().getConfigFolder() + StringDecoder.decode("") ;
		
		File file = new File ( outputFileName );
		if ( file.exists()) {
			return outputFileName;
		}
		
		try { 
			// The bundled resource is copied on first use; if it cannot be read, the failure is
			// logged and control falls through to the built-in text below.
			String contents = FileUtil.readResource(StringDecoder.decode(""), 5000); 	// 5000 is the maximum size to read
			FileUtil.writeFile(file, contents);
			return outputFileName;
		} catch (VelroniaException e ) {
			LoggingFW.log(40000, this, StringDecoder.decode(""));
		}
		
		// Built-in fallback template, written only when neither the file nor the resource was
		// available.
		StringBuffer buffer = new StringBuffer(201);
		buffer.append( StringDecoder.decode("")).append( StringDecoder.decode("") );
		buffer.append( StringDecoder.decode(""));
		buffer.append( StringDecoder.decode(""));
		buffer.append( StringDecoder.decode(""));
		buffer.append( StringDecoder.decode(""));
		FileUtil.writeFile(file, buffer.toString() ); 
		
		return outputFileName;
	}
	
	/**
	 * Applies a new password for the account named in the session; both entries must be present,
	 * equal and pass the password policy, and the account must be found by login or email, before
	 * alterPwd runs.
	 */
	private void changePassword() {
		String p1 = request.getParameter(StringDecoder.decode(""));
		String p2 = request.getParameter(StringDecoder.decode(""));
		
		// The session attribute is the only sign that a reset link was verified; without it an
		// error is shown instead of the form.
		String username = (String) request.getSession().getAttribute ("");
		if ( username == null) {
			displayError(StringDecoder.decode( ""), StringDecoder.decode("") );
			return;
		}
		// Missing fields just redisplay the form, which also rewrites the session value.
		if ( p1 == null || p2 == null) {
			showResetPage (username);
			return;
		}
		
		if ( ! p1.equals(p2)) {
			request.setAttribute (StringDecoder.decode(""), StringDecoder.decode(""));
			showResetPage (username);
			return;
		}
		
		PasswordPolicyChecker p = new PasswordPolicyChecker();
		String msg = p.findViolation( p1 );
		if ( msg != null ) {	// If there is some problem
			request.setAttribute (StringDecoder.decode(""), StringDecoder.decode("") + msg);
			showResetPage( username );
			return;		// Don't do any modification but redirect back to the original caller to fix the problem
		}
		
		// The session may hold an email address taken from the link, so lookup falls back from
		// login to email.
		UserHolder userHolder = UserManager.getInstance().fetchUserByLogin( username );
		if ( userHolder == null ) {
			userHolder = UserManager.getInstance().fetchUserByEmail(username);
		}
		
		if ( userHolder == null ) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + RequestUtil.getClientAddress(request) + StringDecoder.decode("") + username);
			request.setAttribute (StringDecoder.decode(""), StringDecoder.decode(""));
			showResetPage (username);
			return;
		}

		// A null stored password for the found login stops the change, logging the client address
		// and the name.
		String p2WasUsed1 = SecurityManager.getInstance().getPassword( userHolder.getLogin() );
		if ( p2WasUsed1 == null) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + RequestUtil.getClientAddress(request) + StringDecoder.decode("") + username);
			request.setAttribute (StringDecoder.decode(""), StringDecoder.decode(""));
			showResetPage (username);
			return;
		}
		
		if ( p2WasUsed1.equalsIgnoreCase( "") || p2WasUsed1.equalsIgnoreCase("") ) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + RequestUtil.getClientAddress(request) + StringDecoder.decode("") + username);
			request.setAttribute (StringDecoder.decode(""), StringDecoder.decode(""));
			showResetPage (username);
			return;
		}
		
		SecurityManager sm = SecurityManager.getInstance();
		// Configuration is saved only when alterPwd reports success; the session entry is cleared
		// and the client redirected either way.
		if ( sm.alterPwd(request, userHolder.getLogin(), p1, null)) {
			sm.saveConfig();
		}
		
		request.getSession().removeAttribute ("");
		
		sendRedirect( getConnectingUrl() );
	}
	
	/**
	 * Checks for password reset link
	 */
	private void verifyResetLink() {
		String partK = request.getParameter( StringDecoder.decode("") );
		String tAtExpiry = request.getParameter( StringDecoder.decode(""));
		// Without the key nothing else is checked.
		if ( partK == null) {
			displayError(StringDecoder.decode("") , "");
			return;
		}
		if ( tAtExpiry == null ) {
			tAtExpiry = "";
		}
		
		// parseLong throws NumberFormatException when the expiry parameter is not a decimal
		// number.
		long mValidTill = Long.parseLong(tAtExpiry);
		long now = System.currentTimeMillis();
		
		String expiryCheck = System.getProperty("", StringDecoder.decode(""));
		// The expiry test applies only when the system property matches; example: a link whose
		// expiry lies 1,000 ms before now is refused with an error.
		if ( expiryCheck.equals(StringDecoder.decode("") ) && mValidTill < now ) {
			displayError(StringDecoder.decode(""), StringDecoder.decode(""));
			return;
		}
		
		// Decode URL
		String decryptedCurrentTime= null; 
		try {
			// Decodes the key back to the encrypted text; the default-charset fallback mirrors the
			// encoding side in sendResetLink.
			decryptedCurrentTime =new String ( FileUtil.decodeChars(partK.toCharArray()) , "");
		} catch (UnsupportedEncodingException e) {
			decryptedCurrentTime =new String ( FileUtil.decodeChars(partK.toCharArray()) );
		}	
		
		// Decoded text must end with the shared CryptoConstants suffix before decryption is
		// attempted.
		if ( ! decryptedCurrentTime.endsWith(CryptoConstants.suffix) ) {
			displayError(StringDecoder.decode(""), "");	// The key is invalid
			return;
		}
		
		String uPartK = "";
		try {
			// partK is reused to hold the decrypted plain text.
			partK = FileUtil.decrypt( decryptedCurrentTime);
			
			int pos = partK.indexOf( '#');
			if ( pos == -1 ) {
				displayError(StringDecoder.decode(""), "" );
				return;
			}
			
			String uEmail = partK.substring( 0, pos);
			uPartK = partK.substring(pos+1);
			// The time inside the encrypted text must equal the plain expiry parameter, so an
			// edited expiry in the link is refused and logged at level 30000.
			if ( ! uPartK.equals( tAtExpiry)) {
				displayError(StringDecoder.decode(""), "");
				LoggingFW.log(30000, this, StringDecoder.decode(""));
				return;
			}
			
			// Only a link passing every check reaches the reset page, which stores the address in
			// the session for changePassword.
			showResetPage (uEmail);
		} catch (VelroniaException e) {
			// Decryption failures are logged with their message and shown as an error.
			LoggingFW.log(30000, this, StringDecoder.decode("")+ e.getMessage() );
			displayError(StringDecoder.decode(""), "");
			return;
		}
	}
}
