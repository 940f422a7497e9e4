package com.velronia.commons.util.net;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.net.mail.EmailAddressUtil;
import com.velronia.commons.util.CommonUtil;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.net.smtp.EnhancedSmtpCodeParser;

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
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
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
 * Checks whether an email address is accepted by connecting to the mail server of its 
 * domain and running the SMTP dialog up to the recipient stage before quitting.
 * An optional {@link MessageListener} is notified of every line sent to and received 
 * from the server.
 */
public class SmtpRecipientVerifier {

	public static final int CODE_UNKNOWN = 0;					// Result could not be determined
	public static final int CODE_ACCEPTED = 1;					// Reply code indicates acceptance
	public static final int CODE_REJECTED = 2;					// Reply code indicates rejection
	public static final int CODE_INVALID_ADDRESS = 3;			// Malformed address or unresolvable domain
	public static final int CODE_GREYLISTED = 4;				// Recipient and the domain probe were both accepted
	public static final int CODE_PERSISTENT_TRANSIENT = 5;		// Enhanced status code reported a persistent transient failure

	public static final byte STATE_CLOSED = 0;	
	public static final byte STATE_HELO = 1;
	public static final byte STATE_GREETED = 2;
	public static final byte STATE_IDLE = 3;
	public static final byte STATE_RCPT = 4;

	private MessageListener listener;
	public static final String EMPTY = "";					// An empty String

	private byte state;
	private int lastCode;
	private static String localHost;

	private static final int STATE_MAIL = 1;
	private static final int STATE_RCPT_TO = 2;
	private SmtpResponse response = new SmtpResponse();	// Details gathered during the last verification
	
	static {
		localHost = null;
	}
	
	/**
	 * This constructor should be used when it is desirable to override the local host's
	 * name that gets passed as an argument with the SMTP commands
	 * @param listener receives all lines sent to and received from the server, may be null
	 * @param localHostName
	 */
	public SmtpRecipientVerifier(MessageListener listener, String localHostName) {
		localHost = localHostName;
		this.listener = listener;
	}

	/**
	 * The {@link MessageListener} receiver will be notified of all the messages
	 * sent and received from the remote server.
	 */
	public SmtpRecipientVerifier(MessageListener listener) {
		
		// The local host name is looked up only once and shared by all instances
		if ( localHost == null ) {
			localHost = System.getProperty(StringDecoder.decode(""), StringDecoder.decode(""));
		}
		this.listener = listener;
	}

	/**
	 * Returns the state of the object
	 */
	public byte getState() {
		return state;
	}
	
	/**
	 * Returns the last SMTP reply code parsed by {@link #parseReplyCode(String, int)}
	 */
	public int getLastCode() {
		return lastCode;
	}
	
	/**
	 * Returns CODE_ACCEPTED, CODE_REJECTED, CODE_PERSISTENT_TRANSIENT or CODE_UNKNOWN, depending on the reply code.
	 */
	public int parseReplyCode (String replyCodeStr, int score) {
		int replyCode = 0;
		if ( replyCodeStr == null || replyCodeStr.length() == 0 )
			return CODE_UNKNOWN;
		try {

			// Get the first 3 characters
			replyCode = Integer.parseInt(replyCodeStr.substring(0, 3));
		} catch ( NumberFormatException nfe ) {
			return CODE_UNKNOWN;
		}

		// Support for enhanced status codes
		boolean supportEnhancedStatusCodes = System.getProperty(StringDecoder.decode(""), "").equals(StringDecoder.decode(""));
		EnhancedSmtpCodeParser reply = new EnhancedSmtpCodeParser(replyCodeStr);
		
		if ( supportEnhancedStatusCodes && reply.isValid() ) {
			if ( reply.getClassType() == EnhancedSmtpCodeParser.ClassType.PERSISTENT_TRANSIENT_FAILURE ) {
				return CODE_PERSISTENT_TRANSIENT;
			}
		}
		
		lastCode = replyCode;
		switch ( replyCode ) {
		case 250:
		case 251:
		case 451:
		case 452:
		case 552:
			return CODE_ACCEPTED;

		case 450:
		case 530:
		case 550:
		case 551:
		case 554:
		case 570:
			return CODE_REJECTED;

				
		default:
			return CODE_UNKNOWN;
		}
	}	
	
