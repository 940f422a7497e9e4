/*
 * Delivers a mail message over an SMTP session, either to one given server or to the servers found
 * by a DNS lookup of the recipient's domain. sendViaMx walks the looked-up entries and calls send
 * for each, and send runs sendMessage, which connects, greets with ehlo (falling back to
 * identifyHost), may switch to TLS through startTls, then runs sendEnvelope (mailFrom,
 * acceptsRecipient, writeMessage) and quits. The flags field is shared state: ehlo/parseExtensions
 * and identifyHost set it, and sendMessage reads bit 4 to decide whether to try startTls. Failures
 * become MailException objects, and sendViaMx moves on to the next entry only when getCategory()
 * is 2.
 */
package com.velronia.http.util;

import com.velronia.crypto.ErrorCodeException;
import com.velronia.mail.convert.MailException;
import com.velronia.mail.convert.MailMessage;
import com.velronia.util.FileUtils;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.dns.ServerEntry;
import org.apache.commons.net.io.DotTerminatedMessageWriter;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.LineNumberReader;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.List;

import javax.mail.MessagingException;
import javax.mail.internet.InternetHeaders;
import javax.mail.internet.MimeUtility;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import unnamed.StringDecoder;

/*
	SMTP client built on top of SmtpConnection. It wraps the low-level protocol
	commands (EHLO/HELO, STARTTLS, MAIL FROM, RCPT TO, DATA, QUIT) and provides
	message delivery either to a given server or via the MX records of the
	recipient's domain.
 */

public class SmtpClient extends SmtpConnection{

	/**
	 * Set to true only after startTls has swapped in the SSL socket and re-sent EHLO; sendEnvelope
	 * stops with code 4 for messages whose hasText() is true while this is false, and
	 * deliverLogged passes it to the success log.
	 */
	protected boolean tlsActive = false;
	/**
	 * Bit set built during the greeting: 1 after identifyHost or the HELO path, 3 after a
	 * successful EHLO, plus bit 4 and bits 8, 0x10 and 0x20 for markers found in the EHLO reply by
	 * parseExtensions.
	 */
	protected int flags;

	public boolean isPositiveReply(String code) throws IOException{

		// Only reply codes 250 and 251 count as positive, so any other code, such as 252, gives
		// false.
		int x = sendVerify(code);
		if (x == 250 || x == 251){
			return true;
		}

		return false;
	}

	/**
	 * Parses the text as headers with InternetHeaders first; the line scan below runs only when
	 * that parsing throws MessagingException, and it returns the whole matching line rather than
	 * just the value.
	 */
	public static String getHeaderValue(String name, String msgAsString){

		try{

			InternetHeaders ih = new InternetHeaders(FileUtils.toInputStream(msgAsString));
			// getHeader joins repeated occurrences with the given delimiter and gives null when
			// the header is absent, which decodeHeader turns into "".
			String r = SmtpClient.decodeHeader(ih.getHeader(name, StringDecoder.decode("")));
			return r;

		}catch(MessagingException ex){
			LoggingFW.log(30000, StringDecoder.decode(""), StringDecoder.decode("") + name + StringDecoder.decode(""));
		}

		// Fall back to a plain line scan of the message
		LineNumberReader lnr = new LineNumberReader(new StringReader(msgAsString));
		// A null name yields "" in the fallback path.
		if (name == null){
			return "";
		}
		// The name is lower-cased and the decoded suffix is appended unless it is already there,
		// so the suffix is never doubled before the prefix match below.
		if (name.endsWith(StringDecoder.decode(""))){
			name = name.toLowerCase();
		}
		else{
			name = name.toLowerCase() + StringDecoder.decode("");
		}

		// The scan stops after 1000 lines or at end of text, returning "" in either case; it does
		// not stop at the end of the header block, so body lines are checked too.
		for(int i = 0; i < 1000; i++){

			try {
				String v = lnr.readLine();
				if (v == null){
					break;
				}
				if (v.toLowerCase().startsWith(name)){
					return v;
				}

			} catch (IOException e) {
				break;
			}
		}

		return "";
	}

