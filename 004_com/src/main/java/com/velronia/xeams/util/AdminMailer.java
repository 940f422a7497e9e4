package com.velronia.xeams.util;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.net.mail.EmailAddressUtil;
import com.velronia.commons.net.mail.MailMessage2;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.xeams.config.AppConfig;

import javax.mail.internet.MimeMessage;

import unnamed.StringDecoder;

/**
 * This class informs the administrator by email. 
 * To send an email to a user instead of administrator
 * use the MailDeliverer class. 
 * <p>
 * To send an email to administrator, use the following in your code:
 * <code><pre>
 *    	try {
			AdminMailer.getInstance().sendMailFromReporter(
					"myEmailAddress@example.com", "", "", "test", "test", false);
		} catch (VelroniaException e) {...}
 * </pre></code>
 * 
 */

public class AdminMailer {


	/**
	 * Singleton
	 */
	private static AdminMailer instance = null;

	/**
	 * Sends email to the administrator. A null sender name or address
	 * falls back to the configured reporter's name and admin address.
	 */
	public void sendAdminMail ( String subject, String msgBody, 
			boolean isBodyHtml, String from_name, String from_email ){
		try {
			String adminEmail = AppConfig.getInstance().getAdminEmail();
			if ( from_name == null ){
				from_name = AppConfig.getInstance().getReportersName();
			}
			if ( from_email == null ){
				from_email = AppConfig.getInstance().getAdminEmailFirst();
			}
			if ( System.getProperty ("sender.email.address.for.sgm" ) != null ){
				from_email = System.getProperty ("sender.email.address.for.sgm" );
			}
			sendMimeMail (adminEmail, "", "", subject, msgBody, isBodyHtml, from_name, from_email);
		} catch (VelroniaException e) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + e.getMessage());
		}
	}
	public void sendMimeMail ( String toEmail, String ccEmail, String bccEmail, 
			String subject, String msgBody, boolean isBodyHtml, String from_name, String from_email) 
					throws VelroniaException {
		MimeMessage msg = MailTool.createMessage("", msgBody, subject, toEmail, 
				ccEmail, bccEmail, from_name, from_email, isBodyHtml, false, null);
		MailMessage2 message = 
			new MailMessage2 (EmailAddressUtil.toBytes(msg));
		OutboundQueue.getInstance().routeMessage(message, toEmail, true);
	}

	/**
	 * Sends mail to a user using the reporter's email address.
	 * Notice that this method could be used to email administrators, as well as
	 * email users such as:
	 * sendMailFromReporter (emailAddress, "", "", subject, theBody, false)
	 */
	public void sendMailFromReporter ( String recipients, String cc, String bcc, 
			String subject, String body, boolean isHtml ) 
			throws VelroniaException{
		String myEmail = AppConfig.getInstance().getReportersName();
		String from_email = AppConfig.getInstance().getAdminEmailFirst();
		if ( System.getProperty ("sender.email.address.for.sgm" ) != null ){
			from_email = System.getProperty ("sender.email.address.for.sgm" );
		}
		sendMimeMail(recipients, cc, bcc, subject, body, isHtml, myEmail, from_email);
	}
	/**
	 * Sends mail to the administrator in text format.
	 */
	public void sendSimpleMail (String subject, String body){
		sendMailQuick(subject, body, false);
	}
	/**
	 * Singleton
	 */
	public static AdminMailer getInstance(){
		if (instance == null){
			instance = new AdminMailer();
		}
		return instance;
	}
	private AdminMailer (){
		
	}

	/**
	 * Sends mail to the administrator using the default sender.
	 */
	public void sendMailQuick (String subject, String msgBody, boolean isBodyHTML ){
		sendAdminMail ( subject, msgBody, isBodyHTML, null, null );
	}
}
