package com.velronia.commons.util.net.smtp;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.net.mail.EmailAddressUtil;
import com.velronia.commons.net.mail.JavaMailWrapperSendException;
import com.velronia.commons.net.mail.MailMessage2;
import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.net.DnsResolver;
import com.velronia.commons.util.net.HostEntry;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.LineNumberReader;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.Socket;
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

import org.apache.commons.net.io.DotTerminatedMessageWriter;
import org.apache.commons.net.smtp.RelayPath;
import org.apache.commons.net.smtp.SMTPReply;

import unnamed.StringDecoder;

public class SmtpClient2 extends SmtpClient {
	
	public static void main(String[] args) {
		SmtpClient2 client = new SmtpClient2();
		try {
			client.send(StringDecoder.decode(""), new MailMessage2(TGlob.readFileToBytes(StringDecoder.decode(""))),
					StringDecoder.decode(""), StringDecoder.decode(""));
		} catch(Exception e) {
			System.out.println(e.getMessage());
		}
	}
	
	protected int stateFlags;
	
	/**
	 * True once the connection has been switched to TLS
	 */
	protected boolean tlsActive = false;

	/** The plain socket under the TLS one once STARTTLS succeeded. */
	protected Socket plainSocket;
	
	//-------------------------------------------------------------------------
	/**
	 * Returns the current state flags. State flags are collected during the 
	 * conversation with the SMTP server, for example from the EHLO response.
	 * 
	 * @return the current state flags
	 */
	public int getState() {
		return stateFlags;
	}
	
	//--------------------------------------------------------------------------
	/**
	 * Logs a delivered message and notifies the listeners. Only done when debug
	 * logging is enabled.
	 */
	public void traceSend(String server, MailMessage2 message, String recipients, String sender) {
		if (LoggingFW.isDebugEnabled("")) {
			String subject = "";
			String header = message.getHeaderBlock();
			if (header != null)
				subject = getHeaderValue("", header);
			LoggingFW.log(10000, "", StringDecoder.decode("")
					+ TGlob.padStringR("" + sessionId, 10, ' ') + StringDecoder.decode("")
					+ server + "" + recipients + "" + sender + ""
					+ message.getBytes().length + "" + subject);

			boolean secure = server.startsWith("");
			SmtpNotifier.getInstance().notifyListenersFull(server, message, recipients, sender,
					tlsActive, secure);
		}
	}
	
	//--------------------------------------------------------------------------
	/**
	 * Logs a failed delivery attempt and notifies the listeners. Only done when
	 * debug logging is enabled.
	 *  
	 * @param server the recipient server 
	 * @param message
	 * @param recipients
	 * @param sender
	 * @param error
	 */
	public void logSend(String server, MailMessage2 message, String recipients, String sender, String error) {

		if (LoggingFW.isDebugEnabled("")) {
			String subject = "";
			String header = message.getHeaderBlock();
			if (header != null)
				subject = getHeaderValue("", header);
			LoggingFW.log(10000, "", StringDecoder.decode("")
					+ TGlob.padStringR("" + sessionId, 10, ' ') + StringDecoder.decode("")
					+ server + "" + recipients + "" + sender + ""
					+ message.getBytes().length + StringDecoder.decode("") + error + StringDecoder.decode("") + subject);
			
			SmtpNotifier.getInstance().notifyListeners(server, message, recipients, sender, error);
		}
	}
	
	//--------------------------------------------------------------------------
	/**
	 * Hook for subclasses. Returning false aborts the delivery; the buffer 
	 * should then contain the reason. 
	 *  
	 * @param buffer an empty string buffer that receives the reason for refusing
	 * @return true if the delivery may continue or false otherwise
	 */
	protected boolean acceptsBuffer(StringBuffer buffer) {
		return true;
	}
	
