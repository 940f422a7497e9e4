package com.velronia.commons.util.net.smtp;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.net.mail.EmailBodyBytes;
import com.velronia.commons.net.mail.JavaMailWrapper;
import com.velronia.commons.net.mail.JavaMailWrapperSendException;
import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.net.DNSLookup;
import com.velronia.commons.util.net.MXRecord;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.LineNumberReader;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.InetAddress;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

import javax.mail.MessagingException;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.InternetHeaders;
import javax.mail.internet.MimeUtility;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.commons.net.io.DotTerminatedMessageWriter;
import org.apache.commons.net.smtp.RelayPath;
import org.apache.commons.net.smtp.SMTPReply;

/**
 *	<p>
 * 	The <code>SMTPClient</code> class is the fundamental class for sending emails via 
 * the Simple Mail Transfer Protocol.  It derives from the <code>SMTP</code> class, wrapping the basic SMTP
 * commands in an API more amenable to use for sending mail.  If you just need
 * an SMTP client class which performs all the basic SMTP functions, use the <code>SMTP</code>
 * class.</p>
 * 
 */
public class SMTPClient extends SMTP {
	public static String					decodeSubject (String en) {
		if (en == null) {
			return "";
		}
		if (System.getProperty ("decode.subject.b4.logging", "false").equalsIgnoreCase ("true")) {
			try {
				en = MimeUtility.decodeText (en);
			} catch (UnsupportedEncodingException e) {
				LoggingFW.log(30000, "SMTPClient", "Unsupported encoding used in subject: " + en + ". Error: " + e.getMessage());
			}
		}
		return en;
	}
	public static String					extractHeader (String headerField, String header) {
		LineNumberReader reader;
		String line;
	
		try {
			InternetHeaders iHeaders = new InternetHeaders (TGlob.strToInputStream (header));
			String answer = iHeaders.getHeader (headerField, ",");
			answer = decodeSubject (answer);
			return answer;
		} catch (MessagingException me) {
			LoggingFW.log(30000, "SMTPClient", "Unable to extract " + headerField + " from email header.");
			reader = new LineNumberReader (new StringReader (header));
			if (headerField == null) {
				return "";
			}
			if (headerField.endsWith (":")) 
				headerField = headerField.toLowerCase();
			else
				headerField = headerField.toLowerCase() + ":";
			for (int count=0;count < 1000;count++) {
				try {
					line = reader.readLine();
					if (line == null) {
						return "";
					}
				} catch (IOException ioe) {
					return "";
				}
				if (!line.toLowerCase().startsWith(headerField)) {
					continue;
				}
				return line;
			}
			return "";
		}
	}
	
	/**
	 * The addresses of a comma-separated recipient list (a comma inside quotes does not split), each checked
	 * as an email address; the ones without an '@' are left out.
	 */
	public static List<String>				parseRecipients (String tmp) {
		List<String> recs = new ArrayList<String>();
		if (tmp == null || tmp.trim().length() == 0) {
			return recs;
		}
		StringBuilder sbTmp = new StringBuilder();
		boolean lookingForEndQuote = false;
		for (int i = 0; i <= tmp.length(); i++) {
			char c = i < tmp.length() ? tmp.charAt(i) : ',';
			if (c == '"') {
				lookingForEndQuote = !lookingForEndQuote;
				sbTmp.append(c);
			} else if (c == ',' && (!lookingForEndQuote || i == tmp.length())) {
				try {
					String s = new InternetAddress(sbTmp.toString().trim()).getAddress();
					if (s != null && s.length() > 0 && s.indexOf('@') > 0) {
						recs.add(s);
					}
				} catch (AddressException ex) {
				}
				sbTmp.setLength(0);
			} else {
				sbTmp.append(c);
			}
		}
		return recs;
	}
	
	public static void main (String[] arg) {
		SMTPClient cl;
		
		cl = new SMTPClient ();
		try {
			cl.sendRawEmail ("192.168.1.79", new EmailBodyBytes (TGlob.readFileToBytes ("c:\\sample.txt")), "recipient@relay.example", "sender@origin.example");
		} catch (Exception e) {
			System.out.println (e.getMessage ());
		}
	}
	protected int							capabilities;
	protected boolean						secure = false;
	/**
	 * Add a recpt command to this SMTP client object with the given relay path.
	 * This method must be called after a successful send of to command since the
	 * mail command must precede recpt commands.
	 *
	 * @param path - The forward path to which to send the mail.  Remember to
	 *               put angle brackets (<>) around the argument.
	 * @return True if successfully completed, false if not.
	 * @exception IOException  If an I/O error occurs while reading the socket.
	 ***/
	public boolean addRecipient(RelayPath path) throws IOException {
		return SMTPReply.isPositiveCompletion(rcpt(path.toString()));
	}
	
