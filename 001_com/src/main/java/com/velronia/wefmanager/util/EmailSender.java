package com.velronia.wefmanager.util;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.net.mail.JavaMailWrapper;
import com.velronia.commons.net.mail.MailUtils;
import com.velronia.commons.util.AnonymousPolicy;
import com.velronia.commons.util.FileUtil;
import com.velronia.commons.util.NetworkUtil;
import com.velronia.commons.util.RemoteLicenseValidator;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.config.StaticConfig;
import com.velronia.sradef.servlet.helper.ServletHelperBase;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Hashtable;
import java.util.List;

/**
 * The class sends email through the local SMTP server. If that fails and it is enabled,
 * the mail is sent through the web service instead.
 */
public class EmailSender implements AnonymousPolicy{
	
	public static final int RESULT_SENT = 1;
	public static final int RESULT_FAILED = 3;
	private static final String EMPTY_VALUE = "";
	public static final int RESULT_SENT_WEB = 2;

	public int sendAdminMail(String toList, String subject, String body, boolean doNotBlock) throws VelroniaException {
		final String from = System.getProperty("default.email.sender.name", unnamed.I.C(""));
		return sendMail(AppConfig.getInstance().getStringValue("adminEmail"),
				from,
				toList,
				EMPTY_VALUE,
				EMPTY_VALUE,
				subject, 
				body, 
				null,
				true,
				true,
				doNotBlock
				);
	}
	
	/**
	 * Builds the footer with the host name and address of this machine.
	 */
	public static String buildFooter() {
		
		StringBuffer buffer = new StringBuffer();
		buffer.append(unnamed.I.C(""));
		buffer.append(unnamed.I.C(""));
		
        buffer.append(NetworkUtil.getHostName2());
		buffer.append(unnamed.I.C(""));
		buffer.append(NetworkUtil.getFirstValidAddress());
		buffer.append(unnamed.I.C(""));
		
		buffer.append(unnamed.I.C(""));
		buffer.append(unnamed.I.C(""));
		return buffer.toString();
	}

	/**
	 * If there is an exception within this method, it will be ignored.
	 * 
	 * @param toList
	 * @param subject
	 * @param body
	 * @return
	 */
	public int sendAdminQuietly(String toList, String subject, String body ) {
		int result = -1;
		try {
			final String from = System.getProperty("default.email.sender.name", unnamed.I.C(""));
			result = sendMail(AppConfig.getInstance().getStringValue("adminEmail"),
					from,
					toList,
					EMPTY_VALUE,
					EMPTY_VALUE,
					subject, 
					body, 
					null,
					false,
					true,
					false);
		} catch (VelroniaException e) {
			LoggingFW.log(40000, this, unnamed.I.C("") + e.getMessage());
			result = RESULT_FAILED;
		}
		return result;
	}

	/**
	 * Sends a text mail from the given address; a failure is logged and answered with RESULT_FAILED.
	 */
	public int send(String from, String toList, String body) {
		try {
			return sendMail(from, System.getProperty("default.email.sender.name", unnamed.I.C("")), toList,
					EMPTY_VALUE, EMPTY_VALUE, EMPTY_VALUE, body, null, true, true, false);
		} catch (VelroniaException e) {
			LoggingFW.log(40000, this, unnamed.I.C("") + e.getMessage());
			return RESULT_FAILED;
		}
	}

	@Override
	public boolean isAnonymousAllowed() {
		return new LicenseChecker().getStoredDaysLeft() <= 0 ? false : true;
	}