	//--------------------------------------------------------------------------
	/**
	 * Converts the given String to an InternetHeaders object and returns the value of specified
	 * header, e.g. Subject etc.  
	 * 
	 * @param headerName the header to retrieve 
	 * @param header the header block
	 * @return the value of specified header
	 */
	public static String getHeaderValue(String headerName, String header) {
		// Use JavaMail
		try {
			InternetHeaders ih = new InternetHeaders(TGlob.strToInputStream(header));
			return decodeHeader(ih.getHeader(headerName, ""));
		} catch (MessagingException me) {
			LoggingFW.log(30000, StringDecoder.decode(""), StringDecoder.decode("") + headerName + StringDecoder.decode(""));
			
			// JavaMail failed. Use a custom parser
			LineNumberReader reader = new LineNumberReader(new StringReader(header));
			String line = null;

			if (headerName == null)
				return "";

			if (headerName.endsWith(""))
				headerName = headerName.toLowerCase(); 
			else
				headerName = headerName.toLowerCase() + ""; 
			
			int counter = 0;
			while (counter < 1000) {
				try {
					line = reader.readLine();
					if (line == null) {
						return "";
					}
					if (line.toLowerCase().startsWith(headerName)) {
						return line;
					}
				} catch(IOException ioe) {
					return "";
				}
				counter++;
			}
		}

		return "";
	}
	
	//-------------------------------------------------------------------------
	/**
	 * Greets the server with the configured or local host name. Falls back to 
	 * sendHelo when the first greeting is refused.
	 */
	public boolean greetServer() throws IOException {
		
		String fqdn = System.getProperty(StringDecoder.decode(""), "");
		if (fqdn == null || fqdn.trim().length() == 0) {
			fqdn = getLocalAddress().getHostName();
		}
		
		if (fqdn == null)
			return false;
		
		int code = sendHelpTopic(fqdn); 
		if (!SMTPReply.isPositiveCompletion(code))
			return SMTPReply.isPositiveCompletion(sendHelo(fqdn));
		stateFlags = 1;
		return true;
	}
	//-------------------------------------------------------------------------
	public boolean rcptTo(String recipient) throws IOException {
		return SMTPReply.isPositiveCompletion(sendMailFrom(StringDecoder.decode("") + recipient + StringDecoder.decode("")));
	}

	//--------------------------------------------------------------------------
	/**
	 * Decodes a MIME encoded header value if decoding is enabled by a system property.
	 * 
	 * @param header the header value
	 * @return the decoded value, or an empty string for null
	 */	
	public static String decodeHeader(String header) {
		if (header == null)
			return "";
		String mode = System.getProperty(StringDecoder.decode(""), "");
		if (mode.equalsIgnoreCase(StringDecoder.decode(""))) {
			try {
				String val = MimeUtility.decodeText(header);
				return val;
			} catch (UnsupportedEncodingException ue) {
				// Ignore it. 
				LoggingFW.log(30000, StringDecoder.decode(""), StringDecoder.decode("") + header + StringDecoder.decode("") + ue.getMessage());
				return header;
			}
		}
		return header;
	}

	//-------------------------------------------------------------------------
	public boolean sendCommand(RelayPath mailfrom) throws IOException {
		return SMTPReply.isPositiveCompletion(sendEhlo(mailfrom.toString()));
	}

	//-------------------------------------------------------------------------
	public boolean mailFrom(String mailfrom) throws IOException {
		return SMTPReply.isPositiveCompletion(sendEhlo(StringDecoder.decode("") + mailfrom + StringDecoder.decode("")));
	}

	//-------------------------------------------------------------------------
	/**
	 * @return true if the reply read from the server is a positive completion
	 */
	public boolean isReplyOk() throws IOException {
		return SMTPReply.isPositiveCompletion(getReply());
	}
	
	//-------------------------------------------------------------------------
	public boolean sendCommandOk(RelayPath mailfrom) throws IOException {
		return SMTPReply.isPositiveCompletion(sendMailFrom(mailfrom.toString()));
	}

	//-------------------------------------------------------------------------
	/**
	 * @return the reply text if the command was accepted, or null otherwise
	 */
	public String reset() throws IOException {
		if (SMTPReply.isPositiveCompletion(sendReset()))
			return getReplyText();
		else 
			return null;
	}
	
	//-------------------------------------------------------------------------
	/**
	 * Starts the data phase and returns a writer for the message content.
	 *
	 * @return a Writer or null if the server did not accept the data command
	 */
	public Writer openDataWriter() throws IOException {
		int code = sendHelp(); 
		if (!SMTPReply.isPositiveIntermediate(code))
			return null;
		return new DotTerminatedMessageWriter(writer);
	}
	
