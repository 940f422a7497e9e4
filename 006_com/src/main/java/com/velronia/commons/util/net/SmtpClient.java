package com.velronia.commons.util.net;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.net.mail.Mailer;
import com.velronia.commons.util.FileUtils;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.net.smtp.SmtpReplyParser;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import unnamed.StringDecoder;

/**
 * This class is a protocol implementation class for the Simple Mail Transfer Protocol (SMTP) Internet standard used for sending email.
 * It works below the MIME layer.
 * 
 */
public class SmtpClient {

	public static final String EMPTY = "";

	// Possible codes
	public static final int CODE_UNKNOWN = 0;
	public static final int CODE_OK = 1;		// Positive response
	public static final int CODE_ERROR = 3;		// Unable to resolve the host name of the mail exchange server
	public static final int CODE_REJECTED = 2;	// The address was rejected, it may be due to an invalid email address or user mailbox is full or invalid
	public static final int CODE_RETRY = 4;		// The TLS test after the recipient was accepted
	public static final int CODE_FAILED = 5;	// Probably, a greylist style email
	
	private static final int CODE_ACCEPTED = 1;
	private static final int CODE_PENDING = 2;

	// Possible internal states...
	public static final byte STATE_IDLE = 0;
	public static final byte STATE_CONNECTED = 1;
	public static final byte STATE_HELO = 2;
	public static final byte STATE_MAIL = 3;
	public static final byte STATE_DATA = 4;

	// Members
	private byte state = SmtpClient.STATE_IDLE;
	private int responseCode = CODE_UNKNOWN;
	private static String localHostName = null;
	
	private TextListener listener;	// Transaction listener
	
	/**
	 * Constructor
	 * 
	 * @param textListener
	 * @param localHostName
	 */
	public SmtpClient(TextListener textListener, String localHostName){
		SmtpClient.localHostName = localHostName;
		this.listener = textListener;
	}
	
	/**
	 * Constructor
	 * 
	 * @param textListener
	 */
	public SmtpClient(TextListener textListener){

		if (localHostName == null){
			localHostName = System.getProperty(StringDecoder.decode(""), StringDecoder.decode(""));
		}
		this.listener = textListener;
	}

	// Details of a server; also used for the current SMTP session
	protected class SmtpReply {
		public String host;
		public List<String> extensions;
		public String recipientDomain;
		public int startTls = -1;	// -1 can't be determined/undefined, 0- don't support it and 1- Support
		public String banner;
		public int secure = -1;	// -1 can't be determined/undefined, 0- don't support it, and 1- Support 

		public SmtpReply() {
			this.extensions = new ArrayList<String> (10);
		}
	}
	
	/**
	 * Runs two connection tests and prints their results.
	 * 
	 * @param args
	 */
	public static void main(String[] args){
		SmtpClient skt = new SmtpClient(null);
		int first = skt.testConnection(StringDecoder.decode(""));
		System.out.println(StringDecoder.decode("") + first);
		int second = skt.testConnection(StringDecoder.decode(""));
		System.out.println(StringDecoder.decode("") + second);
	}
	
	/**
	 * Returns code, base on the parsed response
	 * @return
	 */
	public int getResponseCode(){
		return responseCode;
	}
	
	/**
	 * Indicates if the communications is over a secure socket.
	 * 
	 * @return
	 */
	public boolean isSecure(){
		return session.secure == 1;
	}

	/**
	 * Indicates if the communications were started over STARTTLS command. 
	 * 
	 * @return
	 */
	public boolean isStartTlsUsed(){
		return session.startTls == 1;
	}

	// This block of instance/member variables relate to a specific SMTP session
	private SmtpReply session = new SmtpReply();
	
	private void logCommand(String s){
		LoggingFW.log(10000, "", StringDecoder.decode("") + s);
		if (listener != null){
			listener.textSent(s);
		}
	}
	   
	private void logResponse(String s){
		LoggingFW.log(10000, "", StringDecoder.decode("") + s);
		if (listener != null){
			listener.textReceived(s);
		}
	}
	
	
	/**
	 * Returns the domain part of an email address.
	 * 
	 * @param email
	 * @return
	 */
	public static String getDomainPart(String email){
		String ret = EMPTY;
		if (email != null && email.trim().length() != 0){
			int x;
			x = email.indexOf(StringDecoder.decode(""));
			if (x < 0){
				return EMPTY;
			} else {
				return email.substring(x+1, email.length());
			}
		}
		return ret;
	}
	

