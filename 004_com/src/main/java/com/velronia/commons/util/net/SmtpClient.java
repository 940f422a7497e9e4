package com.velronia.commons.util.net;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.net.mail.MailMessageFactory;
import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.net.smtp.SmtpReply;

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
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import unnamed.StringDecoder;

/**
 * This class implements some of the common SMTP functionality to probe and communicate with a SMTP server.
 * You can check to see if there is a Mailserver running. You can check with a Mailserver that an email address is valid.
 * Performing this validation is done without actually sending out an email message.
 */
public class SmtpClient {

	// Probe states
	public static final int STAGE_QUIT = 4;
	public static final int STAGE_RCPT_TO = 3;
	private static final int STAGE_MAIL = 2;
	public static final int STAGE_EHLO = 2;
	public static final int STATE_IDLE = 0;

	public static final int RESULT_RETRY = 5;
	private SmtpListener listener;
	private byte state = STATE_NONE;
	private static String defaultDomain = null;
	private ProbeResult session;
	private int lastReplyCode = 0; // last reply code that was classified
	
	private static final int FLAG_ON = 1;
	
	public static final byte RESULT_INVALID = 2;
	public static final byte STATE_NONE = 0;

	public static final int STAGE_HELO = 1;
	public static final byte STAGE_RCPT = 3;
	public static final byte STAGE_DONE = 4;
	public static final byte RESULT_VALID = 1;
	public static final String EMPTY = "";

	/**
	 * Data collected while talking to a mail server.
	 */
	public static class ProbeResult {
		public int status = -1;
		public String greeting;
		public int catchAll = -1;
		public List<String> replyLines = new ArrayList<String>(10);
		public String host;
		public String note;
	}

	public int getLastReplyCode(){
		return this.lastReplyCode;
	}
	
	/**
	 * Classifies a given reply line into a VALID or an INVALID.
	 * The reply code itself has very precise meaning to the recipient server.
	 * However, for simplicity, we are interested in the simplest answer,
	 * <b>is it an acceptable reply?</b>
	 * 
	 * @param greeting
	 *            the reply line to be classified.
	 * @param state
	 *            which state is this reply for?
	 * @return the equivalent classification (RESULT_VALID, RESULT_INVALID,
	 *         RESULT_RETRY or 0 for an unknown reply)
	 */
	public int classifyReply(String greeting, int state){
		if (greeting == null || greeting.length() == 0) {
			return 0;
		}
		int replyCode = 0;
		try {
			replyCode = Integer.parseInt(greeting.substring(0, 3));
		} catch (NumberFormatException e) {
			return 0;
		}
		

		boolean retryTransientFailures = System.getProperty(StringDecoder.decode(""), "").equals(StringDecoder.decode(""));
		
		SmtpReply smtpReply = new SmtpReply(greeting);
		if(retryTransientFailures && smtpReply.isTemporary() && smtpReply.getClassType() == SmtpReply.ClassType.PERSISTENT_TRANSIENT_FAILURE ){
			return RESULT_RETRY;
		}
		
		this.lastReplyCode = replyCode;

		switch (replyCode) {
		case 451:
		case 452:
		case 250:
		case 251:
		case 552:
			return RESULT_VALID;
		case 450: // Requested mail action not taken: mailbox unavailable
		case 550:
		case 551:
		case 530:
		case 554:
		case 570:
			return RESULT_INVALID;
		default:
			return 0;
		}
	}

	/**
	 * Return true, if the email provided suggests that a mailbox exists on the server and it is prepared to receive emails. 
	*/
	public boolean isAccepted(){
		if( this.session.status == 1){
			return true;
		}else { 
			return false;
		}
	}

	/** 
	 * Returns the part of the email that follows the first separator.
	 * @param email complete email
	 * @return empty string, if email is blank or has no separator, otherwise the domain part
	 */
	public static String domainOf(String email){
		if( email == null || email.trim().length() == 0 ){
			return EMPTY;
		}
		int index = email.indexOf( StringDecoder.decode("") );
		if( index < 0 ){
			return EMPTY;
		}
		String dom = email.substring(index+1, email.length() );
		return dom;
	}