	//-------------------------------------------------------------------------
	public boolean isDataOk() throws IOException {
		return SMTPReply.isPositiveCompletion(sendNoop());
	}

	//-------------------------------------------------------------------------
	public boolean authenticate(String userAndDomain) throws IOException {
		return SMTPReply.isPositiveCompletion(sendHelpTopic(userAndDomain));
	}

	//-------------------------------------------------------------------------
	/**
	 * @return true if the server answers with 250 or 251
	 */
	public boolean isMailboxOk(String password) throws IOException {
		int code = sendAuthPassword(password); 
		if (code == 250 || code == 251) {
			return true;
		}
		return false;
	}
	
	//-------------------------------------------------------------------------
	/**
	 * @return the reply text if the command was accepted, or null otherwise
	 */
	public String verifyAddress(String addressToVerify) throws IOException {
		int code = sendExpn(addressToVerify); 
		if (SMTPReply.isPositiveCompletion(code))
			return getReplyText();
		else 
			return null;
	}
	
	//-------------------------------------------------------------------------
	/** 
	 * @return the part of the given address after the separator, or an empty string
	 */
	public String getDomain(String line) {
		if (line == null || line.trim().length() == 0)
			return "";
		int at = line.indexOf(StringDecoder.decode(""));
		if (at < 0)
			return "";
		
		return line.substring(at + 1, line.length());
	}

	//-------------------------------------------------------------------------
	/** 
	 * Sends the sender, all recipients and the message. The message is only sent
	 * if at least one recipient was accepted.
	 */
	public boolean sendToRecipients(String from, String[] recipients, MailMessage2 message) throws IOException {

		boolean validRecipients = false;
		if (!mailFrom(from))
			return false;
		
		for (int i = 0; i < recipients.length; i++) {
			if (rcptTo(recipients[i]))
				validRecipients = true;
		}

		if (!validRecipients)
			return false;

		// Send data		
		return sendData(message);
	}

	//-------------------------------------------------------------------------
	public void send(String server, MailMessage2 message, String recipients, String sender) throws VelroniaException {
		deliver(server, message, recipients, sender, true);
	}

	//-------------------------------------------------------------------------
	/**
	 * Looks up the mail exchangers of the recipient's domain and tries each of them
	 * until one accepts the message. Only recoverable failures move on to the next host.
	 */
	public void deliverByMx(MailMessage2 message, String recipients, String sender) throws VelroniaException {
		String domain = getDomain(recipients);
		List hosts = DnsResolver.fetchRecords("", domain);
		String address;
		if (hosts.size() == 0 && System.getProperty("", StringDecoder.decode("")).equalsIgnoreCase(StringDecoder.decode(""))
				&& (address = DnsResolver.resolveAddress("", domain)) != null && TGlob.isValidIP(address)) {
			hosts.add(new HostEntry(10, domain, domain, address));
		}
		
		if (hosts.size() == 0) {
			if (System.getProperty(StringDecoder.decode(""), "").equals(StringDecoder.decode("")))
				throw new JavaMailWrapperSendException(1, StringDecoder.decode("") + domain);
			throw new JavaMailWrapperSendException(2, StringDecoder.decode("") + domain);
		}
		
		JavaMailWrapperSendException lastError = null;
		for (int i = 0; i < hosts.size(); i++) {
			String host = ((HostEntry) hosts.get(i)).toString();
			if (!host.equals("") || !System.getProperty(StringDecoder.decode(""), "").equals("")) {
				String hostAddress = ((HostEntry) hosts.get(i)).getAddress();
				if (!System.getProperty(StringDecoder.decode(""), "").equals("") || hostAddress == null
						|| !hostAddress.equalsIgnoreCase(StringDecoder.decode(""))) {
					try {
						send(host, message, recipients, sender);
						return;
					} catch (JavaMailWrapperSendException me) {
						if (me.getSeverityLevel() != 2)
							throw me;
						lastError = me;
					}
				}
			}
		}
		
		if (lastError != null)
			throw lastError;
		throw new JavaMailWrapperSendException(2, 0, StringDecoder.decode("") + domain + StringDecoder.decode(""));
	}

