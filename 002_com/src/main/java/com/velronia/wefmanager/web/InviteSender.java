/*
 * Sends invitation e-mails to addresses entered one or more per line in a request parameter, each
 * mail carrying a URL with an encrypted, Base64-encoded token. process redirects licenses below
 * level 3, then either shows the stored invitation text or, for a matching step parameter, runs
 * processRecipients. The invitation text lives in a file in the home directory, which
 * getStorageFile creates from default text on first use. For each address, sendInvitation fills
 * the template and mails it. A ConnectionType status (1 unparsable line, 2 sent, 3 send failed) is
 * collected into a list the view reads from the request.
 */
package com.velronia.wefmanager.web;

import static unnamed.StringDecoder.decode;

import com.velronia.crypto.ErrorCodeException;
import com.velronia.mail.convert.ContentTypeParser;
import com.velronia.sradef.settings.ServerConfig;
import com.velronia.sradef.settings.SettingsRegistry;
import com.velronia.util.FileEncryptor;
import com.velronia.util.FileUtils;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.wefmanager.auth.EmailSender;
import com.velronia.wefmanager.branding.ConnectionType;
import com.velronia.wefmanager.branding.LicenseLimits;

import java.io.File;
import java.io.IOException;
import java.io.LineNumberReader;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import javax.mail.internet.InternetAddress;

public class InviteSender extends BaseActionHandler {

	private static final String EMPTY = "";

	/**
	 * Creates an encrypted token and returns it as part of a URL.
	 * @param emailAddress
	 * @return The URL holding the encrypted token
	 */
	private String createEncryptedToken( String emailAddress ) throws ErrorCodeException {
		// From the request, fetch out the expiration interval. The request will store it as days, so convert to millis, which is how the token works internally 
		long expiryLimitInDays = Integer.parseInt( request.getParameter( decode("") ) );
		long expiryLimitInMillis = 0;
		
		// For zero or a negative day count, 100*365*86400*1000 = 3,153,600,000,000 ms is added to
		// now. Otherwise 7 days, for example, adds 604,800,000 ms.
		if ( expiryLimitInDays <= 0 ){
			expiryLimitInMillis = System.currentTimeMillis() + 100L*365*86400*1000;    // Effectively unlimited expiry interval (100 years)
		}else{
			expiryLimitInMillis = System.currentTimeMillis() + expiryLimitInDays * 86400 * 1000L;			
		}
		boolean queryModificationAllowed = ( request.getParameter( decode("") )!= null);
		
		// Fields are joined in the order LoginAction.validateToken splits them: stored validator
		// setting, expiry in millis, the query-modification field, then the address.
		String token = SettingsRegistry.getInstance().getString("") + decode("") + expiryLimitInMillis + decode("") + ( queryModificationAllowed ? EMPTY : "" ) + decode("") + emailAddress;						
		token = FileEncryptor.encryptWithKey(token, EMPTY);
		
		// If the named charset is unsupported, the token bytes fall back to the platform default
		// charset. Either way the Base64 text is appended to the server's base URL.
		try {
			return ServerConfig.getInstance().getBaseUrl() + decode("") + new String(com.velronia.util.Base64Files.encodeBase64( token.getBytes( "" ) ));
		} catch (UnsupportedEncodingException e) {
			LoggingFW.log(40000, this, decode(""));
			return ServerConfig.getInstance().getBaseUrl() + decode("") + new String(com.velronia.util.Base64Files.encodeBase64( token.getBytes() ));
		}
	}
	
	/**
	 * Replaces character sequences in a recipient line before its addresses are parsed.
	 * @param inviteMessage The recipient line
	 * @return the line with the sequences replaced
	 */
	private String decodeTemplate( String inviteMessage){
		inviteMessage = FileUtils.replace(inviteMessage,  decode(""), decode("") );	
		inviteMessage = FileUtils.replace(inviteMessage, decode(""), decode("") );
		return inviteMessage;
	}
	
	private void storeAndForward(){
		request.setAttribute( "", SettingsRegistry.getInstance().getString("") );
		request.setAttribute( decode(""), getStorageFile().getAbsolutePath() );
		redirectTo ( decode("") );		
	}
	