	private void logOutgoing (String msg) {
		LoggingFW.log(10000, "", StringDecoder.decode("") + msg );
		if ( listener != null ) {
			listener.onReceived(msg);
		}
	}
	private void logIncoming (String msg) {
		LoggingFW.log(10000, "", StringDecoder.decode("") + msg );
		if ( listener != null ) {
			listener.onSent(msg);
		}
	}
	
	/**
	 * Returns true if, during the last verification, the additional probe sent for the 
	 * recipient's domain was accepted.
	 */
	public boolean isRecipientAccepted() {
		if ( response.recipientAccepted == 1 )
			return true;
		else
			return false;
	}
	
	/**
	 * Returns true if, during the last verification, the probe requested through the 
	 * updateRandomAddressResponse argument was accepted.
	 */
	public boolean isVerified() {
		if ( response.verified == 1 )
			return true;
		else
			return false;
	}
	
	/**
	 * Returns true if the last reply code was 450, 550 or 551.
	 */
	public boolean isTemporaryFailure() {
		if ( lastCode == 450 || lastCode == 550 || lastCode == 551 )
			return true;
		else
			return false;
	}
	
	
	/**
	 * Verifies the specified address on port 25, including the domain probe.
	 */
	public int verifyOnPort25 ( String accountOrHostNameOrIPAddress) {
		return verifyOnPort( accountOrHostNameOrIPAddress, 25, false);
	}
	
	/**
	 * Verifies the specified address on port 25.
	 */
	public int verifyOnDefaultPort( String accountOrHostNameOrIPAddress, boolean onlyVerifyDomain) {
		return verifyOnPort( accountOrHostNameOrIPAddress, 25, onlyVerifyDomain);
	}
	
	/**
	 * Verifies the specified address on the specified port, including the domain probe.
	 */
	public int verifyAddress( String accountOrHostNameOrIPAddress, int port ) {
		return verifyOnPort( accountOrHostNameOrIPAddress, port, false);
	}
	
	/**
	 * Resolves the mail server of the address's domain and verifies the address on the 
	 * specified port. Returns {@link #CODE_INVALID_ADDRESS} if the address is malformed
	 * or the domain cannot be resolved.
	 */
	public int verifyOnPort( String accountOrHostNameOrIPAddress, int port, boolean onlyVerifyDomain) {
		String hostNameOrIPAddress = null;
		String localPart = extractLocalPart ( accountOrHostNameOrIPAddress );
		String domain = extractDomain ( accountOrHostNameOrIPAddress );

		if( domain == null || domain.trim().length() == 0 ||
			localPart == null || localPart.trim().length() == 0 ) {
			logIncoming ( StringDecoder.decode("") );
			return CODE_INVALID_ADDRESS;
		}
		
		hostNameOrIPAddress = DnsLookup.getInstance().lookupHost("", domain);
		if ( hostNameOrIPAddress == null || hostNameOrIPAddress.trim().length() == 0 ) {
			logIncoming ( StringDecoder.decode("") + domain);
			return CODE_INVALID_ADDRESS;
		}
		return verifyAddressVia ( hostNameOrIPAddress, accountOrHostNameOrIPAddress, port, onlyVerifyDomain );
	}
	
	/**
	 * Returns the result of obtaining code by connecting to the server indicated by host name or IP using the
	 * specified recipient address 
	 */
	public int verifyAddressVia ( String hostNameOrIPAddress, String accountDomain, int port, boolean onlyVerifyDomain ) {

		return connectAndVerify( hostNameOrIPAddress, null, accountDomain, port, onlyVerifyDomain);
		
	}

