package com.velronia.commons.util.net.smtp;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.net.mail.JavaMailWrapperSendException;
import com.velronia.commons.net.mail.Mailer;
import com.velronia.commons.net.mail.MailMessage2;
import com.velronia.commons.util.FileUtils;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.net.DnsResolver;
import com.velronia.commons.util.net.ServerEntry;
import com.velronia.commons.util.net.io.SmtpDataWriter;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.LineNumberReader;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.security.SecureRandom;
import java.util.List;

import javax.mail.MessagingException;
import javax.mail.internet.InternetHeaders;
import javax.mail.internet.MimeUtility;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

public class SmtpClient extends SmtpConnection {
	
	/**
	 * The SMTP capabilities of the host.
	 */
	protected int capabilities;

	protected boolean secure = false;

	public static String extractHeader(String property, String headers) {
		// Extract the header value from the raw header text
		try {
			InternetHeaders ih = new InternetHeaders(
					FileUtils.toInputStream(headers));
			return decodeHeader(ih.getHeader(property, unnamed.I.d("")));
		} catch (MessagingException e) {
			LoggingFW.log(30000, unnamed.I.d(""), unnamed.I.d("")
					+ property + unnamed.I.d(""));
			// Fall back to scanning the header lines one by one
			String line, productMsg = "";
			LineNumberReader lnr = new LineNumberReader(
					new StringReader(headers));
			if (property == null)
				return "";
			if (property.endsWith(unnamed.I.d("")))
				property = property.toLowerCase();
			else
				property = property.toLowerCase() + unnamed.I.d("");
			int i = 0;
			while (i < 1000) {
				try {
					if ((line = lnr.readLine()) == null) {
						return "";
					} else {
						if (line.toLowerCase().startsWith(property)) {
							return line;
						}
					}
				} catch (IOException ex) {
					return "";
				}
				i++;
			}
			return productMsg;
		}
	}

	/**
	 * Returns the domain part of the given email address, i.e. the text
	 * following the separator. If the input is null, empty or does not contain
	 * the separator, an empty string is returned.
	 * 
	 * @param emailAddress
	 *            Email address.
	 * @return Only the domain-part portion of the email address.
	 */
	public String getDomainPart(String emailAddress) {

		if (emailAddress == null || emailAddress.trim().length() == 0)
			return "";

		 

		int index = emailAddress.indexOf(unnamed.I.d(""));
		if (index < 0)
			return "";

		String domainPart = emailAddress.substring(index + 1,
				emailAddress.length());

		return domainPart;
	}

	/**
	 * Tests to see whether mail can be relayed to any one of the given
	 * recipients. If at least one recipient is accepted, the message is
	 * written.
	 * 
	 * @param fromAddress
	 *            The sender's address.
	 * 
	 * @param toAddresses
	 *            The list of recipients of the message.
	 * 
	 * @param msg
	 *            The mail message.
	 * 
	 * @return Flag to indicate whether the message can be relayed.
	 */
	public boolean anyRecipientAccepted(String fromAddress, String[] toAddresses,
			MailMessage2 msg) throws IOException {

		boolean oneAdressAccepted = false;
		if (!sender(fromAddress))
			return false;

		for (int i = 0; i < toAddresses.length; i++) {
			if (isRcptAccepted(toAddresses[i])) {
				oneAdressAccepted = true;
			}
		}

		if (!oneAdressAccepted)
			return false;

		return writeMessage(msg);
	}

	public boolean isHeloAccepted() throws IOException {

		int reply = sendPlainHelo();
		if (!SmtpReply.isPositiveCompletion(reply))
			return false;
		else
			return true;
	}

	/**
	 * Examines the reply to the last greeting and sets the capability flags
	 * accordingly.
	 */
	protected void parseExtensions() {

		String response = getLastReply(); // This will be the response to EHLO
		String line;

		capabilities = 3;
		LineNumberReader lnr = new LineNumberReader(new StringReader(response));
		try {
			while ((line = lnr.readLine()) != null) {
				line = line.toUpperCase();

				if (line.startsWith(unnamed.I.d("")) || line.startsWith(unnamed.I.d(""))) {
					
					if (line.indexOf(unnamed.I.d("")) > 0)
						capabilities |= 8;

					if (line.indexOf(unnamed.I.d("")) > 0)
						capabilities |= 16;
					if (line.indexOf(unnamed.I.d("")) > 0)
						capabilities |= 32;
				}

				if (line.indexOf(unnamed.I.d("")) >= 0) {
					capabilities |= 4; // server offers TLS, see startTls()
				}
			}
		} catch (IOException ioe) {
			// reading from a string; nothing to do
		}
	}