	/**
	 * Verification method that uses the specified server to check the recipient address.
	 * 
	 * @param messageServerName
	 *            mailserver to probe.
	 * @param from
	 *            sender address
	 * @param to
	 *            recipient address
	 * @param port
	 *            port of the mailserver
	 * @param skipDomainProbe
	 *            true to skip the extra probe against the recipient's domain
	 * @return the result of verifyRecipient
	 */
	public int verify(String messageServerName, String from, String to, int port, boolean skipDomainProbe) {
		return this.verifyRecipient(messageServerName, from, to, port, skipDomainProbe, false, false);
	}

	/**
	 * Verifies the mailbox of the supplied email address.
	 * 
	 * @return the result of verifyWithSender, or 3 if the address or its mailserver cannot be determined
	 */
	public int verifyMailbox(String toAddress, int port, boolean skipDomainProbe) {
		
		String domain = domainOf(toAddress);
		String localPart = localPartOf(toAddress);

		if (domain == null || domain.trim().length() == 0 || localPart == null || localPart.trim().length() == 0) { 
			logReceived( StringDecoder.decode(""));
			return 3;
		}
		String messageServerName = NameLookup.resolveAddress( "", domain);
		if( messageServerName == null || messageServerName.trim().length() == 0 ){
			logReceived( new StringBuilder(StringDecoder.decode("")).append(domain).toString() );
			return 3;
		}
		return this.verifyWithSender(messageServerName, toAddress, port, skipDomainProbe);
	}

	public SmtpClient( SmtpListener listener ){
		this.session = new ProbeResult();
		if( defaultDomain == null ){
			defaultDomain = System.getProperty(StringDecoder.decode(""), StringDecoder.decode("") );
		}
		this.listener = listener;
	}
	/**
	 * Creates a client that uses the given domain name for this machine.
	 * 
	 * @param defaultDomain
	 *            domain name for this machine
	 */
	public SmtpClient( SmtpListener listener, String defaultDomain){
		this.session = new ProbeResult();
		SmtpClient.defaultDomain = defaultDomain;
		this.listener = listener;
	}
	/**
	 * Driver could be used for testing.
	 */
	public static void main(String args[]){
		SmtpClient probe = new SmtpClient(null);
		int stage = probe.checkMailbox( StringDecoder.decode(""));
		System.out.println(new StringBuilder(StringDecoder.decode("")).append( stage ).toString());
		
		stage = probe.checkMailbox( StringDecoder.decode(""));
		System.out.println(new StringBuilder(StringDecoder.decode("")).append( stage ).toString());
	}

	/**
	 * 
	 * @param mesg message to be logged.
	 */
	private void logReceived( String mesg ){
		LoggingFW.log(10000, "", new StringBuilder(StringDecoder.decode("")).append(mesg).toString() );
		if( this.listener != null ){
			this.listener.receivedFromServer(mesg);
		}
	}
	/**
	 * 
	 * @param mesg message to be logged.
	 */
	private void logSent( String mesg ){
		LoggingFW.log(10000, "", new StringBuilder(StringDecoder.decode("")).append(mesg).toString() );
		if( this.listener != null ){
			this.listener.sentToServer(mesg);
		}
	}
	