	/**
	 * Connects to the specified server, introduces the client and sends a sender and a recipient.
	 * Returns true if the recipient was accepted.
	 * @throws VelroniaException if the host is empty or cannot be resolved, the server cannot
	 * be reached or the reply cannot be interpreted
	 */
	public boolean verifyRecipient( String hostName, int port ) throws VelroniaException {
		if ( hostName == null || hostName.trim().length() == 0 )
			throw new VelroniaException(StringDecoder.decode(""));

		String serverAddress;
		if ( CommonUtil.isIpAddress(hostName) )
			serverAddress = hostName;
		else
			serverAddress = DnsLookup.getInstance().lookupHost("", hostName);
		if ( serverAddress == null || serverAddress.trim().length() == 0 )
			throw new VelroniaException(StringDecoder.decode("") + hostName);

		// Get the name of the local host
		String heloHost;
		try {
			heloHost = InetAddress.getLocalHost().getHostName();
			if ( heloHost.indexOf(StringDecoder.decode("")) == -1 )
				heloHost = heloHost + StringDecoder.decode("") + localHost;
		} catch ( UnknownHostException uhe ) {
			heloHost = EMPTY;
		}

		try {

			// Connect to the SMTP server and establish the socket streams
			Socket socket = new Socket(serverAddress, port);
			socket.setSoTimeout(30000);
			LineNumberReader in = new LineNumberReader(new InputStreamReader(socket.getInputStream()));
			PrintWriter out = new PrintWriter(new BufferedOutputStream(socket.getOutputStream()));

			// Read the greeting message
			logIncoming(in.readLine());

			String systemCommand = StringDecoder.decode("") + heloHost + "\r\n";
			logOutgoing ( systemCommand);
			out.print(systemCommand);
			out.flush();

			// Read the reply lines until the last one
			String str;
			while ( true ) {
				str = in.readLine();
				logIncoming(str);
				if ( str == null || str.length() < 3 )
					break;
				if ( str.startsWith(StringDecoder.decode("")) ) {
					systemCommand = StringDecoder.decode("") + heloHost + "\r\n";
					logOutgoing ( systemCommand);
					out.print(systemCommand);
					out.flush();
				} else if ( !str.startsWith(StringDecoder.decode("")) && str.charAt(3) == ' ' )
					break;
			}

			systemCommand = StringDecoder.decode("") + localHost + StringDecoder.decode("");
			logOutgoing ( systemCommand);
			out.print(systemCommand);
			out.flush();
			logIncoming(in.readLine());

			systemCommand = StringDecoder.decode("");
			logOutgoing ( systemCommand);
			out.print(systemCommand);
			out.flush();
			str = in.readLine();
			logIncoming(str);
			int replyCode = parseReplyCode ( str, CODE_REJECTED);
			boolean accepted = replyCode == CODE_ACCEPTED;

			// End the connection
			systemCommand = StringDecoder.decode("");
			logOutgoing ( systemCommand);
			out.print(systemCommand);
			out.flush();

			in.close();
			out.close();
			socket.close();

			if ( replyCode == CODE_UNKNOWN )
				throw new VelroniaException(StringDecoder.decode("") + str);
			return accepted;
		} catch ( IOException e ) {
			throw new VelroniaException(""+e.getMessage(), e);
		}
	}
		
	/**
	 * Looks up the mail servers of the specified domain or address and probes each of them 
	 * on port 25. Servers that cannot be probed are reported on the console and skipped.
	 * @throws VelroniaException if the server argument is empty or no mail server is found
	 */
	public List<SmtpResponse> probeServers(String accountName, String server) throws VelroniaException {
		ArrayList<SmtpResponse> list = new ArrayList<SmtpResponse>();
		
		if ( server == null || server.trim().length() == 0 )
			throw new VelroniaException(StringDecoder.decode(""));
		
		// If the specified server is an address, use its domain
		String domain = null;
		String host= null;
		if ( server.indexOf(StringDecoder.decode("")) >= 0 ) {
			domain = extractDomain ( server );
			host = domain;
		}else {
			host = server;
			domain = server;
		}

		if (domain == null || domain.trim().length() == 0 )
			throw new VelroniaException(StringDecoder.decode(""));
		
		// Get the list for servers for the specified domain
		List<MxRecord> preferences = DnsLookup.lookupMx(accountName, domain);
		if ( preferences.size() == 0 )
			throw new VelroniaException(StringDecoder.decode("")+host);
		
		
		for ( int i = 0; i < preferences.size(); i++ ) {
			String key = preferences.get(i).getHost();
			if ( key == null || key.trim().length() <=0 )
				continue;
			try {
				list.add(probeServer(key, 25));
			}catch ( Exception e ) {
				System.out.println ( StringDecoder.decode("")+host+StringDecoder.decode("")+e.getMessage());
			}
		}
		return list;
	}

