/*
 * Delivers one message to one recipient over SMTP, using the connection state inherited from
 * SmtpConnection (replyCode, outputStream, logId). sendMail gets MX records from DNSLookup and
 * hands each host string to deliverToHost in turn. deliverToHost runs connect, greeting check,
 * HELO, MAIL FROM, RCPT TO, DATA and QUIT, then closes. A JavaMailWrapperSendException of severity
 * 2 makes sendMail move to the next host, and any other severity stops the loop.
 */
package com.velronia.commons.util.net.smtp;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.net.mail.JavaMailWrapperSendException;
import com.velronia.commons.net.mail.RawMessage;
import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.TokenHolder;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.net.DNSLookup;
import com.velronia.commons.util.net.MxRecord;
import com.velronia.commons.util.net.io.DataWriter;

import java.io.IOException;
import java.io.LineNumberReader;
import java.io.StringReader;
import java.net.InetAddress;
import java.util.List;

import lombok.SneakyThrows;

public final class SmtpSender extends SmtpConnection {

	/**
	 * Write to log file the following:
	 * <pre>
	 * [{sessionId}] {server},{recipient},{sender},{size},[Failure reason: text],{subject line}
	 * </pre>
	 */
	private void auditFailure (String server, RawMessage message, String recipient, String sender, String reason) {
		if (LoggingFW.isDebugEnabled ("SMTP_SUCCESS_AUDIT_TRAIL")) {
			String subject = null;
			subject = getHeaderLine ("subject", message.getHeaderText ());
			// logId is right-padded to 10 characters, and the size is the byte length of the whole
			// raw message.
			LoggingFW.log (10000, "SMTP_FAILURE_AUDIT_TRAIL",
				"[" + TGlob.padStringR ("" + logId, 10, ' ') + "] " + server + "," + recipient + "," + sender + ","
				+ message.getBytes ().length + "," + "[Failure reason: " + reason + "]" + "," + subject);
		}
	}

	/**
	 * Write to log file the following:
	 * <pre>
	 * [{sessionId}] {server},{recipient},{sender},{size},{subject line}
	 * </pre>
	 */
	private void auditSuccess (String server, RawMessage message, String recipient, String sender) {
		if (LoggingFW.isDebugEnabled ("SMTP_SUCCESS_AUDIT_TRAIL")) {
			String subject = null;
			subject = getHeaderLine ("subject", message.getHeaderText ());
			LoggingFW.log (10000, "SMTP_SUCCESS_AUDIT_TRAIL",
				"[" + TGlob.padStringR ("" + logId, 10, ' ') + "] " + server + "," + recipient + "," + sender + ","
				+ message.getBytes ().length + "," + subject);
		}
	}

	/**
	 * Accepts "host" or "host:port". Exactly two colon tokens set the port, and an empty or
	 * non-numeric port gives 25. Any other token count, such as an IPv6 literal, leaves the string
	 * whole with port 25.
	 */
	@SneakyThrows
	public final void deliverToHost (String mailServerString, RawMessage message, String recipient, String sender)
	throws JavaMailWrapperSendException {

		String domainName = extractDomain(recipient);

		int port = 25;
		if (mailServerString.indexOf (":") > 0) {
			TokenHolder tl = new TokenHolder (mailServerString, ":");
			if (tl.size () == 2) {
				mailServerString = tl.getTokenAt (0);
				try {
					String portStr = tl.getTokenAt (1);
					String dfltPortStr = "25";
					port = Integer.parseInt (portStr != null && portStr.length () != 0 ? portStr : dfltPortStr);
				} catch (NumberFormatException nfe) {
					port = 25;
				}
			}
		}

		try {
			try {
				setTimeout (300000); // 5 minutes
				connect (mailServerString, port); // Connects to SMTP server
			} catch (IOException ioe) {
				auditFailure (mailServerString, message, recipient, sender, "No server listening on port " + port);
				throw new JavaMailWrapperSendException (2, 0,
					"SMTP Server " + domainName + " refused connection");
			}

			// replyCode holds the server's greeting here. A non-2xx greeting closes the connection
			// and throws severity 2, so sendMail tries the next host.
			if (!SmtpReply.isSuccessCode(replyCode)) {
				close();
				auditFailure(mailServerString, message, recipient, sender, "Server refused connection");
				throw new JavaMailWrapperSendException(2,
					replyCode,
					"SMTP Server " + domainName + " refused connection");
			}

			// The mail.smtp.localhost property overrides the name sent with HELO; otherwise the
			// host name of the socket's local address is used.
			String localHostName = System.getProperty ("mail.smtp.localhost", "");
			if (localHostName == null || localHostName.trim ().length () == 0) {
				InetAddress localAddress = getLocalAddress();
				localHostName = localAddress.getHostName ();
			}

			boolean isSuccess = false;
			if (localHostName != null) {
				isSuccess = SmtpReply.isSuccessCode(sendHelo (localHostName));
			}
			if (!isSuccess) {
				close ();
				auditFailure (mailServerString, message, recipient, sender, "HELO or EHLO is not supported");
				throw new JavaMailWrapperSendException (1, "EHLO or HELO command not supported by the server");
			}

			// Short-circuit order matters: a failed MAIL FROM skips RCPT TO and DATA, so replyCode
			// and the reply text belong to the step that failed.
			if (!SmtpReply.isSuccessCode(sendMailFrom ("<" + sender + ">"))
			|| !SmtpReply.isSuccessCode(sendRcptTo ("<" + recipient + ">"))
			|| !sendData (message)) {
				final int code = replyCode;
				final String lastRepText = getReplyText ();
				// Other codes send QUIT and throw severity 1, which ends sendMail's loop. The 45x
				// codes throw severity 2, so the next MX host gets the message.
				if (code != 451 && code != 450 && code != 452) { // transient errors (450, 451, 452) are rethrown without closing
					try {
						sendEndOfData();
						close();
					} catch (IOException ioe) {
						throw new VelroniaException (ioe.getMessage (), ioe);
					}
					auditFailure (mailServerString, message, recipient, sender, "Unable to send email to the server. " + lastRepText);
					throw new JavaMailWrapperSendException (1, replyCode,
							"Unable to send email to the server. " + lastRepText);
				}
				throw new JavaMailWrapperSendException (2, code, lastRepText);
			}
			sendEndOfData ();
			close ();

			auditSuccess (mailServerString, message, recipient, sender);
		} catch (IOException ioe) {
			throw new VelroniaException (ioe.getMessage (), ioe);
		}
	}

