package com.velronia.syncrify.util;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.net.mail.JavaMailWrapper;
import com.velronia.commons.util.CommonUtil;
import com.velronia.commons.util.NetAddresses;
import com.velronia.commons.util.Readiness;
import com.velronia.commons.util.UploadClient;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.config.StaticConfig;
import com.velronia.sradef.servlet.helper.BaseRequestHandler;
import unnamed.StringDecoder;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Hashtable;
import java.util.List;

/**
 * Sends e-mail notifications from the admin address, falling back to web SMTP
 * delivery when direct sending fails and it is enabled.
 */
public class AdminNotifier implements Readiness {
	
	/** A static status if the email was successfully sent */
	public static final int RESULT_SENT = 1;
	
	/** A static status if the email was successfully queue*/
	public static final int RESULT_QUEUED = 2;
	
	/** A static status if the email was failed to send */
	public static final int RESULT_FAILED = 3;
	
	private static final String BLANK = "";
		
	/**
	 * sends an email/notification from the admin address, emailing the message as provided.
	 */
	
	public int sendToAdmin(String recipient, String subject, String body, boolean throwAllowed) throws VelroniaException {
		return deliver(AppConfig.getInstance().getStringValue("adminEmail"), // from 
				AppConfig.getInstance().getStringValue("adminEmailSender", StringDecoder.xorDecode("")), 
				recipient, BLANK /* cc */, BLANK /* bcc */, 
				subject, body, null /* no attachments */, true /* html */, true /* try queue */, throwAllowed);
	}
	
	/**
	 * Tries to send a plain text email without throwing any exceptions.
	 * @return one of the {@link AdminNotifier#RESULT_SENT}, {@link AdminNotifier#RESULT_QUEUED} or {@link AdminNotifier#RESULT_FAILED}
	 */
	public int trySendToAdmin(String recipient, String subject, String body) {
		try {
			return deliver(AppConfig.getInstance().getStringValue("adminEmail"), // from 
					AppConfig.getInstance().getStringValue("adminEmailSender", StringDecoder.xorDecode("")), 
					recipient, BLANK /* cc */, BLANK /* bcc */, 
					subject, body, null /* no attachments */, false /* html */, true /* try queue */,  false /* throw */);
		} catch (VelroniaException e) {
			LoggingFW.log(40000, this, new StringBuilder(StringDecoder.xorDecode("")).append(e.getMessage()).toString());
			return RESULT_FAILED;
		}
		
	}
	
	/**
	 * Fills the template file from the web root with the server's host name and the given values.
	 * Returns the message unchanged if the template cannot be found.
	 */
	public static String renderTemplate (String tmplStr, String message) {
		File f = new File(StaticConfig.getInstance().getWebRootDir(false), StringDecoder.xorDecode(""));
		if (!f.exists()) {
			return message;
		}
		
		try {
			String tmpl = CommonUtil.readFile(f);
			String server = NetAddresses.getHostNameSilently();
			Hashtable<String, String> tokens = new Hashtable<String, String>();
			tokens.put(StringDecoder.xorDecode(""), server);
			tokens.put(StringDecoder.xorDecode(""), tmplStr);
			tokens.put(StringDecoder.xorDecode(""), message);
			return CommonUtil.substitute(tmpl, tokens, StringDecoder.xorDecode(""));
			
		} catch (FileNotFoundException e) {
			return message;
			
		} catch (IOException e) {
			LoggingFW.log(40000, BLANK, new StringBuilder(StringDecoder.xorDecode("")).append(e.getMessage()).toString());
			return message;
		}
		
	}

	/**
	 * Sends a message without throwing any exception.
	 */
	
	public int sendToAdminQuietly(String recipient, String subject, String body) {
		try {
			return sendToAdmin(recipient, subject, body, true);
		} catch (VelroniaException e) {
			LoggingFW.log(40000, this, new StringBuilder(StringDecoder.xorDecode("")).append(e.getMessage()).toString());
			return RESULT_FAILED;
		}
	}
		
	/**
	 * Tries to send the given message via usual methods. A valid from address replaces the default sender.
	 * @return one of the {@link AdminNotifier#RESULT_SENT}, {@link AdminNotifier#RESULT_QUEUED} or {@link AdminNotifier#RESULT_FAILED}
	 * @throws VelroniaException
	 */
	
	public int sendMail (String from, String to, String bcc, String subject, String body, List<File> files, boolean isHtml, boolean throwAllowed) throws VelroniaException {
		String ef = System.getProperty("sender.email.in.syncrify", AppConfig.getInstance().getStringValue("adminEmail"));
		String en = AppConfig.getInstance().getStringValue("adminEmailSender", StringDecoder.xorDecode(""));
		
		if (from != null && JavaMailWrapper.isValidEmail(from)) {
			ef = from;
			en = BLANK;
		}
		
		return deliver (ef, en, to, BLANK, bcc, subject, body, files, isHtml, true, throwAllowed);
	}
	
