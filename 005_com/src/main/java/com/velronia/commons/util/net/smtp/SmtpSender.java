package com.velronia.commons.util.net.smtp;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.net.mail.JavaMailWrapperSendException;
import com.velronia.commons.net.mail.MailUtil;
import com.velronia.commons.net.mail.RawMail;
import com.velronia.commons.util.CommonUtil;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.net.DnsResolver;
import com.velronia.commons.util.net.MxRecord;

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
 * Sends e-mail messages over an SMTP connection.
 */

public class SmtpSender extends SmtpConnection {
	
	protected boolean tlsActive = false;
	
	protected int extensionFlags;

	/**
	 * Sends a request to the SMTP server and returns true on a positive reply.
	 * 
	 * @param	request		an SMTP request
	 * @return	true 		if success
	 * @throws	IOException	if an I/O error occurs.
	 */
	public boolean sendRequest(SmtpRequest request) throws IOException {
		int code = mailCommand(request.toString());
		return DailyMaintenance.isPositiveCompletion(code);		
	}
	
	/**
	 * Sends the <code>QUIT</code> command to the mail host and returns true on a positive reply. 
	 * 
	 * @throws IOException if an I/O error occurs.
	 */
	public boolean quit() throws IOException {
		return DailyMaintenance.isPositiveCompletion(quitCommand());
	}
	
	/**
	 * Sends the extended greeting with the given host name and returns true on a positive reply.
	 * 
	 * @param 	localHost 			the host name to be sent to the SMTP server
	 * @return 	true 				on a positive reply
	 * @throws 	IOException 		if an I/O error occurs. 
	 */
	public boolean sendCommand(String localHost) throws IOException{
		return DailyMaintenance.isPositiveCompletion(ehloCommand(localHost));		
	}
	
	/**
	 * Sends an SMTP <code>cmd</code> command and returns the entire SMTP response. Returns 
 	 * null if the server does not answer with a positive reply.
	 * 
	 * @param 	cmd 				the SMTP command to be sent
	 * @return 	null 				if the reply is not positive
	 * @throws 	IOException			if an I/O error occurs.
	 */
	public String sendCommandForReply(String cmd) throws IOException{
		int code = command(cmd);
		if(DailyMaintenance.isPositiveCompletion(code))
			return getReplyString();
		return null;		
	}
			
	/**
	 * Sends the e-mail message to the SMTP server. The message is only sent if the sender and at least 
	 * one recipient are accepted.
	 * 
	 * @param	from       			the From address. 
	 * @param	recipients         	recipients of the mail.
	 * @param	mail            	raw message to be sent.
	 * @return	            		true on success, false on error response.
	 * @throws 	IOException 		if an I/O error occurs.
	 */
	public boolean sendMail(String from, String[] recipients, RawMail mail) throws IOException {
		boolean validRecpnt = false;

		//------- Get return path
		if(!sendMailFrom(from))
			return false;
		
		// ------ Check recipients
		for (int i= 0; i<recipients.length; i++) 
			if(rcptTo(recipients[i]))
				validRecpnt = true;
					
		if(!validRecpnt)
			return(false);

		return streamMessage(mail);
	}

	/**
	 * Sends the recipient command for the given address and returns true on a positive reply.
	 * 
	 * @param address			the email address
	 * @return					true on success.
	 * @throws 	IOException 	if a socket error occurs.
	 */
	public boolean rcptTo(String address) throws IOException {
		return DailyMaintenance.isPositiveCompletion(rcptCommand(unnamed.F.c("") + address + unnamed.F.c("")));		
	}