	private void processRecipients ( ){
		String emailAddresses = request.getParameter( decode("") );
		if ( emailAddresses == null || emailAddresses.trim().length() == 0 ){
			showMessage( decode(""), decode("") );
			return;
		}
		
		List<ConnectionType> processed = new ArrayList<ConnectionType>();
		// The list is attached before it is filled, and the same reference is stored, so entries
		// added later are visible through the attribute.
		request.setAttribute(decode(""), processed);
		
		try {
			LineNumberReader reader = new LineNumberReader ( new StringReader( emailAddresses ) );
			
			// getStorageFile creates the file with default text if it is missing, so a blank
			// result here means the stored text itself is blank.
			String inviteMessage = FileUtils.readFile( getStorageFile() );
			if ( inviteMessage == null || inviteMessage.trim().length() == 0 ){
				showMessage( decode(""), decode(""));
				return;						
			} 
	
			String record = null;
			while ( (record = reader.readLine()) != null ){
				if ( record.trim().length() == 0 ){
					continue;
				}
				
				// One line may yield several addresses; a null result marks the whole line with
				// status 1.
				InternetAddress addresses [] =  ContentTypeParser.parseAddresses( decodeTemplate( record ) );
				if (  addresses == null ){
					processed.add( new ConnectionType( record, 1 ));		// Could not parse the email address				
				} else {
					for ( InternetAddress address : addresses ){
						try {
							processed.add( sendInvitation( address, inviteMessage ));
						} catch (ErrorCodeException e) {
							LoggingFW.log(40000, this, decode("") + e.getMessage());
							// A failed send is recorded against the whole input line, not the
							// single address.
							processed.add( new ConnectionType( record, 3 ));	
						}
					}
				}
			}
			
			redirectTo( decode("") );
		} catch ( IOException e ){
			LoggingFW.log(40000, this, decode("") + e.getMessage());
			showLoginPage();
		}
	}		
		
	private ConnectionType sendInvitation( InternetAddress address, String inviteMessage ) 
			throws ErrorCodeException{
		
		String invitee = address.getPersonal();
		// An address without a display name gets an empty invitee name.
		if ( invitee == null || invitee.isEmpty() ){
			invitee = "";
		}
		String inviteUrl = createEncryptedToken( address.getAddress() );
				
		Hashtable<String, String> table = new Hashtable<String, String>();
		table.put(decode(""), invitee);
		table.put(decode(""), inviteUrl);
		// Reassigning the parameter leaves the caller's template untouched, so each recipient gets
		// a fresh copy with their own name and URL.
		inviteMessage = FileUtils.replaceTokens( inviteMessage, table, decode(""));
		
		String inviteSubject = request.getParameter( decode("") );
		EmailSender emailSender = new EmailSender();
		emailSender.sendToAdmin( address.getAddress(), inviteSubject, inviteMessage, true);
		
		return new ConnectionType( address.getAddress(), 2 );
	}
	
	@Override
	public boolean process() {
		super.process();
		putMessage( decode("") );
		
		putTable(new String [][] { 
			{ "", decode("")},
			{ decode(""), response.encodeURL( decode("") )},
			{ decode(""), decode("")},
		});
				
		
		
		// Licenses below level 3 are redirected before any step runs.
		if ( LicenseLimits.getInstance().getLevel() < 3 ){
			redirectTo ( decode("") );
			return true;
		}
		
		String nextStep = request.getParameter( decode("") );
		if ( nextStep == null || nextStep.isEmpty() ){		// Default behavior
			storeAndForward();
		} else if ( nextStep.equals( decode("")) ){
			processRecipients();
		} else {
			storeAndForward();
		}

		return true;
	}
	
	/**
	 * Creates a file that holds the default invitation text.
	 */
	private void writeFileContents( File inviteMessageFile  ){
		String inviteMessage = decode("");
		try {
			String message = FileUtils.readResourceText( decode(""));
			// A null or empty resource keeps the decoded default text, and a read failure is
			// logged and also keeps it.
			if ( message != null && message.length() > 0 ){
				inviteMessage = message;				
			}	
		} catch (ErrorCodeException e) {
			LoggingFW.log(40000, this, decode("") + e.getMessage());
		}
		FileUtils.writeFile( inviteMessageFile, inviteMessage);
	}
	
	private File getStorageFile(){
		File inviteMessageFile = new File( ServerConfig.getInstance().getHomeDirectoryPath(), EMPTY);
		if ( !inviteMessageFile.exists() ){
			writeFileContents( inviteMessageFile);
		}
		return inviteMessageFile;
	}
	

}