	/**
	 * Add a recpt command to this SMTP client object with the given mail address.
	 * This method must be called after a successful send of to command since the
	 * mail command must precede recpt commands.
	 *
	 * @param address - The forward email address to which to send the mail.  This address
	 *               will be enclosed between <>.
	 * @return True if successfully completed, false if not.
	 * @exception IOException  If an I/O error occurs while reading the socket.
	 ***/
	public boolean addRecipient(String address) throws IOException {
		return SMTPReply.isPositiveCompletion(rcpt("<" + address + ">"));
	}
	
	/**
	 * If a command requiring a server reply was sent, you can use this method
	 * to wait for and retrieve the server's reply.
	 *
	 * @return True if successfully completed, false if not.
	 * @exception IOException  If an I/O error occurs while reading the socket.
	 ***/
	public boolean completePendingCommand() throws IOException {
		return SMTPReply.isPositiveCompletion(getReply());
	}
	
	/**
	 * This command logs in to the connected SMTP server by sending the
	 * ehlo command, with the identity of the local host, and parses the reported capabilities.
	 *
	 * @exception IOException  If an I/O error occurs while reading the socket.
	 * @return True if successfully completed, false if not.
	 ***/
	public boolean eLogin () throws IOException {
		
		String hostname = System.getProperty ("mail.smtp.localhost", "");
		InetAddress host;
		boolean answer;
		
		if (hostname == null || hostname.trim().length() == 0) {
			host = getLocalAddress ();
			hostname = host.getHostName ();
		}
	
		if (hostname == null) {
			return false;
		}
		answer = SMTPReply.isPositiveCompletion (ehlo (hostname));
		if (answer) {
			parseCapabilities ();
		}
		return answer;
	}
	
	protected void							parseCapabilities () {
		LineNumberReader reader;
		String line, heloResult;
		
		heloResult = getReplyString ();
		capabilities = 3;
		reader = new LineNumberReader (new StringReader (heloResult));
	
		try {
			while (true) {
				line = reader.readLine();
				if (line == null) {
					break;
				}
				line = line.toUpperCase ();
				// Capability bits: 8 = AUTH LOGIN, 0x10 = AUTH PLAIN, 0x20 = AUTH CRAM-MD5, 0x40 = AUTH XOAUTH2, 4 = STARTTLS
				if (line.startsWith ("250 AUTH") || line.startsWith ("250-AUTH")) {
					if (line.indexOf (" LOGIN") > 0) {
						capabilities |= 8;
					}
					if (line.indexOf (" PLAIN") > 0) {
						capabilities |= 0x10;
					}
					if (line.indexOf (" CRAM-MD5") > 0) {
						capabilities |= 0x20;
					}
					if (line.indexOf (" XOAUTH2") > 0) {
						capabilities |= 0x40;
					}
				}
				if (line.indexOf("STARTTLS") >= 0) {
					capabilities |= 4;
				}
			}	
		} catch (IOException e) {}
	}
	
	/**
	 * This command logs in to the connected SMTP server by sending the
	 * ehlo command, with the identity that is specified.
	 *
	 * @exception IOException  If an I/O error occurs while reading the socket.
	 * @return True if successfully completed, false if not.
	 ***/
	public boolean eLogin (String h) throws IOException {
		return SMTPReply.isPositiveCompletion(ehlo (h));
	}
	
	/**
	 * This method returns an empty string if an empty email address is passed
	 * 
	 * @param	email - The email address
	 * @return the part after the '@', or an empty string if there is none
	 */
	public String							extractDomain (String email) {
		int pos;
	
		if (email == null || email.trim().length() == 0) {
			return "";
		}
		pos = email.indexOf ("@");
		if (pos < 0) {
			return "";
		} else {
			return (email.substring (pos + 1, email.length ()));
		}
	}
	
	public int								getCapabilities () {
		return capabilities;
	}
	/**
	 * Sends the HELP command to the server.
	 *
	 * @return If successful, the SMTP server help text, otherwise null
	 ***/
	public String listHelp () throws IOException {
		if (SMTPReply.isPositiveCompletion(help())) {
			return getReplyString ();
		} else {
			return null;
		}
	}
	
	/**
	 * Sends the HELP command for the given command to the server.
	 *
	 * @param command - The command for which help is needed
	 * @return If successful, the SMTP server help text, otherwise null
	 ***/
	public String listHelp (String command) throws IOException {
		if (SMTPReply.isPositiveCompletion(help(command))) {
			return getReplyString ();
		} else {
			return null;
		}
	}
	
