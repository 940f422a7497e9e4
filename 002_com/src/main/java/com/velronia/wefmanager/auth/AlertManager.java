/*
 * Raises administrator alerts and sends emails for access-control events, status checks, scan
 * summaries and user reports. The class is a lazily created singleton that registers itself with
 * AccessTracker as an AccessChecker, so the tracker drives isAllowed and recordAccess. Those
 * methods compare repeat counts with limits from system properties and call logAndAlert.
 * logAndAlert always logs the event, then asks isEnabled whether that level is on; if it is,
 * writeAlertFile fills a template file from the home directory and mails it. The report and status
 * methods build text or fill templates and hand the result to EmailSender, and sendAlert and
 * sendMail send to the configured admin address. The lastSentTimes table is state shared between
 * sendStatusReport and purgeExpired.
 */
package com.velronia.wefmanager.auth;

import com.velronia.sradef.api.AccessChecker;
import com.velronia.sradef.util.AccessTracker;
import com.velronia.sradef.settings.ServerConfig;
import com.velronia.sradef.settings.SettingsRegistry;
import com.velronia.util.BitMath;
import com.velronia.util.ClientAddressResolver;
import com.velronia.util.FileUtils;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.util.NetworkUtils;
import com.velronia.ajaxfe.audit.AuditLogger;
import com.velronia.crypto.ErrorCodeException;
import com.velronia.mail.convert.ContentTypeParser;
import com.velronia.useragent.UserAgentInfo;
import com.velronia.useragent.UserAgentParser;
import com.velronia.wefmanager.files.UserFlags;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import unnamed.StringDecoder;

public class AlertManager implements AccessChecker{
	
	/**
	 * Stays null until the first getInstance call creates the object; the static block also sets
	 * it to null explicitly.
	 */
	private static AlertManager	instance;
	
	/**
	 * Alert levels passed as the type argument to logAndAlert, getTypeLabel and isEnabled.
	 */
	public static final int LEVEL_ZERO  	= 0;
	public static final int LEVEL_ONE   	= 1;
	public static final int LEVEL_TWO   	= 2;
	public static final int LEVEL_THREE 	= 3;
	public static final int LEVEL_FOUR  	= 4;
	public static final int LEVEL_FIVE  	= 5;
	public static final int LEVEL_SIX 	= 6;
	public static final int LEVEL_SEVEN 	= 7;
	public static final int LEVEL_EIGHT 	= 8;
	public static final int LEVEL_NINE  	= 9;
	
	/**
	 * Maps a message key to the millisecond time it was last sent; sendStatusReport stamps it and
	 * purgeExpired removes entries older than one hour.
	 */
	private Hashtable<String, Long> lastSentTimes; 
	
	static{ instance = null; }
	
	/**
	 * Creates the template file only when it is absent; later calls read the file as it stands, so
	 * edits made to it persist.
	 */
	private void writeAlertFile( HttpServletRequest req, int eventType, String info, String user ){
		String adminEmailAddress = SettingsRegistry.getInstance().getString( "" );
		String adminSubject = StringDecoder.decode( "" );
		
		try {
			
			File alertFile = new File( ServerConfig.getInstance().getHomeDirectoryPath() + StringDecoder.decode( "" ));
			/*** If file is missing, create it and populate it **/
			if( !alertFile.exists() ){
				StringBuffer sb = new StringBuffer(351);
				sb.append( StringDecoder.decode( "" ) ).append( "\r\n" );
				sb.append( StringDecoder.decode( "" ) ).append( "\r\n" );
				sb.append( "\r\n" );
				sb.append( StringDecoder.decode( "" ) ).append( "\r\n" );
				sb.append( StringDecoder.decode( "" ) ).append( "\r\n" );
				sb.append( StringDecoder.decode( "" ) ).append( "\r\n" );
				sb.append( StringDecoder.decode( "" ) ).append( "\r\n" );
				sb.append( StringDecoder.decode( "" )  );
				FileUtils.writeFile( alertFile, sb.toString() );
			}

			// The template's tokens are replaced by the client address, current time, user, type
			// label and info; Hashtable throws NullPointerException on a null value, so user and
			// info must be non-null, and that exception is not among the caught ones.
			String content = FileUtils.readText( alertFile ); 
			Hashtable<String, String> map = new Hashtable<String, String>();
			map.put( StringDecoder.decode( "" ), ClientAddressResolver.getClientAddress( req ) );
			map.put( StringDecoder.decode( "" ), FileUtils.formatDate( System.currentTimeMillis() ) );
			map.put( StringDecoder.decode( "" ), user );
			map.put( StringDecoder.decode( "" ), getTypeLabel( eventType ) );
			map.put( StringDecoder.decode( "" ), info );
			content = FileUtils.replaceTokens( content, map, "" );
			
			EmailSender mm = new EmailSender();

			// The admin address is both the first and third argument, and no attachments are
			// passed.
			mm.sendEmail(
					adminEmailAddress,
					StringDecoder.decode( "" ),
					adminEmailAddress, 
					"",
					"",
					adminSubject, 
					content,
					null,
					false,
					true,
					true
			);
		}
		catch( FileNotFoundException fnfe ){ LoggingFW.log( 40000, this, fnfe.getMessage()); }
        catch( IOException ioe ){ LoggingFW.log( 40000, this, ioe.getMessage());}
        catch (ErrorCodeException e) { LoggingFW.log (40000,	this, e.getMessage(), e ); }
	}
	