	//--------------------------------------------------------------------------
	/**
	 * Connects to the given server and delivers the message. STARTTLS is used when 
	 * the server offers it and isUsingSTARTTLS is set; a failed TLS negotiation is
	 * either reported or retried without TLS depending on the message.
	 *   
	 * @param server the recipient server, optionally with a port
	 * @param message the message to send
	 * @param recipients
	 * @param sender
	 * @param isUsingSTARTTLS whether or not to use STARTTLS when the server supports it
	 */
	public void deliver(String server, MailMessage2 message, String recipients, String sender, boolean isUsingSTARTTLS) throws VelroniaException {
		
		String domain = getDomain(recipients);
		String originalServer = server;
		HostPort hostPort = new HostPort(server, 25);
		int port = hostPort.port;
		server = hostPort.host;
		
		int stageFailure = 1; // tracks where did exception occur
		boolean dispatchResult = false;
		boolean secured = false;
		SmtpResult lastSmtpResult = new SmtpResult();
		lastSmtpResult.message = "";
		lastSmtpResult.type = 1;
		
		try {			
			try { 
				setSoTimeout((int) (1000 * 60 * Double.parseDouble(System.getProperty(StringDecoder.decode(""), "")))); // value in minutes 
				connect(server, port);
				
			} catch(IOException ce) {
				logSend(server, message, recipients, sender, StringDecoder.decode("") + port);
				JavaMailWrapperSendException me = new JavaMailWrapperSendException(2, 1004,
						StringDecoder.decode("") + domain + StringDecoder.decode("") + server + StringDecoder.decode("")
						+ port + StringDecoder.decode("") + ce.getMessage());
				me.setServer(server);
				me.setPort(port);
				me.setResponse(getReplyText());
				throw me;
			}
			
			////////// check
			if (!SMTPReply.isPositiveCompletion(getReplyCode())) {
				stageFailure = 2;

				disconnect();

				logSend(server, message, recipients, sender, StringDecoder.decode(""));
				JavaMailWrapperSendException me = new JavaMailWrapperSendException(2, 1005,
						StringDecoder.decode("") + domain + StringDecoder.decode("") + server + StringDecoder.decode("") + port
						+ StringDecoder.decode("") + getReplyText());
				me.setServer(server);
				me.setPort(port);
				me.setResponse(getReplyText());
				throw me;
			}
			
			stageFailure = 3;

			if (!checkEsmtp()) {
				stageFailure = 4;

				if (!greetServer()) {
					stageFailure = 5;

					disconnect();
					logSend(server, message, recipients, sender, StringDecoder.decode(""));
					JavaMailWrapperSendException me = new JavaMailWrapperSendException(1, 1006, StringDecoder.decode(""));
					me.setServer(server);
					me.setPort(port);
					me.setResponse(getReplyText());
					throw me;
				}
				
				this.stateFlags = 1; 
			} else {

				boolean isServerTLSEnabled = (stateFlags & 4) == 4;
				if (isServerTLSEnabled && isUsingSTARTTLS) {
					SmtpResult smtpResult = new SmtpResult();
					boolean tls = startTls(server, recipients, sender, message.getNumericHeaderValue() == 1, smtpResult);
					
					if (!tls) {
						stageFailure = 6;
						if (message.getNumericHeaderValue() == 1) {
							logSend(server, message, recipients, sender, smtpResult.message);  
							JavaMailWrapperSendException me = new JavaMailWrapperSendException(1,
									1014, StringDecoder.decode(""), smtpResult.cause);
							me.setServer(server);
							me.setPort(port);
							me.setResponse(smtpResult.message);
							
							SmtpDispatcher.getInstance().dispatch(sender, recipients, server, smtpResult);
							try {
								quit();
							} catch (Throwable t) {
								// ignore it
							}
							disconnect();
							throw me;
						}
						
						// TLS failed: report it and try again without TLS
						disconnect();
						SmtpDispatcher.getInstance().dispatch(sender, recipients, server, smtpResult);
						deliver(originalServer, message, recipients, sender, false);
						return;
					}
					
					if (message.getNumericHeaderValue() == 1 || message.getNumericHeaderValue() == 2) {
						dispatchResult = true;
						secured = true;
					}
				} else if (!isServerTLSEnabled && isUsingSTARTTLS) {
					if (message.getNumericHeaderValue() == 1) {
						logSend(server, message, recipients, sender, StringDecoder.decode(""));
						JavaMailWrapperSendException me = new JavaMailWrapperSendException(1, 1014, StringDecoder.decode(""));
						me.setServer(server);
						me.setPort(port);
						me.setResponse(StringDecoder.decode(""));
						SmtpDispatcher.getInstance().dispatch(sender, recipients, server, lastSmtpResult);
						quit();
						disconnect();
						throw me;
					}
					dispatchResult = true;
					secured = false;
					CertificateNotifier.getInstance().notifyListeners(recipients, sender, null);
				}
			}

			/////////////// issue mail from & more 
			StringBuffer e = new StringBuffer();
			if (!acceptsBuffer(e)) {
				try {
					quit();
					disconnect();
				} catch(IOException ioe) {
					throw new VelroniaException(ioe.getMessage(), ioe);
				}
				logSend(server, message, recipients, sender, StringDecoder.decode("") + e.toString());
				
				JavaMailWrapperSendException me = new JavaMailWrapperSendException(1, 1007,
						StringDecoder.decode("") + e.toString());
				me.setServer(server);
				me.setPort(port);
				me.setResponse(e.toString());
				throw me;
			}

			stageFailure = 7;
			int recipientFailureCode = sendRcpt(sender, recipients, message);

			if (recipientFailureCode > 0) {
				String reply = getReplyText();
				int response = getReplyCode();

				if (response == 554 && message.getNumericHeaderValue() == 1) {
					reply = StringDecoder.decode("");
				}
				
				int severity = 1;
				if (response == 421 || response == 441) 
					severity = 2;
				if (response == 451 || response == 450 || response == 452)
					severity = 2;
				
				try {
					quit();
					disconnect();
				} catch(IOException ioe) {
					// ignore it
				}
						
				logSend(server, message, recipients, sender, StringDecoder.decode("") + reply);
				int errorCode = -1;
				String prefix = "";
				
				if (recipientFailureCode == 1) {
					errorCode = 1009;
					prefix = StringDecoder.decode("") + sender + StringDecoder.decode("");
				}
				if (recipientFailureCode == 2) {
					errorCode = 1010;
					prefix = StringDecoder.decode("") + recipients + StringDecoder.decode("");
				}
				if (recipientFailureCode == 3) {
					errorCode = 1011;
				}
				if (recipientFailureCode == 4) {
					errorCode = 1014;
					LoggingFW.log(10000, "",
							StringDecoder.decode("") + sender
							+ StringDecoder.decode("") + recipients);
				}
				
				JavaMailWrapperSendException me = new JavaMailWrapperSendException(severity, errorCode, StringDecoder.decode("") + reply);
				me.setServer(server);
				me.setPort(port);
				me.setResponse(prefix + reply);
				throw me;
			}
			
			if (dispatchResult)
				SmtpDispatcher.getInstance().dispatchFlagged(sender, recipients, server, secured, lastSmtpResult);

			//////////////// done 
			traceSend(server, message, recipients, sender);
			stageFailure = 8;
			quit();
			stageFailure = 9;
			disconnect();

		} catch (IOException txt) {
			JavaMailWrapperSendException me;
			if (txt instanceof SMTPConnectionClosedException)
				me = new JavaMailWrapperSendException(2, 1013, txt.getMessage());
			else
				me = new JavaMailWrapperSendException(1, 1012, StringDecoder.decode("") + txt.getMessage());
			me.setServer(server);
			me.setPort(port);
			me.setResponse(StringDecoder.decode("") + stageFailure + StringDecoder.decode("") + txt.getMessage());
			// failures after the message was sent are not reported
			if (stageFailure < 8)
				throw me;
		}
	}
	//-------------------------------------------------------------------------
	public boolean isRsetOk() throws IOException {
		if (SMTPReply.isPositiveCompletion(sendStartTls()))
			return true;
		
		return false;
	}