	public void								logFailedAuditTrail (String smtpServer, EmailBodyBytes rawEmailBytes, String to, String from, String reason){
		String subject;
		
		if (LoggingFW.isDebugEnabled ("SMTP_FAILURE_AUDIT_TRAIL")) {
			subject = "";
			String e = rawEmailBytes.getMessageHeader();
			if (e != null) {
				subject = extractHeader ("subject", e);
			}
			LoggingFW.log(10000, "SMTP_FAILURE_AUDIT_TRAIL", "[" + TGlob.padStringR(lcid + "", 10, ' ') + "] " +
					smtpServer + "," + to + "," + from + "," + rawEmailBytes.getRawEmail ().length + ",[Failure reason: " + reason + "]," + subject);
			SMTPClientEventNotifier.getInstance().notifyFailure(smtpServer, rawEmailBytes, to, from, reason);
		}
	}
	
	/**
	 * This command logs in to the connected SMTP server by sending 
	 * the ehlo or helo command (depending on the reply), with the identity of the local host.
	 *
	 * @exception IOException  If an I/O error occurs while reading the socket.
	 * @return True if successfully completed, false if not.
	 ***/
	public boolean login () throws IOException {
	
		String hostname = System.getProperty ("mail.smtp.localhost", "");
		InetAddress host;
		boolean answer;
		int heloResponse;
		
		if (hostname == null || hostname.trim().length() == 0) {
			host = getLocalAddress ();
			hostname = host.getHostName ();
		}
	
		if (hostname == null) {
			return false;
		}
		
		heloResponse = ehlo(hostname);
		if (!SMTPReply.isPositiveCompletion(heloResponse)) {
			return SMTPReply.isPositiveCompletion(helo (hostname));
		} else {
			answer = SMTPReply.isPositiveCompletion(heloResponse);
			if (answer) {
				capabilities = 1;
			}
			return answer;
		}
	}
	
	/**
	 * This command logs in to the connected SMTP server by sending the
	 * helo command, with the identity that is specified.
	 *
	 * @param h  - A reference or name of the local host used as a unique identifier of the client
	 * @exception IOException  If an I/O error occurs while reading the socket.
	 * @return True if successfully completed, false if not.
	 ***/
	public boolean login (String h) throws IOException {
		return SMTPReply.isPositiveCompletion(helo (h));
	}
	
	/**
	 * This optional command terminates the SMTP connection.
	 *
	 * @exception IOException  If an I/O error occurs while reading the socket.
	 * @return True if successfully completed, false if not.
	 ***/
	public boolean							logout () throws IOException {
		return SMTPReply.isPositiveCompletion(quit());
	}
	
	
	public void 							logSuccessfulAuditTrail (String smtpServer, EmailBodyBytes rawEmailBytes, String to, String from) {
		String subject;
		
		if (LoggingFW.isDebugEnabled ("SMTP_SUCCESS_AUDIT_TRAIL")) {
			subject = "";
			String e = rawEmailBytes.getMessageHeader();
			if (e != null) {
				subject = extractHeader ("subject", e);
			}
			LoggingFW.log(10000, "SMTP_SUCCESS_AUDIT_TRAIL", "[" + TGlob.padStringR(lcid + "", 10, ' ') + "] " +
				smtpServer + "," + to + "," + from + "," + rawEmailBytes.getRawEmail ().length + "," 
				+ subject
			);
			final boolean viaHttp = smtpServer.startsWith("slave:");
			SMTPClientEventNotifier.getInstance().notifySuccess(smtpServer, rawEmailBytes, to, from, secure, viaHttp);
		}
	}
	
	
	
	/**
	 * This optional command resets the state of the server
	 *
	 * @exception IOException  If an I/O error occurs while reading the socket.
	 * @return True if successfully completed, false if not.
	 ***/
	public boolean reset () throws IOException {
		return SMTPReply.isPositiveCompletion(rset());
	}
	
	/**
	 * Sets the message header entries for the message, having previously specified the sender
	 * and recipients with calls to {@link #setSender  setSender() },
	 * {@link #addRecipient  addRecipient() }, or their Reply counterparts.  You use the
	 * returned <code>Writer</code> to write the message and then close it when done, just like
	 * any other output stream.
	 *
	 * @return A Writer instance to which the message header and message can be written.
	 *         null if the message could not be sent.
	 * @exception IOException  If an I/O error occurs while reading the socket.
	 ***/
	public Writer sendMessageData() throws IOException {	
		if (!SMTPReply.isPositiveIntermediate(data())) {
			return null;
		}
		return new DotTerminatedMessageWriter(_writer);
	}
	
