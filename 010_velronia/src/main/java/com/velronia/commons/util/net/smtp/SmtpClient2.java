package com.velronia.commons.util.net.smtp;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.net.mail.JavaMailWrapperSendException;
import com.velronia.commons.net.mail.MailMessage;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.net.DnsLookup;
import com.velronia.commons.util.net.DnsRecord;
import com.velronia.commons.util.net.io.DataWriter;
import com.velronia.commons.util.FileUtil;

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

/**
 * SMTP client that adds STARTTLS, direct MX delivery and listener
 * notification on top of {@link SmtpClient}.
 *
 * @see SmtpClient
 */
public class SmtpClient2 extends SmtpClient {

	protected boolean startTlsDone = false;

	protected int serverCapabilities;

	/** Sends the MAIL command for the given reverse path */
	public boolean mailFrom2(String from) throws IOException {
		return SmtpReplyCodes.isPositiveCompletion(mailFrom(unnamed.G.L("")+from+unnamed.G.L("")));
	}

	/**
	 * Loops through all recipients and gets immediate feedback as to which
	 * one is accepted or not.
	 *
	 * @param host
	 *            The smtp host
	 * @param port
	 *            The smtp port
	 * @param recipients
	 *            The to addresses
	 * @param from
	 *            The Reverse Path
	 * @param tlsRequest
	 *            Whether STARTTLS is tried when the server offers it
	 * @return Code array in the 1-1 order with recipients list. 1 means the
	 *         recipient was accepted, a negative value means it was not
	 */
	public int[] sendToEach(String host, int port, List<String> recipients, String from, boolean tlsRequest) throws VelroniaException {

		if (recipients == null || recipients.size() == 0) {
			return new int[0];
		}
		int[] response = new int[recipients.size()];
		try {
			this.setTimeout(300000);
			try {
				connect(host, port);
			} catch (IOException ioe) {
				throw new JavaMailWrapperSendException(2, 0, unnamed.G.L("")+host+unnamed.G.L(""));
			}
			if (!SmtpReplyCodes.isPositiveCompletion(getReplyCode())) {
				this.reset();
				throw new JavaMailWrapperSendException(2, getReplyCode(), unnamed.G.L("")+host+unnamed.G.L(""));
			}

			//	 Say Hello to see if the server is extending SMTP protocol
			if (!isEhloOk()) {
				// Try HELO
				if (!tryHelo()) {
					this.reset();
					throw new JavaMailWrapperSendException(1, unnamed.G.L(""));
				}
				this.serverCapabilities = 1;
			} else {
				this.serverCapabilities = 3;

				// Check the greeting reply before trying STARTTLS
				String reply = getReplyText();
				if (reply != null) {
					reply = reply.toLowerCase();
					if (tlsRequest && reply.indexOf(unnamed.G.L("")) >= 0) {
						this.serverCapabilities = this.serverCapabilities | 4;
						if (!startTls(host, null, from, false, null)) {
							this.reset();
							return sendToEach(host, port, recipients, from, false);
						}
					} 
				}
			}

			if (!this.mailFrom2(from)) {
				for (int j = 0, k = 0 ; j < recipients.size() ; j++) {
					response[k++] = -2;
				}
			}

			for (int j = 0, i = 0 ; j < recipients.size() ; j++, i++) {
				if (this.rcptTo2(recipients.get(i))) {
					response[i] = 1; // 1 is success hard coded
				} else {
					response[i] = -3;
				}
			}
			this.endData();
			this.reset();
		} catch (IOException ioe) {
			throw new VelroniaException(ioe.getMessage(), ioe);
		}
		return response;
	}

	/** Sends the MAIL command with the given path */
	public boolean sendCommand(ForwardPath path) throws IOException {
		return SmtpReplyCodes.isPositiveCompletion(mailFrom(path.toString()));
	}

	/**
	 * Decodes MIME encoded header text (RFC 2047) when enabled by a system
	 * property.
	 *
	 * @param header The encoded header
	 * @return The decoded value
	 */
	public static String decodeHeader(String header) {
		if (header == null) {
			return "";
		}
		if (System.getProperty(unnamed.G.L(""), "").equalsIgnoreCase(unnamed.G.L(""))) {
			try {
				header = MimeUtility.decodeText(header);
			} catch (UnsupportedEncodingException e) {
				LoggingFW.log(30000, unnamed.G.L(""), unnamed.G.L("")+header+unnamed.G.L("")+e.getMessage());
			}
		}
		return header;
	}