	/**
	 * Connects to the given server and checks each recipient. The returned array holds 1 for an 
	 * accepted recipient and -3 for a rejected one.
	 * 
	 * @param	host			the server to connect to
	 * @param	port			the port of the server
	 * @param	recipients		the addresses to check
	 * @param	from			the sender address
	 * @param	useTls			whether STARTTLS should be attempted
	 * @return	the result per recipient, or an empty array if there are no recipients
	 * @throws	VelroniaException	if the connection or the greeting fails
	 */
	public int[] verifyRecipients(String host, int port, List<String> recipients, String from, boolean useTls) throws VelroniaException {
		if(recipients != null && recipients.size() != 0) {
			int[] results = new int[recipients.size()];
			try {
				try {
					setTimeout(10000);
					connect(host, port);
				} catch (IOException e) {
					throw new JavaMailWrapperSendException(2, 0, 
							unnamed.F.c("") + host + unnamed.F.c(""));
				}
				if(!DailyMaintenance.isPositiveCompletion(getReplyCode())) {
					disconnect();
					throw new JavaMailWrapperSendException(2, getReplyCode(), 
							unnamed.F.c("") + host + unnamed.F.c(""));
				}
				if(!ehlo()) {
					if(!sendHeloToLocalHost()) {
						disconnect();
						throw new JavaMailWrapperSendException(1, unnamed.F.c(""));
					}
					extensionFlags = 1;
				}
				else {
					extensionFlags = 3;
					String reply;
					if((reply = getReplyString()) != null) {
						String lower = reply.toLowerCase();
						if(useTls && lower.indexOf(unnamed.F.c("")) >= 0) {
							extensionFlags |= 4;
							if(!upgradeToSsl(host, null, from, false, null)) {
								disconnect();
								return verifyRecipients(host, port, recipients, from, false);
							}
						}
					}
				}
				if(!sendMailFrom(from)) {
					for (int i=0; i<recipients.size(); i++)
						results[i] = -2;
				}
				for (int i=0; i<recipients.size(); i++) {
					if(rcptTo(recipients.get(i)))
						results[i] = 1;
					else
						results[i] = -3;
				}
				quit();
				disconnect();
				return results;
			} catch (IOException e) {
				throw new VelroniaException(e.getMessage(), e);
			}
		}
		return new int[0];
	}

	/**
	 * Sends a query command and returns the server reply, or null if the reply is not positive.
	 * 
	 * @return	the reply or null
	 * @throws	IOException		if an I/O error occurs.
	 */
	public String sendQueryForReply() throws IOException {
		if(DailyMaintenance.isPositiveCompletion(queryCommand()))
			return getReplyString();
		return null;
	}
			
	/**
	 * Returns the data writer after asking the server to accept the data. This allows custom writing of the data.
	 * 
	 * @return	{@link Writer} if success, null if the server does not accept the data
	 * 
	 * @throws	IOException		if an I/O error occurs.
	 */
	public Writer openDataWriter() throws IOException {
		if(!DailyMaintenance.isPositiveIntermediate(dataCommand()))
			return null;

		return new com.velronia.commons.util.net.io.SmtpDataWriter(outputWriter);
	}

	/**
	 * Returns the part of the passed value after the first separator, or an empty string if the 
	 * value is blank or has no separator.
	 * 
	 * @param reply			the value to be parsed
	 * @return the text after the separator
	 */
	public String parseReplyValue(String reply) {			
		if(reply==null || reply.trim().length() == 0)
			return "";

		int pos;
		if((pos = reply.indexOf(unnamed.F.c("")))<0)
			return "";
		return reply.substring(pos+1, reply.length());		
	}
	/**
	 * Issues the <code>HELO</code> SMTP command with the passed host name and returns true on a positive reply.
	 * 
	 * @param 	localHost 		The host name to be sent to SMTP server (along with the HELO request).
	 * @return 					true on success.
	 * @throws 	IOException 	if a socket error occurs.
	 */
	public boolean sendHelo(String localHost) throws IOException {
		return (DailyMaintenance.isPositiveCompletion(heloCommand(localHost)));
	}

	/**
	 * Sends the sender command for the given address and returns true on a positive reply.
	 * 
	 * @param address			the email address
	 * @return					true on success.
	 * @throws 	IOException 	if a socket error occurs.
	 */
	public boolean sendMailFrom(String address) throws IOException {
		return DailyMaintenance.isPositiveCompletion(mailCommand(unnamed.F.c("") + address + unnamed.F.c("")));		
	}
	
	
	public int getExtensionFlags() {
		return extensionFlags;
	}
	