	/**
	 * Returns true if one of the lines advertised by the server starts with the wanted prefix.
	 */
	public boolean hasStartTlsReply() {
		Iterator iter = response.lines.iterator();
		while ( iter.hasNext() ) {
			String str = (String) iter.next();
			if ( str.toLowerCase().startsWith(StringDecoder.decode("")))
				return true;
		}
		return false;
	}
	/**
	 * Returns true if one of the lines advertised by the server starts with the wanted prefix.
	 */
	public boolean hasStartTlsLine() {
		Iterator iter = response.lines.iterator();
		while ( iter.hasNext() ) {
			String str = (String) iter.next();
			if ( str.toLowerCase().startsWith(StringDecoder.decode("")))
				return true;
		}
		return false;
	}
	/**
	 * Returns various details of the specified server, i.e. its greeting and the lines it 
	 * returns after the client introduced itself.
	 * @param verificationHost
	 * @throws VelroniaException if there is an I/O problem and a connection to the mail server cannot be established
	 * @return the details of the server
	 */
	public SmtpResponse probeServer(String verificationHost, int port) throws VelroniaException  {
		SmtpResponse response = new SmtpResponse();
		response.host = verificationHost;
		Socket socket = null;

		LineNumberReader in = null;
		PrintWriter out = null;

		// Get the name of the local host
		String localHost = null;
		try {
			String host = InetAddress.getLocalHost().getHostName();
			if ( host.indexOf(StringDecoder.decode("")) == -1 )
				host = host + StringDecoder.decode("");
			localHost = host;
		} catch( UnknownHostException uhe) {
			localHost = SmtpRecipientVerifier.EMPTY;
		}
		
		try {

			// Connect to the SMTP server and establish the socket streams
			socket = new Socket(verificationHost, port);
			socket.setSoTimeout(10000);
			in = new LineNumberReader(new InputStreamReader(socket.getInputStream()));
			out = new PrintWriter(new BufferedOutputStream(socket.getOutputStream()));

			// Read the greeting message
			String str = in.readLine();
			response.greeting = str;

			out.print(StringDecoder.decode("") + localHost+ "\r\n" );
			out.flush();

			// Read the rest of the messages
			while ( (str  = in.readLine()) != null ) {
				if ( str.length() < 3 )
					break;
				if ( str.startsWith(StringDecoder.decode("")) ) {
					System.out.println(str);

				} else if ( str.charAt(3) == ' ')
					break;
				else
					response.lines.add(str);
			}

			// End the connection
			out.print(StringDecoder.decode(""));
			out.flush();

			// Close establish resources as soon as possible
			in.close();
			out.close();
			socket.close();

		} catch ( IOException e) {
			LoggingFW.log ( 10000, this, e.getMessage());
			throw new VelroniaException(""+e.getMessage(), e);
		}
		
		return response;
	}

	/**
	 * Sends the command with the specified argument and collects the reply lines into the 
	 * response. Returns 1 if one of the collected lines starts with the wanted prefix, 
	 * otherwise -1.
	 */
	private int sendCommand (String cmd, LineNumberReader in, PrintWriter out, boolean hasGreeting) throws IOException {
		String str;
		int responseCode = -1;
		
		// Read the greeting first if it has not been read yet
		if ( hasGreeting ) {
			str = in.readLine();
			logIncoming(str);
			response.greeting = str;
		}
		
		// Now send the actual command
		String systemCommand = StringDecoder.decode("") + cmd + "\r\n";
		logOutgoing ( systemCommand);
		out.print(systemCommand);
		out.flush();
		state = STATE_HELO;

		// Read the reply lines until the last one
		while ( true ) {
			str = in.readLine();
			logIncoming(str);
			if ( str == null || str.length() < 3 )
				break;

			if ( str.startsWith(StringDecoder.decode("")) ) {
				systemCommand = StringDecoder.decode("") + cmd + "\r\n";
				logOutgoing ( systemCommand);
				out.print(systemCommand);
				out.flush();
			} else if ( !str.startsWith(StringDecoder.decode("")) ) {
				if ( str.startsWith(StringDecoder.decode("")) || str.startsWith(StringDecoder.decode("")) ) {
					String msg = str.substring(4);
					response.lines.add(msg);
					if ( responseCode == -1 && msg.toUpperCase().startsWith(StringDecoder.decode("")) )
						responseCode = SmtpRecipientVerifier.CODE_ACCEPTED;
				}
				if ( str.charAt(3) == ' ')
					break;
			}
		}
		return responseCode;
	}
	