	/**
	 * Tries the extended greeting first and falls back to HELO
	 *
	 * @return true if either greeting is accepted, otherwise false
	 * @exception IOException IO Exception
	 */
	public boolean tryHelo() throws IOException {
		String hostName = System.getProperty(unnamed.G.L(""), "");
		if (hostName == null || hostName.trim().length() == 0) {
			hostName = localHost().getHostName();
		}
		if (hostName == null) {
			return false;
		}
		int response = saml(hostName);
		if (!SmtpReplyCodes.isPositiveCompletion(response)) {
			response = helo(hostName);
			if (!SmtpReplyCodes.isPositiveCompletion(response)) {
				return false;
			}
		} else {
			boolean answer = SmtpReplyCodes.isPositiveCompletion(response);
			if (answer) {
				this.serverCapabilities = 1;
			}
			return answer;
		}
		return true;
	}

	/**
	 * Sends the message if at least one recipient is accepted
	 */
	public boolean sendIfAnyAccepted(String from, String [] to, MailMessage msg) throws IOException {
		boolean anyGood = false;
		if (!this.mailFrom2(from)) {
			return false;
		}
		for (int j = 0, i = 0 ; j < to.length ; j++, i++) {
			if (this.rcptTo2(to[i])) {
				anyGood = true;
			}
		}
		if (!anyGood) {
			return false;
		}
		return sendData(msg);
	}

	/** Sends the RCPT command with the given path */
	public boolean sendBuffer(ForwardPath path) throws IOException {
		return SmtpReplyCodes.isPositiveCompletion(rcptTo(path.toString()));
	}

	/**
	 * Answers the server capability codes
	 * 
	 * @return An integer, whose bit locations are representing certain 
	 * capabilities
	 */
	public int getCapabilities() {
		return this.serverCapabilities;
	}

	/**
	 * Reads each line of the greeting reply and sets the matching capability
	 * bits
	 */
	protected void parseExtensions() {
		String str = this.getReplyText();
		this.serverCapabilities = 3;
		LineNumberReader reader = new LineNumberReader(new StringReader(str));
		String currentLine;
		try {
			while ((currentLine = reader.readLine()) != null) {
				currentLine = currentLine.toUpperCase();
				if (currentLine.startsWith(unnamed.G.L("")) ||
					currentLine.startsWith(unnamed.G.L(""))) {
					if (currentLine.indexOf(unnamed.G.L("")) > 0) {
						this.serverCapabilities = this.serverCapabilities | 8;
					}
					if (currentLine.indexOf(unnamed.G.L("")) > 0) {
						this.serverCapabilities = this.serverCapabilities | 0x10;
					}
					if (currentLine.indexOf(unnamed.G.L("")) > 0) {
						this.serverCapabilities = this.serverCapabilities | 0x20;
					}
				}

				if (currentLine.indexOf(unnamed.G.L("")) >= 0) {
					this.serverCapabilities = this.serverCapabilities | 4;
				}
			}
		} catch (IOException ioe) {
		}
	}

	/**
	 * Reads the server reply
	 *
	 * @return true if the reply is a positive completion, otherwise false
	 */
	public boolean isReplyOk() throws IOException {
		return SmtpReplyCodes.isPositiveCompletion(this.readReply());
	}

	/**
	 * Hook called before the message is sent; returning false aborts the send
	 * with the errors collected in the buffer
	 */
	protected boolean onBeforeSend(StringBuffer errors) {
		return true;
	}

	/**
	 * Sends a test message
	 *
	 * @param argv The command line arguments
	 */
	public static void main(String[] argv) {
		SmtpClient2 client = new SmtpClient2(); 
		try {
			String msgBody = FileUtil.readResource(unnamed.G.L("")); 
			client.send(
					unnamed.G.L(""), 
					new MailMessage(msgBody), 
							unnamed.G.L(""), 
							unnamed.G.L("") 
					);
		} catch (Exception ex) {
			System.out.println(ex.getMessage());
		}
	}

	/**
	 * Sends the message to the host, trying STARTTLS when the server offers it
	 *
	 * @param host The host to connect to
	 * @param msg The mail message
	 * @param to The forward path
	 * @param from The reverse path
	 * @exception VelroniaException Any error / exception
	 */
	public void send(String host, MailMessage msg, String to, String from) throws VelroniaException {
		sendMessage(host, msg, to, from, true);
	}