	public boolean sendHeloToLocalHost() throws IOException {
		String localHost = System.getProperty(unnamed.F.c(""), "");
		if(localHost==null || localHost.trim().length() == 0) 			
			localHost = getLocalAddress().getHostName();		

		if(localHost==null)
			return false;
		
		int mark = heloCommand(localHost);
		// a negative reply gets one more attempt
		if(!DailyMaintenance.isPositiveCompletion(mark))
			return DailyMaintenance.isPositiveCompletion(heloCommand(localHost));
		boolean ok = DailyMaintenance.isPositiveCompletion(mark);
		if(ok)
			extensionFlags = 1;			
		return ok;
	}
	
	public boolean ehlo() throws IOException {
		boolean ok = false;
		
		if(System.getProperty(unnamed.F.c(""), "").equalsIgnoreCase(unnamed.F.c(""))) 
			return false;

		String localHost = System.getProperty(unnamed.F.c(""), "");
		if(localHost==null || localHost.trim().length() == 0) 			
			localHost = getLocalAddress().getHostName();		

		if(localHost==null)
			return false;

		int mark = ehloCommand(localHost);
		if(ok = DailyMaintenance.isPositiveCompletion(mark)) {
			parseExtensions();
		}
		return ok;
	}

	/**
	 * Returns the desired header. If the headers cannot be parsed, the first 1000 lines of the content 
	 * are searched for a line that starts with the header name.
	 * 
	 * @param	headerName	the name of the header. If the passed in value does not end with the separator, then one will be added.
	 * @param	content		entire content of the message
	 * @return	the named header if found. Else an empty string is returned.
	 */
	public static String getHeaderValue(String headerName, String content) {
		try {
			InternetHeaders headers = new InternetHeaders(CommonUtil.toInputStream(content));

			String result = headers.getHeader(headerName, unnamed.F.c(""));
			
			return decodeHeader(result);
		} 
		catch (MessagingException e) {
			LoggingFW.log(30000, unnamed.F.c(""), unnamed.F.c("") + headerName + unnamed.F.c(""));
		}

		LineNumberReader lnr = new LineNumberReader(new StringReader(content));
		if(headerName == null)
			return "";
		
		if(!headerName.endsWith(unnamed.F.c(""))) 
			headerName = headerName.toLowerCase() + unnamed.F.c("");
		else
			headerName = headerName.toLowerCase();
		String s;
		try {
			for (int i=0; i<1000; i++) {
				if ((s = lnr.readLine()) == null) 
					break; // eof
				if(s.toLowerCase().startsWith(headerName))
					return s; 
			}
		} catch (IOException ioe) {
			// treated as not found
		}
		return "";
	}

	
    /**
     * Sends the message to the specified recipient. The mail servers of the recipient's domain are 
     * looked up and tried in turn until one accepts the message or fails with a non-retryable error.
     *
     * @param 	mail 					The message to send.
     * @param 	recipient 				The recipient email address to be passed on to the SMTP server.
     * @param 	sender 					The sender email address to be passed on to the SMTP server.
	 * @throws 	VelroniaException 	if the message could not be delivered.
     */
    public void sendMessage(RawMail mail, String recipient, String sender) throws VelroniaException {

        String recipientDomain = parseReplyValue(recipient);

        List servers;
        String aRec;
        
        // Without mail servers, the address record of the domain may be used instead
		if ((servers = DnsResolver.getMailServers("", recipientDomain)).size() == 0 
				&& System.getProperty("", unnamed.F.c("")).equalsIgnoreCase(unnamed.F.c(""))
				&& (aRec = DnsResolver.getInstance().getAddressRecord("", recipientDomain)) != null
				&& CommonUtil.isValidAddress(aRec)) {
			servers.add(new MxRecord(10, recipientDomain, recipientDomain, aRec));
		} 

		if(servers.size() == 0) {
			if (System.getProperty(unnamed.F.c(""), "").equals(unnamed.F.c(""))) {
				throw new JavaMailWrapperSendException(1, 
						unnamed.F.c("") + recipientDomain 						
				);
			}
			throw new JavaMailWrapperSendException(2,
					unnamed.F.c("") + recipientDomain						
			);
		}

		JavaMailWrapperSendException lastError = null;
		for (int i=0; i<servers.size(); i++) {
			String host1 = ((MxRecord) servers.get(i)).toString();

			if(host1.equals("") && System.getProperty(unnamed.F.c(""), "").equals(""))
				continue;

		   	String basePath = ((MxRecord) servers.get(i)).getBasePath();
			if(System.getProperty(unnamed.F.c(""), "").equals("") &&
					basePath != null && basePath.equalsIgnoreCase(unnamed.F.c(""))) {
				continue; 
			}

			try {
				deliver(host1, mail, recipient, sender);
				return; // success
			}
			catch(JavaMailWrapperSendException jmwse) {
				// only retryable failures move on to the next server
				if(jmwse.getSeverityLevel() != 2) 
					throw jmwse;
				lastError = jmwse;
			}
		}

		if(lastError != null)
			throw lastError;

		throw new JavaMailWrapperSendException(2,
				0, unnamed.F.c("") + recipientDomain + unnamed.F.c("")
		);		
	}
	
