package com.velronia.smtpgateway.queue;

import com.velronia.commons.net.mail.RawMessage;
import com.velronia.commons.net.mail.SmtpMailer;
import com.velronia.commons.util.DelimitedList;
import com.velronia.commons.util.UniqueIdGenerator;
import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.net.smtp.relay.SmartHost;
import com.velronia.commons.util.net.smtp.relay.SmartHostRegistry;
import com.velronia.commons.util.net.smtp.relay.SmtpCallback;
import com.velronia.commons.util.net.smtp.relay.SmtpLogBroadcaster;
import com.velronia.commons.util.net.smtp.relay.SmtpLogListener;
import com.velronia.commons.util.net.smtp.relay.SmtpServer;
import com.velronia.smtpgateway.support.UserManager;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.config.StaticConfig;

import java.io.File;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Date;
import java.util.List;

import javax.mail.internet.MailDateFormat;

/**
 * Main routing engine...
 *
 */
public final class SmtpGatewayHandler implements SmtpLogListener, SmtpCallback {
	private SmtpServer smtpServer;
	private int acceptedCount = 0;
	private int rejectedCount = 0;
	private static SmtpGatewayHandler instance = null;	
	static {
		try {
			localHostName = InetAddress.getLocalHost().getHostName();
			startTime = System.currentTimeMillis();
		} catch (UnknownHostException e) {
			localHostName = "localhost";
			startTime = System.currentTimeMillis();
		}
	}
	private static String localHostName;
	private static long startTime;
	
	/**
	 * Constructor
	 */
	private SmtpGatewayHandler() {
		SmtpLogBroadcaster.getInstance().addListener(this);
	}

	/**
	 * Implements the callback used when a client is trying to authenticate before sending emails.
	 * @see SmtpCallback#authenticate(java.lang.String, java.lang.String)
	 */
	public final boolean authenticate(String username, String password) {
		return UserManager.getInstance().authenticate(username, password);
	}


	/**
	 * Implements the method in the SmtpCallback interface
	 * @see com.velronia.commons.util.net.smtp.relay.SmtpCallback#reportError(java.lang.String)
	 */
	public final void reportError(String error) {
		LoggingFW.log(40000, "SMTP_ERROR", error);
	}


	/**
	 * Returns the count of accepted messages
	 * @return Accepted messages count
	 */
	public final int getAcceptedCount() {
		return acceptedCount;
	}


	/**
	 * Returns the singleton instance of this class
	 * @return Instance of this class
	 */
	public static SmtpGatewayHandler getInstance() {
		if (instance == null) {
			instance = new SmtpGatewayHandler();
		}
		return instance;
	}


	/**
	 * Returns the count of rejected messages
	 * @return Rejected message count
	 */
	public final int getRejectedCount() {
		return rejectedCount;
	}


	/**
	 * Returns the time when this server was started.
	 * @return Server start time
	 */
	public static long getStartTime() {
		return startTime;
	}


	/**
	 * Returns server status: 1 if the SMTP server is running, 0 otherwise.
	 * @return Server status
	 */
	public final int getServerStatus() {
		if (smtpServer.getStatus() == 1) {
			return 1;
		} else {
			return 0;
		}
	}