	/**
	 * Logs the sent message at debug level and notifies the mail listeners
	 *
	 * @param host  The host the message was sent to
	 * @param msg   The message
	 * @param to    The to address
	 * @param from  The from address
	 */
	public void sendWithLogging(String host, MailMessage msg, String to, String from) {
		if (LoggingFW.isDebugEnabled("")) {
			String headers = "";
			String headerStr = msg.getHeaderString();
			if (headerStr != null) {
				headers = getHeaderValue(unnamed.G.L(""), headerStr);
			}
			LoggingFW.log(10000, "",
					unnamed.G.L("")+FileUtil.pad(""+traceId, 10, ' ')+
					unnamed.G.L("")+host+
					unnamed.G.L("")+to+
					unnamed.G.L("")+from+
					unnamed.G.L("")+msg.getContent().length+
					unnamed.G.L("")+headers
			);
			boolean isSecure = host.startsWith("");
			MailListenerHub.getInstance().notifyListeners(host, msg, to, from, this.startTlsDone, isSecure);
		}
	} 
	/**
	 * @param host The host to send to
	 * @param message The mail message
	 * @param to The forward path
	 * @param from The reverse path
	 * @param tlsFlag Whether STARTTLS is tried when the server offers it
	 */
	public void sendMessage(String host, MailMessage message, String to, String from, boolean tlsFlag) throws VelroniaException {
		boolean tlsOk = tlsFlag;
		String domain = getDomain(to);
		String oldHost = host;

		ServerAddress serverAddress = new ServerAddress(host, 25);
		int port = serverAddress.port;
		host = serverAddress.host;

		boolean isReplyListener = false;
		boolean listenerOption_sendEmailIfEncrypted = false;
		SmtpResult result = new SmtpResult();
		result.message = "";
		result.status = 1;

		int stage = 1;
		try {
			this.setTimeout((int)(60000 * Double.parseDouble(System.getProperty(unnamed.G.L(""), unnamed.G.L("")))));
			try {
				this.connect(host, port);
			} catch (IOException ioe) {
				this.sendWithLoggingReply(host, message, to, from, unnamed.G.L("")+port);

				JavaMailWrapperSendException e = new JavaMailWrapperSendException(
						2, 
						1004, 
						unnamed.G.L("")+domain+
						unnamed.G.L("")+host+
						unnamed.G.L("")+port+
						unnamed.G.L("")+ioe.getMessage()
				);
				e.setServer(host);
				e.setPort(port);
				e.setResponse(this.getReplyText());
				throw e;
			}

			if (!SmtpReplyCodes.isPositiveCompletion(this.getReplyCode())) {
				stage = 2;
				reset();

				this.sendWithLoggingReply(
						host, message, to, from, 
						unnamed.G.L("")
				);

				JavaMailWrapperSendException e = new JavaMailWrapperSendException(
						2, 
						1005, 
						unnamed.G.L("")+domain+
						unnamed.G.L("")+host+
						unnamed.G.L("")+port+
						unnamed.G.L("")+this.getReplyText()
				);
				e.setServer(host);
				e.setPort(port);
				e.setResponse(this.getReplyText());
				throw e;
			}
			stage = 3;
			// Say Hello to see if the server is extending SMTP protocol
			if (!isEhloOk()) {
				stage = 4;
				if (!tryHelo()) {
					stage = 5;
					reset();
					this.sendWithLoggingReply(host, message, to, from, unnamed.G.L(""));
					JavaMailWrapperSendException e = new JavaMailWrapperSendException(
							1, 
							1006, 
							unnamed.G.L("")
					);
					e.setServer(host);
					e.setPort(port);
					e.setResponse(this.getReplyText());
					throw e;
				}
				this.serverCapabilities = 1;
			} else {
				// STARTTLS is not compulsory
				boolean serverTlsSupported = false;

				// See if the server announces support for STARTTLS
				if ((this.serverCapabilities & 4) == 4) {
					serverTlsSupported = true;
				}

				// See if the caller wishes to send emails over TLS
				if (serverTlsSupported && tlsOk) {
					SmtpResult smtpResult = new SmtpResult();
					if (!startTls(host, to, from, (message.getHeaderInt() == 1), smtpResult)) {
						stage = 6;
						if (message.getHeaderInt() == 1) {
							this.sendWithLoggingReply(
									host, message, to, from, 
									unnamed.G.L("")
							);
							JavaMailWrapperSendException e = new JavaMailWrapperSendException(
									1, 
									1014, 
									unnamed.G.L(""), 
									smtpResult.exception
							);
							e.setServer(host);
							e.setPort(port);
							e.setResponse(smtpResult.message);
							SmtpListenerHub.getInstance().notifyMessage(from, to, host, smtpResult);
							this.endData();
							this.reset();
							throw e;
						}
						this.reset();
						SmtpListenerHub.getInstance().notifyMessage(from, to, host, smtpResult);
						sendMessage(oldHost, message, to, from, false);
						return;
					} else {
						if (message.getHeaderInt() == 1 || message.getHeaderInt() == 2) {
							isReplyListener = true;
							listenerOption_sendEmailIfEncrypted = true;
						}
					}
				} else if (!serverTlsSupported && tlsOk) {
					if (message.getHeaderInt() == 1) {
						this.sendWithLoggingReply(host, message, to, from, unnamed.G.L(""));
						JavaMailWrapperSendException e = new JavaMailWrapperSendException(
								1, 
								1014, 
								unnamed.G.L("")
						);
						e.setServer(host);
						e.setPort(port);
						e.setResponse(unnamed.G.L(""));
						SmtpListenerHub.getInstance().notifyMessage(from, to, host, result);
						this.endData();
						this.reset();
						throw e;
					}
					isReplyListener = true;
					listenerOption_sendEmailIfEncrypted = false;
					ResultDispatcher.getInstance().fireResult(to, from, null);
				}
			}

			StringBuffer errors = new StringBuffer();
			if (!onBeforeSend(errors)) {
				try {
					this.endData();
					this.reset();
				} catch (IOException ioe) {
					throw new VelroniaException(ioe.getMessage(), ioe);
				}
				this.sendWithLoggingReply(host, message, to, from, unnamed.G.L("")+errors.toString());
				JavaMailWrapperSendException e = new JavaMailWrapperSendException(
						1, 
						1007, 
						unnamed.G.L("")+errors.toString()
				);
				e.setServer(host);
				e.setPort(port);
				e.setResponse(errors.toString());
				throw e;
			}

			stage = 7;

			int sendStatus = checkSend(from, to, message);

			if (sendStatus > 0) {
				String errorMsg = this.getReplyText();
				int errorCode = this.getReplyCode();
				if (errorCode == 554 && message.getHeaderInt() == 1) {
					errorMsg = unnamed.G.L("");
				}
				int severity = 1;
				// transient server conditions
				if (errorCode == 421 || errorCode == 441) {
					severity = 2;
				}

				if (errorCode == 451 || errorCode == 450 || errorCode == 452) {
					severity = 2;
				}

				// close the data transfer anyway
				try {
					this.endData();
					this.reset();
				} catch (IOException ioe) { /* ignore */ }

				this.sendWithLoggingReply(host, message, to, from, unnamed.G.L("")+errorMsg);

				errorCode = -1;
				String errorPrefix = "";
				if (sendStatus == 1) {
					errorCode = 1009;
					errorPrefix = unnamed.G.L("")+from+unnamed.G.L("");
				}
				if (sendStatus == 2) {
					errorCode = 1010;
					errorPrefix = unnamed.G.L("")+to+unnamed.G.L("");
				}
				if (sendStatus == 3) {
					errorCode = 1011;
				}
				if (sendStatus == 4) {
					errorCode = 1014;
					LoggingFW.log(10000, "", unnamed.G.L("")+from+unnamed.G.L("")+to);
				}
				JavaMailWrapperSendException e = new JavaMailWrapperSendException(severity, errorCode, unnamed.G.L("")+errorMsg);
				e.setServer(host);
				e.setPort(port);
				e.setResponse(errorPrefix+errorMsg);
				throw e;
			}

			if (isReplyListener) {
				SmtpListenerHub.getInstance().notifyReply(from, to, host, listenerOption_sendEmailIfEncrypted, result);
			}

			sendWithLogging(host, message, to, from);
			stage = 8;
			this.endData();
			stage = 9;
			this.reset();
		} catch (IOException ioe) {
			JavaMailWrapperSendException e;
			if (ioe instanceof SMTPConnectionClosedException) {
				e = new JavaMailWrapperSendException(2, 1013, ioe.getMessage());
			} else {
				e = new JavaMailWrapperSendException(1, 1012, unnamed.G.L("")+ioe.getMessage());
			}
			e.setServer(host);
			e.setPort(port);
			e.setResponse(unnamed.G.L("")+stage+unnamed.G.L("")+ioe.getMessage());
			// failures after the message was accepted are ignored
			if (stage < 8) {
				throw e;
			}
		}
	}