	/**
	 * Logs a failed delivery attempt together with its status.
	 * 
	 * @param msg
	 *            Filled-out message object
	 */
	public void logSend(String smtpHost, MailMessage msg, String recipientAddress, String senderAddress, String status) {

		// Both the debug line and the failure record to MailLogManager are written only when debug
		// logging is enabled; otherwise nothing is recorded.
		if (LoggingFW.isDebugEnabled("")){
			String subject = "";
			// When asString gives null, the subject part stays empty.
			String message = msg.asString();
			if (message != null){
				subject = getHeaderValue(StringDecoder.decode(""), message);
			}

			LoggingFW.log(10000, "", 
					StringDecoder.decode("") + FileUtils.pad("" + connectionId, 10, ' ') +
					StringDecoder.decode("") + smtpHost + 
					StringDecoder.decode("") + recipientAddress +
					StringDecoder.decode("") + senderAddress +
					StringDecoder.decode("") + msg.getRaw().length +
					StringDecoder.decode("") + status +
					StringDecoder.decode("") + subject);

			MailLogManager.getInstance().logFailure(smtpHost, msg, recipientAddress, senderAddress, status);
		}

	}

	/**
	 * Writes the passed message to the output stream using data writer.
	 * 
	 * @param msg Filled-out mail message
	 */
	public boolean writeContent(MailMessage msg) throws IOException {
		// Returns false without writing when the DATA command is not accepted; otherwise the raw
		// bytes are converted to text and written chunk by chunk through the dot-terminating
		// writer.
		Writer wr = openDataWriter();
		if (wr == null) {
			return false;
		}
		int chunkSize = 4096;
		int msgLen = msg.getRaw().length;

		// The value from getContentType is passed to new String as the charset name, falling back
		// to the inherited default when it is null or empty.
		String encoding = msg.getContentType();
		if (encoding == null || encoding.isEmpty()) {
			encoding = SmtpConnection.DEFAULT_CHARSET;
		}

		for (int offset = 0; offset < msgLen;) {
			// The last chunk is shortened to what remains; for a 10000-byte message the chunks are
			// 4096, 4096 and 1808 bytes, with offsets 0, 4096 and 8192.
			int len = offset + chunkSize < msgLen ? chunkSize : msgLen - offset;
			wr.write(new String(
				msg.getRaw(), offset, len, encoding));
			offset += chunkSize;
		}
		// Closing the DotTerminatedMessageWriter writes the terminating dot line, which must
		// happen before checkDataEnd reads the server's final reply.
		wr.close();
		return checkDataEnd();
	}

	/**
	 * Sends the envelope and the content of a pre-made message object.
	 * 
	 * @return error code
	 */
	public int sendEnvelope(
		String mailFrom, String rcptTo, MailMessage msg) throws IOException {

		// Result codes: 0 sent, 1 sender rejected, 2 recipient rejected, 3 data rejected, 4 TLS
		// needed but not active; sendMessage maps 1 to 4 onto error codes 1009, 1010, 1011 and
		// 1014.
		if (!mailFrom(mailFrom)) {
			return 1;
		}

		// Is TLS required and we haven't initiated it?
		if (msg.hasText() && !this.tlsActive) {
			// Sets the inherited bytesDone, buffer and salt fields and returns before any
			// recipient command is sent.
			this.bytesDone = true;
			this.buffer = "";
			this.salt = 554;
			return 4;
		}

		if (!acceptsRecipient(rcptTo)) {
			return 2;
		}

		if (!writeMessage(msg)) {
			return 3;
		}

		return 0;
	}

	/**
	 * Resolves the local name from a system property or, when that is blank, from the local socket
	 * address, then tries EHLO and falls back to HELO; unlike ehlo it does not parse the extension
	 * reply.
	 */
	public boolean identifyHost() throws IOException {

		String localHost = System.getProperty(StringDecoder.decode(""), "");
		if (localHost == null || localHost.trim().length() == 0){
			localHost = getLocalAddress().getHostName();
		}

		if (localHost == null){
			return false;
		}

		int code = sendEhlo(localHost);
		// When EHLO fails, the HELO result is returned directly and flags is left for the caller
		// to set.
		if (!HttpStatus.isSuccess(code)){
			return HttpStatus.isSuccess(sendHelo(localHost));
		}

		boolean status = HttpStatus.isSuccess(code);
		if (status == true){
			this.flags = 1;
		}

		return status;
	}