	public boolean hasExtension(String extension) throws IOException {
		int reply = sendEhlo(extension);
		if (SmtpReply.isPositiveCompletion(reply))
			return true;
		else
			return false;
	}

	/**
	 * Finishes the data transfer and checks whether the server replied
	 * positively.
	 * 
	 * @return Flag indicating whether the server received a positive reply.
	 */
	public boolean isLastReplyPositive() throws IOException {

		int reply = sendDataEnd();
		if (!SmtpReply.isPositiveCompletion(reply))
			return false;
		else
			return true;

	}

	public void logSend(final String server, final MailMessage2 message,
			final String to, final String from) {

		if (LoggingFW.isDebugEnabled("")) {
			String headerValue = "";
			String str = message.getText();
			if (str != null) {
				headerValue = extractHeader(unnamed.I.d(""), str);
			}
			LoggingFW.log(10000, "",
					unnamed.I.d("")
							+ FileUtils.padRight(localHost + "", 10, ' ')
							+ unnamed.I.d("") + server + unnamed.I.d("") + to + unnamed.I.d("") + from
							+ unnamed.I.d("") + message.getBytes().length
							+ unnamed.I.d("") + headerValue);

			boolean doNotProcess = server.startsWith("");

			MailEventBroadcaster.getInstance().notifyMailEventFlagged(server,
					message, to, from, secure, doNotProcess);
		}
	}

	/**
	 * Sends an SMTP command.
	 * 
	 * @param command
	 *            SMTP command to be sent.
	 * 
	 * @return Flag indicating whether the server replied positively.
	 * 
	 * @throws IOException
	 */
	public boolean sendCommand(MailPath command) 
			throws IOException {

		String cmd = command.toString();
		int reply = sendLine(cmd);
		if (!SmtpReply.isPositiveCompletion(reply))
			return false;
 
		return true;
	}

	/**
	 * Asks the remote server whether it accepts the given recipient.
	 * 
	 * @param address
	 *            Address of the recipient.
	 * 
	 * @return Flag indicating whether the server replied with 250 or 251.
	 * 
	 * @throws IOException
	 *             If communication fails.
	 */
	public boolean isRcptOk(String address) 
			throws IOException {
		
		int replyCode = sendForCode(address);
		
		if (replyCode == 250 || replyCode == 251)
			return true;
		else
			return false;
	}

	/**
	 * Greets the server, first with EHLO and, if that is not accepted, with
	 * HELO.
	 * 
	 * @return Flag indicating whether the command was accepted by the server.
	 * 
	 * @throws IOException
	 */
	public boolean sayHelo() throws IOException {

		boolean accepted = false;

		// Name to greet with; defaults to the local host name
		String helo = System.getProperty(unnamed.I.d(""), "");

		if (helo == null || helo.trim().length() == 0)
			helo = this.getLocalAddress().getHostName();
		
		if (helo == null) {
			return false;
		}

		int reply = sendEhlo(helo);

		if (!SmtpReply.isPositiveCompletion(reply))
			return SmtpReply.isPositiveCompletion(sendGreeting(helo));

		accepted = SmtpReply.isPositiveCompletion(reply);
		if (accepted) {
			capabilities = 1;
		}
		return accepted;
	}

	/**
	 * Sends the given message to the given host, trying STARTTLS first.
	 * 
	 * @param toAddress
	 *            The host (optionally with port) to which the mail is to be
	 *            sent.
	 * 
	 * @param msg
	 *            The message to be delivered
	 * 
	 * @param to
	 *            To address
	 * 
	 * @param from
	 *            From address
	 * 
	 * @throws VelroniaException
	 */
	public void sendMessage(String toAddress, MailMessage2 msg, String to,
			String from) throws VelroniaException {

		deliver(toAddress, msg, to, from, true);

	}