	/**
	 * Sends the command and checks for a 250 or 251 reply
	 */
	public boolean isPositiveReply(String cmd) throws IOException {
		int response = this.sendAndGetCode(cmd);
		if (response == 250 || response == 251) {
			return true;
		}
		return false;
	}

	/**
	 * Sends MAIL, RCPT, DATA commands along with other related commands
	 *
	 * @return 0 if success or 1 if MAIL command failed or 2 if RCPT command
	 * failed or 3 if DATA failed or 4 if encryption was required but
	 * STARTTLS was not done
	 */
	public int checkSend(String from, String to, MailMessage msg) throws IOException {
		if (!this.mailFrom2(from)) {  // Send Mail From

			return 1;
		} else if (msg.getHeaderInt() == 1 && !this.startTlsDone) {

			this.replyCode = 554;

			this.lastReply = "";

			this.replyPending = true;

			return 4;
		} else if (!this.rcptTo2(to)) { // Now RCPT TO:
			return 2;
		} else if (!this.sendData(msg)) { // Send data
			return 3;
		}
		return 0;
	}

	public String readOkResponse() throws IOException {
		if (SmtpReplyCodes.isPositiveCompletion(this.noop())) {
			return this.getReplyText();
		}
		return null;
	}

	public boolean isReady() throws IOException {
		return SmtpReplyCodes.isPositiveCompletion(this.turn());
	}