	/**
	 * Keys are gathered in a separate list and removed in a second pass rather than while the
	 * enumeration is being walked.
	 */
	private void purgeExpired(){
		
		Enumeration<String> keys = lastSentTimes.keys();
		List<String> purgeKeys = new ArrayList<>(); 
		
		while( keys.hasMoreElements()){
			String key = keys.nextElement();
			Long sentAt = lastSentTimes.get( key );
			// An entry stamped at time T is removed once the current time passes T + 3,600,000 ms
			// (one hour); an entry exactly one hour old is kept.
			if( null != sentAt && sentAt < System.currentTimeMillis() -  3600000L  )
				purgeKeys.add( key );
		}
		
		int purged = 0;
		// purged advances in step with i, so each collected key is removed once.
		for( int i=0; i<purgeKeys.size(); i++ )
			lastSentTimes.remove( purgeKeys.get( purged++ ));
		
	}
	
	/**** This method will send a status report, if it has not recently been sent. It checks the list of 
	 * sentTime hashtable to see if it is time to send another status report ****/
	public void sendStatusReport(){
		/*** Do not send the message out if it has recently been sent ****/
		Long sentTimeLong = lastSentTimes.get( StringDecoder.decode( "" ) );
		// Returns when the last send was under 600,000 ms (ten minutes) ago; for example, stamped
		// at T, a call at T + 540,000 returns and one at T + 601,000 proceeds. The new stamp is
		// stored before sending, so a failed send still blocks retries for ten minutes.
		if( null != sentTimeLong && sentTimeLong > System.currentTimeMillis()  - 600000L  )
			return;
		else lastSentTimes.put( StringDecoder.decode( "" ), new Long( System.currentTimeMillis() ));
		/**** Remove expired timestamp for certain messages ***/
		purgeExpired();
		
		LoggingFW.log( 10000, StringDecoder.decode( "" ), StringDecoder.decode( "" ));
		
		// The body lists the primary address, the host name and the absolute path of a state file
		// in the home directory; the code does not check whether that file exists.
		File stateFile = new File( ServerConfig.getInstance().getHomeDirectoryPath(), StringDecoder.decode( "" ));
		StringBuffer info = new StringBuffer();
		info.append( StringDecoder.decode( "" )).append( NetworkUtils.getPrimaryAddress()).append( StringDecoder.decode( "" )).append( NetworkUtils.getLocalHostName()).append( 	StringDecoder.decode( "" ))
		.append( StringDecoder.decode( "" ))
		.append( StringDecoder.decode( "" ) + stateFile.getAbsolutePath()+ StringDecoder.decode( "" )  )
		.append( StringDecoder.decode( "" ));
		
		sendAlert( StringDecoder.decode( "" ), info.toString());
	}
	