	/**
	 * Returns the part of the address before the separator, or an empty string.
	 */
	public static String extractLocalPart(String emailAddress) {
		if ( emailAddress == null || emailAddress.trim().length() == 0 )
			return SmtpRecipientVerifier.EMPTY;
		int i = emailAddress.indexOf(StringDecoder.decode(""));
		if ( i < 0 )
			return SmtpRecipientVerifier.EMPTY;
		return emailAddress.substring(0, i);
	}
	
	/**	
	 * Returns the part of the address after the separator, or an empty string.
	 */
	public static String extractDomain(String emailAddress) {
		if ( emailAddress == null || emailAddress.trim().length() == 0 )
			return SmtpRecipientVerifier.EMPTY;
		int i = emailAddress.indexOf(StringDecoder.decode(""));
		if ( i < 0 )
			return SmtpRecipientVerifier.EMPTY;
		return emailAddress.substring(i + 1, emailAddress.length() );
	}
	
	/**
	 * Returns a socket factory built on its own SSL context, checking certificates against 
	 * the platform's trusted authorities, when this is enabled through a system property, 
	 * otherwise the default socket factory.
	 */
	private SSLSocketFactory createSslSocketFactory() {
		boolean trustAll = System.getProperty(StringDecoder.decode(""), StringDecoder.decode("")).equals(StringDecoder.decode(""));
		if ( !trustAll )
			return (SSLSocketFactory) SSLSocketFactory.getDefault();
		
		SSLContext context;
		try {
			final X509TrustManager defaultManager = getDefaultTrustManager();
			TrustManager manager[] = new TrustManager[] { new X509TrustManager() {
						@Override
						public void checkClientTrusted(
								java.security.cert.X509Certificate[] arg0,
								String arg1) throws CertificateException
						{
							defaultManager.checkClientTrusted(arg0, arg1);
						}

						@Override
						public X509Certificate[] getAcceptedIssuers() {
							return defaultManager.getAcceptedIssuers();
						}

						@Override
						public void checkServerTrusted(
								java.security.cert.X509Certificate[] arg0,
								String arg1) throws CertificateException
						{
							defaultManager.checkServerTrusted(arg0, arg1);
						}
					}
			};

			context = SSLContext.getInstance("SSL");
			context.init(null, manager, new SecureRandom());
		} catch (Exception ioe) {

			// Log the problem and fall back to the defaults
			LoggingFW.log (10000, this, StringDecoder.decode("")+ioe.getMessage());
			return (SSLSocketFactory) SSLSocketFactory.getDefault();
		}

		// Create a socket factory
		return context.getSocketFactory();
	}

	private static X509TrustManager getDefaultTrustManager() throws GeneralSecurityException {
		TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		factory.init((KeyStore) null);
		for ( TrustManager tm : factory.getTrustManagers() ) {
			if ( tm instanceof X509TrustManager )
				return (X509TrustManager) tm;
		}
		throw new KeyStoreException("No X509TrustManager available");
	}
	