	/**
	 * Sends HELO with the given argument
	 */
	public boolean isCommandAccepted(String command) throws IOException {
		return SmtpReplyCodes.isPositiveCompletion(this.helo(command));
	}

	/**
	 * Sends a DATA command and notifies whether a writer is available to write
	 * data to
	 * 
	 * @exception IOException IO Exception
	 * @return The data writer opened; null if no writes are available
	 */
	public Writer openDataWriter() throws IOException {
		if (!SmtpReplyCodes.isPositiveIntermediate(this.data())) {
			return null;
		}

		return new DataWriter(this.writer); 
	}

	/**
	 * Ends the data transfer
	 * 
	 * @return true if the server replied positively; false otherwise
	 */
	public boolean endData() throws IOException {
		return SmtpReplyCodes.isPositiveCompletion(this.sendRaw());
	}

	/**
	 * Determines the domain part of an email address
	 *
	 * @param email The email address
	 * @return The domain portion of the email address
	 */
	public String getDomain(String email) {
		if (email == null || email.trim().length() == 0) {
			return "";
		}
		int p = email.indexOf(unnamed.G.L("")); int k = -1;
		if (p >= 0) {
			k = ++p;
		} else {
			return "";
		}
		return email.substring(k, email.length());
	}

	/**
	 * Checks whether the connection still responds positively
	 */
	public boolean isSocketOpen() throws IOException {
		return SmtpReplyCodes.isPositiveCompletion(this.sendReset());
	}

	/**
	 * Connects to the MX servers of the recipient's domain directly.
	 */
	public void sendToMx(MailMessage msg, String to, String from) throws VelroniaException {
		String domain = getDomain(to);
		List<DnsRecord> recordList = DnsLookup.lookupRecords("", domain);
		if (recordList.size() == 0 &&
				System.getProperty("", unnamed.G.L("")).equalsIgnoreCase(unnamed.G.L(""))) {
			String answer = DnsLookup.getInstance().lookupText("", domain);
			if (answer != null && FileUtil.isValid(answer)) { // we got an answer - add
				recordList.add(new DnsRecord(10, domain, domain, answer));
			}
		}
		if (recordList.size() == 0) {
			if (System.getProperty(unnamed.G.L(""), "").equals(unnamed.G.L(""))) {
				throw new JavaMailWrapperSendException(1, unnamed.G.L("")+domain);
			} else {
				throw new JavaMailWrapperSendException(2, unnamed.G.L("")+domain);
			}
		}
		// Try each MX in the order of listing
		JavaMailWrapperSendException lastException = null;
		for (int j = 0, i = 0 ; j < recordList.size() ; j++, i++) {
			DnsRecord rec = recordList.get(i);
			String strRecord = rec.toString();

			if (strRecord.equals("") &&
					System.getProperty(unnamed.G.L(""), "").equals("")) {
				continue;
			}
			String server = recordList.get(i).getTarget();

			if (System.getProperty(unnamed.G.L(""), "").equals("") &&
					server != null && server.equalsIgnoreCase(unnamed.G.L(""))) {
				continue;
			}

			try {
				send(strRecord, msg, to, from);
				return;
			} catch (JavaMailWrapperSendException e) {
				if (e.getSeverityLevel() == 2) {
					lastException = e;
				} else {
					throw e;
				}
			}
		}
		if (lastException != null) {
			throw lastException;
		}
		throw new JavaMailWrapperSendException(2, 0, unnamed.G.L("")+domain+unnamed.G.L(""));
	}