	/**
	 * A NOOP does not affect any parameters or previously entered commands. It specifies no action
	 * other than that the receiver send an OK reply.
	 *
	 * @exception IOException  If an I/O error occurs while reading the socket.
	 * @return True if successfully completed, false if not.
	 ***/
	public boolean sendNoOp () throws IOException {
		return SMTPReply.isPositiveCompletion(noop());
	}
	
	public void								sendRawEmail(EmailBodyBytes rawEmailBytes, String to, String from) throws VelroniaException {
		String domain;
		List<MXRecord> mxRecords;
		String smtpServer;
		MXRecord tempRecord;
		JavaMailWrapperSendException lastError;
	
		domain = extractDomain (to);
	
		mxRecords = DNSLookup.getAllIpFromMXRecord("", domain);
		if (mxRecords.size() == 0 && System.getProperty ("use.ARec.whenMX.notfound", "true").equalsIgnoreCase ("true")) {
			String tempIP = DNSLookup.getInstance().lookupA("", domain);
			if (tempIP != null && TGlob.isValidIP (tempIP)) {
				tempRecord = new MXRecord(10, domain, domain, tempIP);
				mxRecords.add (tempRecord);
			}			
		}
		if (mxRecords.size() == 0) {
			if (System.getProperty ("smtp.mxfailure.fatal", "false").equals("true")) {
				throw new JavaMailWrapperSendException (1, "No MX record found for " + domain);
			} else {
				throw new JavaMailWrapperSendException (2, "No MX record found for " + domain);
			}
		}
		lastError = null;
		for (int count=0;count < mxRecords.size ();count++) {
			smtpServer = mxRecords.get(count).toString();
			if (smtpServer.equals ("127.0.0.1") && System.getProperty ("smtp.allowloopback", "false").equals("false")) {
				continue;
			} else {
				String mxHostName = mxRecords.get(count).getHostNameWithoutEndingDot();
				if (System.getProperty ("allow.tarbaby", "false").equals("false") && 
						mxHostName != null && mxHostName.equalsIgnoreCase("tarbaby.junkemailfilter.com")) {
					continue;
				}
			}
			try {
				sendRawEmail (smtpServer, rawEmailBytes, to, from);
				return; // If sent successsfully, we are done
			} catch (JavaMailWrapperSendException mjwse) {
				// Only severity 2 lets the next MX record be tried
				if (mjwse.getSeverityLevel () == 2) {
					lastError = mjwse; // Continue on.
				} else {
					throw mjwse; // Throw if fatal error
				}
			}
		}
		
		if (lastError != null) {
			throw lastError;
		}
		
		throw new JavaMailWrapperSendException (2, 0,
				"SMTP Server " + domain + " refused connection");	
	}
	public void sendRawEmail(String smtpServer, EmailBodyBytes rawEmailBytes, String to, String from) throws VelroniaException {
		sendRawEmail(smtpServer, rawEmailBytes, to, from, true);
	}
	public void						sendRawEmail(String smtpServer, EmailBodyBytes rawEmailBytes, String to, String from, boolean useTLS) throws VelroniaException {
		String domain;
		int smtpPort;
		String originalSmtp;
		JavaMailWrapperSendException err;
		int stage;
		
		HostAndPort hap;
		
		boolean haveToLogStartTLSSuccess, tlsWasUsed;
		TLSFailureReason tlsNotSupportedFR;
		
		domain = extractDomain (to);
		
		originalSmtp = smtpServer;
		hap = new HostAndPort (smtpServer, 25);
		smtpPort = hap.port;
		smtpServer = hap.host;
		
		haveToLogStartTLSSuccess = false;
		tlsWasUsed = false;
		tlsNotSupportedFR = new TLSFailureReason();
		tlsNotSupportedFR.failureDescription = "STARTTLS is not supported";
		tlsNotSupportedFR.failureReason = 1;
		// stage records how far the session got, for the network error report
		stage = 1;
		try {		
			try {
				double smtpTimeoutInMinutes = Double.parseDouble(System.getProperty("velronia.smtp.socket.timeout", "1"));
				setSoTimeout((int)(smtpTimeoutInMinutes * 1000 * 60));
				connect (smtpServer, smtpPort);
			} catch (IOException ioe) {
				logFailedAuditTrail(smtpServer, rawEmailBytes, to, from, "No server listening on port " + smtpPort);				
				err = new JavaMailWrapperSendException (2, 
						1004,
						"SMTP Server for domain [" + domain + "] refused connection. Receiving server's IP: " + 
								smtpServer + ", port: " + smtpPort + 
						". Err: " + ioe.getMessage()); 
				err.setServer (smtpServer);
				err.setPort (smtpPort);
				err.setResponse(getReplyString ());
				throw err;
			}
	
			if (!SMTPReply.isPositiveCompletion(getReplyCode ())) {
				// Connected, but was not happy with the connection
				stage = 2;
				disconnect();
				logFailedAuditTrail(smtpServer, rawEmailBytes, to, from, "Server refused connection");
				err = new JavaMailWrapperSendException (2,
						1005, 
						"SMTP Server for domain [" + domain + "] did return a correct banner. Receiving server's IP: " +
							smtpServer + ", port: " + smtpPort + ". Reply from server: " + getReplyString ());
				err.setServer (smtpServer);
				err.setPort (smtpPort);
				err.setResponse(getReplyString ());
				throw err;
			}
	
			stage = 3;
			if (!eLogin ()) {
				// EHLO not supported, try HELO now
				stage = 4;
				if (!login()) {
					stage = 5;
					disconnect();
					logFailedAuditTrail(smtpServer, rawEmailBytes, to, from, "HELO or EHLO is not supported");
					err = new JavaMailWrapperSendException (1,											
									1006, "EHLO or HELO command not supported by the server");
					err.setServer (smtpServer);
					err.setPort (smtpPort);
					err.setResponse(getReplyString ());
					throw err;
				} else {
					capabilities = 1;
				}
			} else {
				/** Try TLS, if the server supports and TLS is not disabled **/
				boolean starttlsIsSupportedByReceiver = (capabilities & 4) == 4;
				if (starttlsIsSupportedByReceiver && useTLS) {
	
					boolean allIsWell = false;
					TLSFailureReason exHolder = new TLSFailureReason();
					// Transport security 1 means TLS is required, 2 means opportunistic TLS
					allIsWell = startTLSConnection (smtpServer, to, from, rawEmailBytes.isTranportMustBeSecure () == 1, exHolder);
					if (!allIsWell) {
						stage = 6;
						if (rawEmailBytes.isTranportMustBeSecure () == 1) {
							logFailedAuditTrail(smtpServer, rawEmailBytes, to, from, exHolder.failureDescription);
							err = new JavaMailWrapperSendException (1,											
									1014, 
									"Unable to use STARTTLS", exHolder.originalException);
							err.setServer (smtpServer);
							err.setPort (smtpPort);
							err.setResponse(exHolder.failureDescription);
							StartTlsStatusMgr.getInstance ().logFailure(from, to, smtpServer, exHolder);	
							try {
								logout ();
							} catch (Throwable t) {
								
							}
							disconnect ();
							throw err;
						} else {
							disconnect (); 													
							// Insert into TLSStatusMgr
							StartTlsStatusMgr.getInstance().logFailure(from, to, smtpServer, exHolder);
							// If regular encryption is not enforced we try un-encrypted connection for once
							sendRawEmail (originalSmtp, rawEmailBytes, to, from, false);
							return;
						}
					} else {
						if (rawEmailBytes.isTranportMustBeSecure() == 1 || 
								rawEmailBytes.isTranportMustBeSecure() == 2  ) {	
							haveToLogStartTLSSuccess = true;
							tlsWasUsed = true;
						}
					}
				} else {
					if (!starttlsIsSupportedByReceiver && useTLS){	
						if (rawEmailBytes.isTranportMustBeSecure () == 1) {
							logFailedAuditTrail(smtpServer, rawEmailBytes, to, from, "STARTTLS is required but not supported");
							err = new JavaMailWrapperSendException (1,											
									1014, 
									"STARTTLS is not supported but is required.");
							err.setServer(smtpServer);
							err.setPort(smtpPort);
							err.setResponse("Encryption is required but not supported by the receiving end.");
							StartTlsStatusMgr.getInstance().logFailure(from, to, smtpServer, tlsNotSupportedFR);
							logout();
							disconnect();
							throw err;
						} else {
							haveToLogStartTLSSuccess = true;
							tlsWasUsed = false;
							SSLCertificateRegistrar.getInstance().registerSSLCertInfo(to, from, null); // We do not have any cert info
						}
					}
				}
			}
			
			/** Let the subclass tweak into this, if needed **/
			StringBuffer frBuffer = new StringBuffer ();
			if (!handleVerbsBeforeMailFrom (frBuffer)) {
				try {
					logout ();
					disconnect ();
				} catch (IOException ex1) {
					throw new VelroniaException (ex1.getMessage(), ex1);
				}
				logFailedAuditTrail(smtpServer, rawEmailBytes, to, from, "Unable to send email to the server. " + frBuffer.toString());
				err = new JavaMailWrapperSendException (1,											
								1007, 
								"Unable to send email to the server. " + frBuffer.toString());
				err.setServer (smtpServer);
				err.setPort (smtpPort);
				err.setResponse(frBuffer.toString());
				throw err;
			}
			
			stage = 7;
			int simpleResult = sendSimpleMessage (from, to, rawEmailBytes);
			if (simpleResult > 0) {
				String reply = getReplyString ();
				int replyCode = getReplyCode ();
				
				// Following condition captures the event when we thought the receiver was able to support STARTTLS but it did not
				if (replyCode == 554 && rawEmailBytes.isTranportMustBeSecure () == 1) {
					reply = "Encryption was expected but was not available. ";
				}

				int severityLevel = 1;
				if (replyCode == 421 || replyCode == 441) {
					severityLevel = 2;
				}
				if (replyCode == 451 || replyCode == 450 || replyCode == 452) {
					severityLevel = 2;
				}
				
				try {
					logout ();
					disconnect ();
				} catch (IOException ex1) {
					// We might have gotten an EOF because remote might have closed the connection because of the failure
				}
				logFailedAuditTrail(smtpServer, rawEmailBytes, to, from, "Unable to send email to the server. " + reply);
				
				int retCode = -1;
				String param = "";
				// Result codes from sendSimpleMessage: 1 = MAIL FROM, 2 = RCPT TO, 3 = DATA, 4 = required TLS not used
				if (simpleResult == 1) {
					retCode = 1009;
					param = "[" + from + "]";
				}
				if (simpleResult == 2) {
					retCode = 1010;
					param = "[" + to + "]";
				}
				if (simpleResult == 3) {
					retCode = 1011;
				}
				if (simpleResult == 4) {
					retCode = 1014;
					LoggingFW.log(10000, "SMTP_TLS_NOT_USED", "From: " + from + ", To: " + to);
				}
				err = new JavaMailWrapperSendException (severityLevel, retCode, "Unable to send email to the server. " + reply);
				err.setServer (smtpServer);
				err.setPort (smtpPort);
				err.setResponse(param + reply );
				throw err;
			}
			
			if (haveToLogStartTLSSuccess) {
				StartTlsStatusMgr.getInstance().logSuccess(from, to, smtpServer, tlsWasUsed, tlsNotSupportedFR);
			}
			logSuccessfulAuditTrail(smtpServer, rawEmailBytes, to, from);
	
			stage = 8;
			logout ();
	
			stage = 9;
			disconnect ();
			
		} catch (IOException ex1) {
			if (ex1 instanceof SMTPConnectionClosedException) {
				err = new JavaMailWrapperSendException (2, 
					1013, ex1.getMessage());		
			} else {	
				err = new JavaMailWrapperSendException (1, 
					1012,
					"Could not send email due to a network error. " + ex1.getMessage());
			}
			err.setServer (smtpServer);
			err.setPort (smtpPort);
			err.setResponse ("Network error after stage: " + stage + ". Root cause: " + ex1.getMessage());
			if (stage < 8) {
				throw err;
			}
		}	
	}
	