	/**
	 * Connects to the specified SMTP server and port and verifies the account by 
	 * running through the SMTP steps up to the RCPT stage before quitting.
	 */
	public int connectAndVerify(String serverName, String sender, String recipient, int port, boolean onlyVerifyDomain) {
		return connectAndVerifyFull ( serverName, sender, recipient, port, onlyVerifyDomain, false, false);
	}
	/**
	 * Connects to the specified SMTP server and port and verifies the account by 
	 * running through the SMTP steps up to the RCPT stage before quitting. Unless
	 * onlyVerifyDomain is set, and if updateRandomAddressResponse is set, additional 
	 * probes for the recipient's domain are sent; skipProbe treats them as rejected 
	 * without sending them.
	 */
	public int connectAndVerifyFull(String serverName, String sender, String recipient, int port, boolean onlyVerifyDomain, boolean updateRandomAddressResponse, boolean skipProbe) {	
		int replyCode = CODE_UNKNOWN;
		
		String domain = extractDomain(recipient);
		LoggingFW.log(10000, EMPTY, StringDecoder.decode("")+recipient+StringDecoder.decode("")+domain);
		
		Socket socket = null;
		Socket serverSocket = null;

		LineNumberReader in = null;
		PrintWriter out = null;
	
		// Get the name of the local host
		String localHost = null;
		try {
			String host = InetAddress.getLocalHost().getHostName();
			if ( host.indexOf(StringDecoder.decode("")) == -1 )
				host = host + StringDecoder.decode("") + SmtpRecipientVerifier.localHost;
			localHost = host;
		} catch( UnknownHostException uhe) {
			localHost = SmtpRecipientVerifier.EMPTY;
		}
		
		LoggingFW.log(10000, EMPTY, StringDecoder.decode("") +localHost );
		response.lines = new ArrayList<String>();
		response.host = serverName;
		response.domain = EmailAddressUtil.getDomain(recipient);
		
		try {

			// Connect to the SMTP server and establish the socket streams
			socket = new Socket(serverName, port);
			socket.setSoTimeout(10000);
			in = new LineNumberReader(new InputStreamReader(socket.getInputStream()));
			out = new PrintWriter(new BufferedOutputStream(socket.getOutputStream()));

			String str;
			String systemCommand;

			// Introduce the client and switch to a secure connection if the reply asks for it
			if ( sendCommand(localHost, in, out, true) == 1 ) {
				SSLSocketFactory factory = createSslSocketFactory();
				
				systemCommand = StringDecoder.decode("");
				logOutgoing ( systemCommand);
				out.print(systemCommand);
				out.flush();
				str = in.readLine();
				logIncoming(str);
							        
				// Create an SSLSocket on top of the existing connection
				serverSocket = socket;
				socket = (SSLSocket) factory.createSocket(serverSocket, serverSocket.getInetAddress().getHostAddress(), serverSocket.getPort(), true);
				((SSLSocket) socket).setUseClientMode(true);
				socket.setSoTimeout(10000);
				    
				in = new LineNumberReader(new InputStreamReader(socket.getInputStream()));
				out = new PrintWriter(new BufferedOutputStream(socket.getOutputStream()));
					
				logOutgoing(StringDecoder.decode(""));
				sendCommand(localHost, in, out, false);
			}			
			
			if ( sender == null )
				systemCommand = StringDecoder.decode("") + SmtpRecipientVerifier.localHost + StringDecoder.decode("");
			else
				systemCommand = StringDecoder.decode("") + sender + StringDecoder.decode("");
				
			state = STATE_GREETED;
			logOutgoing ( systemCommand);
			out.print(systemCommand);
			out.flush();
			str = in.readLine();
			logIncoming(str);
			replyCode = parseReplyCode ( str, CODE_ACCEPTED);
			if ( replyCode == CODE_PERSISTENT_TRANSIENT )
				return replyCode;
			if ( replyCode == CODE_ACCEPTED ) {
				systemCommand = StringDecoder.decode("") + recipient + StringDecoder.decode("");
				logOutgoing ( systemCommand);
				out.print(systemCommand);
				out.flush();
				state = STATE_IDLE;
				str = in.readLine();
				logIncoming(str);
				replyCode = parseReplyCode ( str, CODE_REJECTED);
				if ( replyCode == CODE_PERSISTENT_TRANSIENT )
					return replyCode;

				// Probe the recipient's domain; if it is accepted as well, report the recipient as greylisted
				if ( !onlyVerifyDomain ) {
					int probeCode;
					if ( skipProbe )
						probeCode = CODE_REJECTED;
					else {
						systemCommand = StringDecoder.decode("") + domain + StringDecoder.decode("");
						logOutgoing ( systemCommand);
						out.print(systemCommand);
						out.flush();
						str = in.readLine();
						logIncoming(str);
						probeCode = parseReplyCode ( str, CODE_REJECTED);
					}

					if ( probeCode == CODE_ACCEPTED ) {
						replyCode = CODE_GREYLISTED;
						response.recipientAccepted = 1;
					}
					else
						response.recipientAccepted = 0;
				}
						
				if ( updateRandomAddressResponse ) {
					int probeCode;
					if ( skipProbe )
						probeCode = CODE_REJECTED;
					else {
						systemCommand = StringDecoder.decode("") + domain + StringDecoder.decode("");
						logOutgoing ( systemCommand);
						out.print(systemCommand);
						out.flush();
						str = in.readLine();
						logIncoming(str);
						probeCode = parseReplyCode ( str, CODE_REJECTED);
					}

					response.verified = probeCode == CODE_ACCEPTED ? 1 : 0;
				}
			}

			// End the connection
			systemCommand = StringDecoder.decode("");
			logOutgoing ( systemCommand);
			out.print(systemCommand);
			out.flush();
			state = STATE_RCPT;			
		} catch (Throwable thorr) {
			LoggingFW.log(10000, this, thorr.getMessage());
			logIncoming(thorr.getMessage() + StringDecoder.decode("") + state);
			replyCode = CODE_UNKNOWN;
		} finally {
			try {
				if ( in != null )
					in.close();
				if ( out != null )
					out.close();
				if ( socket != null ) 
					socket.close();
				if ( serverSocket != null && ! serverSocket.isClosed() )
					serverSocket.close();
			} catch ( Throwable ignore ) { }
		}
		
		return replyCode;
	}