	/**
	 * Writes the message through the data writer in chunks of 4096 bytes, closes the writer and 
	 * returns whether the server accepted the data.
	 * 
	 * @param	mail 		the message itself
	 * @return	true if the server accepted the data
	 * 
	 * @throws	IOException		if an I/O error occurs.
	 */
	public boolean writeData(RawMail mail) throws IOException {

		Writer out;		
		if((out = openDataWriter()) == null)
			return false;


		int bufLength = 4096;
		int dataLength = mail.getData().length;

		String contentType = mail.getContentType();
		if(contentType == null || contentType.isEmpty())
			contentType = SmtpConnection.DEFAULT_CHARSET;
		
		int sent = 0;
		while(sent<dataLength) {
			int chunk = ((sent + bufLength) < dataLength)?bufLength : dataLength-sent;
			out.write(new String(mail.getData(), sent, chunk, contentType));
			sent+=bufLength;
		}
		
		out.close();
		return expectOk();
	}

	/**
	 * Sends an SMTP request and returns true on a positive reply. 
	 * 
	 * @param 	request		an {@link SmtpRequest} object that contains the data to be sent directly.
	 * @return	true 		if success
	 * @throws	IOException	if an I/O error occurs.
	 */
	public boolean sendRaw(SmtpRequest request) throws IOException {
		int code = rcptCommand(request.toString());
		return (DailyMaintenance.isPositiveCompletion(code));		
	}

	/**
	 * Sends the envelope and the message. Returns 0 on success, 1 if the sender was rejected, 
	 * 2 if the recipient was rejected, 3 if the message was rejected and 4 if the message requires 
	 * an encrypted session that is not active.
	 * 
	 * @param	from		the sender address
	 * @param	recipient	the recipient address
	 * @param	mail		the message to send
	 * @return	the result code
	 * @throws	IOException	if an I/O error occurs.
	 */
	public int validateAndSend(String from, String recipient, RawMail mail) throws IOException {
		if(!sendMailFrom(from))
			return 1;
		if(mail.getIntHeader() == 1 && !tlsActive) {
			this.replyCached = true;
			replyText = "";
			replyCode = 554;
			return 4;
		}
		if(!rcptTo(recipient))
			return 2;
		if(streamMessage(mail))
			return 0;
		return 3;
	}

	/**
	 * Allows subclasses to refuse a delivery. The reason is appended to the passed buffer.
	 */
	protected boolean checkSendAllowed(StringBuffer errorMsg) {
		return true;
	}
	public boolean startTls() throws IOException {				
		return DailyMaintenance.isPositiveCompletion(startTlsCommand());
	}