	/**
	 * Checks recipients without sending a message
	 * 
	 * @param name Server address
	 * @param port Port number
	 * @param rcptTo Recipients to check
	 * @param mailFrom Sender's e-mail
	 * @param useTls Whether STARTTLS should be attempted
	 * 
	 * @return An array of integer that shows result of each recipient check
	 */
	public int[] checkRecipients(
		String name, 
		int port, 
		List<String> rcptTo, 
		String mailFrom, 
		boolean useTls) throws ErrorCodeException {
		
		// Each array slot gives the result for the recipient at the same index: 1 accepted, -3
		// rejected; an empty or null list returns an empty array without connecting.
		if (rcptTo == null || rcptTo.size() == 0){
			return new int[0];
		}

		int[] returnArray = new int[rcptTo.size()];

		try {
			try {
				// Five minutes, that is 5 * 60 * 1000 = 300000 ms.
				setTimeout(5 * 60 * 1000);
				connect(name, port);
			} catch (IOException ex) {
				throw new MailException(2, 0, 
					StringDecoder.decode("") + name + StringDecoder.decode(""));
			}
			// The server's greeting must be a success reply before any command is sent.
			if (!HttpStatus.isSuccess(getReplyCode())) {
				disconnect();
				throw new MailException(2, getReplyCode(),
					StringDecoder.decode("") + name + StringDecoder.decode(""));
			}
			
			if (!ehlo()){
				if (!identifyHost()){
					disconnect();
					throw new MailException(1, StringDecoder.decode(""));
				}
				this.flags = 1;		
			}
			else{
				
				// Overwrites what parseExtensions set inside ehlo, so only bit 4 can be added back
				// below.
				this.flags = 3;

				String extensions = getLastResponse();
				if (extensions != null){
					extensions = extensions.toLowerCase();
						
					if (useTls && extensions.indexOf(StringDecoder.decode("")) >= 0){
						
						this.flags |= 4;
						if (!startTls(name, null, mailFrom)){
							disconnect();
							// After a failed STARTTLS the connection is dropped and the whole
							// check is repeated on a new connection with useTls false, so there is
							// at most one retry.
							return checkRecipients(name, port, rcptTo, mailFrom, false);
						}
					}			
				}		
			}
			if (!mailFrom(mailFrom)){
				for(int i=0; i<rcptTo.size(); i++){
					returnArray[i] = -2;
				}
			}

			// Check the target accounts.
			for(int i=0; i<rcptTo.size(); i++){

				if (acceptsRecipient(rcptTo.get(i))){
					returnArray[i] = 1;
				}
				else{
					returnArray[i] = -3;
				}
			}

			// Any IOException from the steps above is wrapped in an ErrorCodeException.
			quit();
			disconnect();
			return returnArray;
		} catch (IOException ex) {
			throw new ErrorCodeException(ex.getMessage(), ex);
		}
	}

	/**
	 * Returns true here, so the rejection branch in sendMessage is reached only if a subclass
	 * overrides this; the buffer receives a transcript for the error text.
	 */
	protected boolean acceptsContent(StringBuffer buff){
		return true;
	}

	/**
	 * Returns the domain part of an e-mail string.
	 * 
	 * @param mail E-mail string
	 * @return Domain
	 */
	public String getDomainPart(String mail) {

		// Returns the text after the first occurrence of the decoded separator, or "" for null,
		// blank input or input without the separator.
		if (mail == null || mail.trim().length() == 0) {
			return "";
		}

		int ix;
		if ((ix = mail.indexOf(StringDecoder.decode(""))) < 0) {
			return "";
		}

		return mail.substring(ix + 1, mail.length());
	}

	/**
	 * Sends the passed message to the specified SMTP server over a raw socket,
	 * trying STARTTLS when the server offers it.
	 * 
	 * @param mailServer
	 *            Hostname or IP of the target SMTP server
	 * 
	 * @param msg
	 *            Mail message
	 * @param rcptTo
	 *            Message recipient's e-mail
	 * @param sender
	 *            Sender's e-mail
	 * 
	 * @throws ErrorCodeException Any problems the code encounters is thrown as 
	 * an ErrorCodeException.
	 */
	public void send(
		String mailServer, MailMessage msg, String rcptTo, String sender)
		throws ErrorCodeException {

		// Delivery through this method always attempts STARTTLS when the server advertises it.
		sendMessage(mailServer, msg, rcptTo, sender, true);
	}