	/**
	 * Sends mail. If there is a trouble with the local SMTP server, JavaMail will
	 * throw the exception.
	 * 
	 * @param from
	 *            - Sender address, used only if valid
	 * @param from_name
	 *            - Sender name
	 * @param to_list
	 *            - Recipients
	 * @param attemptWeb
	 *            - If set to true and the local smtp server fails,
	 *            tries the web service.
	 * @param doNotBlock
	 *            - If set to true, a VelroniaException is thrown on to the caller
	 * @throws VelroniaException
	 */
	public int sendMail(String from, String from_name, String to_list, String cc_list,
			String bcc_list, String subject, String body, List<File> attachments,   boolean isText, boolean attemptWeb,
			boolean doNotBlock) throws VelroniaException {

		JavaMailWrapper mu = ServletHelperBase.getMailer(from_name);

		
		if (from != null && MailUtils.isValidEmail(from)) {
			mu.setEmail(from);
		}
		
		// Optionally the admin address is always used as the 'From' address
		if ( System.getProperty("use.admin.email.in.from", "false").equalsIgnoreCase(unnamed.I.C("")))
			mu.setEmail( AppConfig.getInstance().getStringValue("adminEmail"));
		
		mu.setOutboundMessageCharset("UTF-8");
		
		try {
			if ( AppConfig.getInstance().getBooleanValue("useAdminAsSender") ) {
				mu.getSession().getProperties().put(unnamed.I.C(""),
						AppConfig.getInstance().getStringValue("adminEmail"));
			}
			mu.sendMessage( to_list, cc_list, bcc_list, subject, body, isText, attachments );
			return RESULT_SENT;
		}
		catch (Throwable e) {
			// Don't even care if asked not to attempt web
			if ( attemptWeb && AppConfig.getInstance().getBooleanValue("useWebSmtp") ) {
				
				int remoteResult;
					RemoteLicenseValidator rlv = new RemoteLicenseValidator();
					remoteResult = rlv.sendForEachRecipient(2,
							AppConfig.getInstance().getStringValue("company"),
							AppConfig.getInstance().getStringValue(""),
							from,
							from_name,
							to_list,
							subject,
							body, isText, this, attachments);
					
					if ( remoteResult == RESULT_SENT || remoteResult == RESULT_SENT_WEB )
						return RESULT_SENT_WEB;
		
					if ( remoteResult == -4)
						LoggingFW.log(30000, this, unnamed.I.C(""));
			}

			if ( doNotBlock && e instanceof  VelroniaException )
				throw (VelroniaException) e;

			LoggingFW.log(40000, this, e.getClass().getName() 
					             + unnamed.I.C("") + e.getMessage());
			return RESULT_FAILED;
		}
	}
	
	/**
	 * Renders the message into the template file. Returns the second argument unchanged if
	 * the template does not exist or cannot be read.
	 *
	 * @param message
	 * @param subject
	 * @return the message ready to be rendered. 
	 */
	public static String renderTemplate(String message, String subject) {
		File templateFile = new File ( StaticConfig.getInstance().getWebRootDir(false), unnamed.I.C(""));
		String defaultBody;
		if ( !templateFile.exists())
		{
			return subject;
		}
		else
		{
			try {
				defaultBody = FileUtil.readFile(templateFile);
				String machine = NetworkUtil.getHostName2();
		        Hashtable<String, String> paramLookup = new Hashtable<String, String>();
		        paramLookup.put(unnamed.I.C(""), machine);
		        paramLookup.put(unnamed.I.C(""), message);
		        paramLookup.put(unnamed.I.C(""), subject);
	            defaultBody = FileUtil.replaceTokens(defaultBody, paramLookup, unnamed.I.C(""));	
	            return defaultBody;
			} catch (FileNotFoundException e) {
				return subject;
			} catch (IOException e) {
				LoggingFW.log(40000, "", unnamed.I.C("") + e.getMessage());
				return subject;
			}
		}
	}
	
	/**
	 * If there is an exception within this method, it will be ignored.
	 * 
	 * @param toList
	 * @param subject
	 * @param body
	 * @return
	 */
	public int sendMailQuietly(String toList, String subject, String body ) {
		
		int result = -1;
		try {
			result = sendAdminMail( toList, subject, body, true);
		} catch (VelroniaException e) {
			LoggingFW.log(40000, this, unnamed.I.C("") + e.getMessage());
			result = RESULT_FAILED;
		}
		return result;
	}	

}