	/**
	 * Returns the local part of an email address.
	 * 
	 * @param email
	 * @return
	 */
	public static String getLocalPart(String email){
		String ret = EMPTY;
		if (email != null && email.trim().length() != 0){
			int x;
			x = email.indexOf(StringDecoder.decode(""));
			if (x < 0){
				return EMPTY;
			} else {
				return email.substring(0, x);
			}
		}
		return ret;
	}

	/**
	 * Verifies the address by delivering to its MX host. 
	 * 
	 * @param recipient recipient's email address
	 * @param port port number
	 * @return One of static int strings [N]
	 */
	public int verifyAddress(String recipient, int port){
		return deliverToRecipient(recipient, port, false);
	}
	
	/**
	 * Sends email to a recipient's email server on port 25.
	 * 
	 * @param recipient recipient's email address
	 * @param skipSTARTTLS
	 * @return One of static int strings [N]
	 */
	public int sendMailToPort25(String recipient, boolean skipSTARTTLS){
		return deliverToRecipient(recipient, 25, skipSTARTTLS);
	}

	/**
	 * Sends the email to a specified host.
	 * 
	 * @param hostName host name
	 * @param recipient recipient's email address
	 * @param port port number
	 * @return One of static int strings [N]
	 */
	public int sendMailViaRelay(String hostName, String recipient, int port, boolean skipSTARTTLS){
		return sendMailWithDefaults(hostName, null, recipient, port, skipSTARTTLS);
	}
	
	/**
	 * Resolves the mail exchange host of the recipient's domain and sends the email to it.
	 * If the address is incomplete or the host can't be resolved, CODE_ERROR is returned.
	 * 
	 * @param recipient recipient's email address
	 * @param port port number
	 * @return One of static int strings as defined by SmtpClient.CODE_[N]
	 */
	public int deliverToRecipient(String recipient, int port, boolean skipSTARTTLS){
		
		// If missing recipient - return error
		String domainName = getDomainPart(recipient);
		String mailboxName = SmtpClient.getLocalPart(recipient);
		if (domainName == null || domainName.trim().length() == 0 || mailboxName == null || mailboxName.trim().length()== 0){
			logResponse(StringDecoder.decode(""));
			return CODE_ERROR;
		}
		
		// Attempt to resolve the host name
		String hostName = null;
		if ((hostName = DnsResolver.resolveHostname("", domainName)) == null || hostName.trim().length() == 0){
			logResponse(StringDecoder.decode("") + domainName);
			return CODE_ERROR;
		}
		return this.sendMailViaRelay(hostName, recipient, port, skipSTARTTLS);
	}