	protected boolean								handleVerbsBeforeMailFrom (StringBuffer failureReason) {
		return true;
	}
	
	private boolean								startTLSConnection (String smtpServer, String to, String from, boolean enforceCertValidation, TLSFailureReason fr) {
		try {
			if (SMTPReply.isPositiveCompletion(startTLS())) {
				SSLSocketFactory factory;

				// User can decide to trust all SSL certs. Otherwise we will throw SSLHandshakeException on invalid certs, such as the ones with self-signed CA
				if (!enforceCertValidation && System.getProperty ("trust.every.cert.in.starttls", "true").equals("true")) {
					X509TrustManager gullibleTruster;
					gullibleTruster = new GullibleTrustManager();
					TrustManager[] trustAllCerts = { gullibleTruster };
					try {
						SSLContext sc = SSLContext.getInstance("SSL");
						sc.init(null, trustAllCerts, new SecureRandom());
						factory = sc.getSocketFactory ();
					} catch (Exception sce) {
						LoggingFW.log(10000,  this, "Unable to create gullible socket factor. " + sce.getMessage());
						factory = (SSLSocketFactory) SSLSocketFactory.getDefault();
					}
					if (fr != null) {
						fr.setCertInfo(((GullibleTrustManager)gullibleTruster).getCertInfo());
					}
				} else {
					factory = (SSLSocketFactory) SSLSocketFactory.getDefault();					
				}
								
				String hAddress = _socket_.getInetAddress().getHostAddress();
				int lPort = _socket_.getPort();

				SSLSocket sslSocket = (SSLSocket) factory.
						createSocket(	_socket_,
						hAddress,
						lPort,
						true);
				sslSocket.setUseClientMode(true);		
				_oldNonSecureSocket = _socket_;
				_socket_ = sslSocket;		
				_connectActionWithoutReply_(true);
				eLogin ();
				secure = true;
				SSLCertificateRegistrar.getInstance().registerSSLCertInfo(to, from, fr == null ? null : fr.getCertInfo());
			}
			return true;
		} catch (SSLHandshakeException sse) {	
			if (fr != null) {
				if (enforceCertValidation) {
					fr.failureDescription = "MTA-STS is enabled for " + JavaMailWrapper.extractDomain(to) + " but SSL certificate is not trusted. Error: " + sse.getMessage();
				} else {
					fr.failureDescription = sse.getMessage();
				}
				fr.failureReason = 4;
				fr.originalException = sse;
			}
			return false;
		} catch (IOException e) {			
			LoggingFW.log(30000,  this, "Unable to start TLS connection to " + smtpServer + ", recipient: " + (to == null ? "" : to) + 
					", sender: " + from + " - Error: " + e.getMessage());
			if (fr != null) {
				fr.failureDescription = e.getMessage();
				fr.failureReason = 6;
				fr.originalException = e;
			}
			return false;
		}
	}
	
