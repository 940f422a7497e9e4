package com.velronia.syncrify.util;

import com.velronia.ajaxfe.audit.Auditor;
import com.velronia.commons.net.mail.Mailer;
import com.velronia.commons.util.ClientIpResolver;
import com.velronia.commons.util.FileUtil;
import com.velronia.commons.util.NetworkUtils;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.config.StaticConfig;
import com.velronia.sradef.api.RequestCheck;
import com.velronia.sradef.servlet.helper.BaseRequestHandler;
import com.velronia.sradef.util.RequestTracker;
import com.velronia.sradef.util.VersionManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Hashtable;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import unnamed.StringDecoder;

/**
 * <p>Sends alert and report emails to the administrator and records the
 * results of checked requests in the audit trail.
 */
public class AlertNotifier implements RequestCheck {
	
	// Notification types
	public static final int LEVEL_NONE 	= 0;
	public static final int LEVEL_ONE 	= 1;
	public static final int LEVEL_TWO 	= 2;
	public static final int LEVEL_THREE	= 3;
	public static final int LEVEL_FOUR 	= 4;
	public static final int LEVEL_FIVE 	= 5;
	public static final int LEVEL_SIX 	= 6;
	
	// Last time the hourly throttle let a notification through
	private long lastCheckTime = 0; 
	
	// Singleton instance
	private static AlertNotifier instance = null;
			
	/** 
	 * Registers this object with the request tracker. Use getInstance()
	 * to obtain the object.
	 */
	private AlertNotifier(){
		
		// Set listeners
		RequestTracker.getInstance().addListener(this);
		
		// Enable or disable the tracker
		RequestTracker.getInstance().setEnabled(
			AppConfig.getInstance().getBooleanValue("")
		);
	}
	
	/**
	 * Returns true if notifications of the given type are enabled.
	 * @param type
	 * @return
	 */
	private boolean isNotificationEnabled(int type){
	    switch ( type ){
	        case LEVEL_ONE:
	        	// Is email address provided?
	            String emailAddress = AppConfig.getInstance().getStringValue("");
	            if ( emailAddress.equals("")){
	            	return false;
	            }
	            return true;
	
	        case LEVEL_TWO:
		    	if ( AppConfig.getInstance().getBooleanValue("") ){
		    		return true;
		    	} else {
		    		return false;
		    	}
	
	        case LEVEL_THREE:
		    	if ( AppConfig.getInstance().getBooleanValue("") ){
		    		return true;
		    	} else {
		    		return false;
		    	}
	
	        case LEVEL_FOUR:
		    	if ( AppConfig.getInstance().getBooleanValue("") ){
		    		return true;
		    	} else {
		    		return false;
		    	}
	
	        case LEVEL_FIVE:
	        	return shouldSkipByThrottle();
	
	        case LEVEL_SIX:
		    	if ( AppConfig.getInstance().getBooleanValue("") ){
		    		return true;
		    	} else {
		    		return false;
		    	}
		    	
	        case LEVEL_NONE:
	            // Is a value provided?
	            String realmValue = AppConfig.getInstance().getStringValue("");
	            if ( realmValue.equals("")){
	            	return false;
	            }
	            return true;
	    }
	    
	    return false;
	}

	/**
	 * Compares the number of requests during the past hour with the configured
	 * limit. The administrator is notified when the limit is reached.
	 * 
	 * @param request HttpServletRequest object
	 * @param pathName Text included in the notification
	 * @param address Not used
	 * @param accessesDuringPastHour Total number of requests from the given client
	 * 			during the past hour.
	 * @param isLoginRequest true if this request is login related
	 * @return true if the limit is reached and the matching notification type is enabled
	 */
	@Override
	public boolean isAllowed(
		HttpServletRequest 	request, 
		String 				pathName, 
		String 				address, 
		int 				accessesDuringPastHour, 
		boolean 			isLoginRequest
	) {
		if ( isLoginRequest ) {
			
			int maxAllowedAccess = AppConfig.getInstance().getIntValue("", 5);

			// Has the user reached the maximum number of allowed accesses?
			if ( accessesDuringPastHour >= maxAllowedAccess ){

				// Notify admin when the limit is hit exactly
				if ( accessesDuringPastHour == maxAllowedAccess ){
					notifyType(
						request, 
						LEVEL_SIX, 
						new StringBuilder(
							StringDecoder.decode("")
						).append( pathName ).append(
							StringDecoder.decode("")
						).append(
							StringDecoder.decode("")
						).append( 
							maxAllowedAccess
						).append( 
							StringDecoder.decode("")
						).toString(), 
						pathName
					);
				}
				
				return isNotificationEnabled(LEVEL_SIX);
			} else { 
				return false;
			}
		} else {
			int maxAllowedAccess = AppConfig.getInstance().getIntValue("", 5);
			
			// Has the client reached the maximum number of allowed accesses?
			if ( accessesDuringPastHour == maxAllowedAccess ){
				
				// Just hit it, generate an email:
				if ( AppConfig.getInstance().getBooleanValue("") ){
					notifyType(
						request, 
						LEVEL_ONE, 
						new StringBuilder(
							StringDecoder.decode("")
						).append( ClientIpResolver.getClientIp(request) ).append(
							StringDecoder.decode("")
						).append(
							StringDecoder.decode("")
						).append( 
							maxAllowedAccess
						).append( 
							StringDecoder.decode("")
						).toString(), 
						pathName
					);
				}
				
			}

			if ( AppConfig.getInstance().getBooleanValue("") == false ){
				return false;
				
			} else if ( accessesDuringPastHour >= maxAllowedAccess && isNotificationEnabled(LEVEL_ONE) == true ){
				return true;
				
			} else {
				return false;
			} 
		}
	}