	/**
	 * Generates a text block of information about the executing machine.
	 */
	
	public static String getSystemInfo () {
		StringBuffer sb = new StringBuffer();
		
		sb
		.append(StringDecoder.xorDecode("")) 			.append( StringDecoder.xorDecode(""))
		.append( NetAddresses.getHostNameSilently()) 			.append(StringDecoder.xorDecode(""))
		.append( NetAddresses.getLocalIp()) 			.append( StringDecoder.xorDecode(""))
		.append(StringDecoder.xorDecode("")) 								.append( StringDecoder.xorDecode(""));
		
		return sb.toString();
	}
	
	/**
	 * sends an email/notification from the admin address with the ability to attach a list of files
	 */
	
	public int sendToAdminAttached(String recipient, String subject, String body, boolean html, List<File> attachments) {

		try {
			return deliver(AppConfig.getInstance().getStringValue("adminEmail"), // from 
					AppConfig.getInstance().getStringValue("adminEmailSender", StringDecoder.xorDecode("")), 
					recipient, BLANK /* cc */, BLANK /* bcc */, 
					subject, body, attachments, html /* html */, true /* try queue */, false /* throw */);
		} catch (VelroniaException e) {
			LoggingFW.log(40000, this, new StringBuilder(StringDecoder.xorDecode("")).append(e.getMessage()).toString());
			return RESULT_FAILED;
		}
	}

	/**
	 * The very last step in the sendmail pipeline. In case of failure, this 
	 * may throw an exception depending on the settings.
	 * <pre>
	 * sender		Email id which is sending the message
	 * sendername	Just a sender's name
	 * recipient	Recipients
	 * cc			Another set of recipients
	 * bcc			yet another set
	 * subject		Email subject
	 * body			Email body
	 * files		Files to attach
	 * ashtml		Specifies if the email is html
	 * tryAlternate Whether or not to attempt delivery through web SMTP
	 * throwAllowed Whether or not to rethrow a VelroniaException if sending fails
	 * </pre>
	 * @return one of {@link AdminNotifier#RESULT_SENT}, {@link AdminNotifier#RESULT_QUEUED}, or {@link AdminNotifier#RESULT_FAILED}
	 * @throws VelroniaException
	 */
	public int deliver(String sender, String sendername, String recipient, String cc, String bcc, String subject, String body, List<File> files, boolean ashtml, boolean tryAlternate, boolean throwAllowed) throws VelroniaException {
		
		JavaMailWrapper mailer = BaseRequestHandler.getMailer(sendername);
		mailer.setEmail(sender);
		mailer.setOutboundMessageCharset("UTF-8");
				
		try {
			
			// Optionally mark the message as sent on behalf of the admin address
			if (AppConfig.getInstance().getBooleanValue("SendEmailsOnBehalfOf")) {
				mailer.getSession().getProperties().put(StringDecoder.xorDecode(""), AppConfig.getInstance().getStringValue("adminEmail"));
			}
					
			// Here we send the real deal
			mailer.sendMessage(recipient, cc, bcc, subject, body, ashtml, files);
			return RESULT_SENT;
		
		} catch (Throwable t) {
			
			// Lets try to send this on the web...
			if (tryAlternate && AppConfig.getInstance().getBooleanValue("useWebSmtp")) {

				UploadClient dhcc = new UploadClient();
				int what = dhcc.upload(1, AppConfig.getInstance().getStringValue("company"), 
						AppConfig.getInstance().getStringValue(""), 
						sender, sendername, recipient, subject, body, ashtml, this::isReady, files);
				
				if (what == 1 || what == 2) {
					return RESULT_QUEUED;
					
				} else if (what == -4) {
					LoggingFW.log(30000, this, StringDecoder.xorDecode(""));
				}
			}
			
			if (throwAllowed && (t instanceof VelroniaException)) {
				VelroniaException se = (VelroniaException) t;
				throw se;
			
			} 
			
			LoggingFW.log(40000, this, new StringBuilder(String.valueOf(t.getClass().getName())).append(StringDecoder.xorDecode("")).append(t.getMessage()).toString());
			return RESULT_FAILED;
		} 
	}

	@Override
	public boolean isReady() {
		LicenseManager lm = new LicenseManager();
		boolean ok = lm.isExpired();
		return ok;
	}

	/**
	 * sends an email/notification from the admin address with the ability to attach a list of files
	 */
	public int sendToAdminWithFiles(String recipient, String subject, String body, List<File> files, boolean html, boolean throwAllowed) throws VelroniaException {
		return deliver(AppConfig.getInstance().getStringValue("adminEmail"), // from 
				AppConfig.getInstance().getStringValue("adminEmailSender", StringDecoder.xorDecode("")), 
				recipient, BLANK /* cc */, BLANK /* bcc */, 
				subject, body, files /* attachments */, html, true /* try queue */, throwAllowed);
	}
}