	/**
	 * Attempt to determine if the mailbox exists on the server.
	 * 
	 * @param addy IP address, or a domain whose mail exchange host is resolved
	 * @param port port number
	 * @return
	 * @throws VelroniaException
	 */
	public boolean verifyMailboxExists(String addy, int port) throws VelroniaException {
		
		// validate parameters
		if (addy == null || addy.trim().length() == 0){
			throw new VelroniaException(StringDecoder.decode(""));
		}

		// Resolve the domain name
		String hostname = null;
		if (FileUtils.isIpAddress(addy)){
			hostname = addy;
		} else {
			if ((hostname = DnsResolver.resolveHostname("", addy)) == null || hostname.trim().length() == 0){
				throw new VelroniaException(StringDecoder.decode("") + addy);
			}
		}
		
		// Obtain the local host name
		String localhostName;
		try {
			localhostName = InetAddress.getLocalHost().getHostName();// java.net.UnknownHostException
			if (localhostName.indexOf(StringDecoder.decode("")) == -1){
				localhostName = localhostName + StringDecoder.decode("") + localHostName;
			}
		} catch (UnknownHostException ex) {
			localhostName = EMPTY;
		}

		int ret = CODE_UNKNOWN;
		String smtpReplyText = EMPTY;
		// -- Now that we have the hostname, lets try to deliver to that host.
		Socket skt = null;
		LineNumberReader rd = null;
		PrintWriter wr = null;
		try {
			skt = new Socket(hostname, port);
			skt.setSoTimeout(30000);
			rd = new LineNumberReader(new InputStreamReader(skt.getInputStream()));
			wr = new PrintWriter(new BufferedOutputStream(skt.getOutputStream()));
			String line = EMPTY;
			
			line = rd.readLine();
			logResponse(line);

			line = StringDecoder.decode("") + localhostName + "\r\n";
			logCommand(line);
			wr.print(line);
			wr.flush();	// Since we are using buffered stream, we need to flush it.
			
			while (true) {
				line = rd.readLine();
				logResponse(line);
				if (line == null || line.length() < 3){ // Abort, it may not be SMTP server...
					break;
				}
								
				// Repeat the greeting
				if (line.startsWith(StringDecoder.decode(""))) {					
					line = StringDecoder.decode("") + localhostName + "\r\n";
					logCommand(line);
					wr.print(line);
					wr.flush();	// Since we are using buffered stream, we need to flush it.
					continue;
				}
								
				if (line.startsWith(StringDecoder.decode(""))){
					continue;
				}
					            
				if (line.charAt(3) == ' ') {
					break;
				}
			}
			

			line = StringDecoder.decode("") + SmtpClient.localHostName + StringDecoder.decode("");
			logCommand(line);
			wr.print(line);
			wr.flush();	// Since we are using buffered stream, we need to flush it.
		
			line = rd.readLine();
			logResponse(line);

			line = StringDecoder.decode("");
			logCommand(line);
			wr.print(line);
			wr.flush();	// Since we are using buffered stream, we need to flush it.

			line = rd.readLine();
			logResponse(line);
			int code = parseResponseCode(line, 2);
			ret = code;
			smtpReplyText = line;
			
			line = StringDecoder.decode("");
			logCommand(line);
			wr.print(line);
			wr.flush();	// Since we are using buffered stream, we need to flush it.

			rd.close();
			wr.close();
			skt.close();			
		} catch (IOException ex) {
			throw new VelroniaException(EMPTY + ex.getMessage(), ex);
		}
		
		if (ret == CODE_UNKNOWN){
			throw new VelroniaException(StringDecoder.decode("") + smtpReplyText);
		}
		return ret == CODE_OK;
	}
	
	/**
	 * Parse the response from SMTP server. All SMTP commands contain a response code,
	 * either to confirm the execution, or to relay an error message.
	 * 
	 * @param line
	 * @return int Class: 1 = Positive response; 0= unknown class; otherwise, error.
	 */
	public int parseResponseCode(String line, int recipientLink){
		if (line == null || line.length() == 0){
			return CODE_UNKNOWN;
		}
		int code = 0;
		try {
			code = Integer.parseInt(line.substring(0, 3));
		} catch (NumberFormatException ex) {
			return CODE_UNKNOWN;
		}
					
		SmtpReplyParser srp = new SmtpReplyParser(line);
		boolean recognizeGreyListCodes = System.getProperty(StringDecoder.decode(""), "").equals(StringDecoder.decode(""));
		if (recognizeGreyListCodes && srp.hasEnhancedStatusCode() && srp.getClassType() == SmtpReplyParser.ClassType.PERSISTENT_TRANSIENT_FAILURE){
			return CODE_FAILED;
		}
		
		responseCode = code;
		switch (code){
			case 250: // OK or ACCEPTED
				return CODE_OK;											
			case 251: // User not local; will forward to <forward-path>
				return CODE_OK;											
			case 451: // Requested action aborted: local error in processing
				return CODE_OK;

			case 452: // Requested action not taken: insufficient
				return CODE_OK;											
			case 552: // Requested mail action aborted: exceeded storage allocation
				return CODE_OK;											
			
			case 551: // User not local; please try <forward-path>
				return CODE_REJECTED;
			case 550: // Requested action not taken: mailbox unavailable
				return CODE_REJECTED;											
			case 554: // ... or on initial connection
				return CODE_REJECTED;											
			
			
			case 450: // Requested mail action not taken: mailbox unavailable
				return CODE_REJECTED;											
			case 530: // Authentication Required
				return CODE_REJECTED;											
			case 570: // Reject due to content checks
				return CODE_REJECTED;											
		}
		return CODE_UNKNOWN;
	}