	/**
	 * Sends the email body to the server.
	 * 
	 * @param msg
	 *            The message that is to be delivered to the remote server.
	 * 
	 * @return Flag indicating whether the remote server accepted the mail data.
	 * 
	 * @throws IOException
	 */
	public boolean sendData(MailMessage2 msg) 
			throws IOException {

		Writer out = openDataWriter();

		if (out == null) {
			return false;
		}

		int chunk = 4096;
		int offset = 0;
		int length = msg.getBytes().length;
		String charset = msg.getContentType();

		if (charset == null || charset.isEmpty()) {
			charset = SmtpConnection.DEFAULT_CHARSET;
		}
		

		while (offset < length) {
			int bytesToWrite = 0;
			if (offset + chunk < length) {
				bytesToWrite = chunk;
			} else {
				bytesToWrite = length - offset;
			}

			out.write(new String(msg.getBytes(), offset, bytesToWrite, charset));
			offset = offset + chunk;
		}

		out.close();

		boolean accepted = isLastReplyPositive();

		return accepted;
	}

	/**
	 * Sends the DATA command and prepares for writing to the output stream. If
	 * the server does not accept the DATA command, it returns <b>null</b>.
	 * 
	 * @return A Writer object on which the method caller can write the mail
	 *         contents.
	 * 
	 * @throws IOException
	 *             If any I/O error occurs.
	 */
	public Writer openDataWriter() 
			throws IOException {

		int reply = sendDataCommand();

		if (!SmtpReply.isPositiveIntermediate(reply))
			return null;
		else {
			return new SmtpDataWriter(dataOutput);
		}
	}

	/**
	 * Looks up the mail servers of the recipient's domain and tries each one
	 * of them until one accepts the message. If none of them does, an
	 * exception is thrown.
	 * 
	 * @param message
	 *            The mail message to be delivered.
	 * 
	 * @param recipient
	 *            The recipient of the message.
	 * 
	 * @param sender
	 *            The sender of the message.
	 * 
	 * @throws VelroniaException
	 *             This is thrown if none of the SMTP servers accept the
	 *             message.
	 */
	public void sendWithFallback(final MailMessage2 message, final String recipient,
			final String sender) throws VelroniaException {

		String recipientDomain = getDomainPart(recipient);
		List<ServerEntry> mxList = DnsResolver.lookupMxRecords("",
				recipientDomain);

		if (mxList.size() == 0 && System.getProperty("", unnamed.I.d(""))
				.equalsIgnoreCase(unnamed.I.d(""))) {

			String txt = DnsResolver.getInstance().lookupText("",
					recipientDomain);
			if (txt != null && FileUtils.isValidAddress(txt)) {
				ServerEntry entry = new ServerEntry(10,
						recipientDomain, recipientDomain, txt);
				mxList.add(entry);
			}
		}

		if (mxList.size() == 0) {
			if (System.getProperty(unnamed.I.d(""), "").equals(unnamed.I.d(""))) {
				throw new JavaMailWrapperSendException(
						1, unnamed.I.d("") + recipientDomain);
			}
			throw new JavaMailWrapperSendException(
					2, unnamed.I.d("") + recipientDomain);
		}

		// Try each mail server; a minor failure moves on to the next one
		JavaMailWrapperSendException smtpException = null;

		for (int i = 0; i < mxList.size(); i++) {
			
			String hostAddress = mxList.get(i).toString(); // IP Address or domain name
										// of the host to which the mail needs
										// to be sent.

			if (hostAddress.equals("")
					&& System.getProperty(unnamed.I.d(""), "").equals(""))
					continue;
			
			String hostName = mxList.get(i).getHostName();

			if (System.getProperty(unnamed.I.d(""), "").equals("")) {
			
				if (hostName != null
						&& hostName.equalsIgnoreCase(unnamed.I.d("")))
					continue;
			}
			 
			try {
				sendMessage(hostAddress, message, recipient, sender);
				return;
			} catch (final JavaMailWrapperSendException e) {
				
				if (e.getSeverityLevel() != 2) {
					// Any other than a minor error ends the attempts
					throw e;
				}
				smtpException = e;
			}
		}

		if (smtpException != null)
			throw smtpException;
		else
			throw new JavaMailWrapperSendException(
					2, 0,
					unnamed.I.d("") + recipientDomain
							+ unnamed.I.d(""));
	}