	public boolean verifyAddress(String rcptTo) throws IOException{
		// Sends EHLO with the given string as its argument and reports only whether the reply is a
		// success.
		return HttpStatus.isSuccess(sendEhlo(rcptTo));
	}

	/**
	 * Resets flags to 3, then reads the last EHLO reply line by line, upper-casing each line so
	 * markers are matched regardless of case.
	 */
	protected void parseExtensions(){

		// Process EHLO response to see what is supported.
		String resp = getLastResponse();

		this.flags = 3;

		// Break up the extension response into lines
		LineNumberReader lnr = new LineNumberReader(new StringReader(resp));
		while (true){
			try {
				
				String s = lnr.readLine();
				if (s == null){
					break;
				}

				s = s.toUpperCase();
				if (s.startsWith(StringDecoder.decode("")) ||
					s.startsWith(StringDecoder.decode(""))){
					// Bits 8, 0x10 and 0x20 are taken only from lines starting with one of the two
					// prefixes, and the marker must not sit at position 0; bit 4 below may come
					// from any line.
					if (s.indexOf(StringDecoder.decode("")) > 0){
						this.flags |= 8;
					}
					if (s.indexOf(StringDecoder.decode("")) > 0){
						this.flags |= 0x10;
					}
					if (s.indexOf(StringDecoder.decode("")) > 0){
						this.flags |= 0x20;
					}
				}
				
				if (s.indexOf(StringDecoder.decode("")) >= 0){
					this.flags |= 4;
				}

			} catch (IOException e) {
				break;
			}
		}
	}

	public boolean acceptsRecipient(String rcptTo) throws IOException{
		// Goes through sendRawCommand, whereas mailFrom uses sendCommand.
		return HttpStatus.isSuccess(sendRawCommand(StringDecoder.decode("") + rcptTo + StringDecoder.decode("")));
	}

	/**
	 * Returns false only on an IOException; when the server refuses STARTTLS it returns true with
	 * the session still plain and tlsActive unchanged.
	 */
	private boolean startTls(String name, String recipient, String sender){

		try{
			if (HttpStatus.isSuccess(sendStartTls())){

				SSLSocketFactory sslFactory;
				// The choice between a custom SSL context and the default factory depends on a
				// system property.
				if (System.getProperty(StringDecoder.decode(""), StringDecoder.decode("")).equals(StringDecoder.decode(""))){

					TrustManager[] trustAllCerts = new TrustManager[]{new X509TrustManager() {

						@Override
						public X509Certificate[] getAcceptedIssuers() {
							return null;
						}

						@Override
						public void checkClientTrusted(
							X509Certificate[] certs, String authType) throws CertificateException {
						}

						@Override
						public void checkServerTrusted(
							X509Certificate[] certs, String authType) throws CertificateException {
						}
					}
					};

					try {
						SSLContext sc = SSLContext.getInstance("SSL");
						sc.init(null, trustAllCerts, new SecureRandom());
						sslFactory = sc.getSocketFactory();

					} catch (Exception ex) {
						// If building the custom context fails, the failure is logged and the
						// default factory is used instead.
						LoggingFW.log(10000,this, StringDecoder.decode("") + ex.getMessage());
						sslFactory = (SSLSocketFactory) SSLSocketFactory.getDefault();
					}
				}
				else{
					sslFactory = (SSLSocketFactory) SSLSocketFactory.getDefault();
				}

				String remoteAddr = header.getInetAddress().getHostAddress();
				int remotePort = this.header.getPort();

				// Wraps the already connected socket; autoClose true means closing the SSL socket
				// also closes the plain one underneath.
				final SSLSocket sslSocket = (SSLSocket) sslFactory.createSocket(header, remoteAddr, remotePort, true);
				sslSocket.setUseClientMode(true);

				// The plain socket is kept in plainSocket while header now points at the SSL
				// socket; the streams are rebuilt over it and EHLO is sent again, which refreshes
				// flags through parseExtensions.
				this.plainSocket = this.header;
				this.header = sslSocket;

				setupStreams(true);
				ehlo();
				this.tlsActive = true;
			}

			return true;

		} catch(IOException ex){
			LoggingFW.log(30000,this, StringDecoder.decode("") + name + StringDecoder.decode("") + (recipient == null ? "" : recipient) + StringDecoder.decode("") + sender + StringDecoder.decode("") + ex.getMessage());
			return false;
		}

	}