	/**
	 * Joins buildHeader with the encrypted config's file path, creation date and host name, and
	 * mails the result through sendAlert with no throttling.
	 */
	public void sendSystemInfo(){
		sendAlert( StringDecoder.decode( "" ), buildHeader() + StringDecoder.decode( "" ) +
			EncryptedConfig.getInstance().getConfigFile().getAbsolutePath() + StringDecoder.decode( "" ) + 
			StringDecoder.decode( "" ) +
			StringDecoder.decode( "" ) + FileUtils.formatDate( EncryptedConfig.getInstance().getCreationDate() ) + "\r\n" + 
			StringDecoder.decode( "" ) + EncryptedConfig.getInstance().getHostName() );
	}
	
	/**** Handles an authentication event. An alert is raised once the count reaches the configured limit,
	 * and the outcome is written to the audit log.
	 * @param failed If true, the user is also marked in the user flags.
	 *  ****/
	@Override
	public void recordAccess( HttpServletRequest request, String user, String info, boolean failed, int failCount, boolean isAllowed  ){
		// Allowed events stop here, with neither an alert nor an audit entry.
		if( isAllowed ) return;
		else if( !failed && failCount >= Integer.parseInt( System.getProperty( "", StringDecoder.decode( "" ) ))){
			// Reached only for events that are not failed and whose count reached a limit read
			// from a system property with a decoded default; parseInt throws NumberFormatException
			// when that value is not an integer.
			String message = StringDecoder.decode( "" ) + user;
			logAndAlert( request, AlertManager.LEVEL_ZERO, message, user);
		}
		
		// Both branches write an audit entry with code 1; failed events also touch the user in
		// UserFlags.
		if( failed ){
			AuditLogger.getInstance().logRequest( request, 1, user + StringDecoder.decode( "" ) );
			UserFlags.getInstance().touch( user );
		}
		else
			AuditLogger.getInstance().logRequest( request, 1, user + StringDecoder.decode( "" )  );
	}
	
	/**
	 * Shared preamble of CRLF-separated lines holding the primary address and local host name,
	 * ending in a blank line; sendSystemInfo and sendStatus use it.
	 */
	public String buildHeader(){
		String nl = "\r\n";
		String message = 
			StringDecoder.decode( "" ) + nl +
			StringDecoder.decode( "" ) + nl +
			StringDecoder.decode( "" ) +  
			NetworkUtils.getPrimaryAddress() + nl + StringDecoder.decode( "" )  +  
			NetworkUtils.getLocalHostName() + nl +
			StringDecoder.decode( "" ) + nl +
			nl;
		return message;
	}
	