	private boolean upgradeToSsl(String thisMXDomain, String recipient, String sender, 
			boolean tlsRequired, MailConfig ss){
		try {
			if(DailyMaintenance.isPositiveCompletion(requestTls())){													
				SSLSocketFactory factory = null;
				if(tlsRequired || !System.getProperty(unnamed.F.c(""), unnamed.F.c("")).equals(unnamed.F.c(""))) {
					factory = (SSLSocketFactory) SSLSocketFactory.getDefault();
				}				
				else {
					CertTrustManager cm = new CertTrustManager();
					TrustManager[] allCertsOK = new TrustManager[] {
							cm
					};

					try {
						SSLContext sc = SSLContext.getInstance("SSL");
						sc.init(null, allCertsOK, new SecureRandom());
						factory = sc.getSocketFactory();
					} catch (Exception ex) {
						LoggingFW.log(10000, this, unnamed.F.c("") + ex.getMessage());
						factory = (SSLSocketFactory) SSLSocketFactory.getDefault();
					}					
					if(ss!= null)
						ss.setCertificateInfo(cm.getCertificateInfo());
				}
				
				String cHost = socket.getInetAddress().getHostAddress();
				int cPort = socket.getPort();
								
				SSLSocket scOut = (SSLSocket)factory.createSocket(socket,  
						cHost, cPort, true);
				scOut.setUseClientMode(true);

				plainSocket = socket;
				socket = scOut;
				initStreams(true);
				ehlo(); // a new greeting is required after the switch to TLS
				tlsActive = true;
				BackupController.getInstance().recordTlsStatus(recipient, sender, ss == null ? null : ss.getCertificateInfo());
			}
			return true;
		}
		catch (SSLHandshakeException ssle) {
			if(ss!= null) {
				if(tlsRequired) {
					ss.message = unnamed.F.c("") + MailUtil.formatAddress(recipient) + unnamed.F.c("") + ssle.getMessage();
					ss.status = 4;
					ss.cause = ssle;
				}
				else {
					ss.message = ssle.getMessage();
					ss.status = 4;
					ss.cause = ssle;					
				}
			}
			return false;
		}
		catch (IOException ioe) {
			LoggingFW.log(30000, this, unnamed.F.c("") + 
					thisMXDomain + unnamed.F.c("") + (recipient==null?"":recipient) + 
					unnamed.F.c("") + sender + unnamed.F.c("") + ioe.getMessage());
			if(ss!= null) {
							ss.message = ioe.getMessage();
							ss.status = 6;
							ss.cause = ioe;							
			}
			return false;
		}
 	}
		
	/**
	 * Decodes the passed-in header value if decoding is enabled through a system property.
	 * 
	 * @param value			the header value to be decoded
	 * @return String		the decoded value, or the passed value if decoding is disabled or fails
	 */
	public static String decodeHeader(String value) {
		if(value == null)
			return "";
		
		if(System.getProperty(unnamed.F.c(""), "").equalsIgnoreCase(unnamed.F.c(""))) {
			try {
				return MimeUtility.decodeText(value);
			} catch (UnsupportedEncodingException e) {
				LoggingFW.log(30000, unnamed.F.c(""), 
						unnamed.F.c("") + value + unnamed.F.c("") + e.getMessage()
				);				
			}
		}
		return value;
	}
	
	/**
	 * Calls {@link SmtpSender#deliverMessage(String, RawMail, String, String, boolean)} with STARTTLS enabled.
	 * 
	 * @param	host				the host to be used
	 * @param	mail				the message to send
	 * @param	recipient			the recipient
	 * @param	sender				the sender address
	 * @throws	VelroniaException an error has occured
	 */
	public void deliver(String host, RawMail mail, String recipient, String sender) throws VelroniaException {
		deliverMessage(host, mail, recipient, sender, true);		
		return;
	}
		