	/**
	 * Sends the sender and the recipient to the server and then the message
	 * data.
	 * 
	 * @param from
	 *            The sender of the mail
	 * 
	 * @param to
	 *            The recipient of the mail
	 * 
	 * @return 0 on success, 1 if the sender was rejected, 2 if the recipient
	 *         was rejected, 3 if the data was rejected and 4 if a priority
	 *         message cannot be sent over an insecure connection.
	 * 
	 * @throws IOException
	 */
	public int sendRcpt(String from, String to, MailMessage2 msg) 
			throws IOException {

		if (!sender(from)) {
			return 1;
		}

		// Priority messages are only sent over a secure connection
		if (msg.getPriority() == 1 && !secure) {
			rejected = true;
			rejectReason = "";
			responseCode = 554;
			return 4;
		}

		if (!isRcptAccepted(to)) {
			return 2;
		}
		
		
		if (writeMessage(msg)) {
 			return 0;
		}

		return 3;

	}

	/**
	 * Sends the EHLO command and, if it is accepted, parses the extensions in
	 * the reply.
	 * 
	 * @return Flag indicating whether the command was accepted.
	 * 
	 * @throws IOException
	 *             If there is a communication problem.
	 */
	public boolean ehlo() 
			throws IOException {

		// Name to greet with; defaults to the local host name
		String helo = System.getProperty(unnamed.I.d(""), "");

		if (helo == null || helo.trim().length() == 0)
			helo = this.getLocalAddress().getHostName();
		
		if (helo == null) {
			return false;
		}

		boolean accepted;

		accepted = SmtpReply.isPositiveCompletion(sendEhlo(helo));
		if (accepted) {
			parseExtensions();
		}
		return accepted;
	}

	/**
	 * Sends an SMTP command.
	 * 
	 * @param command
	 *            SMTP command to be sent.
	 * 
	 * @return Flag indicating whether the server replied positively.
	 * 
	 * @throws IOException
	 */
	public boolean sendCommandObject(MailPath command) 
			throws IOException {

		int reply = sendCommandLine(command.toString());

		if (!SmtpReply.isPositiveCompletion(reply))
			return false;
		 

		return true;
	}

	public void logAndSend(String server, MailMessage2 message, String to,
			String from, String reason) {

		if (LoggingFW.isDebugEnabled("")) {
			String headerValue = "";
			String str = message.getText();
			if (str != null) {
				headerValue = extractHeader(unnamed.I.d(""), str);
			}
			LoggingFW.log(10000, "",
					unnamed.I.d("")
							+ FileUtils.padRight(localHost + "", 10, ' ')
							+ unnamed.I.d("") + server + unnamed.I.d("") + to + unnamed.I.d("") + from
							+ unnamed.I.d("") + message.getBytes().length
							+ unnamed.I.d("") + reason
							+ unnamed.I.d("") + headerValue);

			MailEventBroadcaster.getInstance().notifyMailEventFailed(server,
					message, to, from, reason);
		}
	}

	public boolean noop() throws IOException {
		return SmtpReply.isPositiveCompletion(sendNoop());
	}

	public boolean greet(String name) throws IOException {
		return SmtpReply.isPositiveCompletion(sendGreeting(name));
	}

	public String help() throws IOException {
		if (SmtpReply.isPositiveCompletion(sendHelp()))
			return getLastReply();
		return null;
	}

	public int getCapabilities() {
		return capabilities;
	}

