/*
 * Turns login failures and other security violations into log entries and, when the matching
 * setting is on, an email to the admin. The singleton registers itself as a listener with the
 * login attempt tracker the first time it is fetched. checkBlockedIp and onFailedLogin, the
 * listener methods, pass sendPolicyAlert a numeric violation type from 0 to 4. sendPolicyAlert
 * logs the event, reads the boolean setting for that type, writes a default Alert.txt template on
 * first use, fills its placeholders and mails the result.
 */
package com.velronia.syntail.support;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.net.mail.JavaMailWrapper;
import com.velronia.commons.util.TimeFormatter;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.config.StaticConfig;
import com.velronia.sradef.security.LoginListener;
import com.velronia.sradef.servlet.helper.WorkerHandler;
import com.velronia.sradef.util.LoginAttemptTracker;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Hashtable;

import javax.servlet.http.HttpServletRequest;

/**
 * This class looks for specific security violations. If violations reach certain thresholds, it will send an email alert.
 * 
 */
public final class PolicyAlertDelegate implements LoginListener {

	private static PolicyAlertDelegate instance = null;

	public static PolicyAlertDelegate getInstance(){ if( instance == null){ instance = new PolicyAlertDelegate(); } return instance; }
	
	/**
	 * Registration happens in the constructor, so listening starts with the first getInstance
	 * call; AutoUpdater's getInstance().getMailer() is one such call.
	 */
	private PolicyAlertDelegate(){
		LoginAttemptTracker.getInstance().addListener( this);
	}
	
	/**
	 * Maps violation numbers to the labels used in the log and in the ALERT_TYPE placeholder: 0
	 * wrong password, 1 IP block, 2 to 4 path and access violations; any other number gives ERROR.
	 */
	private static String getViolationTypeName( int type){

		switch( type){
			case 0:
				return "INCORRECT_PWD";
			case 1:
				return "IP_BLOCK";
			case 2:
				return "TRICKY_PATH";
			case 3:
				return "WRITE_VIOLATION";
			case 4:
				return "READ_VIOLATION";
			default:
				return "ERROR";
		}
	}	
	
	public static JavaMailWrapper getMailer(){
		return WorkerHandler.getMailer();
	}

	/**
	 * Returns true, meaning blocked, once the count reaches 5; the alert is sent only when the
	 * count is exactly 5, so counts 6, 7 and onward block without another mail.
	 */
	public final boolean checkBlockedIp( HttpServletRequest request, String email, int noOfItems){
		
		if( noOfItems == 5){
			sendPolicyAlert( request, 1, "IP Address " + request.getRemoteAddr() + " has been blocked from logging in for the next ten minutes. More than 5 incorrect login attempts were made from this IP address.", email);
		}
		
		if( noOfItems >= 5){
			return true;
		}
		
		return false;
	}

	public final void onFailedLogin(HttpServletRequest request, String email, 	boolean userLocked, int noOfItems){
		
		// Alerts start at the third failure and repeat on every failure after that while the user
		// is not locked; a locked user produces no alert here.
		if( userLocked == false && noOfItems >= 3) {
			sendPolicyAlert( request,
								0,
								"Unsuccessful login attempt was made by " + email,
								email);
		}
	}
			
	private boolean sendPolicyAlert( HttpServletRequest request, int violationType, String message, String emailId){
		// Every violation is logged at this point, whether or not mail is sent later.
		LoggingFW.log( 10000, "PolicyViolationAlert",  " [" + TimeFormatter.pad( getViolationTypeName( violationType), 15, ' ') + "] " + message);
	
		boolean sendMail = false;
		
		// Types outside 0 to 4 have no case and leave sendMail false, so they are logged but never
		// mailed.
		switch( violationType){
			case 0:
				sendMail = AppConfig.getInstance().getBooleanValue( "alertInvalidPassword");
				break;
			case 1:
				sendMail = AppConfig.getInstance().getBooleanValue( "blockIP");
				break;
			case 2:
				sendMail = AppConfig.getInstance().getBooleanValue( "alertManualPath");
				break;
			case 3:
				sendMail = AppConfig.getInstance().getBooleanValue( "alertWriteToReadOnly");
				break;
			case 4:
				sendMail = AppConfig.getInstance().getBooleanValue( "alertReadFromWriteOnly");
				break;
		}
		
		if( sendMail){
			
			LoggingFW.log( 20000, this, "Generating policy alert.");
			
			String recipient = AppConfig.getInstance().getStringValue( "adminEmail");
			String subject = "A policy violation occurred in SynTail";
			try {
				// The template lives in the config folder and is written with defaults only when
				// missing, so an edited Alert.txt is kept; each #NAME# placeholder is filled from
				// the table under the matching key.
				File f = new File( StaticConfig.getInstance().getConfigFolder() + "Alert.txt");
				if( f.exists() == false){
					StringBuffer sb = new StringBuffer( 351);
					sb.append(  "A security policy violation has occurred in SynTail, resulting in this email").append( "\r\n");
					sb.append(  "message. Details are printing below.").append( "\r\n");
					sb.append( "\r\n");
					sb.append(  "Client's IP Address:             #IPADDRESS#").append( "\r\n");
					sb.append(  "Date/Time:                       #DATETIME#").append( "\r\n");
					sb.append(  "User Email:                      #USERID#").append( "\r\n");
					sb.append(  "Alert Type:                      #ALERT_TYPE#").append( "\r\n");
					sb.append(  "Message:                         #MESSAGE#");
					
					TimeFormatter.writeFile(f, sb.toString());
				}
				
				String template = TimeFormatter.readFile( f);
				Hashtable values = new Hashtable();
				values.put( "IPADDRESS", request.getRemoteAddr());
				values.put( "DATETIME", TimeFormatter.now());
				values.put( "USERID", emailId);
				values.put( "ALERT_TYPE", getViolationTypeName( violationType));
				values.put( "MESSAGE", message);
				String body = TimeFormatter.fillTemplate( template, values);
				JavaMailWrapper m = getMailer();
				m.setActualName( "SynTail");
				m.setEmail( recipient);
				
				m.sendMessage( recipient, "", "", subject, body);
			} catch( FileNotFoundException fnfe){
				LoggingFW.log( 40000, this, fnfe.getMessage());
			} catch( IOException ioe){
				LoggingFW.log( 40000, this, ioe.getMessage());
			} catch( VelroniaException se){
				LoggingFW.log( 40000, this, se.getMessage(), se);
			}
		} else {
			LoggingFW.log( 20000, this, "No policy alert will be sent.");
			return false;
		}
		// True means mail was attempted; it is also returned when reading the template or sending
		// fails, because those errors are only logged.
		return true;
	}
}