	/**
	 * Delivers the message to the given host. If <code>useTls</code> is set and the server offers it, 
	 * the session is switched to TLS before the message is sent.
	 *
	 * @param	host			the host to connect to, optionally with a port
	 * @param	mail 			the message to send
	 * @param	recipient		the recipient address
	 * @param	sender			the sender address
     * @param	useTls			whether STARTTLS should be attempted
	 * @throws	VelroniaException	if the delivery fails
	 */
	public void deliverMessage(String host, 
			RawMail mail, String recipient, String sender, 
			boolean useTls
	) throws VelroniaException {

		boolean startTLS = useTls;
		String recipientDomain = parseReplyValue(recipient);
		String originalHost = host;
		
		HostPort hp = new HostPort(host, 25);
		int port = hp.port;
		host = hp.host;

		boolean queueForRetry = false;
		boolean tlsUsed = false;
		int retryType;
		MailConfig ss = new MailConfig();
		ss.message = "";
		ss.status = 1;
		int step = 1;
		
		try {
			try {
				double timeout = Double.parseDouble( System.getProperty(
						unnamed.F.c(""), 
						unnamed.F.c("")));
				
				setTimeout(((int) (60000.0 * timeout)));
				connect(host, port);			
				setTimeout(((int) (60000.0 * timeout)));		
			}
			catch (IOException ce) {
				// Connect failed
				logTransaction(host, mail, 
						recipient, sender, unnamed.F.c("") + port
				);
				JavaMailWrapperSendException ee = new JavaMailWrapperSendException(
						2,					
						1004, 
						unnamed.F.c("") + recipientDomain + 
						unnamed.F.c("") + host + unnamed.F.c("") + port + unnamed.F.c("") + ce.getMessage());
				ee.setServer(host);
				ee.setPort(port);
				ee.setResponse(getReplyString());
				throw ee;
			}		

			if(!DailyMaintenance.isPositiveCompletion(getReplyCode())) {
				step = 2;
				disconnect();
				logTransaction(host, mail, 
						recipient, sender, unnamed.F.c("")
				);
				JavaMailWrapperSendException e = new JavaMailWrapperSendException(
						2, 
						1005, 
						unnamed.F.c("") + recipientDomain + 
						unnamed.F.c("") + host + unnamed.F.c("") + port + unnamed.F.c("") + getReplyString() 
				);
				e.setServer(host);
				e.setPort(port);
				e.setResponse(getReplyString());
				throw e; 
			}

			step = 3;

			if(!ehlo()) {
				step = 4;
				if(!sendHeloToLocalHost()) {
					step = 5;
					disconnect();
					logTransaction(host, mail, recipient, sender, 
							unnamed.F.c(""));
					JavaMailWrapperSendException e = new JavaMailWrapperSendException(
							1, 
							1006, 
							unnamed.F.c("")
					);
					e.setServer(host);
					e.setPort(port);
					e.setResponse(getReplyString());
					throw e; 
				}
				else					
					extensionFlags = 1;
			}
			else {
				boolean tlsOffered = (extensionFlags & 4) == 4;
				if(tlsOffered && startTLS ) {
					MailConfig ss2 = new MailConfig();
					if(!upgradeToSsl(host, recipient, sender, (mail.getIntHeader() == 1),
							ss2)) {
						step = 6;
						// SSL failed
						if(mail.getIntHeader() == 1) {
							logTransaction(host, mail, 
									recipient,
									sender, ss2.message
							);
							
							JavaMailWrapperSendException e = new JavaMailWrapperSendException(
									1,
									1014, 
									unnamed.F.c(""), ss2.cause
							);
							e.setServer(host);
							e.setPort(port);
							e.setResponse(ss2.message);
							BackupScheduler.getInstance().recordFailure(sender, recipient, host, ss2);
					
							try {
								quit();
							} catch (Throwable ioex) {
							}														
							disconnect();
							throw e;
						} 
						disconnect();

						BackupScheduler.getInstance().recordFailure(sender, recipient, host, ss2);
						// retry on a new connection without TLS
						deliverMessage(originalHost, mail, recipient, sender, false);
						return;
					}
					if(mail.getIntHeader() == 1 
							|| mail.getIntHeader() == 2) {
						queueForRetry = true;
						tlsUsed = true;
					}

				}
				else if (!tlsOffered && startTLS) {
					if(mail.getIntHeader() == 1 ){
						
						// TLS not offered by the server
						logTransaction(host, mail, 
								recipient, sender, unnamed.F.c("")
						);
						JavaMailWrapperSendException e = new JavaMailWrapperSendException(
								1,
								1014, 
								unnamed.F.c("")
						);				
						e.setServer(host);
						e.setPort(port);
						e.setResponse(unnamed.F.c(""));
						BackupScheduler.getInstance().recordFailure(sender, recipient, host, ss);
						
						quit();
						disconnect();
						throw e;
					} 
					queueForRetry = true;
					tlsUsed = false;
					BackupController.getInstance().recordTlsStatus(recipient, sender, null);				
				}			
			}			
			
			final StringBuffer str = new StringBuffer();

			if(!checkSendAllowed(str)) {
				try {
					quit();
					disconnect();
				} catch (IOException e1) {
					throw new VelroniaException(e1.getMessage(), e1);
				}
				logTransaction(host, mail, 
						recipient, sender,
						unnamed.F.c("") + str.toString());
				JavaMailWrapperSendException e = new JavaMailWrapperSendException(
						1,
						1007,
						unnamed.F.c("") + str.toString() 
				);
				e.setServer(host);
				e.setPort(port);
				e.setResponse(str.toString());
				throw e;
			}
			step = 7;
			int errorType =(validateAndSend(sender, recipient, mail));
			if(errorType > 0) {
				String response = getReplyString();
				
				int error = getReplyCode();
				
				if(error == 554 
						&& mail.getIntHeader() == 1)
					response = unnamed.F.c("");
				
				retryType = 1;
				if(error == 421 || error == 441)
					retryType = 2;
				if(error == 451 || error == 450 || error == 452)
					retryType = 2;

				try {
					quit();
					disconnect();
				} catch (IOException e) {
				}

				logTransaction(host, mail, 
						recipient, sender, unnamed.F.c("") + response
				);

				int code = -1;
				String msg = "";
				if(errorType == 1) {
					code = 1009;
					msg = unnamed.F.c("") + sender + unnamed.F.c("");
				}
				if(errorType==2) {
					code = 1010;
					msg = unnamed.F.c("") + recipient + unnamed.F.c("");
				}
				if(errorType == 3) {
					code = 1011;
				}
				if(errorType == 4) {
					code = 1014;
					LoggingFW.log(10000, "", unnamed.F.c("") + sender + unnamed.F.c("") + recipient);
				}
				JavaMailWrapperSendException e = new JavaMailWrapperSendException(
						retryType, code , 
						unnamed.F.c("") + response 
				);			
				e.setServer(host);
				e.setPort(port);
				e.setResponse(msg + response);
				throw e; 
			}

			if(queueForRetry) {
				BackupScheduler.getInstance().recordDelivery(sender, recipient, host, tlsUsed, 
						ss);			
			}
			logSend(host, mail, recipient, sender);
			step = 8;
			quit();
			step = 9;
			disconnect();
			
			return;			
		}
		catch (IOException ioe) {
			JavaMailWrapperSendException e;
			if(ioe instanceof SMTPConnectionClosedException)
				e = new JavaMailWrapperSendException(2, 1013, ioe.getMessage());
			else
				e = new JavaMailWrapperSendException(1, 1012, unnamed.F.c("") + ioe.getMessage());
			e.setServer(host);
			e.setPort(port);
			e.setResponse(unnamed.F.c("") + step + unnamed.F.c("") + ioe.getMessage());
			// errors while closing an accepted session are ignored
			if(step < 8)
				throw e;
			return;
		}
	}
	