	/**
	 * Sends a diagnostics email to the administrator, if enabled.
	 */
	public void sendDiagnosticsEmail() {
		if ( AppConfig.getInstance().getBooleanValue("") == false ){
			return;
		}
		
		String n = "\r\n";
		
        String subject = StringDecoder.decode(""); 
    	String mailMessage = getReportHeader() 
			+ StringDecoder.decode("")
			+ StringDecoder.decode("")
			+ StringDecoder.decode("")
			+ n + n 
			+ StringDecoder.decode("")
			+ StringDecoder.decode("")
			+ n + n 
			+ StringDecoder.decode("")
			+ n + n 
			+ StringDecoder.decode("")
			+ n 
			+ StringDecoder.decode("")
			+ n 				
			+ StringDecoder.decode("")
			+ n + n
			+ StringDecoder.decode("");
    		
		sendMail(mailMessage, subject);
	}

	/**
	 * Generates an email message regarding list of builds that were completed
	 * @param builds List of all builds completed
	 */
	public void sendBuildReport( List<String> builds) {
		
		String n = "\r\n";
		
        String subject = StringDecoder.decode(""); 
    	String mailMessage = getReportHeader() 
			+ StringDecoder.decode("")
			+ VersionManager.getInstance().getBuildNumber()
			+ StringDecoder.decode("")
			+ StringDecoder.decode("")
			+ n + n 
			+ StringDecoder.decode("")
			+ n;

		// Append list of builds
		for ( String element : builds){
			mailMessage += StringDecoder.decode("") + element + n;
		}		
		
		mailMessage += n 
			+ StringDecoder.decode("")
			+ n;
					
		// Append footer
		mailMessage += StringDecoder.decode("")
			+ n 
			+ n
			+ StringDecoder.decode("")
			+ n
			+ StringDecoder.decode("")
			+ n
			+ StringDecoder.decode("");
		
		sendMail(mailMessage, subject);
	}

	/** Generate email to admin, reporting report containing lines */
	public void sendReport(List<String> lines){
		if ( lines == null || lines.size() == 0 ){
			return;
		}
		
		String n = "\r\n";
		
		String subject = StringDecoder.decode(""); 
		String mailMessage = getReportHeader() 
			+ StringDecoder.decode("")
			+ StringDecoder.decode("") + BandwidthFixer.getMinimumBandwidth() + StringDecoder.decode("")
			+ StringDecoder.decode("") + n 
			+ n;

		// Append report lines
		for ( String element : lines) {
			mailMessage += element + n;
		}

		sendMail(mailMessage, subject);
	}

	/** Generate email to admin with subject and message */
	public void sendMail (String mailMessage, String subject){
		// Send email
		String emailAddress = AppConfig.getInstance().getStringValue("");
		new MailSender().sendAdminMailNoThrow(emailAddress, subject, mailMessage);
	}
	
	/**
	 * Singleton Implementation.
	 * 
	 * @return
	 */
	public static AlertNotifier getInstance(){
		if ( instance == null ){
			instance = new AlertNotifier();
		}
		return instance;
	}
	
	//--------------------------------------------------------------------------------------
	
	/**
	 * Returns the header placed at the top of every report.
	 */
	public String getReportHeader() {
		String n = "\r\n";
		String mailMessage = StringDecoder.decode("") 
			+ n 
			+ StringDecoder.decode("") 
			+ n 
			+ StringDecoder.decode("") 
			+ n + n
			+ StringDecoder.decode("") 
			+ NetworkUtils.getHostName2() 
			+ n + n;
		return mailMessage;
	}
	
	//--------------------------------------------------------------------------------------
	