	public class SmtpResponse {
		public int verified = -1;
		public int recipientAccepted = -1;
		public String greeting;
		public String host;
		public String domain;
		public List<String> lines = new ArrayList<String>(10);
	}

	/**
	 * Reads the addresses listed in a file and writes the greeting of every mail server 
	 * found for them to an output file and to the console.
	 */
	public static void runAddressFileCheck(String[] args) {
		SmtpRecipientVerifier verifier = new SmtpRecipientVerifier(null);
		ArrayList<String> array = new ArrayList<String>(10);
		
		File file = new File(StringDecoder.decode(""));
		PrintWriter out;
		try {
			out = new PrintWriter(new FileWriter(StringDecoder.decode("")), true);
		} catch (IOException e1) {
			e1.printStackTrace();
			return;
		}
		// read the file
		try {
			CommonUtil.readLines(array, file);
		} catch (IOException e) {
			e.printStackTrace();
			return;
		}
		for ( int i = 0; i < array.size(); i++ ) {
			String accountOrServerFull = ((String) array.get(i)).toString().trim();
			if ( accountOrServerFull.indexOf(StringDecoder.decode("")) != -1 ) {
				try {
					List<SmtpResponse> responses = verifier.probeServers("", accountOrServerFull);
					for ( int j = 0; j < responses.size(); j++ ) {
						SmtpResponse response = responses.get(j);
						String msg = accountOrServerFull + StringDecoder.decode("") + response.host + StringDecoder.decode("") + response.greeting;
						out.println(msg);
						System.out.println(msg);
					}
				} catch (Exception e) {
					System.out.println ( StringDecoder.decode("") + accountOrServerFull + StringDecoder.decode("") + e.getMessage());
				}
			}			
		}
		out.flush();
		out.close();
		
		
		if ( System.currentTimeMillis() > 0 )
			return;
		String accountOrHostName ;

		accountOrHostName = StringDecoder.decode("");
		
		int code = verifier.verifyOnPort25(accountOrHostName);
		accountOrHostName = StringDecoder.decode("");
		code = verifier.verifyOnPort25 (accountOrHostName);
		System.out.println ( StringDecoder.decode("")+code);
		try {
			if ( verifier.verifyRecipient( StringDecoder.decode(""), 25)) {
				System.out.println(StringDecoder.decode(""));
			} else {
				System.out.println(StringDecoder.decode(""));
			}
		} catch ( VelroniaException e ){
			System.out.println(e.getMessage());
		}
		
	}

	public static void main(String[] args) {
		SmtpRecipientVerifier verifier = new SmtpRecipientVerifier(null);
		String accountOrHostName;

		accountOrHostName = StringDecoder.decode("");
		
		int code = verifier.verifyOnPort25(accountOrHostName);
		System.out.println ( StringDecoder.decode("")+code);
		accountOrHostName = StringDecoder.decode(""); 
		code = verifier.verifyOnPort25 (accountOrHostName);
		System.out.println ( StringDecoder.decode("")+code);

	}
}