	/**
	 * Logs a failed SMTP session together with the server response.
	 *
	 * @param	host 				the host in consideration
	 * @param	mail			 	the message
	 * @param	recipient			the recipient
	 * @param	sender		 		the sender
	 * @param	serverResponse		the response or error to be logged
	 */
	public void logTransaction(String host, RawMail mail, 
			String recipient, String sender, String serverResponse) {
		if(LoggingFW.isDebugEnabled("")) {		
			String subject = "";
			String body = mail.getText();
			if(body != null)
				subject = getHeaderValue("", body);
			
		    LoggingFW.log(10000, "", 
		    		unnamed.F.c("") + CommonUtil.pad(sessionId + "", 10, ' ') +
		    	    unnamed.F.c("") + host + unnamed.F.c("") + recipient +
		    	    unnamed.F.c("") + sender + unnamed.F.c("") + mail.getData().length + 
		    	    unnamed.F.c("") + serverResponse + unnamed.F.c("") + subject
		    );
		    
		    DeliveryLog.getInstance().logFailure(host, mail, 
		    		recipient, sender, serverResponse, sessionId);
		    
		}		
		return;
	}

	/**
	 * Parses the passed-in SMTP reply and returns true if the reply code is 250 or 251.
	 * 
	 * @param	reply		server returned reply code and message.
	 * @return	true if the reply code is 250 or 251
	 * @throws	IOException		if an I/O error occurs.
	 */
	public boolean isSuccessReply(String reply) throws IOException {
		int code = parseReplyCode(reply); 
		if(code == 250 || code == 251)
			return true;
		return false;
	}

