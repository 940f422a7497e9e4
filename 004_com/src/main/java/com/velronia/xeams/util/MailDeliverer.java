package com.velronia.xeams.util;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.net.mail.EmailAddressUtil;
import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.xeams.config.AppConfig;
import com.velronia.xeams.rulesengine.MailMessage;
import com.velronia.xeams.stagingserver.SmtpConnection;
import com.velronia.xeams.users.User;
import com.velronia.xeams.users.UserRepository;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.mail.internet.MimeMessage;

import unnamed.StringDecoder;

/**
 * This class is used to deliver a mail from one user to another.<br>
 * FOR REPORTED E-MAILS, YOU SHOULD USE <strong>AdminMailer</strong> CLASS.
 *
 */
public class MailDeliverer {
	boolean prependHeader = false;
	/**
	 * Deliver the given message to the specified recipient(s). 
	 * @param senderEmail this is an unencoded email address. 
	 */
	public int deliverMessage ( String toEmail, String ccEmail, 
			String subject, String msgBody, String senderEmail, 
			String fromName, boolean isBodyHtml ){
		return deliverBuilt ( toEmail, ccEmail, subject, msgBody, 
				senderEmail, fromName, isBodyHtml, null );
	}
	/**
	 * Deliver the given message to the specified recipient without a cc. 
	 */
	public int deliverSimple ( String from, String subject, String msgBody,
			String userAddress, String toEmail, boolean isBodyHtml ){
		return deliverMessage(from, null, subject, msgBody, userAddress, toEmail, isBodyHtml);
	}
	/**
	 * Deliver the given message to the specified recipient(s). 
	 */
	public int deliverComposed ( String to, String cc, String msg, 
			String subject, String fromName, String email, boolean isHtml ){
		String mimeMsg;
		try {
			if ( cc == null ){ cc = ""; }
			mimeMsg = MailTool.composeMessage(msg, subject, to, cc, "", fromName, email, isHtml); 
		} catch (VelroniaException e) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + e.getMessage(), e);
			return 0;
		}

		List<String> recipients = new ArrayList<String>();
		if ( to != null && !to.isEmpty() ){
			recipients.add(to);
		}
		if ( cc != null && !cc.isEmpty() ){
			recipients.add(cc);
		}
		byte [] msgBodyBytes = mimeMsg.getBytes();
		MailMessage message = new MailMessage ( msgBodyBytes );
		message.setRecipients(recipients);
		message.setNew(true);	// set as new
		message.setStatus(1);	// set the status
		message.setFolder(0);

		// Deliver the message to recepient via SMTP Connection
		SmtpConnection.deliverMessage (recipients, msgBodyBytes, message);

		int serverTyepe = AppConfig.getInstance ().getServerType (); 
		if ( serverTyepe == 2 ){
			return 1;
		}

		for ( String recipient: recipients ){
			User user = UserRepository.getInstance ().resolveUser (recipient);
			if ( user != null ){
				user.getFolders ().saveToInbox(msgBodyBytes);
			}
		}
		return 1;
	}
	/**
	 * Deliver the given message to the list of recipients.
	 */
	public int deliverList (List<String> recipients, MailMessage message ){
		byte [] msgBody = message.getMessageBytes();
		return storeMessage(recipients, message, msgBody);
	}
	/**
	 * Deliver the given message to the specified recipient.
	 * 
	 * @param toEmailUE unencoded email address.
	 */
	public int deliverBuilt ( String toEmailUE, String cc, String subject, String msgBodyContent, 
			String msgFrom, String senderPersonalName, boolean isBodyHtml, List<?> attachments ){		
		EmailAddressUtil emailUtil = new EmailAddressUtil ();
		emailUtil.setBody(msgBodyContent);
		emailUtil.setSubject(subject);
		emailUtil.setBody(msgBodyContent);

		try {
			MimeMessage msg = emailUtil.createMimeMessage(
					toEmailUE, "", "", msgFrom, senderPersonalName, 
					isBodyHtml, attachments);
			byte [] msgBody = EmailAddressUtil.toBytes(msg);
			
			List<String> recipients = new ArrayList<String>();
			if ( toEmailUE != null && !toEmailUE.isEmpty() ){
				recipients.add(toEmailUE);
			}
			if ( cc != null && !cc.isEmpty() ){
				recipients.add(cc);
			}
			
			if ( prependHeader ){
				byte [] header = StringDecoder.decode("").getBytes(StandardCharsets.US_ASCII);
				msgBody = TGlob.addByteArray (header, msgBody);
			}

			MailMessage message = new MailMessage (msgBody);
			return storeMessage(recipients, message, msgBody);
		} catch (VelroniaException e) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + e.getMessage());
			return 0;
		}
	}

	public void enablePrepend (){
		prependHeader  = true;
	}
	public int storeMessage(List<String> recipients, MailMessage message, byte[] msgBody) {
		message.setRecipients(recipients);
		message.setNew(true);	// set as new
		message.setStatus(1);	// set the status
		message.setFolder(0);

		// Deliver the message to recepient via SMTP Connection
		SmtpConnection.deliverMessage (recipients, msgBody, message);

		int serverType = AppConfig.getInstance ().getServerType (); 
		if ( serverType == 2 ){
			return 1; 
		}

		for ( String email: recipients ){
			User user = UserRepository.getInstance ().resolveUser (email);
			if ( user != null ){
				user.getFolders ().saveToInbox(msgBody);
			}
		}
		return 1;
	}
}