	//-------------------------------------------------------------------------
	public boolean quit() throws IOException {
		return SMTPReply.isPositiveCompletion(sendQuit());
	}

	//-------------------------------------------------------------------------
	/**
	 * Sends the message content as raw bytes during the data phase.
	 */
	public boolean sendData(MailMessage2 message) throws IOException {
		int code = sendHelp();
		if (!SMTPReply.isPositiveIntermediate(code))
			return false;
		BufferedOutputStream bos = new BufferedOutputStream(output);
		message.writeSmtpData(bos);
		bos.flush();
		return isReplyOk();
	}

	//-------------------------------------------------------------------------
	/**
	 * Sends the message content as text through the data writer, in chunks of 4096 bytes,
	 * using the message's charset or the default one.
	 */
	public boolean sendMessageText(MailMessage2 message) throws IOException {
		Writer out = openDataWriter();
		if (out == null)
			return false;
		
		int chunkSize = 4096;
		int length = message.getBytes().length;
		String charset = message.getCharset();
		if (charset == null || charset.isEmpty())
			charset = SmtpClient.CHARSET;
		
		int offset = 0;
		while (offset < length) {
			int count = offset + chunkSize < length ? chunkSize : length - offset;
			out.write(new String(message.getBytes(), offset, count, charset));
			offset += chunkSize;
		}
		out.close();
		return isReplyOk();
	}