	public boolean isSessionOpen() throws IOException{
		return HttpStatus.isSuccess(sendNoop());
	}

	/**
	 * errorWhere records the stage reached (1 to 9) and is put into the detail text of a wrapped
	 * IOException; failures at stage 8 or later are not thrown.
	 */
	public void sendMessage(
		String smtpHost, MailMessage msg, 
		String rcptTo, String senderAddress, 
		boolean tryTls) throws ErrorCodeException {

		String msgFormat = "";
		String destinationDomain = getDomainPart(rcptTo);
		// Port 25 is handed to ConnectionInfo along with the host, and its host and port fields
		// give the address actually used.
		ConnectionInfo ci = new ConnectionInfo(smtpHost, 25);

		String relayFrom = ci.host;
		int remotePort = ci.port;

		int errorWhere = 1;
		try {
			try {
				// The property value is read as minutes and may be fractional: a value of 1.5
				// gives 60 * 1000 * 1.5 = 90000 ms.
				setTimeout((int) (60 * 1000 * Double.parseDouble(System.getProperty(StringDecoder.decode(""), StringDecoder.decode("")))));
				connect(relayFrom, remotePort);

			} catch (IOException ex) {
				msgFormat = StringDecoder.decode("") + remotePort;

				// Each failure path logs through logSend, which records only with debug enabled,
				// then throws a MailException whose source is the relay host, whose setSeverity
				// gets the port and whose detail is the last response.
				logSend(relayFrom, msg, rcptTo, senderAddress, msgFormat);
				MailException ourEx = new MailException(2, 1004, 
						StringDecoder.decode("") + destinationDomain + 
						StringDecoder.decode("") + relayFrom + 
						StringDecoder.decode("") + remotePort);

				ourEx.setSource(relayFrom);
				ourEx.setSeverity(remotePort);
				ourEx.setDetail(getLastResponse());
				throw ourEx;
			}

			if (!HttpStatus.isSuccess(getReplyCode())) {
				errorWhere = 2;
				disconnect();

				msgFormat = StringDecoder.decode("");
				logSend(relayFrom, msg, rcptTo, senderAddress, msgFormat);
				MailException ourEx = new MailException(2, 1005, 
						StringDecoder.decode("") + destinationDomain + 
						StringDecoder.decode("") + relayFrom + 
						StringDecoder.decode("") + remotePort +
						StringDecoder.decode("") + getLastResponse());

				ourEx.setSource(relayFrom);
				ourEx.setSeverity(remotePort);
				ourEx.setDetail(getLastResponse());
				throw ourEx;
			}

			errorWhere = 3;
			if (!ehlo()){
				errorWhere = 4;
				if (!identifyHost()){
					errorWhere = 5;
					disconnect();

					msgFormat = StringDecoder.decode("");
					logSend(relayFrom, msg, rcptTo, senderAddress, msgFormat);
					MailException ourEx = new MailException(1, 1006, StringDecoder.decode(""));

					ourEx.setSource(relayFrom);
					ourEx.setSeverity(remotePort);
					ourEx.setDetail(getLastResponse());
					throw ourEx;
				}
				this.flags = 1;
			}
			else if ((this.flags & 4) == 4 && tryTls){
				if (!startTls(relayFrom, rcptTo, senderAddress)){

					errorWhere = 6;
					disconnect();

					// Retry without STARTTLS
					sendMessage(relayFrom, msg, rcptTo, senderAddress, false);
					return;
				}
			}

			StringBuffer transcript = new StringBuffer();
			if (!acceptsContent(transcript)){ 
				try {
					quit();
					disconnect();

				} catch (IOException ex1) {
					throw new ErrorCodeException(ex1.getMessage(), ex1);
				}

				msgFormat = StringDecoder.decode("") + transcript.toString();
				logSend(relayFrom, msg, rcptTo, senderAddress, msgFormat);
				MailException ourEx = new MailException(1, 1007, StringDecoder.decode("") + transcript.toString());

				ourEx.setSource(relayFrom);
				ourEx.setSeverity(remotePort);
				ourEx.setDetail(transcript.toString());
				throw ourEx;
			}
			
			String status = "";
			errorWhere = 7;
			// Has the envelope or the content been rejected?
			int xx;
			// The numeric first argument for the exception is 2 for reply codes 421, 441, 450, 451
			// and 452 and 1 otherwise, so a 550 reply gives 1; for result 4 no further command was
			// sent, so the code is that of the MAIL FROM reply.
			if ((xx = sendEnvelope(senderAddress, rcptTo, msg)) > 0){
				status = getLastResponse();
				int replyCode = getReplyCode();
				int severity = 1;
				if (replyCode == 421 || replyCode == 441){
					severity = 2;
				}

				if (replyCode == 451 || replyCode == 450 || replyCode == 452){
					severity = 2;
				}

				// Errors while closing are ignored so that the MailException built below is what
				// the caller gets.
				try{ quit(); disconnect();} 
				catch (IOException ex1){}

				logSend(relayFrom, msg, rcptTo, senderAddress, StringDecoder.decode("") + status);

				int code = -1;
				String text = "";
				if (xx == 1){
					code = 1009;
					text = StringDecoder.decode("") + senderAddress + StringDecoder.decode("");
				}
				if (xx == 2){
					code = 1010;
					text = StringDecoder.decode("") + rcptTo + StringDecoder.decode("");
				}
				if (xx == 3){
					code = 1011;
				}
				if (xx == 4){
					code = 1014;
					LoggingFW.log(10000, "", StringDecoder.decode("") + senderAddress + StringDecoder.decode("") +rcptTo);
				}

				MailException ourEx = new MailException(severity, code, StringDecoder.decode("") + status);
				ourEx.setSource(relayFrom);
				ourEx.setSeverity(remotePort);
				ourEx.setDetail(text +status);
				throw ourEx;
			}

			// Success is logged before QUIT; errorWhere becomes 8 right after, so an IOException
			// from QUIT or disconnect is caught but not thrown.
			deliverLogged(relayFrom, msg, rcptTo, senderAddress);
			errorWhere = 8;

			quit();
			errorWhere = 9;

			disconnect();
		} catch (IOException ex) {
			MailException ourEx;
			// SmtpException becomes code 1013 with first argument 2; any other IOException becomes
			// code 1012 with first argument 1.
			if (ex instanceof SmtpException) {
				ourEx = new MailException(2, 1013, ex.getMessage());
			} else {
				ourEx = new MailException(1, 1012, StringDecoder.decode("") + ex.getMessage());
			}
			ourEx.setSource(relayFrom);
			ourEx.setSeverity(remotePort);
			ourEx.setDetail(StringDecoder.decode("") + errorWhere + StringDecoder.decode("") + ex.getMessage());
			// Failures after the message was accepted are not reported
			if (errorWhere < 8) {
				throw ourEx;
			}
		}
	}

