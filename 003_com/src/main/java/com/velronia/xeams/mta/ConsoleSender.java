/*
 * Command-line mail sender. The constructor reads flag/value pairs into fields and attaches a
 * console appender to the SMTP_OUTBOUND_CONVERSATION log4j logger. send() then checks the fields
 * and delivers one message. When useJavaMail is false, it builds a MIME message, turns it into
 * bytes and hands it to MailSender.sendViaHeaderRoute. Otherwise it configures a MailSender
 * instance and calls sendEmail. send() reads only fields set during construction, so construction
 * must come first.
 */
package com.velronia.xeams.mta;

import app.support.FileUtils;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.net.mail.MailMessage;
import com.velronia.commons.net.mail.MailSender;
import com.velronia.commons.util.logging.LoggingFW;

import javax.mail.internet.MimeMessage;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;

public final class ConsoleSender {
	
	/**
	 * Prints each log event to standard output, stamped with the current time rather than the
	 * event's own timestamp. It formats the message itself, so it needs no layout, and it holds
	 * nothing to release on close.
	 */
	final class ConsoleLogAppender extends org.apache.log4j.AppenderSkeleton {
		
		@Override
		final public void close() {
		}

		@Override
		final public boolean requiresLayout() {
			return false;
		}

		@Override
		final protected void append(LoggingEvent event) {
			System.out.println(FileUtils.formatDateTime(System.currentTimeMillis()) + " - " + event.getMessage().toString());
		}
	}

	private String smtpServer;
	private String smtpUser = "";
	private String smtpPassword = "";

	private boolean useJavaMail = true;
	/**
	 * The defaults embed the milliseconds at construction, so repeated test runs without -subject
	 * or -body produce distinguishable messages.
	 */
	private String subject = "Testing " + System.currentTimeMillis();
	private String body = "Email body at " + System.currentTimeMillis();
	private String recipient;
	private String sender;

	private String senderName;
	private boolean showHelp = false;

	public ConsoleSender(final String[] argu) {

		// Each recognised flag consumes the next argument through ++i, so its value is skipped by
		// the loop. Flags match ignoring case, and unknown tokens such as -console are ignored. A
		// value flag given as the last argument makes argu[++i] throw
		// ArrayIndexOutOfBoundsException, which EmailSender.main catches and turns into exit
		// status 1.
		for (int i = 0; i < argu.length; i++) {
			if (argu[i].equalsIgnoreCase("-srv")) {
				smtpServer = argu[++i];
			} else if (argu[i].equalsIgnoreCase("-suid")) {
				smtpUser = argu[++i];
			} else if (argu[i].equalsIgnoreCase("-spwd")) {
				smtpPassword = argu[++i];
			} else if (argu[i].equalsIgnoreCase("-ssl")) {
				argu[++i].equalsIgnoreCase("true"); // the value is not used
			} else if (argu[i].equalsIgnoreCase("-subject")) {
				subject = argu[++i];
			} else if (argu[i].equalsIgnoreCase("-body")) {
				body = argu[++i];
			} else if (argu[i].equalsIgnoreCase("-recipient")) {
				recipient = argu[++i];
			} else if (argu[i].equalsIgnoreCase("-sender")) {
				sender = argu[++i];
			} else if (argu[i].equalsIgnoreCase("-senderName")) {
				senderName = argu[++i];
			} else if (argu[i].equalsIgnoreCase("-useJM")) {
				useJavaMail = argu[++i].equalsIgnoreCase("true");
			} else if (argu[i].equalsIgnoreCase("-help")) {
				showHelp = true;
			}
		}

		// Configure log4j for console logging
		LoggingFW.log(10000, this, "Adding new logger");
		Logger l = Logger.getLogger("SMTP_OUTBOUND_CONVERSATION");
		l.setLevel(Level.DEBUG);
		l.addAppender(new ConsoleLogAppender());
		// With additivity off, these events reach only the console appender and not parent or root
		// appenders. Each construction adds one more appender to the same named logger.
		l.setAdditivity(false);
	}

	public final void send() {
		
		// -help takes precedence over every other flag. After it, a server and a recipient are
		// both required, and a missing one prints usage without sending.
		if (showHelp) {
			printUsage();
			return;
		}

		if (smtpServer == null || smtpServer.isEmpty()) {
			System.out.println("SMTP server is missing. Cannot continue.");
			printUsage();
			return;
		}

		if (recipient == null || recipient.isEmpty()) {
			System.out.println("Recipient is missing. Cannot continue.");
			printUsage();
			return;
		}

		if (!useJavaMail) {
			try {
				
				// The message is built, serialized and wrapped as a MailMessage. The header-route
				// sender receives the SMTP credentials separately rather than through a configured
				// client.
				MimeMessage m = MailSender.buildMessageWithFailover("", body,
						subject, recipient, "", "", senderName, sender, false, false, false, null);

				String uid = smtpUser;
				String pwd = smtpPassword;

				byte[] bytes = MailSender.toByteArray(m);
				MailMessage mesg = new MailMessage(bytes);

				if (smtpServer == null || smtpServer.trim().length() == 0) {
					MailSender.sendViaHeaderRoute(null, mesg, recipient, sender, uid, pwd);
				} else {
					MailSender.sendViaHeaderRoute(smtpServer, mesg, recipient, sender, uid, pwd);
				}
				System.out.println("Email Sent Successfully");
			} catch (VelroniaException e) {
				e.printStackTrace();
			}
			return;
		}
		
		// Authentication is switched on only for a non-empty user id. For example, -suid x enables
		// it, while omitting -suid leaves smtpUser as "" and authentication off.
		MailSender mail = new MailSender(smtpServer, smtpUser, smtpPassword, smtpUser != null && smtpUser.length() > 0, 1);
		mail.setPersonalName(senderName);
		mail.setFromAddress(sender);
		mail.disableBypassHeader(false);

		try {
			mail.sendEmail(recipient, "", "", subject, body, false);
			System.out.println("Email Sent Successfully");
		} catch (VelroniaException e) {
			e.printStackTrace();
		}
	}

	private static void printUsage() {
		System.out.println("java -jar EmailSender <Options>");
		System.out.println();
		System.out.println("OPTIONS:");
		System.out.println("--------");
		System.out.println("\t" + "-srv" + "\t" + "SMTP Server");
		System.out.println("\t" + "-suid" + "\t" + "SMTP User ID");
		System.out.println("\t" + "-spwd" + "\t" + "SMTP User Password");
		System.out.println("\t" + "-ssl" + "\t" + "(true|false) If true, STARTTLS is used. true by default.");
		System.out.println("\t" + "-subject" + "\t" + "Email Subject");
		System.out.println("\t" + "-body" + "\t" + "Email Body");
		System.out.println("\t" + "-recipient" + "\t" + "Email Recipient");
		System.out.println("\t" + "-sender" + "\t" + "Sender's Email");
		System.out.println("\t" + "-senderName" + "\t" + "Sender Name");
		System.out.println("\t" + "-srv" + "\t" + "SMTP Server");
		System.out.println("\t" + "-useJM" + "\t" + "(true|false) Default is true. When false, manual method is used with logging");

	}
}