	//-------------------------------------------------------------------------
	/**
	 * Checks the sender and each recipient against the given host without sending a message.
	 *
	 * @return one value per recipient: 1 accepted, -3 refused, -2 sender refused
	 */
	public int[] sendToAll(String host, int port, List<String> recipients, String sender, boolean useTLS) throws VelroniaException {
		
		if (recipients == null || recipients.size() == 0)
			return new int[0];
		
		int[] returnValues = new int[recipients.size()];
		
		try {
			try {
				this.setSoTimeout(10000); // 10 secs
				connect(host, port); 
			} catch(IOException ce) {
				throw new JavaMailWrapperSendException(2, 0, StringDecoder.decode("") + host + StringDecoder.decode(""));
			}

			if (!SMTPReply.isPositiveCompletion(getReplyCode())) {

				disconnect();

				JavaMailWrapperSendException me = new JavaMailWrapperSendException(2, getReplyCode(), 
						StringDecoder.decode("") + host + StringDecoder.decode(""));
				throw me;
			}
			
			
			if (!this.checkEsmtp()) {

				if (!greetServer()) {

					disconnect();

					throw new JavaMailWrapperSendException(1, StringDecoder.decode(""));
				}
				
				this.stateFlags = 1; 
			} else {
				
				this.stateFlags = 3;

				String line = getReplyText();
				if (line != null) {
					line = line.toLowerCase();
					
					if (useTLS) {
						if (line.indexOf("") >= 0) {
							this.stateFlags |= 4;
							if (!startTls(host, null, sender, false, null)) {
								disconnect();
								return sendToAll(host, port, recipients, sender, false);
							}
						}
					}
				}
			}

			// Sender
			if (!mailFrom(sender)) {
				for (int i = 0; i < recipients.size(); i++)
					returnValues[i] = -2;
			}
			
			// recipients
			for (int i = 0; i < recipients.size(); i++) {
				if (rcptTo(recipients.get(i))) {
					returnValues[i] = 1;
				} else
					returnValues[i] = -3;
			}
			quit();
			disconnect();
		} catch(IOException ioe) {
			throw new VelroniaException(ioe.getMessage(), ioe);
		}
		return returnValues;
	}

	//-------------------------------------------------------------------------
	public boolean isVrfyOk(String email) throws IOException {
		return SMTPReply.isPositiveCompletion(sendHelo(email));
	}

	//-------------------------------------------------------------------------
	/**
	 * Reads the capabilities from the last reply and sets the state flags accordingly.
	 */
	protected void parseEhloResponse() {
		String reply = getReplyText();
		stateFlags = 3;
		LineNumberReader reader = new LineNumberReader(new StringReader(reply));
		try {
			String line;
			while ((line = reader.readLine()) != null) {
				String upper = line.toUpperCase();
				if (upper.startsWith(StringDecoder.decode("")) || upper.startsWith(StringDecoder.decode(""))) {
					if (upper.indexOf(StringDecoder.decode("")) > 0)
						stateFlags |= 8;
					if (upper.indexOf(StringDecoder.decode("")) > 0)
						stateFlags |= 0x10;
					if (upper.indexOf(StringDecoder.decode("")) > 0)
						stateFlags |= 0x20;
				}
				if (upper.indexOf(StringDecoder.decode("")) >= 0)
					stateFlags |= 4;
			}
		} catch (IOException ioe) {
			// stop reading
		}
	}