	/**
	 * Connects to the destination host and delivers the message.
	 * 
	 * @param toAddress
	 *            The destination host for delivery of the message, optionally
	 *            with a port.
	 * 
	 * @param msg
	 *            The message itself.
	 * 
	 * @param to
	 *            The address to which the message is being delivered.
	 * 
	 * @param from
	 *            The address from which the message is being delivered.
	 * 
	 * @param tryTls
	 *            Whether STARTTLS is to be attempted. If it fails for a
	 *            message without priority, delivery is retried without TLS.
	 * 
	 * @throws VelroniaException
	 */
	public void deliver(final String toAddress, final MailMessage2 msg, String to,
			String from, boolean tryTls) 
			throws VelroniaException {

		String toDomain = getDomainPart(to);

		HostAddress hostAddr = new HostAddress(toAddress, 25);
		int portNumber = hostAddr.port;
		String hostName = hostAddr.host;

		boolean isStartTlsFailureNotified = false;
		boolean tlsUsed = false;

		SmtpResponse deliveryResult = new SmtpResponse();
		deliveryResult.message = "";
		deliveryResult.type = 1;

		int stepCount = 1;

		try {
			try {
				// Get the timeout that is set as a configuration parameter
				int timeout = (int) (60000.0 * Double.parseDouble(System.getProperty(
						unnamed.I.d(""), unnamed.I.d(""))));
				setTimeout(timeout);

				connect(hostName, portNumber);

			} catch (IOException ioe) {
				logAndSend(hostName, msg, to, from, unnamed.I.d("") + portNumber);

				String error = unnamed.I.d("") + toDomain + unnamed.I.d("")
						+ hostName + unnamed.I.d("") + portNumber + unnamed.I.d("")
						+ ioe.getMessage();

				JavaMailWrapperSendException ee = new JavaMailWrapperSendException(2, 1004, error);
				ee.setServer(hostName);
				ee.setPort(portNumber);
				ee.setResponse(getLastReply());
				throw ee;
			}

			if (!SmtpReply.isPositiveCompletion(getReplyCode())) {
				stepCount = 2;
				disconnect();

				logAndSend(hostName, msg, to, from, unnamed.I.d(""));

				String error = unnamed.I.d("") + toDomain + unnamed.I.d("") + hostName
						+ unnamed.I.d("") + portNumber + unnamed.I.d("")
						+ getLastReply();
				JavaMailWrapperSendException ee = new JavaMailWrapperSendException(2, 1005, error);
				ee.setServer(hostName);
				ee.setPort(portNumber);
				ee.setResponse(getLastReply());
				throw ee;
			}

			stepCount = 3;

			if (!ehlo()) 
			{
				stepCount = 4;

				if (!sayHelo()) {
					
					stepCount = 5;
					disconnect();
					logAndSend(hostName, msg, to, from, unnamed.I.d(""));

					JavaMailWrapperSendException ee = new JavaMailWrapperSendException(1, 1006,
							unnamed.I.d(""));
					ee.setServer(hostName);
					ee.setPort(portNumber);
					ee.setResponse(getLastReply());
					throw ee;

				}
 
				capabilities = 0x01;

			} else {
				// Check to see if the server can do TLS
				boolean doesServerDoTls = (capabilities & 4) == 4;

				if (doesServerDoTls && tryTls) {

					SmtpResponse result = new SmtpResponse();
					
					boolean priorityMail = false;
					if (msg.getPriority() == 1)
						priorityMail = true;

					boolean done = startTls(hostName, to, from, priorityMail,
							result);
 

					if (!done) {
						stepCount = 6;
						if (msg.getPriority() == 1) {
 
							logAndSend(hostName, msg, to, from, result.message);

							JavaMailWrapperSendException e = new JavaMailWrapperSendException(1, 1014,
									unnamed.I.d(""), result.exception);
							e.setServer(hostName);
							e.setPort(portNumber);
							e.setResponse(result.message);

							SmtpNotifier.getInstance().dispatchEvent(from, to,
									hostName, result);
							try {
								quit();
							} catch (Throwable ex) {
							}
							disconnect();
							throw e;
						}
						disconnect();

						SmtpNotifier.getInstance().dispatchEvent(from, to,
								hostName, result);
						// Retry without TLS
						deliver(toAddress, msg, to, from, false);
						return;
					}
					if (msg.getPriority() == 1 || msg.getPriority() == 2) {
						isStartTlsFailureNotified = true;
						tlsUsed = true;
					}
				} else if (!doesServerDoTls && tryTls) {
 
					if (msg.getPriority() == 1) {
						logAndSend(hostName, msg, to, from, unnamed.I.d(""));
						JavaMailWrapperSendException e = new JavaMailWrapperSendException(1, 1014,
								unnamed.I.d(""));
						e.setServer(hostName);
						e.setPort(portNumber);
						e.setResponse(unnamed.I.d(""));

						SmtpNotifier.getInstance().dispatchEvent(from, to,
								hostName, deliveryResult);
						quit();
						disconnect();
						throw e;
					}
					isStartTlsFailureNotified = true;
					tlsUsed = false;
					CertificateEventBroadcaster.getInstance().notifyCertificates(to,
							from, null);

				}
			}

			StringBuffer sb = new StringBuffer();

			if (!readReply(sb)) {

				try {
					quit();
					disconnect();
				} catch (IOException ioe) {
					throw new VelroniaException(ioe.getMessage(), ioe);
				}

				logAndSend(hostName, msg, to, from, unnamed.I.d("")
						+ sb.toString());
				JavaMailWrapperSendException ee = new JavaMailWrapperSendException(1, 1007,
						unnamed.I.d("") + sb.toString());
				ee.setServer(hostName);
				ee.setPort(portNumber);
				ee.setResponse(sb.toString());
				throw ee;
			}

			stepCount = 7;
			// Send the MAIL FROM and RCPT TO commands and the data
			int rcptStatus = sendRcpt(from, to, msg);

			if (rcptStatus > 0) {
				String s = getLastReply();
				int replyCode = getReplyCode();

				if (replyCode == 554 && msg.getPriority() == 1) {
					s = unnamed.I.d("");
				}

				int errorLevel = 1;

				if (replyCode == 421 || replyCode == 441)
					errorLevel = 2;
				if (replyCode == 451 || replyCode == 450 || replyCode == 452)
					errorLevel = 2;

				try {
					quit();
					disconnect();
				} catch (IOException e) {
				}

				logAndSend(hostName, msg, to, from, unnamed.I.d("") + s);

				String reason = "";
				int code = -1;
				if (rcptStatus == 1) {
					code = 1009;
					reason = unnamed.I.d("") + from + unnamed.I.d("");
				}
				if (rcptStatus == 2) {
					code = 1010;
					reason = unnamed.I.d("") + to + unnamed.I.d("");
				}
				if (rcptStatus == 3) {
					code = 1011;
				}
				if (rcptStatus == 4) {
					code = 1014;
					LoggingFW.log(10000, "", unnamed.I.d("") + from + unnamed.I.d("") + to);
				}
				JavaMailWrapperSendException e = new JavaMailWrapperSendException(errorLevel, code,
						unnamed.I.d("") + s);
				e.setServer(hostName);
				e.setPort(portNumber);
				e.setResponse(reason + s);
				throw e;
			}

			if (isStartTlsFailureNotified) {
				SmtpNotifier.getInstance().dispatchEventFlagged(
						from,
						to,
						hostName,
						tlsUsed, deliveryResult);
			}

			logSend(hostName, msg, to, from);

			stepCount = 8;
			quit();

			stepCount = 9;
			disconnect();

		} catch (IOException ioe) {
			JavaMailWrapperSendException ee;
			if (ioe instanceof SMTPConnectionClosedException) {
				ee = new JavaMailWrapperSendException(2, 1013, ioe.getMessage());
			} else {
				ee = new JavaMailWrapperSendException(1, 1012,
						unnamed.I.d("") + ioe.getMessage());
			}
			ee.setServer(hostName);
			ee.setPort(portNumber);
			ee.setResponse(unnamed.I.d("") + stepCount + unnamed.I.d("")
					+ ioe.getMessage());
			// Failures while closing after delivery are ignored
			if (stepCount < 8) {
				throw ee;
			}
		}
	}