	/**
	 * Reads the server reply after the message data and returns true on a positive reply.
	 * 
	 * @return 				true on a positive reply
	 * @throws 	IOException if a socket error occurs.
	 */
	public boolean expectOk() throws IOException {								
		return ((DailyMaintenance.isPositiveCompletion(readReply())));
	}
	
	/**
	 * Logs a successful SMTP session.
	 * 
	 * @param 	host 		the host in consideration
	 * @param 	mail 		the message
	 * @param 	recipient	the recipient email account
	 * @param 	sender 		the sender
	 */
	public void logSend(String host, RawMail mail, 
			String recipient, String sender) {
		
		if(LoggingFW.isDebugEnabled("")) {
			String subject = "";
			String body;
			if((body = mail.getText()) != null)
				subject = getHeaderValue("", body);
			
			LoggingFW.log(10000, "", 
					unnamed.F.c("") + CommonUtil.pad(sessionId + "", 10, ' ') +
					unnamed.F.c("") + host + unnamed.F.c("") + recipient +
					unnamed.F.c("") + sender + unnamed.F.c("") + mail.getData().length + 
					unnamed.F.c("") + subject
			);
			boolean startsWith = host.startsWith("");
			DeliveryLog.getInstance().logSuccess(host, mail, recipient, sender, tlsActive, startsWith, sessionId
			);
		}
		return;
	}

	/** 
	 * Sends the reset request to the server and returns true on a positive reply.
	 * 
	 * @return	true 		if success
	 * @throws	IOException if a socket error occurs.
	 */
	public boolean reset() throws IOException {			
		return (DailyMaintenance.isPositiveCompletion(rsetCommand()));
	}
	
	/**
	 * Asks the server to accept data, writes the message dot-stuffed and reads the final reply.
	 * 
	 * @param 	mail 	the raw email message 
	 * @return	true on success and false in case of an error 
	 * @throws 	IOException if an I/O error occurs 
	 */
	
	public boolean streamMessage(RawMail mail) throws IOException {

		if(!DailyMaintenance.isPositiveIntermediate(dataCommand()))
			return false;

		BufferedOutputStream os = new BufferedOutputStream(outputStream);
		mail.writeDotStuffed(os);
		os.flush();

		return expectOk();
	}
	
	protected void parseExtensions() {
		String str = getReplyString();
		extensionFlags = 3;
		LineNumberReader lnr = new LineNumberReader(new StringReader(str));
		String s1;
		
		for(;;) {
			try {
				if ((s1 = lnr.readLine()) == null) break; // eof
			} catch (IOException e) {
				break; // break from for loop!				 
			} 

			s1 = s1.toUpperCase();

			if(s1.startsWith(unnamed.F.c("")) 
					|| s1.startsWith(unnamed.F.c(""))) {

				if(s1.indexOf(unnamed.F.c("")) > 0)
					extensionFlags |= 8;

				if(s1.indexOf(unnamed.F.c("")) > 0)
					extensionFlags |= 0x10;

				if(s1.indexOf(unnamed.F.c("")) > 0)
					extensionFlags |= 0x20;
			}
			
			if(s1.indexOf(unnamed.F.c("")) > 0) {
				extensionFlags |= 4;
			}
		}
	}

	public static void main(String[] args) {
		SmtpSender sender = new SmtpSender();
		try {
			sender.deliver(
					unnamed.F.c(""), 
					new RawMail(
							CommonUtil.readFile(unnamed.F.c(""))
					), 
					unnamed.F.c(""), 
					unnamed.F.c("")
			);
		} catch (Exception e) {
			System.out.println(e.getMessage());
		}
	}
}