	/**
	 * Sends the message data, dot-terminated, after the DATA command.
	 * This method must only be called after a successful call to any one of 
	 * {@link #setSender  setSender() } or its Reply counterparts,
	 * {@link #addRecipient  addRecipient() } or its Reply counterparts.
	 **/
	public boolean sendShortMessageData (EmailBodyBytes message) throws IOException {	
		if (!SMTPReply.isPositiveIntermediate(data())) {
			return false;
		}
		
		// Create a buffered stream
		BufferedOutputStream bout = new BufferedOutputStream (_output_); 
		message.getDotTerminateBytes(bout);
		bout.flush(); 

		return completePendingCommand();
	}
	
	/**
	 * Sends the message data through a dot-terminating writer, in chunks decoded with the message's character set.
	 * This method must only be called after a successful call to any one of 
	 * {@link #setSender  setSender() } or its Reply counterparts,
	 * {@link #addRecipient  addRecipient() } or its Reply counterparts.
	 **/
	public boolean sendShortMessageDataXXX (EmailBodyBytes message) throws IOException {
		Writer writer;
		String tempBuffer, charsetFromMessage;
		int chunkSize, messageLength, i, lastByteLength;
		
		writer = sendMessageData();
		if (writer == null) {
			return false;
		}
		
		chunkSize = 4096;
		messageLength = message.getRawEmail ().length;
		
		charsetFromMessage = message.getCharacterSetIfAvailable ();
		if ((charsetFromMessage == null) || charsetFromMessage.isEmpty()) {
			charsetFromMessage = __DEFAULT_ENCODING;
		}
		
		i = 0;
		while (i < messageLength) {
			lastByteLength = i + chunkSize < messageLength ? chunkSize : messageLength - i;
			tempBuffer = new String (message.getRawEmail (), i, lastByteLength, charsetFromMessage); 
			writer.write(tempBuffer);
			i += chunkSize;
		}
		writer.close ();		

		return completePendingCommand();
	}
	