	public boolean writeMessage(MailMessage2 msg) 
		
			throws IOException {
		
		int reply = sendDataCommand();

		if (!SmtpReply.isPositiveIntermediate(reply))
			return false;

		BufferedOutputStream out = new BufferedOutputStream(output);
		msg.writeSmtpData(out);
		out.flush();
		return isLastReplyPositive();

	}

	/**
	 * Verifies a list of email addresses on the given SMTP server. The return
	 * value is an array of integers that indicates validity of the
	 * corresponding recipients.
	 * 
	 * <p>
	 * The interpretation of the integers are as follows:
	 * <ul>
	 * <li><b>-3 (Not Accepted)</b> - The remote server did not acknowledge that
	 * it would accept mail to the given address.</li>
	 * <li><b>-2 (Sender Not Accepted)</b> - The sender address used to perform
	 * the verification was not acceptable.</li>
	 * <li><b>1 (Accepted)</b> - The remote server acknowledged that the mail
	 * would be accepted to the given recipient address.</li>
	 * </ul>
	 * </p>
	 * 
	 * @param host
	 *            IP Address or DNS address of the SMTP host.
	 * 
	 * @param port
	 *            The port on which the remote server is listening for incoming
	 *            TCP connections.
	 * 
	 * @param recipientList
	 *            List of recipients to be verified.
	 * 
	 * @param myEmail
	 *            The from address.
	 * 
	 * @param tryTLS
	 *            Whether STARTTLS is to be attempted.
	 * 
	 * @return an array of integers that indicates validity of the corresponding
	 *         recipients as explained above.
	 * 
	 * @throws VelroniaException
	 */
	public int[] verifyRecipients(String host, int port,
			List<String> recipientList, String myEmail, boolean tryTLS) 
			throws VelroniaException {
		
		if (recipientList == null || recipientList.size() == 0)
			return new int[0];

		int response[] = new int[recipientList.size()];

		try {
			try {
				int timeout = 10000;
				setTimeout(timeout);

				connect(host, port);
			} catch (IOException ioe) {
				throw new JavaMailWrapperSendException(
						2, 0,
						unnamed.I.d("") + host + unnamed.I.d(""));
			}

			if (!SmtpReply.isPositiveCompletion(getReplyCode())) {
				disconnect();
				throw new JavaMailWrapperSendException(
						2,
						getReplyCode(),
						unnamed.I.d("") + host + unnamed.I.d(""));

			}

			if (!ehlo()) 
			{
				if (!sayHelo()) {
					disconnect();
					throw new JavaMailWrapperSendException(
							1,
							unnamed.I.d(""));
				}

				capabilities = 1;

			} else {

				capabilities = 3;

				// Look at the reply to see whether TLS is offered
				String line = getLastReply();

				if (line != null) {
					line = line.toLowerCase();
					if (tryTLS && line.indexOf(unnamed.I.d("")) >= 0) {

						capabilities |= 4;

						if (!startTls(host, null, myEmail, false, null)) {
							disconnect();
							return verifyRecipients(host, port, recipientList,
									myEmail, false);
						}

					}

				}

			}

			if (!sender(myEmail)) {
				for (int i = 0; i < recipientList.size(); i++)
					response[i] = -2;
			}

			for (int i = 0; i < recipientList.size(); i++) {
				if (isRcptAccepted(recipientList.get(i))) {
					response[i] = 1;
				} else
					response[i] = -3;
			}

			quit();
			disconnect();

		} catch (IOException ioe) {
			throw new VelroniaException(ioe.getMessage(), ioe);
		}

		return response;
	}