	/**
	 * Determines if the recipient is rejected, i.e. the last response code was 450, 550 or 551.
	 * 
	 * @return
	 */
	public boolean isRecipientRejected(){
		boolean isRejected = false;
		if ((responseCode == 450) || (responseCode == 550) || (responseCode == 551)){
			isRejected = true;
		}
		
		return isRejected;
	}
	
	/**
	 * Returns the current state.
	 * @return
	 */
	public byte getState() {
		return state;
	}

	
	/**
	 * Sends email to a server. This for example can be used to check if an email server has
	 * an email problem or not.
	 * 
	 * @param hostName host to send to
	 * @param sendersEmailAddress sender's email address
	 * @param recipientsEmailAddress recipient's email address
	 * @param port port number
	 * @return One of static int strings [N]
	 */
	public int sendMailWithDefaults(String hostName, String sendersEmailAddress, String recipientsEmailAddress, int port, boolean skipSTARTTLS) {
		return sendMail(hostName, sendersEmailAddress, recipientsEmailAddress, port, skipSTARTTLS, false, false);
	}
	
	/**
	 * Convenience method 
	 * 
	 * 
	 * @param hostName
	 * @return
	 */
	public int testConnection(String hostName){
		return deliverToRecipient(hostName, 25, false); // Port 25
	}
	