	/** 
	 * This method sends a simple message having specified the sender and a single
	 * recipient.  If you need to specify multiple recipients, you must use the
	 * lower level methods described previously.
	 * @param sender - The return path of the mail, not including angle brackets.
	 * @param recipient - The forward path of the mail, not including angle brackets.
	 * @return - 0 on success, 1 if MAIL FROM failed, 2 if RCPT TO failed, 3 if DATA failed,
	 *           4 if a secure transport is required but the connection is not secure
	 * @exception IOException  If an I/O error occurs while reading the socket.
	 ***/
	public int sendSimpleMessage(String sender, String recipient, EmailBodyBytes message) throws IOException {
		if (!setSender(sender)) {
			return 1;
		}
		
		if (message.isTranportMustBeSecure () == 1) {
			if (!secure) {
				_newReplyString = true;
				_replyString = "554 Connection is not secure";
				_replyCode = 554;
				return 4;
			}
		}
	
		if (!addRecipient(recipient)) {
			return 2;
		}
	
		if (sendShortMessageData (message)) {
			return 0;
		} else {
			return 3;
		}
	}
	
	/**
	 * This method sends a simple message having specified the sender and an array of
	 * recipients.  You can receive detailed information about the problem
	 * with the server-rejected recipients by using the lower level methods
	 * or their Reply counterparts.  It should be noted that <code>sendSimpleMessage()</code>
	 * will succeed if at least one recipient is accepted.  <code>sendSimpleMessage()</code>
	 * will return false if no recipients are accepted or the server refused to accept the
	 * mail data.
	 * @param sender - The return path of the mail, not including angle brackets.
	 * @param recipients - An array of forward paths of the mail, not including angle brackets.
	 * @return true if successful
	 * @exception IOException  If an I/O error occurs while reading the socket.
	 ***/
	public boolean sendSimpleMessage(String sender, String[] recipients, EmailBodyBytes message) throws IOException {
		boolean oneSuccess = false;
	
		if (!setSender(sender)) {
			return false;
		}
	
		for (int i = 0; i < recipients.length; i++)
			if (addRecipient(recipients[i])) {
				oneSuccess = true;
			}
	
		if (oneSuccess == false) {
			return false;
		}
		return sendShortMessageData(message);
	}
	