	public void sendReport( String userName, String authDomain, String userAgentString ){
		/*** Do not send the email if the administrator's email address is invalid ***/
		String adminEmail = SettingsRegistry.getInstance().getString( "" );
		// Returns before any file work when the configured admin address fails validation.
		if( !ContentTypeParser.isValidEmailAddress( adminEmail )){
			LoggingFW.log( 30000, this, StringDecoder.decode( "" ) + adminEmail );
			return;
		}
		
		/**** Do not proceed if  this setting is disabled ****/
		long databaseMask = SettingsRegistry.getInstance().getLong( "" );
		// Bit 128 of the mask setting must be set; a mask of 130 (128 + 2) proceeds, while a mask
		// of 2 returns.
		if(!BitMath.containsLong( databaseMask, 128L ))
			return;
		
		File reportFile = new File( ServerConfig.getInstance().getHomeDirectoryPath() + StringDecoder.decode( "" ));
		// A missing template is copied from a bundled resource loaded with the argument 5000; any
		// Throwable during the copy is logged and ends the method.
		if( !reportFile.exists()){
			String source = StringDecoder.decode( "" );
			try { FileUtils.writeFile( reportFile, FileUtils.loadResource( source, 5000 )); }
			catch( Throwable t ){ 
				LoggingFW.log( 40000, this,
						StringDecoder.decode( "" ) +	source + StringDecoder.decode( "" ) + t.getMessage( ));
				return;
			}			
		}
		
		// Stops the method if the file is still absent after the copy attempt.
		if( !reportFile.exists()){
			LoggingFW.log( 40000, this, StringDecoder.decode( "" ));
			return;
		}
			
		// An IOException is logged by its message alone; any other Throwable, such as one from
		// user agent parsing, is logged with its class name and stack.
		try {
			String content = FileUtils.readText( reportFile );
			// The subject comes from a system property whose default ends with the auth domain.
			String subject = System.getProperty( "", StringDecoder.decode( "" ) + authDomain );
			UserAgentParser parser = new UserAgentParser( userAgentString );
			UserAgentInfo userInfo = parser.parse();
			Hashtable<String, String> table = new Hashtable<String, String>();
			// A null userName becomes an empty string because Hashtable rejects null values;
			// authDomain and the user agent fields are put as they are and so must be non-null.
			table.put( StringDecoder.decode( "" ), userName == null ? "" : userName );
			table.put( StringDecoder.decode( "" ), userInfo.detectOs() );
			table.put( StringDecoder.decode( "" ), userInfo.getUserAgent() );
			table.put( StringDecoder.decode( "" ), userInfo.getFamily() );
			table.put( StringDecoder.decode( "" ), userInfo.getVersion() );
			table.put( StringDecoder.decode( "" ), userInfo.getRawAgent());
			table.put( StringDecoder.decode( "" ), authDomain );
			table.put( StringDecoder.decode( "" ), FileUtils.formatDate( System.currentTimeMillis() ) );
			table.put( StringDecoder.decode( "" ), NetworkUtils.getPrimaryAddress());
			// Uses the escaped replacement, unlike the plain replaceTokens in writeAlertFile.
			content = FileUtils.replaceTokensEscaped( content, table, StringDecoder.decode( "" ));

			/*** Send the message to the configured administrator address ****/
			EmailSender emailSender = new EmailSender();
			emailSender.sendToAdminSafely( adminEmail, subject, content );
		}
		catch ( IOException e) { LoggingFW.log( 40000,	this, StringDecoder.decode( "" ) + e.getMessage());}
		catch ( Throwable e) { LoggingFW.log( 40000,	this, StringDecoder.decode( "" ) + e.getClass().getName() + StringDecoder.decode( "" ) + e.getMessage(), e ); }
	}

	public void sendReportTo( String userName, String email ){
		/*** Do not send the email if the given address is invalid ***/
		if( !ContentTypeParser.isValidEmailAddress( email )){
			LoggingFW.log( 30000, this, StringDecoder.decode( "" ) + email + StringDecoder.decode( "" ));
			return;
		}
		
		// Follows the same create-then-recheck steps as sendReport for its template file.
		File reportFile = new File( ServerConfig.getInstance().getHomeDirectoryPath() + StringDecoder.decode( "" ));
		
		if( !reportFile.exists()){
			String source = StringDecoder.decode( "" ); 
			try { FileUtils.writeFile( reportFile, FileUtils.loadResource( source, 5000 )); }
			catch( Throwable t ){ 
				LoggingFW.log( 40000, this,
						StringDecoder.decode( "" ) + source + StringDecoder.decode( "" ) + t.getMessage( ));
				return;
			}			
		}
		
		if( !reportFile.exists()){
			LoggingFW.log( 40000, this, StringDecoder.decode( "" ));
			return;
		}
			
		// Only IOException is caught here, so runtime exceptions propagate to the caller.
		try {
			String content = FileUtils.readText( reportFile );
			String subject = System.getProperty( "", StringDecoder.decode( "" ));
			// The address placed in the template comes from a settings entry, not from the
			// request.
			String ipAddress = SettingsRegistry.getInstance().getString( "" );
			Hashtable<String, String> table = new Hashtable<String, String>();
			table.put( StringDecoder.decode( "" ), userName == null ? "" : userName );
			table.put( StringDecoder.decode( "" ), ipAddress );
			content = FileUtils.replaceTokensEscaped( content, table, StringDecoder.decode( "" ) );

			EmailSender emailSender = new EmailSender();
			emailSender.sendToAdminSafely( email, subject, content );
		}
		catch ( IOException e) { LoggingFW.log( 40000,	this, StringDecoder.decode( "" ) + e.getMessage());}
	}
	