	public boolean mailFrom(String senderAddress) throws IOException{
		return HttpStatus.isSuccess(sendCommand(StringDecoder.decode("") + senderAddress + StringDecoder.decode("")));
	}

	public boolean quit() throws IOException{
		return HttpStatus.isSuccess(sendQuit());
	}

	public boolean checkResponse(String code) throws IOException{		
		return HttpStatus.isSuccess(sendHelo(code));
	}

	/**
	 * Returns null when the received reply is not a success.
	 */
	public String readResponse() throws IOException{
		if (HttpStatus.isSuccess(receiveReply())){
			return getLastResponse();
		}

		return null;
	}

	public boolean checkDataEnd() throws IOException{
		return HttpStatus.isSuccess(sendDataEnd());
	}

	/**
	 * Attempts to send the message to any recipients. If at least one
	 * recipient is accepted, the message is delivered. If none of the
	 * recipients could be validated, this message is deemed as failure
	 * (undeliverable).
	 * 
	 * @param mailSmtp
	 *            Message object to send
	 * @param mailFrom
	 *            Sender's e-mail
	 * @param rcptList
	 *            Recipients
	 * @return True if message got delivered, otherwise false.
	 */
	public boolean sendToAnyRecipient(String mailFrom, String rcptList[], MailMessage mailSmtp) throws IOException{

		// Sends RCPT for every recipient even after one was accepted, ignoring individual
		// rejections; returns false if MAIL FROM fails or no recipient is accepted, otherwise the
		// result of writeMessage.
		if (!mailFrom(mailFrom)){
			return false;
		}

		boolean isAtLeastOneOK = false;
		for(int i=0; i<rcptList.length; i++){
			if (acceptsRecipient(rcptList[i])){
				isAtLeastOneOK = true;
			}

		}

		if (isAtLeastOneOK == false){
			return false;
		}

		return writeMessage(mailSmtp);
	}