	//-------------------------------------------------------------------------
	/**
	 * Greets the server with the configured or local host name and reads its capabilities.
	 * 
	 * @return true if the greeting was accepted
	 */
	public boolean checkEsmtp() throws IOException {
		String fqdn = System.getProperty(StringDecoder.decode(""), "");
		if (fqdn == null || fqdn.trim().length() == 0) {
			fqdn = getLocalAddress().getHostName();
		}
		
		if (fqdn == null)
			return false;
		
		boolean accepted = SMTPReply.isPositiveCompletion(sendHelpTopic(fqdn));
		if (accepted)
			parseEhloResponse();
		return accepted;
	}

	//-------------------------------------------------------------------------
	/**
	 * Switches the current connection to TLS and greets the server again.
	 * 
	 * @param result receives the failure details; may be null
	 * @return false if the TLS negotiation failed
	 */
	private boolean startTls(String host, String recipients, String sender, boolean requireValidCertificate, SmtpResult result) {
		try {
			if (SMTPReply.isPositiveCompletion(sendStartTls())) {
				SSLSocketFactory socketFactory;
				if (!requireValidCertificate && System.getProperty(StringDecoder.decode(""), StringDecoder.decode(""))
						.equals(StringDecoder.decode(""))) {
					CertificateCapturingTrustManager trustManager = new CertificateCapturingTrustManager();
					TrustManager[] managers = { trustManager };
					try {
						SSLContext context = SSLContext.getInstance(StringDecoder.decode(""));
						context.init(null, managers, new SecureRandom());
						socketFactory = context.getSocketFactory();
					} catch (Exception ex) {
						LoggingFW.log(10000, this, StringDecoder.decode("") + ex.getMessage());
						socketFactory = (SSLSocketFactory) SSLSocketFactory.getDefault();
					}
					if (result != null)
						result.setState(trustManager.getCertificateInfo());
				} else {
					socketFactory = (SSLSocketFactory) SSLSocketFactory.getDefault();
				}
				
				String hostAddress = socket.getInetAddress().getHostAddress();
				int port = socket.getPort();
				SSLSocket sslSocket = (SSLSocket) socketFactory.createSocket(socket, hostAddress, port, true);
				sslSocket.setUseClientMode(true);
				plainSocket = socket;
				socket = sslSocket;
				openStreams(true);
				checkEsmtp();
				tlsActive = true;
				CertificateNotifier.getInstance().notifyListeners(recipients, sender,
						result == null ? null : result.getState());
			}
			return true;
		} catch (SSLHandshakeException she) {
			if (result != null) {
				if (requireValidCertificate) {
					result.message = StringDecoder.decode("") + EmailAddressUtil.getDomain(recipients)
							+ StringDecoder.decode("") + she.getMessage();
				} else {
					result.message = she.getMessage();
				}
				result.type = 4;
				result.cause = she;
			}
			return false;
		} catch (IOException ioe) {
			LoggingFW.log(30000, this,
					StringDecoder.decode("") + host + StringDecoder.decode("") + (recipients == null ? "" : recipients)
					+ StringDecoder.decode("") + sender + StringDecoder.decode("") + ioe.getMessage());
			if (result != null) {
				result.message = ioe.getMessage();
				result.type = 6;
				result.cause = ioe;
			}
			return false;
		}
	}

	//-------------------------------------------------------------------------
	/**
	 * Sends the sender, the recipient and the message.
	 * 
	 * @return 0 on success, 1 sender refused, 2 recipient refused, 3 message refused,
	 * 	4 message requires TLS but TLS is not active
	 */
	public int sendRcpt(String sender, String recipient, MailMessage2 message) throws IOException {
		if (!mailFrom(sender))
			return 1;
		
		if (message.getNumericHeaderValue() == 1 && !tlsActive) {
			replyBuffered = true;
			lastReply = "";
			replyCode = 554;
			return 4;
		}
		
		if (!rcptTo(recipient))
			return 2;
		
		if (sendData(message))
			return 0;
		return 3;
	}
}
