package com.velronia.smtpgateway.smtp;

import com.velronia.commons.net.mail.JavaMailWrapper;
import com.velronia.commons.net.mail.RawMessage;
import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.UniqueIdGenerator;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.net.smtp.server.SmtpListenerPool;
import com.velronia.commons.util.net.smtp.server.SmtpServer;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.config.StaticConfig;
import com.velronia.smtpgateway.config.UserMapping;

import java.io.File;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Date;
import java.util.List;

import javax.mail.internet.MailDateFormat;

public final class SmtpListener {

	private SmtpServer server;
	private int acceptedCount 		= 0;
	private int rejectedCount 		= 0;
	private static SmtpListener instance 		= null;
	private static String hostName;
	private static long startTime;

	static {
		try {
			hostName = InetAddress.getLocalHost().getHostName();
			startTime = System.currentTimeMillis();
		} catch (UnknownHostException e){
			hostName = "localhost";
		}
	}

	/**
	 * Constructor - declared private to enforce singleton property 
	 */
	private SmtpListener() {
		SmtpListenerPool.getInstance().setSmtpListener (this);
	}

	/**
	 * Check the user name and password against the user mapping.
	 * @param userName is the user name 
	 * @param password is the the password
	 * @return true, if the user name and password is verified; false, otherwise.
	 */
	public final boolean checkCredentials(String userName, String password) {
		return UserMapping.getInstance().checkPassword (userName, password);
	}

	/**
	 * Log the error
	 * @param log is the string that is logged
	 */
	public final void logError (String log) {
		LoggingFW.log(40000, "SMTP_ERROR", log);
	}

	public final int getAcceptedCount () { return this.acceptedCount; }

	/**
	 * return the SmtpListener instance
	 */
	public static SmtpListener getInstance () {
		if (instance == null) {
			instance = new SmtpListener();
		}
		return instance;
	}

	public final int getRejectedCount () { return this.rejectedCount; }

	public static long getStartTime () { return startTime; }


	/**
	 * check if the SMTP server is running
	 * @return	a logical 0 (zero) if the server is not running; a logical 1 (one), if it is running.
	 */
	public final int getServerStatus () {
		// --- A status of 1 means the server is running
		if (server.getState() == 1) {
			return 1;
		} else {
			return 0;
		}
	}


	/**
	 * This function is called by the SMTP server to tell us that email was delivered
	 * @param from is the address of the sending client.
	 * @param userName is the user name.
	 * @param recipients is list of email destinations
	 * @param rawMsg is the email in raw byte form.
	 * @return always null.
	 */
	public final String deliverMessage (String from, String userName, List recipients, byte[] rawMsg ){

		RawMessage rawMessage;
		String msg;
		rawMessage = new RawMessage (rawMsg);
		msg = rawMessage.getHeaderText();

		if (msg.trim().length()==0) {
			LoggingFW.log (20000, this, "Received a blank message from " + from);
			return null;
		}
		MailDateFormat mdf = new MailDateFormat();

		// --- A blank user id marks the message with the X-SMNDR header
		boolean isUserBlank = userName==null || userName.trim().length() == 0;

		String receivedOn = mdf.format (new Date(System.currentTimeMillis()));

		String userIdAbsent = "";

		if (isUserBlank == true) {
			userIdAbsent = "X-SMNDR: true\r\n";
		}

		StringBuffer header = new StringBuffer();
		
		header.append ("Received: from [(" + from + ")] by " + hostName + " with Sample Mail Gateway; " 
				+ receivedOn + "\r\n"
				+ "X-SM_GatewayIP" + ": " + from + "\r\n"
				+ "X-SM_RECEIVED_ON" + ": " + receivedOn + "\r\n"
				+ userIdAbsent );
		
		header.append (msg);

		rawMessage.insertHeader (header.toString());

		// --- Save a copy of the message to a file, if configured
		if (AppConfig.getInstance().getBooleanValue("saveAllEmails") == true) {
			String folderPath = StaticConfig.getInstance().getDataFolder() + "messages/";
			File messageStore = new File (folderPath);
			if (messageStore.exists()==false) {
				messageStore.mkdirs();
			}
			String path = folderPath + TGlob.calculateDateString() + "_" + UniqueIdGenerator.getInstance().getNextId("allMessages") + ".eml";
			TGlob.saveBytesToFile (path, rawMessage.getBytes());
		}

		// --- Queue the message for each recipient
		for (int i=0; i<recipients.size(); i++) {

			String recipient = (String) recipients.get(i);
			QueueManager.getInstance().putMessage (rawMessage, recipient);
		}


		return null;
	}

	/**
	 * Check whether the specified client is allowed to relay outbound message.
	 * @param userName is the address of the sending client.
	 * @param sentFrom is the value of the @MAIL FROM:(senders address)
	 * @return Null  if the client is allowed to relay; returns an error message, otherwise.
	 */
	public final String checkRelayPermission (String userName, String sentFrom) {

		if (RelayConfig.getInstance().isOpenRelay() == false) {

			// --- Check if the ip address or the sender's domain is allowed to relay
			if (	(RelayConfig.getInstance().isAllowedIp(userName) == false) &&
					(RelayConfig.getInstance().isAllowedDomain (JavaMailWrapper.extractDomain(sentFrom)) == false)) {
				rejectedCount++;
				LoggingFW.log (10000, this, "Message from " + userName + " is rejected.");
				return "Relaying denied";
			}
		}

		LoggingFW.log (10000, this, "Message from " + userName + " is accepted.");
		acceptedCount++;
		return null;		// --- Request for mail accepted
	}

	/**
	 * Log inbound event
	 * @param log is the string that is logged
	 */
	public final void logInbound (String log) {
		LoggingFW.log (10000, "IN_BOUND_SMTP", log);
	}

	/**
	 * Log inbound event
	 * @param log is the string that is logged
	 */
	public final void logInboundEvent (String log) {
		LoggingFW.log (10000, "IN_BOUND_SMTP", log);
	}

	/**
	 * This function is called by config manager to start SMTP server
	 */
	public final void start() {
		this.server = new SmtpServer ();
		String ip = AppConfig.getInstance().getStringValue ("smtpBindingIP", "");
		this.server.startOnAddress (
				(int) AppConfig.getInstance().getLongValue ("smtpPort", 25), 
				ip.trim().length() == 0 ? null : ip, SmtpListenerPool.getInstance());
		
	}

}