	/**
	 * Uses two limits from system properties: one for requests outside the time window, tied to
	 * LEVEL_NINE, and one otherwise, tied to LEVEL_ONE. The alert fires only when the count equals
	 * the limit exactly, so it goes out once per run of repeats, while true is returned for every
	 * count at or above the limit when that level is enabled. With a limit of 5, a count of 4
	 * returns false, 5 alerts and returns true if enabled, and 6 returns true with no new alert.
	 */
	@Override
	public boolean isAllowed( HttpServletRequest request, String user, String info, int repeatedNumberSoFar, boolean isOutsideTimeWindow ){

		if( isOutsideTimeWindow ){
			int limit = Integer.parseInt( System.getProperty( "", StringDecoder.decode( "" ) ) );
			if( repeatedNumberSoFar == limit )
				logAndAlert( request, LEVEL_NINE, StringDecoder.decode( "" ) + user +
						StringDecoder.decode( "" ) + 
						StringDecoder.decode( "" ),  user );
			
			if( repeatedNumberSoFar >= limit && isEnabled( LEVEL_NINE ))
				return true;
			else return false;
		}

		int limit = Integer.parseInt( System.getProperty( "", StringDecoder.decode( "" ) ) );
		if( repeatedNumberSoFar == limit )
			logAndAlert( request, LEVEL_ONE, StringDecoder.decode( "" ) + ClientAddressResolver.getClientAddress( request ) +
					StringDecoder.decode( "" ) + 
					StringDecoder.decode( "" ),  user );
				
		if( repeatedNumberSoFar >= limit && isEnabled( LEVEL_ONE ))
			return true;
		else return false;
		
	}
	

	
	/*** Registers this checker with the access monitor ***/
	private AlertManager(){
		// The table exists before registration, so the tracker can call back into this checker at
		// once; tracking is switched on or off from a boolean setting.
		lastSentTimes = new Hashtable<String, Long>();
		AccessTracker.getInstance().addHandler(this);
		AccessTracker.getInstance().setEnabled(SettingsRegistry.getInstance().getBoolean( "" ));
	}
	

	@Override
	public String getTypeName(){ return StringDecoder.decode( "" ); }
	
	/**
	 * The first call creates the instance, and the constructor registers it with AccessTracker.
	 */
	public static AlertManager getInstance(){
		if( null == instance )
			instance = new AlertManager();
		
		return instance;
	}
	
	/**
	 * LEVEL_FIVE, LEVEL_EIGHT and any unknown type get an empty label.
	 */
	private String getTypeLabel( int type ){
		switch( type ){
			case LEVEL_ZERO  : return StringDecoder.decode( "" );
			case LEVEL_ONE   : return StringDecoder.decode( "" );
			case LEVEL_TWO	 : return StringDecoder.decode( "" );
			case LEVEL_THREE : return StringDecoder.decode( "" );
			case LEVEL_FOUR  : return StringDecoder.decode( "" );
			case LEVEL_SIX	 : return StringDecoder.decode( "" );
			case LEVEL_SEVEN : return StringDecoder.decode( "" );
			case LEVEL_NINE	 : return StringDecoder.decode( "" );
			default 		 : return "";
		}
	}

	/**** @return true if the alert was written and sent. False, if alerts of this type are disabled ****/ 
	public boolean logAndAlert( HttpServletRequest request, int type, String info, String user ){
		
		/**** Always write the event to the logger; the type label is padded to 15 characters ****/
		String message = StringDecoder.decode( "" ) + FileUtils.pad( getTypeLabel( type ), 15, ' ' ) + StringDecoder.decode( "" ) + info;
		LoggingFW.log( 10000, StringDecoder.decode( "" ), message );
 
		// writeAlertFile logs and swallows its own errors, so true means the alert was attempted,
		// not that the mail was delivered.
		if( isEnabled( type )){
			LoggingFW.log( 20000, this, StringDecoder.decode( "" ));
			writeAlertFile( request, type, info, user );
			return true;
		}
		else{
			LoggingFW.log( 20000, this, StringDecoder.decode( "" ));
			return false;
		}
		
	}