	/**
	 * Asks the remote host to start TLS.
	 * 
	 * @param hostName
	 *            Host to which the connection is being initiated.
	 * 
	 * @param to
	 *            The recipient to which the mail is being delivered.
	 * 
	 * @param from
	 *            The sender of the mail.
	 * 
	 * @param isTlsMust
	 *            Flag indicating whether TLS is a "must".
	 * 
	 * @param result
	 *            Receives the certificates presented by the server and the
	 *            error, if any. May be null.
	 * 
	 * @return Flag indicating whether TLS has succeeded.
	 */
	private boolean startTls(String hostName, String to, String from,
			boolean isTlsMust, SmtpResponse result) {
		try {

			int reply = sendStartTls();
			if (SmtpReply.isPositiveCompletion(reply)) {
				SSLSocketFactory factory = null;

				if (isTlsMust
						|| !System.getProperty(unnamed.I.d(""),
								unnamed.I.d("")).equals(unnamed.I.d(""))) {
					factory = (SSLSocketFactory) SSLSocketFactory
							.getDefault();
				} else {
					// Capture the certificates presented by the remote host

					TrustManager[] trustAllCerts = new TrustManager[] { new CertificateCapturingTrustManager() };

					try {
						SSLContext sc = SSLContext.getInstance("SSL");

						sc.init(null, trustAllCerts, new SecureRandom());

						factory = sc.getSocketFactory();
					} catch (Exception e) {
						LoggingFW.log(10000, this,
								unnamed.I.d("") + e.getMessage());
						factory = (SSLSocketFactory) SSLSocketFactory
								.getDefault();
					}

					CertificateCapturingTrustManager trustManager = (CertificateCapturingTrustManager) trustAllCerts[0];

					if (result != null) {
						result.setCertificates(trustManager.getCertificateInfo());
					}

				}

				String host = socket.getInetAddress().getHostAddress();
				int port = socket.getPort();

				SSLSocket s = (SSLSocket) factory
						.createSocket(socket, host, port, true);

				s.setUseClientMode(true);
				this.plainSocket = this.socket;
				this.socket = s;
				setTlsMode(true);
				this.ehlo();
				this.secure = true;
				// Send this event even in success cases
				CertificateEventBroadcaster.getInstance().notifyCertificates(to, from,
						result == null ? null : result.getCertificates()); 

				return true;
			}

			return true;
		} catch (SSLHandshakeException handshakeException) {

			if (result != null) {
				if (isTlsMust)
					result.message = unnamed.I.d("")
							+ Mailer.formatAddress(to)
							+ unnamed.I.d("")
							+ handshakeException.getMessage();
				else
					result.message = handshakeException.getMessage();

				result.type = 4;
				result.exception = handshakeException;
			}

			return false;
		} catch (IOException ioException) {

			LoggingFW.log(30000, this,
					unnamed.I.d("")
							+ hostName + unnamed.I.d("")
							+ (to == null ? "" : to) + unnamed.I.d("")
							+ from + unnamed.I.d("")
							+ ioException.getMessage());

			if (result != null) {
				result.message = ioException.getMessage();
				result.type = 6;
				result.exception = ioException;
			}

			return false;
		}
	}