	/**
	 * Try sending over TLS. Unless certificate errors must fail the
	 * operation, our own trust manager may be used.
	 *
	 * @param host    The host to connect / send to
	 * @param to      The forward path
	 * @param from    The reverse path
	 * @param failIfCertError Fail the operation if the digital certificate
	 *                does not match (expired, not available, etc.)
	 * @param result  Returns the result
	 * @return true if success otherwise false
	 */
	private boolean startTls(String host, String to, String from, boolean failIfCertError, SmtpResult result) {
		try {
			int response = this.startTls();
			if (!SmtpReplyCodes.isPositiveCompletion(response)) {
				return true;
			}
			SSLSocketFactory sslFactory = null;
			if (!failIfCertError && System.getProperty(unnamed.G.L(""), unnamed.G.L("")).equals(unnamed.G.L(""))) {
				RecordingTrustManager trustManager = new RecordingTrustManager(); 
				SSLContext context;
				TrustManager [] trustMgr = {trustManager};
				try {
					context = SSLContext.getInstance("SSL");
					context.init(null, trustMgr, new SecureRandom());
					sslFactory = context.getSocketFactory();
				} catch (Exception e) {
					LoggingFW.log(10000, this, unnamed.G.L("")+e.getMessage());
					sslFactory = (SSLSocketFactory)SSLSocketFactory.getDefault();
				}
				if (result != null) {
					result.setReply(trustManager.getCertificateDetails());
				}
			} else { // Use the system default SSL socket factory
				sslFactory = (SSLSocketFactory)SSLSocketFactory.getDefault();
			}
			String address = socket.getInetAddress().getHostAddress();
			int port = this.socket.getPort();
			SSLSocket sslSocket = (SSLSocket)sslFactory.createSocket(this.socket, address, port, true);
			sslSocket.setUseClientMode(true);
			this.plainSocket = this.socket;
			this.socket = sslSocket;
			openStreams(true);

			// Send EHLO again
			isEhloOk();

			this.startTlsDone = true;
			ResultDispatcher.getInstance().fireResult(to, from, result == null ? null : result.getReply());
		} catch (SSLHandshakeException sslex) {
			if (result != null) {
				result.message = sslex.getMessage();
				result.status = 4;
				result.exception = sslex;
			}
			return false;
		} catch (IOException ioex) {
			LoggingFW.log(30000, this, unnamed.G.L("")+host+unnamed.G.L("")+(to == null ? "" : to)+unnamed.G.L("")+from+unnamed.G.L("")+ioex.getMessage());
			if (result != null) {
				result.message = ioex.getMessage();
				result.status = 6;
				result.exception = ioex;
			}
			return false;
		}               
		return true;
	}

	/**
	 * Sends the RCPT command for the given recipient
	 * 
	 * @return true if successful, otherwise false
	 * @exception IOException in case of any I/O errors
	 */
	public boolean rcptTo2(String to) throws IOException {
		return SmtpReplyCodes.isPositiveCompletion(this.rcptTo(unnamed.G.L("")+to+unnamed.G.L("")));
	}

	/**
	 * Logs the message with the reply at debug level and notifies the mail
	 * listeners
	 *
	 * @param host   The host to send to
	 * @param msg    The message
	 * @param to     The to address
	 * @param from   The from address
	 * @param reply  The reply message
	 */
	public void sendWithLoggingReply(String host, MailMessage msg, String to, String from, String reply) {
		if (LoggingFW.isDebugEnabled("")) {
			String headers = "";
			String headerStr = msg.getHeaderString();
			if (headerStr != null) {
				headers = getHeaderValue(unnamed.G.L(""), headerStr);
			}
			LoggingFW.log(10000, "",
					unnamed.G.L("")+FileUtil.pad(""+traceId, 10, ' ')+         
					unnamed.G.L("")+host+
					unnamed.G.L("")+to+
					unnamed.G.L("")+from+
					unnamed.G.L("")+msg.getContent().length+
					unnamed.G.L("")+reply+
					unnamed.G.L("")+headers
			);
			MailListenerHub.getInstance().notifySimple(host, msg, to, from, reply);
		}
	}