	/**** Sends a summary of the given scan to the administrator, attaching the report file when needed ****/	
	public void sendStatus( ScanLogger scanLogger ){
		
		String nl = "\r\n";
		String subject = StringDecoder.decode( "" );
		
		StringBuffer sb = new StringBuffer();
		sb.append( buildHeader());
		sb.append( StringDecoder.decode( "" ) ).append( nl ).append( nl );
		sb.append( StringDecoder.decode( "" )+ FileUtils.formatDate( scanLogger.getStartTime() ) ).append( nl );
		sb.append( StringDecoder.decode( "" ) + FileUtils.formatDate( scanLogger.getEndTime() ) ).append( nl );
		sb.append( StringDecoder.decode( "" ) + scanLogger.getRejectCount() ).append( nl );
		sb.append( StringDecoder.decode( "" ) + scanLogger.getSuccessCount() ).append( nl );
		sb.append( StringDecoder.decode( "" ) + scanLogger.getIgnoredCount() ).append( nl );
		
		/*** Only post the # of messages, if the number is more than 0 ****/
		if( scanLogger.getOtherCount() > 0 )
			sb.append( StringDecoder.decode( "" ) + scanLogger.getOtherCount() ).append( nl );		
		
		// A note block is added whenever any messages were ignored.
		if( scanLogger.getIgnoredCount() > 0 ){
			sb.append( nl ).append( StringDecoder.decode( "" )).append( nl );
			sb.append( StringDecoder.decode( "" )  );
			sb.append( nl ).append( StringDecoder.decode( "" ) ).append( nl );
		}
		
		sb.append( nl );
		
		List<File> paths = null;
		
		// The scan's output file is attached only when there were rejected or ignored messages;
		// otherwise paths stays null and the mail has no attachments.
		if( scanLogger.getRejectCount() > 0 || scanLogger.getIgnoredCount() > 0 ){ 
			sb.append( StringDecoder.decode( "" ) );
			paths = new ArrayList<File>();
			paths.add( scanLogger.getOutputFile() );
		}
		else
			sb.append( StringDecoder.decode( "" ) );
		
		sendMail( subject, sb.toString(), paths );
	}
	
	/**
	 * Shortcut for mail without attachments, sent to the admin address through sendMail.
	 */
	private void sendAlert( String subject, String message ){
		sendMail( subject, message, (List<File>) null );
	}
	
	/**
	 * The admin address is both the first and third argument; an ErrorCodeException is logged with
	 * the subject and is not rethrown.
	 */
	private void sendMail( String subject, String message, List<File> paths ){
		String adminEmailAddress = SettingsRegistry.getInstance().getString( "" );
		
		try {
			EmailSender mm = new EmailSender();

			mm.sendEmail(
					adminEmailAddress,
					StringDecoder.decode( "" ),
					adminEmailAddress, 
					"",
					"",
					subject, 
					message,
					paths,
					false,
					true,
					true
			);
		}
        catch (ErrorCodeException e) { LoggingFW.log( 40000,	this, StringDecoder.decode( "" ) + subject + StringDecoder.decode( "" ) + e.getMessage()); }
		
	}
	
	/**** Check the settings registry to see if a given type of alert message is enabled ****/
	private boolean isEnabled( int type ){
				
		// Levels zero and one count as enabled when their string setting is non-empty, so
		// getString must not return null there. Levels two, three, four and nine read boolean
		// settings, levels five to eight are always enabled, and any other value is disabled.
		switch( type ){
			case AlertManager.LEVEL_ZERO  : if( SettingsRegistry.getInstance().getString( StringDecoder.decode( "" ) ).equals( "" )){ return false; }
											else return true;
			case AlertManager.LEVEL_ONE  : if( SettingsRegistry.getInstance().getString( StringDecoder.decode( "" ) ).equals( "" )){ return false; }
				   						   else return true;
		   
			case AlertManager.LEVEL_TWO	 : return SettingsRegistry.getInstance().getBoolean( StringDecoder.decode( "" ) );
			case AlertManager.LEVEL_THREE: return SettingsRegistry.getInstance().getBoolean( StringDecoder.decode( "" ) );
			case AlertManager.LEVEL_FOUR : return SettingsRegistry.getInstance().getBoolean( StringDecoder.decode( "" ) );
			case AlertManager.LEVEL_FIVE : return true;
			case AlertManager.LEVEL_SIX  : return true;
			case AlertManager.LEVEL_SEVEN  : return true;
			case AlertManager.LEVEL_EIGHT  : return true;
			case AlertManager.LEVEL_NINE  : return SettingsRegistry.getInstance().getBoolean( "" );
		}
		
		return false;
	}
}
