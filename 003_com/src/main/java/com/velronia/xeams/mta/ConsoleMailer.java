/*
 * Command-line tool that sends one test email. The constructor parses flag/value pairs into fields
 * and routes the SMTP_OUTBOUND_CONVERSATION log4j logger to the console; send() then validates
 * those fields and delivers the message. The -useJM flag picks one of two delivery paths: a
 * MailSender instance configured from the fields, or a MIME message serialized to bytes and passed
 * to MailSender.sendViaHeaderRoute. Either path prints a failure as a stack trace instead of
 * throwing it.
 */
package com.velronia.xeams.mta;

import app.support.FileUtils;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.net.mail.MailSender;
import com.velronia.commons.net.mail.MailMessage;
import com.velronia.commons.util.logging.LoggingFW;

import javax.mail.internet.MimeMessage;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;

public final class	ConsoleMailer {
	
	private String smtpServer;
	private String smtpUser  = "";
	private String smtpPassword = "";
	private boolean useJavaMail = true;

	/**
	 * These defaults are stamped with the construction time in milliseconds, so separate runs
	 * produce distinguishable subjects and bodies unless -subject or -body is given.
	 */
	private String subject = "Testing " + System.currentTimeMillis();
	private String body = "Email body at " + System.currentTimeMillis();
	private String recipient;
	private String sender;
	private String senderName;
	private boolean showHelp = false;

	/**
	 * Flags match case-insensitively, and an unrecognized argument is skipped. Each value flag
	 * takes the next argument by advancing i, so a value flag given last throws
	 * ArrayIndexOutOfBoundsException. A repeated flag keeps its last value.
	 */
	public ConsoleMailer(String[] args) {
		for (int i = 0; i < args.length; i++) {
			if (args[i].equalsIgnoreCase("-srv")) {
				smtpServer = args[++i];
				
			} else if (args[i].equalsIgnoreCase("-suid")) {
				smtpUser = args[++i];
				
			} else if (args[i].equalsIgnoreCase("-spwd")) {
				smtpPassword = args[++i];
				
			} else if (args[i].equalsIgnoreCase("-ssl")) {
				// the value is consumed but not used
				args[++i].equalsIgnoreCase("true");
			} else if (args[i].equalsIgnoreCase("-subject")) {
				subject = args[++i];
				
			} else if (args[i].equalsIgnoreCase("-body")) {
				body = args[++i];
				
			} else if (args[i].equalsIgnoreCase("-recipient")) {
				recipient = args[++i];
				
			} else if (args[i].equalsIgnoreCase("-sender")) {
				sender = args[++i];
				
			} else if (args[i].equalsIgnoreCase("-senderName")) {
				senderName = args[++i];
				
			} else if (args[i].equalsIgnoreCase("-useJM")) {
				// Any value other than "true" (in any case) selects the raw byte path in send().
				useJavaMail = args[++i].equalsIgnoreCase("true");

			} else if (args[i].equalsIgnoreCase("-help")) {
				showHelp = true;
			}
		}
		
		final ConsoleMailer mailer = this;
		
		LoggingFW.log(10000, mailer, "Adding new logger");
		// With additivity off, these events stay out of parent appenders and appear only through
		// ConsoleLogAppender. Each new instance adds another appender to this same named logger,
		// so a second instance would print every line twice.
		Logger logger1 = Logger.getLogger("SMTP_OUTBOUND_CONVERSATION");
		logger1.setLevel(Level.DEBUG);
		logger1.addAppender(new ConsoleLogAppender());
		logger1.setAdditivity(false);
	}
	
	public final void send() {
		
		final ConsoleMailer mailer = this;

		// Help takes priority, so when -help is present no validation or sending happens.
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
				// Empty strings fill the unset arguments. The message is serialized to bytes and
				// wrapped again because sendViaHeaderRoute takes a MailMessage.
				final MimeMessage mail = MailSender.buildMessageWithFailover("", mailer.body, mailer.subject, mailer.recipient,
    					"", "", mailer.senderName, mailer.sender, false, false, false, null) ;

				String username = smtpUser;
				String password = smtpPassword;
				byte[] mailInBinary = MailSender.toByteArray(mail);
				MailMessage raw = new MailMessage(mailInBinary);
				
				// The isEmpty check above has already passed at this point, so the null branch
				// runs only for a whitespace-only server such as " ".
				if (smtpServer == null || smtpServer.trim().length() == 0) {
					MailSender.sendViaHeaderRoute(null, raw, recipient, sender, username, password);
				} else {
					MailSender.sendViaHeaderRoute(smtpServer, raw, recipient, sender, username, password);
				}
				
				System.out.println("Email Sent Successfully");
				
			} catch (VelroniaException es) {
				es.printStackTrace();
			}
			
		} else {
			// Authentication is requested only when a non-empty user ID was given.
			MailSender mSender = new MailSender(mailer.smtpServer, 
					mailer.smtpUser, 
					mailer.smtpPassword, 
					mailer.smtpUser != null && mailer.smtpUser.length() > 0,
					1);
			mSender.setPersonalName(mailer.senderName);
			mSender.setFromAddress(mailer.sender);
			mSender.disableBypassHeader(false);
			
			try {
				mSender.sendEmail(mailer.recipient, "", "", mailer.subject, mailer.body, false);
				System.out.println("Email Sent Successfully");
			} catch (VelroniaException es) {
				es.printStackTrace();
			}
		}
	}
	

	/**
	 * Prints the command line usage.
	 */
	private static void printUsage() {
		System.out.println("java -jar EmailSender <Options>");
		System.out.println();
		System.out.println("OPTIONS:");
		System.out.println("--------");
		System.out.println("\t-srv\tSMTP Server");
		System.out.println("\t-suid\tSMTP User ID");
		System.out.println("\t-spwd\tSMTP User Password");
		System.out.println("\t-ssl\t(true|false) If true, STARTTLS is used. true by default.");
		System.out.println("\t-subject\tEmail Subject");
		System.out.println("\t-body\tEmail Body");
		System.out.println("\t-recipient\tEmail Recipient");
		System.out.println("\t-sender\tSender's Email");
		System.out.println("\t-senderName\tSender Name");
		System.out.println("\t-srv\tSMTP Server");
		System.out.println("\t-useJM\t(true|false) Default is true. When false, manual method is used with logging");
	}
	

	/**
	 * Writes each event as the current time formatted by FileUtils followed by the message text.
	 * requiresLayout returns false because append builds its own line and never uses a layout.
	 */
	final class	ConsoleLogAppender		extends AppenderSkeleton	{

		@Override
		protected final void append(LoggingEvent event) {
			System.out.println(FileUtils.formatDateTime(System.currentTimeMillis())  + " - " + event.getMessage().toString());
		}

		@Override
		public final void close() {
		}

		@Override
		public final boolean requiresLayout() {
			return false;
		}
	}
	
}