	/**
	 * Sends an email to a host.
	 * 
	 * @param host host to connect with
	 * @param sender sender's email address; use null to send with the local host name
	 * @param port port number to use. Use "25" to use SMTP port.
	 * @return One of the static int strings
	 */
	public int sendMail(String host, String sender, String recipient, int port, boolean skipSTARTTLS, boolean secure, boolean skipSmtpRcptCommand) {
		
		int ret = CODE_UNKNOWN;
		String domainName = "";

		domainName = getDomainPart(recipient); 	// The recipient's domain name.

		LoggingFW.log(10000, "", StringDecoder.decode("") + recipient + StringDecoder.decode("") + domainName);
					  
		// Obtain the local host name
		String localhostName;
		try {
			localhostName = InetAddress.getLocalHost().getHostName();// java.net.UnknownHostException
			if (localhostName.indexOf(StringDecoder.decode("")) == -1){
				localhostName = localhostName + StringDecoder.decode("") + localHostName;
			}
		} catch (UnknownHostException ex) {
			localhostName = EMPTY;
		}
		LoggingFW.log(10000, "", StringDecoder.decode("") + localhostName);
		
		Socket skt = null,
			s2=null;
		LineNumberReader rd = null;
		PrintWriter wr = null;
		session.extensions = new ArrayList<String>();
		session.host = host;
		session.recipientDomain = Mailer.getDomain(recipient);
		try {
			skt = new Socket(host, port);
			skt.setSoTimeout(10000);
			rd = new LineNumberReader(new InputStreamReader(skt.getInputStream()));
			wr = new PrintWriter(new BufferedOutputStream(skt.getOutputStream()));

			String line;
			int code;
			ret = sendCommandAndReadReply(localhostName, rd, wr, true);
			if (ret == CODE_OK) {
				
				// Upgrade the connection to TLS
				SSLSocketFactory sslFactory = createTrustAllSocketFactory();

				line = StringDecoder.decode("");
				logCommand(line);	
				wr.print(line);
				wr.flush();
				line = rd.readLine();
				logResponse(line);

				s2 = skt;
				skt = (SSLSocket) sslFactory.createSocket(skt, skt.getInetAddress().getHostAddress(), skt.getPort(), true);
				((SSLSocket)skt).setUseClientMode(true);
				((SSLSocket)skt).setSoTimeout(10000);
				
				
				rd = new LineNumberReader(new InputStreamReader(skt.getInputStream()));
				wr = new PrintWriter(new BufferedOutputStream(skt.getOutputStream()));
				
				// Repeat the handshake over the secure socket
				logCommand(StringDecoder.decode(""));
				sendCommandAndReadReply(localhostName, rd, wr, false);
			}
			
			// Consider the host's domain name
			if (sender == null){
				line = StringDecoder.decode("") + SmtpClient.localHostName + StringDecoder.decode("");
			} else {
				line = StringDecoder.decode("") + sender + StringDecoder.decode("");
			}
			state = STATE_HELO;
			logCommand(line);
			wr.print(line);
			wr.flush();
			
			line = rd.readLine();
			logResponse(line);
			code = parseResponseCode(line, 1);
			ret = code;
			if (code == CODE_FAILED){
				return code;
			}
			
			if (code == CODE_ACCEPTED){	// The sender was accepted
				line = StringDecoder.decode("") + 
					recipient + StringDecoder.decode("");
				
				logCommand(line);	// log it
				wr.print(line);
				wr.flush();
				
				state = STATE_MAIL;
				
				line = rd.readLine();
				logResponse(line);
				code = parseResponseCode(line, 2);
				ret = code;
				if (code == CODE_FAILED){ // Check greylist style code first
					return code;
				}
	
				// Test for STARTTLS support
				if (!skipSTARTTLS){
					
					if (skipSmtpRcptCommand){ 
						code = CODE_REJECTED;
					} else {
						line = StringDecoder.decode("");
						line += getDomainPart(recipient);
						line += StringDecoder.decode("");
						logCommand(line);
						wr.print(line);
						wr.flush();
						
						line = rd.readLine();
						logResponse(line);
						code = parseResponseCode(line, 2);				
					}
					if (code == CODE_ACCEPTED) { 	// Seems to support TLS..
						ret = CODE_RETRY;
						session.startTls = 1;
					} else {
						session.startTls = 0;
					}
				}
				if (secure){
					if (skipSmtpRcptCommand){
						code = CODE_REJECTED;
					} else {
						// Test if the server is able to support secure connection
						line = StringDecoder.decode("") + getDomainPart(recipient) + StringDecoder.decode("");
						logCommand(line);
						wr.print(line);
						wr.flush();
						
						line = rd.readLine();
						logResponse(line);
						code = parseResponseCode(line, 2);
					}

					if (code == CODE_ACCEPTED) { 	// Seems to support TLS..
						session.secure = 1;
					} else {
						session.secure = 0;
					}
							
				}
			}
	
			// Finish the transaction
			line = StringDecoder.decode("");
			logCommand(line);
			wr.print(line);
			wr.flush();
			state = STATE_DATA;
			
		} catch (Throwable ex) {
			LoggingFW.log(10000, this, ex.getMessage());
			logResponse(EMPTY + ex.getMessage() + StringDecoder.decode("") + state);
			ret = CODE_UNKNOWN;
		} finally {
			try { // Ensure socket is closed...
				if (rd != null){
					rd.close();
				}
				if (wr != null){
					wr.close();
				}
				if (skt != null){
					skt.close();
				}
				if (s2 != null && !s2.isClosed()){
					s2.close();
				}
			}catch (Throwable ex2){}
		}
		
		// Return the value
		return ret;
	}

	
	private SSLSocketFactory createTrustAllSocketFactory(){
		
		SSLSocketFactory sslFactory;
		if (System.getProperty(StringDecoder.decode(""), StringDecoder.decode("")).equals(StringDecoder.decode(""))){
				
			// Create a socket factory that trusts hosts that have bogus certificates.
			TrustManager[] trustAllCerts = new TrustManager[] { new X509TrustManager() {
				public void checkClientTrusted(X509Certificate[] certs, String authType) throws CertificateException {
				}
			
				public void checkServerTrusted(X509Certificate[] certs, String authType) throws CertificateException {
				}
			
				public X509Certificate[] getAcceptedIssuers() {
					return null;
				}
			}};
			
			try {
				SSLContext sslContext = SSLContext.getInstance("SSL");
				sslContext.init(null, trustAllCerts, new SecureRandom());
				sslFactory = sslContext.getSocketFactory();
				return sslFactory;
			} catch (Exception e) {
				LoggingFW.log(10000, this, StringDecoder.decode("") + e.getMessage());
			}
		}
		sslFactory = (SSLSocketFactory) SSLSocketFactory.getDefault(); 
		return sslFactory;
	}
	