	/**
	 * MAIL FROM command states the sender of the message
	 *
	 * @param path - reverse path
	 * @exception IOException - If an I/O error occurs while reading the socket.
	 * @return True if successfully completed, false if not.
	 ***/
	public boolean setSender (RelayPath path) throws IOException {
		return SMTPReply.isPositiveCompletion(mail(path.toString()));
	}
	
	/**
	 * This method sets sender address to the email specified
	 *
	 * @param address - sender address
	 * @exception IOException - If an I/O error occurs while reading the socket.
	 * @return True if successfully completed, false if not.
	 **/
	public boolean setSender (String address) throws IOException {
		return SMTPReply.isPositiveCompletion(mail("<" + address + ">"));
	}
	
	/**
	 * This method will talk with the SMTP server and negotiate to send the sender address and 
	 * then the recipient address. The returned array holds one entry per recipient, in the 
	 * same order as the recipients in the arguments: 1 if the server accepted the recipient, 
	 * -3 if it rejected it.
	 *
	 * @param smtpServer - Mail server
	 * @param smtpPort - Server port
	 * @param recipients - List<String> recipients
	 * @param from - sender
	 * @param useTLS - Whether or to use TLS whenever possible
	 * @return int[]
	 * @exception VelroniaException
	 */
	public int[]							validateSenderAndRecipientWithDelegate (String smtpServer, int smtpPort, List<String> recipients, String from, boolean useTLS) throws VelroniaException {
		JavaMailWrapperSendException err;
		int[] answer;
		
		if (recipients == null || recipients.size() == 0) {
			return new int[0];
		}		
		answer = new int[recipients.size()];
		
		try {		
			try {
				setSoTimeout(10000);
				connect (smtpServer, smtpPort);
			} catch (IOException ioe) {
				err = new JavaMailWrapperSendException (2, 0,
						"SMTP Server " + smtpServer + " refused connection");	 
				throw err;
			}
	
			if (!SMTPReply.isPositiveCompletion(getReplyCode ())) {
				// Connected, but was not happy with the connection
				disconnect();
				err = new JavaMailWrapperSendException (2,
					getReplyCode (), "SMTP Server " + smtpServer + " refused connection");	
				throw err;
			}
	
			if (!eLogin ()) {
				// EHLO not supported, try HELO now
				if (!login()) {
					disconnect();
					err = new JavaMailWrapperSendException (1, "EHLO or HELO command not supported by the server");
					throw err;
				} else {
					capabilities = 1;
				}
			} else {
				capabilities = 3;
				String heloResult = getReplyString ();

				if (heloResult != null) {
					heloResult = heloResult.toLowerCase ();
					/** Try TLS, if the server supports and TLS is not disabled **/
					if (useTLS && heloResult.indexOf ("starttls") >= 0) {
						capabilities |= 4;
						if (!startTLSConnection (smtpServer, null, from, false, null)) {
							disconnect ();
							return validateSenderAndRecipientWithDelegate (smtpServer, smtpPort, recipients, from, false); // Try without TLS
						}
					}
				}				
			}
			
			if (!setSender (from)) {
				// Failed
				for (int count=0;count < recipients.size();count++) {
					answer[count] = -2;
				}
			}
			
			for (int count=0;count < recipients.size();count++) {
				if (addRecipient (recipients.get(count))) {
					// Success
					answer[count] = 1;
				} else {
					// Failed
					answer[count] = -3;
				}
			}
	
			logout ();
			disconnect ();
	
			return answer;
			
		} catch (IOException e) {
			throw new VelroniaException (e.getMessage(), e);
		}
	}
	
	
	/**
	 * This command verifies whether the given username is valid or not
	 *
	 * @exception IOException - If an I/O error occurs while reading the socket.
	 * @return True if the server replied 250 or 251, false if not.
	 ***/
	public boolean verify (String username) throws IOException {
		
		int result = vrfy(username);
		if (result == 250 || result == 251) {
			return true;
		} else {
			return false;
		}
		
	}
}