	/**
	 * Delivers the message to the domain of the recipient.
	 *
	 * The DNS is asked for the list of mail servers (MX records) of the recipient's domain,
	 * sorted by priority. A connection is made to the first server in the list; if delivery
	 * to that server fails with a temporary error, the next server in the list is tried,
	 * and so on. Any other failure is thrown right away.
	 */

	public final void sendMail (RawMessage message, String recipient, String sender) throws JavaMailWrapperSendException {

		String domainName = extractDomain(recipient);

		// An empty DNS server makes queryDns use default.dns.server, or else the platform's
		// resolvers.
		List mxRecords = DNSLookup.lookupMxRecords("", domainName);

		if(mxRecords.size() == 0) {
			// The smtp.mxfailure.fatal property decides whether a domain with no MX records is a
			// final failure (severity 1) or a retryable one (severity 2).
			if (System.getProperty ("smtp.mxfailure.fatal", "false").equals ("true")) {
				throw new JavaMailWrapperSendException (1, "No MX record found for " + domainName);
			}
			else {
				throw new JavaMailWrapperSendException(2,
						"No MX record found for " + domainName);
			}
		}

		for (int i = 0; i < mxRecords.size (); i++) {
			String mailServerString = ((MxRecord) mxRecords.get(i)).toString();
			// Loopback is skipped unless smtp.allowloopback is set to something other than
			// "false".
			if(mailServerString.equals("127.0.0.1") && System.getProperty("smtp.allowloopback", "false").equals("false")) continue;
			try {
				deliverToHost(mailServerString, message, recipient, sender);
				return;
			} catch (JavaMailWrapperSendException jwse) {
				if(jwse.getSeverityLevel() != 2) throw jwse;
			}
		}

		// Reached when every host was skipped or failed with severity 2; the code is 0.
		throw new JavaMailWrapperSendException(2, 0,
				"SMTP Server " + domainName + " refused connection");
	}


	/**
	 * <pre>
	 * Sends DATA command. When this method is called, the connection object should already have issued
	 * RCPT TO command. At this point, we are sending the body of the email to the recipient
	 * </pre>
	 */
	private boolean sendData (RawMessage message) throws IOException {
		// The inherited sendData issues DATA, and only a 3xx reply opens a writer; any other reply
		// returns false.
		int status = sendData ();

		DataWriter dataWriter = null;
		if (status >= 300 && status < 400) dataWriter = new DataWriter (outputStream);

		boolean isSuccess = false;
		if (dataWriter == null) return false;

		// Send the message in chunks of 4096 bytes
		int length = message.getBytes ().length;
		int pos = 0;
		int offSet = 4096;
		// Sends full 4096-byte chunks while more than 4096 bytes remain, then the rest, so 10000
		// bytes go as 4096, 4096 and 1808.
		while (pos < length) {
			if ((pos + offSet) < length) { // 4K at a time
				dataWriter.write (new String (message.getBytes (), pos, offSet));
				pos += offSet;
			} else {
				offSet = length - pos;
				dataWriter.write (new String (message.getBytes (), pos, offSet));
				pos += offSet;
			}
		}
		dataWriter.close ();
		// The reply read after the writer is closed decides success.
		isSuccess = SmtpReply.isSuccessCode(readResponse());
		return isSuccess;
	}

	private boolean sendEndOfData () throws IOException {
		// Sends QUIT and reports whether its reply was 2xx; deliverToHost ignores this result.
		return SmtpReply.isSuccessCode(sendQuit ());
	}

	/**
	 * Returns the text after the first "@", so "a@b@c" gives "b@c". Null, blank or no "@" gives
	 * "".
	 */
	private static String extractDomain (String email) {
		if (email == null || email.trim ().length () == 0) return "";
		int pos = -1;
		if ((pos = email.indexOf ("@")) < 0) return "";
		return email.substring (pos + 1, email.length ());
	}


	/**
	 * Matches "name:" case-insensitively at the start of a line and returns the whole original
	 * line, such as "Subject: Hi", without folded continuations. It scans at most 1000 lines and
	 * returns "" when there is no match.
	 */
	private static String getHeaderLine(String header, String headerTxt) {
		LineNumberReader lnr = new LineNumberReader(new StringReader(headerTxt));
		String strToFind = null;
		if (header.endsWith (":")) strToFind = header.toLowerCase ();
		else strToFind = header.toLowerCase () + ":";
		for(int i=0; i<1000; i++) {
			String s = null;
			try {
				s = lnr.readLine ();
			} catch (IOException ioe) {
				s = null;
			}
			if(s == null) return "";
			String s2 = s.toLowerCase();
			if(s2.startsWith(strToFind)) return s;
		}
		return "";
	}



}