	/**
	 * Sends the QUIT command to the host.
	 * 
	 * @return Flag indicating whether the server replied positively.
	 * 
	 * @throws IOException
	 *             If communication fails.
	 */
	public boolean quit() 
			throws IOException {

		int reply = sendQuitCommand();
		if (!SmtpReply.isPositiveCompletion(reply))
			return false;
		 

		return true;
	}

	/**
	 * Sends the given string to the remote server and returns the reply for
	 * the command. No other processing is done on the string.
	 * 
	 * @param string
	 *            String to be sent to the remote server.
	 * 
	 * @return The reply from the host, or null if the reply was not positive.
	 * 
	 * @throws IOException
	 *             If communication fails.
	 */
	public String sendAndRead(String string) 
			throws IOException {

		int reply = sendRawCommand(string);
		if (!SmtpReply.isPositiveCompletion(reply))
			return null;
		 

		return getLastReply();
	}

	public static void main(String[] args) {
		SmtpClient m = new SmtpClient();
		try {
			m.sendMessage(unnamed.I.d(""), new MailMessage2(
					FileUtils.readFileBytes(unnamed.I.d(""))),
					unnamed.I.d(""), "");
 		} catch (Exception e) {
			System.out.println(e.getMessage());
		}

	}

	/**
	 * Decodes a header value if the corresponding system property is set. The
	 * decoding is done with MimeUtility.decodeText(); if it fails, the
	 * original value is returned as is.
	 * 
	 * @param value
	 *            Value of the header. If the value is null, "" is returned.
	 * 
	 * @return Decoded header value if successful, original value otherwise.
	 */
	public static String decodeHeader(String value) {

		if (value == null)
			return "";

		String doExtract = System.getProperty(
				unnamed.I.d(""), "");
		if (doExtract.equalsIgnoreCase(unnamed.I.d(""))) {
			try {
				value = MimeUtility.decodeText(value);
			} catch (UnsupportedEncodingException ue) {
				LoggingFW.log(30000, unnamed.I.d(""), unnamed.I.d("")
						+ value + unnamed.I.d("") + ue.getMessage());
			}
		}

		return value;
	}

	/**
	 * Finds whether a particular recipient is acceptable to the remote host we
	 * are currently connected to.
	 * 
	 * @param recipient
	 *            Email address of the recipient.
	 * 
	 * @return Flag indicating whether the recipient is acceptable.
	 * 
	 * @throws IOException
	 */
	public boolean isRcptAccepted(String recipient) 
			throws IOException {

		int reply = sendCommandLine(unnamed.I.d("") + recipient + unnamed.I.d(""));

		if (!SmtpReply.isPositiveCompletion(reply))
			return false;
		 

		return true;
	}

	/**
	 * Sends the sender address.
	 * 
	 * @param emailAddress
	 *            The sender of the mail
	 * 
	 * @return Flag indicating whether the given address is acceptable by the
	 *         server.
	 * 
	 * @throws IOException
	 */
	public boolean sender(String emailAddress) 
			throws IOException {
		
		int reply = sendLine(unnamed.I.d("") + emailAddress + unnamed.I.d(""));
		if (!SmtpReply.isPositiveCompletion(reply))
			return false;
		 

		return true;
	}

	/**
	 * Hook called before the envelope is sent; a false return aborts the
	 * delivery with the text appended to the buffer.
	 */
	protected boolean readReply(StringBuffer sb) {
		return true;
	}

}