	/** 
	 * Implements {@link RequestCheck#recordResult(HttpServletRequest, String, String, boolean, int, boolean)}
	 */
	@Override
	public void recordResult(
		HttpServletRequest	request,
		String				pathName,
		String				userId,
		boolean				requestGranted,
		int					accessesDuringPastHour,
		boolean				admin
	) {
		
		if ( admin ){
			return;
		} else {
			LoggingFW.log(
				10000,
				StringDecoder.decode(""),
				new StringBuilder(
					StringDecoder.decode("")
				).append( 
					requestGranted ? "Yes" : ""
				).toString()
			);
		}
		
		int threshold = AppConfig.getInstance().getIntValue(
			StringDecoder.decode(""), 4);
	
		// Every time there is a violation, notify the admin
		if ( requestGranted == false && accessesDuringPastHour >= threshold ){
			
			LoggingFW.log(
				10000, StringDecoder.decode(""), StringDecoder.decode(""));
			
			notifyType(
				request, 
				AlertNotifier.LEVEL_NONE, 
				new StringBuilder(
					StringDecoder.decode("")
				).append( 
					pathName 
				).toString(), 
				pathName
			);
		}
		
		// Use the header as a note only if it has the expected prefix
		String notes = request.getHeader(StringDecoder.decode(""));
		if ( notes == null || notes.startsWith(StringDecoder.decode("")) == false){
			notes = StringDecoder.decode("");
		}
		
		// Add the user id to the note when the system property is set
		String commandLineUser = System.getProperty(StringDecoder.decode(""), "");
		if ( commandLineUser.equals(StringDecoder.decode("")) ){
			notes += StringDecoder.decode("") + userId + StringDecoder.decode("");
		}
		
		if ( requestGranted ){
			Auditor.getInstance().log(
				request, 
				1,
				pathName + StringDecoder.decode("") + notes
			);

		} else {
			Auditor.getInstance().log(
				request, 
				1,
				pathName + StringDecoder.decode("") + notes
			);
		}
	}
	
	//--------------------------------------------------------------------------------------

	/**
	 * Convert specified type level to a label.
	 * @param type
	 * @return
	 */
	private String getTypeLabel( int type ) {
		switch ( type ){
		    case LEVEL_ONE:
		    	return StringDecoder.decode("");
		    	
		    case LEVEL_TWO:
		    	return StringDecoder.decode("");
		    	
		    case LEVEL_THREE:
		    	return StringDecoder.decode("");
		    	
		    case LEVEL_FOUR:
		    	return StringDecoder.decode("");
		    	
		    case LEVEL_FIVE:
		    	return StringDecoder.decode("");
		    	
		    case LEVEL_NONE:
                return StringDecoder.decode("");
		}
		
		return "";
	}

	/**
	 * Writes the default notification email template
	 * @param file File to store notification email template
	 */
	private void writeDefaultTemplate( File file ){ 
		final StringBuffer mailMessage = new StringBuffer(352);
		mailMessage.append(
			StringDecoder.decode("")
		).append(
			"\r\n"
		);
		mailMessage.append(
			StringDecoder.decode("")
		).append(
			"\r\n"
		);
		mailMessage.append(
			"\r\n"
		);
		mailMessage.append(
			StringDecoder.decode("") 
		).append(
			"\r\n"
		);
		mailMessage.append(
			StringDecoder.decode("") 
		).append(
			"\r\n"
		);
		mailMessage.append(
			StringDecoder.decode("") 
		).append(
            "\r\n"
        );
		mailMessage.append(
			StringDecoder.decode("") 
		).append(
		    "\r\n"
		);

		FileUtil.writeFile(file, mailMessage.toString() );
	}
	
	//--------------------------------------------------------------------------------------
	