	/**
	 * @see SmtpCallback#sendMessage(String, String, String, List, byte[])
	 */
	public final String sendMessage(String domain, String ipAddress, String mailFrom, List to, byte[] msg) {
		String hdr = null;
		RawMessage rm = new RawMessage(msg);
		hdr = rm.getHeaderBlock();

		
		if (hdr == null || hdr.trim().length() == 0) {
			LoggingFW.log(20000, this, "Received a blank message from " + ipAddress);
			return null;
		}
		
		boolean ndr = false;
		if (mailFrom == null || mailFrom.trim().length() == 0) {
			ndr = true;      // No sender: this is a non-delivery report (NDR)
		}
		String senderIpAddress = ipAddress;
		String received = null;
	    MailDateFormat mailDateFormat = new MailDateFormat();
	    String date = mailDateFormat.format(new Date(System.currentTimeMillis()));  // Now as date using RFC 822 format                           
	    
		String tmpStr = "";
		if (ndr) {
			tmpStr += "X-SMNDR: true\r\n";
		}
		
		
		received = "Received: from [(" + senderIpAddress + ")] by " + localHostName + " with Relaypoint Mail Relay; " + date + "\r\n";
		received += "X-SM_GatewayIP" + ": " + senderIpAddress + "\r\n";
		received += "X-SM_RECEIVED_ON" + ": " + date + "\r\n";
		received += tmpStr;
		
		// ...and the original header block after that
		received += hdr;
		
		// If we use a smart host, we need to prepend its header to this message.
		// Check if there is a | sign in the first argument, if yes, then we have a smart host supplied.
		if (domain != null && domain.indexOf('|') > 0) {
			DelimitedList dl = new DelimitedList(domain, "|");
			SmartHost smartHost = SmartHostRegistry.getInstance().findHost(dl.getToken(1));
			if (smartHost == null &&  AppConfig.getInstance().getBooleanValue("")) {
				smartHost = SmartHostRegistry.getInstance().findHost("default");
			}
			if (smartHost != null) {
				received = smartHost.toMailConfig().toHeaderLine() + "\r\n" + received;
			}
		} else {
			if (AppConfig.getInstance().getBooleanValue("enableSmartHost")) {
				SmartHost smartHost = SmartHostRegistry.getInstance().findHost("default");
				if (smartHost != null) {
					received = smartHost.toMailConfig().toHeaderLine() + "\r\n" + received;
				}
			}
		}
			
		
		// Insert the Received header...
		rm.replaceHeaders(received);
		
		// Save a copy of all the incoming messages if instructed to do so...
		if (AppConfig.getInstance().getBooleanValue("saveAllEmails")) {
			String messagesDir = StaticConfig.getInstance().getDataFolder() + "messages/";
			File folder = new File(messagesDir);
			if (!folder.exists()) {
				folder.mkdirs();
			}
			String s = TGlob.calculateDateString() + "_" + UniqueIdGenerator.getInstance().getNextId("allMessages");
			s = messagesDir + s + ".eml";
			TGlob.saveBytesToFile(s, rm.getBody());
		}
		for (int i = 0; i < to.size(); i++) {
			String mailTo = (String) to.get(i);
			OutboundMailQueue.getInstance().pushInQueue(rm, mailTo);
		}
		
		return null; // Return null now as there is no error.
	}
	

	
	/**
	 * Required by the {@link SmtpCallback} interface. Returns null if the user is authenticated or the IP address
	 * or domain in the mail from is allowed to relay via us; otherwise returns an error message.
	 * @see SmtpCallback#fetchAuthToken(java.lang.String, java.lang.String, java.lang.String)
	 */
	public final String fetchAuthToken(String userName, String ipAddress, String mailFrom) {
		if (userName != null) {
			LoggingFW.log(10000, this, "Message from " + ipAddress + " is accepted. User is authenticated.");
			acceptedCount++;
			return null;
		}
		
		// User is not authenticated; so deny relaying except in case of open relay, trusted IP address or allowed domain
		if (RelayConfig.getInstance().isOpenRelay() || RelayConfig.getInstance().isIpAllowed(ipAddress) || RelayConfig.getInstance().isDomainAllowed(SmtpMailer.getDomain(mailFrom))) {
			LoggingFW.log(10000, this, "Message from " + ipAddress + " is accepted.");
			acceptedCount++;
			return null;
		}

		rejectedCount++;
		LoggingFW.log(10000, this, "Message from " + ipAddress + " is rejected.");
		return "Relaying denied";
	}
	
	/**
	 * Implements the corresponding callback for the listener interface
	 * @see com.velronia.commons.util.net.smtp.relay.SmtpLogListener#onInfo(java.lang.String)
	 */
	public final void onInfo(String s) {
		LoggingFW.log(10000, "IN_BOUND_SMTP", s);
	}

	
	/**
	 * Implements the corresponding callback for the listener interface
	 * @see com.velronia.commons.util.net.smtp.relay.SmtpLogListener#onError(java.lang.String)
	 */
	public final void onError(String s) {
		LoggingFW.log(10000, "IN_BOUND_SMTP", s);		
	}
	
	
	/**
	 * Starts the SMTP server
	 */
	public final void startServer() {
		smtpServer = new SmtpServer();
		smtpServer.start(AppConfig.getInstance().getLongValue("smtpPort", 25), AppConfig.getInstance().getStringValue("smtpBindingIP", ""), this);
	}
}