	/**
	 * Decodes MIME-encoded header values when decoding is enabled. If the
	 * decoding fails, the passed value is returned as it is.
	 * 
	 * @param v Encoded value to be decoded
	 * 
	 * @return Decoded header value 
	 */
	public static String decodeHeader(String v){

		// Null becomes ""; decoding happens only when a system property matches the decoded value
		// ignoring case, and on UnsupportedEncodingException the undecoded value is returned
		// because the assignment never ran.
		if (v == null){
			return "";
		}

		if (System.getProperty(StringDecoder.decode(""), "").equalsIgnoreCase(StringDecoder.decode("")) == false){
			return v;
		}

		try {
			v = MimeUtility.decodeText(v);

		} catch (UnsupportedEncodingException ex) {
			LoggingFW.log(30000, 
				StringDecoder.decode(""), 
				StringDecoder.decode("") + v + StringDecoder.decode("") + ex.getMessage());
		}

		return v;
	}

	/**
	 * Sends one message read from a file and prints the message of any exception.
	 */
	public static void main(String[] args) {
		SmtpClient smtpc = new SmtpClient();
		try {
			smtpc.send(
				StringDecoder.decode(""), 
				new MailMessage(FileUtils.readFile(StringDecoder.decode(""))), 
				StringDecoder.decode(""), "");
		}
		catch (Exception e) {
			System.out.println(e.getMessage());
		}
	}

	/**
	 * Sends the given command and checks for a successful reply.
	 */
	public boolean sendCommand(SmtpCommand cmd) throws IOException {
		// Sends the command's toString through the String overload and checks for a success reply.
		return HttpStatus.isSuccess(sendCommand(cmd.toString()));
	}

	/**
	 * Resolves the local name the same way as identifyHost; parseExtensions runs only on a
	 * successful reply, so flags is left unchanged when EHLO fails.
	 */
	public boolean ehlo() throws IOException {

		String localHost = System.getProperty(StringDecoder.decode(""), "");
		if (localHost == null || localHost.trim().length() == 0){
			localHost = getLocalAddress().getHostName();
		}

		if (localHost == null){
			return false;
		}

		boolean b;
		if (b = HttpStatus.isSuccess(sendEhlo(localHost))){
			parseExtensions();
		}

		return b;
	}

	public String sendAndRead(String cmd) throws IOException {

		// Returns the last response on success and null otherwise.
		if (HttpStatus.isSuccess(sendLine(cmd))){
			return getLastResponse();
		}

		return null;
	}

	/**
	 * Sends the given command as a raw command and checks for a successful reply.
	 */
	public boolean sendRaw(SmtpCommand cmd) throws IOException {
		return HttpStatus.isSuccess(sendRawCommand(cmd.toString()));
	}

	public void deliverLogged(
			String relayFrom,
			MailMessage msg,
			String rcptTo,
			String senderAddress){

		// Like logSend, both the debug line and the success record to MailLogManager are written
		// only when debug logging is enabled.
		if (LoggingFW.isDebugEnabled("")){
			String subject = "";
			String message = msg.asString();
			if (message != null){
				subject = getHeaderValue(StringDecoder.decode(""), message);
			}

			LoggingFW.log(10000, "", 
					StringDecoder.decode("") + FileUtils.pad("" + connectionId, 10, ' ') +
					StringDecoder.decode("") + relayFrom + 
					StringDecoder.decode("") + rcptTo +
					StringDecoder.decode("") + senderAddress +
					StringDecoder.decode("") + msg.getRaw().length +
					StringDecoder.decode("") + subject);

			boolean useTLS = this.tlsActive;
			boolean useSecureSocket = relayFrom.startsWith("");
			MailLogManager.getInstance().logSuccess(relayFrom, msg, rcptTo, senderAddress, useTLS, useSecureSocket);
		}
	}