	/**
	 * Fills the notification template and mails it to the administrator.
	 * @param request Request that caused the notification, may be null
	 * @param type Type of notification
	 * @param pathAndOperation Message placed in the template
	 * @param address Value placed in the template
	 */
	private void appendRecord( 
		HttpServletRequest	request,
		int 				type,
		String				pathAndOperation, 
		String				address
	){
		String adminEmail = AppConfig.getInstance().getStringValue("");
        String subject = StringDecoder.decode(""); 

        try {
	    	// Does the notification template exist?
	    	File file = new File( 
					StaticConfig.getInstance().getConfigFolder() + 
					StringDecoder.decode(""));

	    	if ( file.exists() == false ){
	    		writeDefaultTemplate( file );
	    	}
	
	    	// Subject for this type
	    	if ( type == LEVEL_FIVE ){
	    		subject = StringDecoder.decode("");
	    	}
	
	    	String template   = FileUtil.readFile(file);
	    	Hashtable<String, String> 	commandVariables = 
	    		new Hashtable<String, String>();
	    	commandVariables.put(
    			StringDecoder.decode(""), 
    			request==null? "" :ClientIpResolver.getClientIp(request)
    		);
	    	commandVariables.put(
    			StringDecoder.decode(""), 
    			FileUtil.getTimestamp()
			);
	    	commandVariables.put(
    			 StringDecoder.decode(""), 
    			 address
			);
	    	commandVariables.put(
    			StringDecoder.decode(""), 
    			getTypeLabel(type)
			);
	    	commandVariables.put(
    			 StringDecoder.decode(""), 
    			 pathAndOperation
			);

	    	String mailMessage   = FileUtil.replaceVariables(template, commandVariables);
			
	    	sendMail(mailMessage, subject);
			
	    	LoggingFW.log(
				10000, 
				StringDecoder.decode(""), 
	    		new StringBuilder(
	    			StringDecoder.decode("")
	    		).append( 
					subject
	    		).append(
					StringDecoder.decode("")
	    		).append( 
	    			adminEmail
	    		).toString());
	    	
        } catch ( FileNotFoundException fnf ){
        	LoggingFW.log(
        		40000, 
				this,
				fnf.getMessage());
        } catch ( IOException ioe ){
        	LoggingFW.log(
        		40000, 
				this,
				ioe.getMessage());
        } catch (Exception e ){
        	LoggingFW.log(
        		40000, 
				this,
	    		new StringBuilder(StringDecoder.decode("")).append(e.getMessage()).toString()
        	);
        }
	}
	
	//--------------------------------------------------------------------------------------

	/**
	 * Notifies the server admin by email of an event if the type is enabled.
	 * @param request HttpServletRequest object
	 * @param type Type of notification.
	 * @param message Message to send.
	 * @param pathName Value placed in the notification template
	 * @return true if a notification was sent
	 */
	public boolean notifyType(
		HttpServletRequest	request,
		int 				type, 
		String				message,
		String				pathName
	){
        // Log
		String logLine = new StringBuilder(
			StringDecoder.decode("")
		).append( 
			FileUtil.pad(getTypeLabel(type), 15, ' ')
		).append(
			StringDecoder.decode("")
		).append(
			message
		).toString();
			
		LoggingFW.log(
			10000, 
			StringDecoder.decode(""),
			logLine);

		// Send email if enabled
		if ( isNotificationEnabled(type)){
			appendRecord( 
					request, 
					type,
					message, 
					pathName
				);
			return true;
		} else {
			// Show a little more information in the log, if debug is on
			if ( LoggingFW.isDebugEnabled(StringDecoder.decode(""))){
				LoggingFW.log(
					10000, 
					StringDecoder.decode(""),
		    		new StringBuilder(
		    			StringDecoder.decode("")
		    		).append( 
						message
		    		).append(
		    			StringDecoder.decode("")
		    		).append( 
		    			type
		    		).append( 
		    			StringDecoder.decode("")
		    		).append(
		    			pathName
		    		).toString()
		    	);
				
			}
			return false;
		}
	}

	/**
	 * Sends a report containing the absolute path of the working location.
	 */
	public void sendLocationReport() {
		// Absolute path used in the report
        String pathURL = new File("", "").getAbsolutePath();
		
		String n = "\r\n";
		
		String subject = StringDecoder.decode("");

		String mailMessage = getReportHeader()
			+ StringDecoder.decode("")
			+ StringDecoder.decode("")
			+ pathURL 
			+ StringDecoder.decode("") 
			+ n + n
			+ StringDecoder.decode("") 
			+ n 
			+ StringDecoder.decode("") 
			+ n + n 
			+ StringDecoder.decode("")
			+ n + n 
			+ StringDecoder.decode("")
			+ pathURL;
			
		sendMail( mailMessage, subject );
	}

	/** 
	 * Implements 
	 * {@link RequestCheck#getName()} 
	 */
	@Override
	public String getName() {
		return StringDecoder.decode("");
	}

	/**
	 * Returns the mailer object.
	 * 
	 * @return Mailer object. 
	 */
	public Mailer getMailer() {
		return BaseRequestHandler.getMailer();
	}
	
	/**
	 * Returns true if the system property enables this notification and none
	 * was let through during the past hour.
	 */
	private boolean shouldSkipByThrottle(){
        String v = System.getProperty( 
            StringDecoder.decode(""), 
            StringDecoder.decode("") );
        boolean enabled = v.equalsIgnoreCase(StringDecoder.decode(""));
        
    	if ( enabled == false ){
    		return false;
    	}
        
        if ( lastCheckTime > System.currentTimeMillis() - 3600000L){
            return false;
        } else {
            lastCheckTime = System.currentTimeMillis();
            return true;
        }
	}
}