	/**
	 * Optionally reads the banner line, sends the greeting with the local host name
	 * and reads the reply lines, collecting the server's extensions.
	 * 
	 * @param rd
	 * @param wr
	 * @param processBanner If true, we will process the banner. If not, we won't
	 * 
	 * @return CODE_OK if one of the extensions matched, -1 otherwise
	 * 
	 * @throws IOException
	 */
	private int sendCommandAndReadReply(String localhostName, LineNumberReader rd, PrintWriter wr, boolean processBanner) throws IOException {
		// Start reading the server
		String line = EMPTY;
		int ret = -1;
		
		if (processBanner){
			line = rd.readLine();
			logResponse(line);
			session.banner = line;
		}
		line = StringDecoder.decode("") + localhostName + "\r\n";
		logCommand(line);
		wr.print(line);
		wr.flush();	// Since we are using buffered stream, we need to flush it.
		state = STATE_CONNECTED;
		
		while (true) {
			line = rd.readLine();
			logResponse(line);
			if (line == null || line.length() < 3){ // Abort, it may not be SMTP server...
				break;
			}
							
			// Repeat the greeting
			if (line.startsWith(StringDecoder.decode(""))){
				line = StringDecoder.decode("") + localhostName + "\r\n";
				logCommand(line);
				wr.print(line);
				wr.flush();	// Since we are using buffered stream, we need to flush it.
				continue;
			}
									
			if (line.startsWith(StringDecoder.decode(""))){
				continue;
			}
			
			// Collect the extension without the leading reply code
			if (line.startsWith(StringDecoder.decode("")) || line.startsWith(StringDecoder.decode(""))){
				String x = line.substring(4);
				session.extensions.add(x);
				if (ret == -1 && x.toUpperCase().startsWith(StringDecoder.decode(""))){
					ret = CODE_OK;
				}
			}				
			            
			if (line.charAt(3) == ' ') {
				break;
			}
		}
		return ret;
	}
	
    /**
     * Checks the server's extensions for STARTTLS support. 
     * 
     * @return
     */
    public boolean supportsStartTls(){
    	for (String s : session.extensions){
    		if (s.toLowerCase().startsWith(StringDecoder.decode(""))){
    			return true;
    		}
    	}
    	return false;
    }

    /**
     * Returns true if the AUTH capability is found in the list of capabilities.
     * 
     * @return
     */
    public boolean supportsAuth(){
    	for (String s : session.extensions){
    		if (s.toLowerCase().startsWith(StringDecoder.decode(""))){
    			return true;
    		}
    	}
    	return false;
    }

    /**
     * Reads addresses from a file, probes the MX hosts of each and writes
     * the host names and banners to an output file.
     * 
     * @param args
     */
    public static void verifyAddressesFromFile(String[] args){
    	
    	SmtpClient skt = new SmtpClient(null);
    	
    	String fileName = StringDecoder.decode("");

        String output = StringDecoder.decode("");

    	List<String> list = new ArrayList<String>(10);
    	File f = new File(fileName);
    	
    	PrintWriter pw = null;
		try {
			pw = new PrintWriter(new FileWriter(output), true);
		} catch (IOException ex) {
			ex.printStackTrace();
			return;
		}
		
		FileUtils.readLines(list, f);
    	for (int i=0;i<list.size();i++){
    		String recipient = list.get(i).toString().trim();
			if (recipient.indexOf(StringDecoder.decode("")) != -1){
				try {
					List<SmtpReply> l = skt.probeMxHosts(EMPTY, recipient);
					for (int j=0;j<l.size();j++){
						SmtpReply smtpReply = l.get(j);
						String line = recipient + StringDecoder.decode("") + smtpReply.host + StringDecoder.decode("") + smtpReply.banner;
						pw.println(line);
						System.out.println(line);
					}
				} catch (Exception e) {
					System.out.println(StringDecoder.decode("") + recipient + StringDecoder.decode("") + e.getMessage());
				}
			}
		}
    	pw.flush();
    	pw.close();
    	
    	if (System.currentTimeMillis() > 0L){
    		return;
    	}

    	
    	skt.testConnection(StringDecoder.decode(""));
    	
    	int x = skt.testConnection(StringDecoder.decode(""));
    	System.out.println(StringDecoder.decode("") + x);
    	
		try {
			if (skt.verifyMailboxExists(StringDecoder.decode(""), 25)){
	    		System.out.println(StringDecoder.decode(""));    			
	    	} else {
	    		System.out.println(StringDecoder.decode(""));    			
	    	}
		} catch (VelroniaException e) {
			System.out.println(e.getMessage());
		}
    }