	/**
	 * Sends a greeting command to the remote host and collects the reply lines.
	 * 
	 * @param cmd
	 *            argument of the command to send to the remote
	 * @param in
	 *            input reader
	 * @param out
	 *            output writer
	 * @param isHelo
	 *            true, if the server greeting has to be read first
	 * @return 1, if a reply line announced the checked capability, otherwise -1.
	 * @throws IOException 
	 */
	private int sendCommand(String cmd, LineNumberReader in, PrintWriter out, boolean isHelo) throws IOException {
		
		String message;
		int status = -1;
		
		if( isHelo ){
			message = in.readLine();
			logReceived(message);
			this.session.greeting = message;
		}

	    String fullCommand = new StringBuilder(StringDecoder.decode("")).append(cmd).append("\r\n").toString();
		logSent(fullCommand);
		out.print(fullCommand);
		out.flush();

		this.state = STAGE_HELO;
        while (true) {
			message = in.readLine();
			logReceived(message);
			if( message == null || message.length() < 3 ){
				//invalid reply
				break;
			}else if (message.startsWith(StringDecoder.decode(""))){
				fullCommand = new StringBuilder(StringDecoder.decode("")).append(cmd).append("\r\n").toString();
				logSent(fullCommand);
				out.print(fullCommand);
				out.flush();
				continue;
			}else if (message.startsWith(StringDecoder.decode(""))){
				continue;
			}
			if(message.startsWith(StringDecoder.decode("")) || message.startsWith(StringDecoder.decode("") ) ){
				String lineWithoutReplyCode = message.substring(4);
				this.session.replyLines.add(lineWithoutReplyCode);
				if( status == -1 && lineWithoutReplyCode.toUpperCase().startsWith(StringDecoder.decode("")) ){
					status = 1;
				}				
			}
			if (message.charAt(3) == ' ') {
				//This is the last line
				break;
			}
        }
		return status;
	}

	public ProbeResult probeHost( String host, int port ) throws VelroniaException {
		ProbeResult probe = new ProbeResult();
		probe.host = host;
		Socket socket = null;
		String heloName = null;
		try {
			heloName = InetAddress.getLocalHost().getHostName();
			if( heloName.indexOf("") == -1 ){
				heloName = new StringBuilder( heloName ).append( StringDecoder.decode("") ).toString();
			}
		} catch (UnknownHostException e1) {
			heloName = "";
		}

		try {
			socket = new Socket( host, port);
			socket.setSoTimeout( 1000 * 10 );//: 10 seconds timeout.
			
			LineNumberReader in = new LineNumberReader(new InputStreamReader(socket.getInputStream()));
			PrintWriter out = new PrintWriter(new BufferedOutputStream(socket.getOutputStream()));
			
			probe.greeting = in.readLine();
			
			String fullCommand = new StringBuilder(StringDecoder.decode("")).append( heloName ).append("\r\n").toString();
			out.print( fullCommand );
			out.flush();

            //get server capabilities
            String line; //variable to store server response
            while ((line = in.readLine()) != null) {
                if (line.length() < 3) {
                	//invalid response line.
                    break;
                } else if (line.startsWith(StringDecoder.decode(""))) {
                	System.out.println( line );
                    continue;
                }
				
                if (line.charAt(3) == ' ') {
                	//this is the last line.
                    break;
				}
				probe.replyLines.add(line);
			}
			
			out.print(StringDecoder.decode(""));
			out.flush();

			in.close();
			out.close();
			socket.close();

			
			return probe;
		} catch (IOException e) {
			LoggingFW.log(10000, this, e.getMessage() );
			throw new VelroniaException(new StringBuilder(StringDecoder.decode("")).append(e.getMessage()).toString(), e);
		}
	}

	/**
	 * Checks if a mailbox can receive email or not. This essentially checks if a
	 * mailserver is running and a given mailbox is given based on its email address.
	 * 
	 * @param address
	 *            is the email address to check
	 * @param port port of the mailserver
	 * @return the result of verifyMailbox
	 */
	public int checkAddress(String address, int port) {
		return this.verifyMailbox(address, port, false);
	}
	
	
	/**
	 * Probes every mailserver found for the given domain.
	 * 
	 * @param nameServer resolver address to query the domain name
	 * @param domain domain name or email address
	 * @return results of the servers that could be probed
	 * @throws VelroniaException if the domain is blank or has no records
	 */
	public List<ProbeResult> probeHosts(String nameServer, String domain) throws VelroniaException {
		List<ProbeResult> probes = new ArrayList<ProbeResult>();
		if(domain == null || domain.trim().length() == 0){
			throw new VelroniaException( StringDecoder.decode("") );
		}
		String messageServerAddress = null;
		String tmp = null;
		if(domain.indexOf(StringDecoder.decode(""))>=0){
			messageServerAddress = domainOf(domain);
			tmp = messageServerAddress;
		}else{
			messageServerAddress = domain;
			tmp = messageServerAddress;
		}
		

		if( messageServerAddress == null || tmp.trim().length() == 0 ){
			throw new VelroniaException( StringDecoder.decode("") );
		}
		List<DnsRecord> records = NameLookup.lookupRecords( nameServer, tmp );

		if( records.size() == 0 ){
			throw new VelroniaException( new StringBuilder(StringDecoder.decode("")).append(tmp).toString() );
		}
		
		for(int i = 0; i < records.size(); i++) {
			messageServerAddress = records.get(i).toString();
			if(messageServerAddress != null && messageServerAddress.trim().length() > 0){
				try{
					ProbeResult pr = this.probeHost(messageServerAddress, 25);
					probes.add(pr);
				}catch( Exception e ){
					System.out.println(new StringBuilder(StringDecoder.decode("")).append( tmp ).append( StringDecoder.decode("")).append( e.getMessage() ).toString());
				}
			}
		}
		return probes;
	}