	public boolean isDataReady() throws IOException{
		return HttpStatus.isSuccess(queryReady());
	}

	public Writer openDataWriter() throws IOException{

		// DATA must get a reply for which HttpStatus.isRedirection holds; otherwise no writer is
		// returned.
		if (!HttpStatus.isRedirection(sendDataCommand())){
			return null;
		}

		return new DotTerminatedMessageWriter(dataOutput);
	}

	public boolean writeMessage(MailMessage msg) throws IOException{

		if (!HttpStatus.isRedirection(sendDataCommand())){
			return false;
		}

		// The stream is flushed but not closed, which leaves the inherited stream open; the flush
		// is needed so the message bytes are on the wire before checkDataEnd waits for the reply.
		BufferedOutputStream wr = new BufferedOutputStream(ALGORITHM_NAME);
		msg.writeDotStuffed(wr);
		wr.flush();
		return checkDataEnd();
	}

	public int getFlags(){
		return this.flags;
	}

	/**
	 * Provides an Internet-level delivery of an e-mail by looking-up the MX 
	 * records and sending the message to MX records in the order of their 
	 * priority.
	 * 
	 * @param msg Filled-out message to be delivered 
	 * @param rcptTo Message recipient's e-mail address
	 * @param mailFrom Sender's e-mail address
	 */
	public void sendViaMx(
			MailMessage msg,
			String rcptTo,
			String mailFrom)
		throws ErrorCodeException{

		// The list from lookupRecords must be mutable, because an entry is added to it below when
		// it comes back empty.
		String dd = getDomainPart(rcptTo);

		List<ServerEntry> list = com.velronia.core.util.dns.HostResolver.lookupRecords("", dd);

		if (list.size() == 0){
			if (System.getProperty("", StringDecoder.decode("")).equalsIgnoreCase(StringDecoder.decode(""))){
				String host = com.velronia.core.util.dns.HostResolver.getInstance().lookupAddress("", dd);
				if (host != null && FileUtils.isValidHost(host)){
					// Generate fake MX record for our single host
					list.add(new ServerEntry(10, dd, dd, host));
				}
			}
		}

		// With no entries, the exception carries category 1 when a system property equals the
		// decoded value and 2 otherwise.
		if (list.size() == 0){
			String lhost = System.getProperty(StringDecoder.decode(""), "");
			if (lhost.equals(StringDecoder.decode(""))){
				throw new MailException(1, StringDecoder.decode("") + dd);
			}
			throw new MailException(2, StringDecoder.decode("") + dd);
		}

		MailException bestEx = null;
		// Entries are tried in list order and the first successful send returns; an exception with
		// a category other than 2 stops the loop at once, while category 2 is kept (the last one
		// wins) and the next entry is tried.
		for(int i=0; i<list.size(); i++){

			String remoteDomain;
			// The entry's toString is what is passed to send as the server, not getHostname.
			if ((remoteDomain = list.get(i).toString()).equals("") && 
				System.getProperty(StringDecoder.decode(""), "").equals("")){
				continue;
			}

			String remoteHost = list.get(i).getHostname();
			if (System.getProperty(StringDecoder.decode(""), "").equals("") &&
				remoteHost != null && remoteHost.equalsIgnoreCase(StringDecoder.decode(""))){
				continue;
			}

			try{
				send(remoteDomain, msg, rcptTo, mailFrom);
				return;
			}
			catch(MailException ex){
				if (ex.getCategory() != 2){
					throw ex;
				}
				bestEx = ex;
			}

		}

		if (bestEx != null){
			throw bestEx;
		}

		// Reached only when every entry was skipped, so no send was attempted.
		throw new MailException(2, 0, new StringBuilder(StringDecoder.decode("")).append(dd).append(StringDecoder.decode("")).toString());
	}

}