	/**
	 * Probe the server. Returns an SmtpReply object with server details. If there
	 * is any error, it throws an exception.
	 * 
	 * @param host
	 * @param port
	 * @return
	 * @throws VelroniaException
	 */
	public SmtpReply probeServer(String host, int port) throws VelroniaException{
		
		SmtpReply ret = new SmtpReply();
		ret.host = host;
		Socket s = null;
		
		try {
			// Obtain the local host name
			String us;
			try {
				us = InetAddress.getLocalHost().getHostName();// java.net.UnknownHostException
				if (us.indexOf(StringDecoder.decode("")) == -1){
					us += StringDecoder.decode("");
				}
			} catch (UnknownHostException ex) {
				us = EMPTY;
			}
			
			s = new Socket(host, port);
			s.setSoTimeout(10000);
			LineNumberReader rd = new LineNumberReader(new InputStreamReader(s.getInputStream()));
			PrintWriter wr = new PrintWriter(new BufferedOutputStream(s.getOutputStream()));
			
			String line = rd.readLine();
			ret.banner = line; // Save the banner

			line = StringDecoder.decode("") + us + "\r\n";
			wr.print(line);
			wr.flush();	// Since we are using buffered stream, we need to flush it.
			
			while (true) {
				line = rd.readLine();
				if (line == null || line.length() < 3){ // Abort, it may not be SMTP server...
					break;
				}
				
				if (line.startsWith(StringDecoder.decode(""))){
					System.out.println(line);
					continue;
				}
				
				if (line.charAt(3) == ' ') {
					break;
				}

				ret.extensions.add(line);
			}			
			
			wr.print(StringDecoder.decode(""));
			wr.flush();	// Since we are using buffered stream, we need to flush it.
			
			rd.close();
			wr.close();
			s.close();			
		} catch (IOException ex) {
			LoggingFW.log(10000, this, ex.getMessage());
			throw new VelroniaException(EMPTY + ex.getMessage(), ex);
		}
		return ret;
	}
	
	/**
	 * Probe all MX hosts for an email domain to determine the directions a connection can be made to. 
	 * 
	 * @param dnsServer
	 * @param recipient
	 * @return
	 * @throws VelroniaException
	 */
	public List<SmtpReply> probeMxHosts(String dnsServer, String recipient) throws VelroniaException {
		List<SmtpReply> ret = new ArrayList <SmtpReply> ();
		
		if (recipient == null || recipient.trim().length() == 0){
			throw new VelroniaException(StringDecoder.decode(""));
		}
			
		// If the recipient's email was specified, parse-out the domain portion
		String domainName = recipient;
		if (recipient.indexOf(StringDecoder.decode("")) >= 0){
			domainName = SmtpClient.getDomainPart(recipient);
		}
 		

 		if (domainName == null || domainName.trim().length() == 0){
			throw new VelroniaException(StringDecoder.decode(""));
		}
 		
 		// Look up the MX hosts of the domain
 		List<ServerEntry> mxHosts = DnsResolver.lookupMxRecords(dnsServer, domainName);
 		if (mxHosts.size() == 0){
			throw new VelroniaException(StringDecoder.decode("") + domainName);
 		}
 		
 		// Probe each MX host
 		for (int i=0;i<mxHosts.size();i++){
 			String mxHost = mxHosts.get(i).toString();
 			if (mxHost == null || mxHost.trim().length() <= 0){
 				continue;
 			}
 			
 			try {
				SmtpReply r = probeServer(mxHost, 25);
				ret.add(r);
			} catch (Exception e) {
				System.out.println(StringDecoder.decode("") + domainName + StringDecoder.decode("") + e.getMessage());
			}
 		}
    	return ret;
    }

}