	/**
	 * Verifies an email address using port 25 of its mailserver.
	 * 
	 * @param address
	 *            email address
	 * @param skipDomainProbe true to skip the extra probe against the address's domain
	 * @return the result of verifyMailbox
	 */
	public int verifyAddress(String address, boolean skipDomainProbe) {
		return this.verifyMailbox(address, 25, skipDomainProbe);
	}
	
	/**
	 * Returns the state of this object.
	 * @return current state
	 */
	public byte getState() {
		return this.state;
	}

	/**
	 * Returns true, if the last reply code was 450, 550 or 551.
	 */
	public boolean isMailboxUnavailable() {
		if (this.lastReplyCode != 450 && this.lastReplyCode != 550 && this.lastReplyCode != 551) {
			return false;
		}
		return true;
	}

	/**
	 * Checks the reply lines collected by the last verification for a keyword.
	 * @return true, if a reply line starts with the keyword.
	 */
	public boolean advertisesExtension() {
		Iterator it = this.session.replyLines.iterator();
		while( it.hasNext() ){
			String str = (String)it.next();
			if( str.toLowerCase().startsWith( StringDecoder.decode("") ) ){
				return true;
			}
		}
		return false;
	}

	/**
	 * Verifies the supplied email address without a sender address.
	 * 
	 * @param host
	 *            mailserver, should be associated with the given email address.
	 * @param recipientEmail
	 *            address to verify.
	 * @param port
	 *            port of the mailserver.
	 * @param skipDomainProbe
	 *            true to skip the extra probe against the recipient's domain
	 * @return the result of verify
	 */
	public int verifyWithSender(String host, String recipientEmail, int port, boolean skipDomainProbe) {
		return this.verify(host, null, recipientEmail, port, skipDomainProbe);
	}
	
	/**
	 * Returns the part of the email that precedes the first separator.
	 * @param email complete email
	 * @return localpart of the email, or empty string if email is blank or has no separator
	 */
	public static String localPartOf(String email) {
		if( email == null || email.trim().length() == 0 ){
			return EMPTY;
		}
		int index = email.indexOf( StringDecoder.decode("") );
		if( index < 0 ){
			return EMPTY;
		}
		String dom = email.substring(0, index);
		return dom;
	}

	/**
	 * Checks the reply lines collected by the last verification for another keyword.
	 * 
	 * <b>Return:</b> true, if a reply line starts with the keyword.
	 */
	public boolean advertisesOtherExtension(){
		
		Iterator it = this.session.replyLines.iterator();
		while( it.hasNext() ){
			String str = (String)it.next();
			if( str.toLowerCase().startsWith( StringDecoder.decode("") ) ){
				return true;
			}
		}
		return false;
	}

	private SSLSocketFactory createSslSocketFactory() {

		if (System.getProperty(StringDecoder.decode(""), StringDecoder.decode("")).equals(StringDecoder.decode(""))) {
			SSLContext sc = null;
			try {
				TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
				tmf.init((KeyStore) null);
				TrustManager simpleTrustManager[] = tmf.getTrustManagers();
				sc = SSLContext.getInstance(StringDecoder.decode(""));
				sc.init(null, simpleTrustManager, new SecureRandom());
				return sc.getSocketFactory();
			} catch (Exception e) {
				LoggingFW.log( 10000, this, new StringBuilder(StringDecoder.decode("")).append(e.getMessage()).toString());
				return (SSLSocketFactory) SSLSocketFactory.getDefault();
			}
		} else {
			return (SSLSocketFactory) SSLSocketFactory.getDefault();
		}
	}