	/**
	 * Sends the following command to initiate data trasfer and then sends the message
	 * content
	 * 
	 * @param message    The message object (MailMessage) to send
	 */
	public boolean sendData(MailMessage message) throws IOException {
		if (!SmtpReplyCodes.isPositiveIntermediate(this.data())) {
			return false;
		}
		BufferedOutputStream bos = new BufferedOutputStream(outputStream);
		message.writeDotStuffed(bos);
		bos.flush();
		return this.isReplyOk();
	}

	/**
	 * Sends the mail object, to the receiver. This opens a stream and uses
	 * in fragments instead of sending the entire string
	 * 
	 * @param msg The message to send
	 * @return true if successful, otherwise false
	 */
	public boolean writeData(MailMessage msg) throws IOException {
		Writer writer = this.openDataWriter();
		if (writer == null) {
			return false;
		}

		int breakCount = 4096;

		int length = msg.getContent().length;

		String encoding = msg.getContentCharset();
		if (encoding == null || encoding.isEmpty()) {
			encoding = SmtpClient.CHARSET;
		}

		int position = 0;
		while (position < length) {
			if ((position + breakCount) < length) {
				writer.write(new String(msg.getContent(), position, breakCount, encoding));
			} else {
				writer.write(new String(msg.getContent(), position, length - position, encoding));
			}
			position = position + breakCount;
		}
		writer.close();
		return this.isReplyOk();
	}

	/**
	 * Determines if the mail server supports SMTP extensions
	 * 
	 * @return true if SMTP extensions are supported, otherwise false
	 */
	public boolean isEhloOk() throws IOException {
		String hostName = System.getProperty(unnamed.G.L(""), "");
		if (hostName == null || hostName.trim().length() == 0) {
			hostName = localHost().getHostName();
		}
		if (hostName == null) {
			return false;
		}
		boolean isOk = SmtpReplyCodes.isPositiveCompletion(this.saml(hostName));
		if (isOk) {
			parseExtensions();
		}
		return isOk;
	}

	/**
	 * Sends the extended greeting with the given argument
	 *
	 * @return true if the reply is a positive completion, otherwise false
	 */
	public boolean isAuthAccepted(String cmd) throws IOException {
		return SmtpReplyCodes.isPositiveCompletion(this.saml(cmd));
	}

	/**
	 * Sends the given value and answers the reply text on success
	 *
	 * @param password The value to send
	 * @return The reply from the server, or null if it was not positive
	 */
	public String authenticateResponse(String password) throws IOException {
		if (SmtpReplyCodes.isPositiveCompletion(this.verify(password))) {
			return this.getReplyText();
		}
		return null;
	}

	/**
	 * Answers a given SMTP header's value
	 * @param header The header name
	 * @param msgStr The message
	 * @return The MIME decoded value of the header; it can be blank.
	 */
	public static String getHeaderValue(String header, String msgStr) {
		try {
			InternetHeaders headers = new InternetHeaders(FileUtil.stringToStream(msgStr));
			String value = headers.getHeader(header, unnamed.G.L(""));
			value = decodeHeader(value);
			return value;
		} catch (MessagingException ex) {
			LoggingFW.log(30000, unnamed.G.L(""), unnamed.G.L("")+header+unnamed.G.L(""));
		}

		LineNumberReader reader = new LineNumberReader(new StringReader(msgStr));
		String currentLine;
		if (header == null) {
			return "";
		}
		// Do not try beyond this number of lines
		int tries = 0;
		if (header.endsWith(unnamed.G.L(""))) {
			header = header.toLowerCase();
		} else {
			header = header.toLowerCase() + unnamed.G.L("");
		}

		while (tries++ < 1000) {
			try {
				currentLine = reader.readLine();
				if (currentLine == null) {
					break;
				}
				if (currentLine.toLowerCase().startsWith(header)) {
					return currentLine;
				}
			} catch (IOException ioe) {
				break;
			}
		}
		return "";
	}
}