	public static void batchVerify( String args[] ){
		
		SmtpClient probe = new SmtpClient(null);

		ArrayList<String> domains = new ArrayList<String>(10);
		File input = new File(StringDecoder.decode(""));
		PrintWriter out = null;
		try {
			out = new PrintWriter(new FileWriter(StringDecoder.decode("")), true);
		} catch (IOException e) {
			e.printStackTrace();
			return;
		}
		TGlob.fillSetWithFileEntries(domains, input);
		for( int i = 0; i < domains.size(); i++ ){
			
			String domain = domains.get(i).toString().trim();
			if(domain.indexOf("") == -1 ){
				continue;
			}
			try {
				List<ProbeResult> results = probe.probeHosts("", domain);
				for( int j = 0; j < results.size(); j++ ){
					ProbeResult prb = results.get(j);
					String output = new StringBuilder(domain).append("\t").append( prb.host ).append("\t").append( prb.greeting ).toString();
					out.println( output );
					System.out.println( output );
				}
			} catch (Exception e) {
				System.out.println(new StringBuilder(StringDecoder.decode("")).append( domain ).append(StringDecoder.decode("")).append( e.getMessage() ).toString());
			}

		}
		out.flush();
		out.close();

		if(System.currentTimeMillis() > 0){
			return;
		}
		
		probe.checkMailbox(StringDecoder.decode(""));
		int status = probe.checkMailbox(StringDecoder.decode(""));
		System.out.println(new StringBuilder(StringDecoder.decode("")).append( status ).toString());
		
		try {
			boolean isValid = probe.verifyUser(StringDecoder.decode(""), 25);
			if( isValid ){
				System.out.println(StringDecoder.decode("") );
			}else{
				System.out.println(StringDecoder.decode(""));
			}
		} catch (VelroniaException e) {
			System.out.println( e.getMessage() );
		}
		
	}
	/**
	 * Check for catchAll support
	 * @return true, if the catch-all probe was accepted
	 */
	public boolean isCatchAll(){
		if( this.session.catchAll == 1 ){
			return true;
		}else{
			return false;
		}
	}
	/**
	 * verifies any email address using port 25 of its mailserver.
	 * @param toAddress the email address to be verified
	 * @return the result of verifyMailbox
	 */
	public int checkMailbox( String toAddress ) {
		return this.verifyMailbox(toAddress, 25, false);
	}

	
	/**
	 * Returns true, if the address is valid. Returns false if you know for sure
	 * that the address is invalid.
	 * 
	 * @exception VelroniaException
	 *                Otherwise
	 */
	public boolean verifyUser(String emailAddr, int port) throws VelroniaException {
		if (emailAddr == null || emailAddr.trim().length() == 0) {
			throw new VelroniaException(StringDecoder.decode(""));
		}
		
		String hostName = TGlob.isValidIP(emailAddr) ? emailAddr : NameLookup.resolveAddress("", emailAddr);
		
		if( hostName == null || hostName.trim().length() == 0  )
		{
			throw new VelroniaException(new StringBuilder(StringDecoder.decode("")).append(emailAddr).toString());
		}
		
		String heloName = null;
		try {
			heloName = InetAddress.getLocalHost().getHostName();
			if (heloName.indexOf("") == -1) {
				heloName = new StringBuilder(heloName).append("").append(defaultDomain).toString();
			}
		} catch (UnknownHostException e) {
			heloName = "";
		}

		Socket client = null;
		try {
			client = new Socket(hostName, port);
			client.setSoTimeout(1000 * 30); // 30 seconds

			LineNumberReader in = new LineNumberReader(new InputStreamReader(client.getInputStream()));
			PrintWriter out = new PrintWriter(new BufferedOutputStream(client.getOutputStream()));

			// Server greeting
			logReceived(in.readLine());

			String relayResponse = new StringBuilder(StringDecoder.decode("")).append(heloName).append("\r\n").toString();
			logSent(relayResponse);
			out.print(relayResponse);
			out.flush();

			while (true) {
				relayResponse = in.readLine();
				logReceived( relayResponse );
				if (relayResponse == null || relayResponse.length() < 3) {
					break;
				} else if (relayResponse.startsWith(StringDecoder.decode(""))) {
					relayResponse = new StringBuilder(StringDecoder.decode("")).append(heloName).append("\r\n").toString();
					logSent(relayResponse);
					out.print(relayResponse);
					out.flush();
					
					continue;
				} else if (relayResponse.startsWith(StringDecoder.decode(""))) {
					continue;
				}
				if (relayResponse.charAt(3) == ' ') {
					break;
				}
			}

	       	relayResponse = new StringBuilder(StringDecoder.decode("")).append( defaultDomain ).append(StringDecoder.decode("")).toString();
			logSent( relayResponse );
			out.print(relayResponse);
			out.flush();

			logReceived(relayResponse = in.readLine());

		    relayResponse = StringDecoder.decode("");
			logSent(relayResponse);
			out.print(relayResponse);
			out.flush();
			
			String rcptReply = in.readLine();
			logReceived(rcptReply);

			int status = classifyReply(rcptReply, 2);
			boolean isValid = (status == 1);
			
			relayResponse = StringDecoder.decode("");
			logSent(relayResponse);
			out.print(relayResponse);
			out.flush();

			in.close();
			out.close();
			client.close();

			// An unknown reply is reported as an exception, so another server could be tried
			if (status == 0) {
				throw new VelroniaException(new StringBuilder(StringDecoder.decode("")).append(rcptReply).toString());
			}
			return isValid;
			
		} catch (IOException e) {
			throw new VelroniaException(new StringBuilder(StringDecoder.decode("")).append(e.getMessage()).toString(), e);
		}
	}
	
	
	/**
	 * Does the user account exist on this server? 
	 * 
	 * @param messageServerName
	 *            address of the server in URL format, or IP address.
	 * @param senderAddress
	 *            email address of the sender, or null to use the default domain
	 * @param recipientAddress
	 *            email address of the recipient
	 * @param port
	 *            port of the mailserver
	 * @param skipDomainProbe
	 *            true to skip the extra probe against the recipient's domain
	 * @param catchAll
	 *            true to probe whether the server accepts any recipient of the domain
	 * @param skipProbeCommands
	 *            true to treat the domain probes as rejected without sending them
	 * @return the classification of the replies, 4 if the domain probe was accepted, 0 on error
	 */
	public int verifyRecipient(String messageServerName, String senderAddress, String recipientAddress, int port, boolean skipDomainProbe, boolean catchAll, boolean skipProbeCommands) {

		String recipientDomainName = domainOf( recipientAddress );
		LoggingFW.log( 10000, EMPTY, new StringBuilder(StringDecoder.decode("")).append(recipientAddress).append(StringDecoder.decode("")).append(recipientDomainName).toString() );
		
		String exchangeServerName = null;
		try {
			exchangeServerName = InetAddress.getLocalHost().getHostName();
			if (exchangeServerName.indexOf("") == -1) {
				exchangeServerName = new StringBuilder(exchangeServerName).append("").append(defaultDomain).toString();
			}
		} catch (UnknownHostException e) {
			exchangeServerName = "";
		}
		LoggingFW.log( 10000, EMPTY, new StringBuilder(StringDecoder.decode("")).append(exchangeServerName).toString() );

		Socket client = null;
		Socket client2 = null;
		
		
		LineNumberReader in = null;
		PrintWriter out = null;
		
		this.session.replyLines = new ArrayList<String>();
		this.session.host = messageServerName;
		this.session.note = MailMessageFactory.normalizeAddress(recipientAddress);
		
		String relayResponse = null;
		int status = 0;

		try {
			
			client = new Socket(messageServerName, port);
			client.setSoTimeout(1000 * 10); // 10 seconds
			
			in = new LineNumberReader(new InputStreamReader(client.getInputStream()));
			out = new PrintWriter(new BufferedOutputStream(client.getOutputStream()));

			status = sendCommand(exchangeServerName, in, out, true);
            
            // switch the connection to TLS when sendCommand found the capability
            if (status == 1){
            	SSLSocketFactory sslFactory = createSslSocketFactory();
            	
            	relayResponse = StringDecoder.decode("");
            	logSent(relayResponse);
    			out.print( relayResponse );
    			out.flush();

                logReceived(relayResponse = in.readLine());

                client2 = client;
                SSLSocket secureClient = (SSLSocket) sslFactory.createSocket( client, client.getInetAddress().getHostAddress(), client.getPort(), true);
                secureClient.setUseClientMode(true);

                client = secureClient;
				client.setSoTimeout(1000 * 10); // 10 seconds
                in = new LineNumberReader( new InputStreamReader(client.getInputStream() ));
                out = new PrintWriter( new BufferedOutputStream(client.getOutputStream() ));
			
				logSent(StringDecoder.decode(""));
            	status = sendCommand( exchangeServerName, in, out, false);
            }

            if( senderAddress == null ){
				relayResponse = new StringBuilder(StringDecoder.decode("")).append( defaultDomain ).append(StringDecoder.decode("")).toString();
            }else{
				relayResponse = new StringBuilder(StringDecoder.decode("")).append( senderAddress ).append(StringDecoder.decode("")).toString();
            }
            
            //Send from address.
			this.state = STAGE_MAIL;
			logSent(relayResponse);
			out.print(relayResponse);
			out.flush();
			
			logReceived(relayResponse = in.readLine());
			if( (status = classifyReply(relayResponse, 1)) == RESULT_RETRY ){
				return status; 
			}
			if (status == RESULT_VALID ) {
				relayResponse =  new StringBuilder(StringDecoder.decode("")).append(recipientAddress).append(StringDecoder.decode("")).toString();
				logSent(relayResponse);
				out.print(relayResponse);
				out.flush();
				this.state = STAGE_RCPT;
					
				logReceived(relayResponse = in.readLine());
				
				if( ( status = classifyReply(relayResponse, 2)) == RESULT_RETRY  ){
					return status; 
				}
				if( ! skipDomainProbe ){
					int probeStatus;
					if( skipProbeCommands ){
						probeStatus = RESULT_INVALID;
					}else{
						relayResponse = new StringBuilder(StringDecoder.decode("")).append(recipientDomainName).append(StringDecoder.decode("")).toString();
						logSent(relayResponse);
						out.print(relayResponse);
						out.flush();
						logReceived(relayResponse = in.readLine());
						probeStatus = classifyReply(relayResponse, 2);
					}
					if( probeStatus == 1 ){
						status = 4;
						this.session.status = 1;
					}else{
						this.session.status = 0;
					}
				}
				
				
				if( catchAll ){
					int probeStatus;
					if( skipProbeCommands ){
						probeStatus = RESULT_INVALID;
					}else{
						relayResponse = new StringBuilder(StringDecoder.decode("")).append(recipientDomainName).append(StringDecoder.decode("")).toString();
						logSent(relayResponse);
						out.print(relayResponse);
						out.flush();

						logReceived(relayResponse = in.readLine());
						probeStatus = classifyReply(relayResponse, 2);
					}
					this.session.catchAll = ( probeStatus == 1 ) ? 1 : 0;
				}
			}

			relayResponse = StringDecoder.decode("");
			logSent(relayResponse);
			out.print( relayResponse );
			out.flush();
			this.state = STAGE_QUIT;
			return status;
			
		} catch ( Throwable ex ){
			LoggingFW.log( 10000, this, ex.getMessage() );
			logReceived( 
					new StringBuilder(StringDecoder.decode("")).append( ex.getMessage() ).append(StringDecoder.decode("")).append( this.state ).toString() );
			return 0;
		}finally{
			try {
				if (in != null)
					in.close();
				if (out != null)
					out.close();
				if (client != null)
					client.close();
				if (client2 != null && !client2.isClosed()) {
					client2.close();
				}
			} catch (Throwable e) {
				//Ignore error
			}
		}
	}
}
