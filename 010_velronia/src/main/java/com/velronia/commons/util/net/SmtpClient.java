/*
 * Checks over SMTP whether a mail host accepts an address, and collects the greeting and announced
 * extensions of the hosts found for a domain. Address checks go from checkHost, checkAddress or
 * verifyAddress, which split the address and resolve its host, into sendMail. sendMail runs the
 * greeting, an optional in-place TLS upgrade and the sender and recipient commands, and turns each
 * reply into a RESULT_ constant through classifyReply. sendMail records its progress in state and
 * session, and classifyReply records lastReplyCode, so the getters and the is/supports methods
 * describe earlier calls and are read afterwards. The local domain used in greetings and sender
 * commands is a static field, so any constructor call can change it for every instance.
 */
package com.velronia.commons.util.net;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.net.mail.Mailer;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.net.smtp.EnhancedStatusCode;
import com.velronia.commons.util.FileUtil;

import unnamed.StringDecoder;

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
import java.util.Iterator;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public class SmtpClient {

	/**
	 * Data collected for one host. sendMail fills the instance's session copy, while probeHost
	 * returns a fresh one on each call. Both status fields start at -1 for not checked, and
	 * sendMail sets them to 1 or 0 when the matching check runs.
	 */
	class HostReport {
		public String host, greeting, label;
		public List<String> extensions;
		public int rcptStatus = -1;
		public int startTlsStatus = -1;
		HostReport() { extensions = new ArrayList<String>(10); }
	}
	
	/**
	 * Shared by every sendMail call on this instance, so concurrent calls on one instance would
	 * overwrite each other's results.
	 */
	private HostReport session;
	
	/** Flag for whether to assume host is extension-enabled */
	private static final int FLAG_ENABLED = 1;
	
	/** Result when the server rejects the request */
	public static final int RESULT_REJECTED = 2;
	private static final int STATUS_SUCCESS_CODE = 2;
	/** Result when the server asks to try again later */
	public static final int RESULT_RETRY    = 5;
	/** Result when the address is malformed or its host cannot be resolved */
	public static final int RESULT_ERROR    = 3;
	/** State of the SMTP conversation */
	public static final byte STATE_DATA = 4;
	/** State of the SMTP conversation */
	public static final byte STATE_HELO = 1;
	/**
	 * Stays 0 until a reply parses. The RESULT_RETRY shortcut in classifyReply returns before this
	 * field is updated.
	 */
	private int lastReplyCode = 0;
	/** State of the SMTP conversation */
	public static final byte STATE_MAIL = 2;
	/** State of the SMTP conversation */
	public static final byte STATE_RCPT = 3;
	/**
	 * Moves through HELO, MAIL, RCPT and DATA in handshake and sendMail. It is not reset when a
	 * call starts, so after a failure it shows the last stage reached, which sendMail also logs.
	 */
	private byte state = STATE_IDLE;

	/** Result */	
	public static final int RESULT_OK       = 1;
	
	/**
	 * May be null; logCommand and logResponse check for that before notifying it.
	 */
	private MessageListener listener = null; // Display class for sending status info to user, if necessary 

	/** State of the SMTP conversation */
	public static final byte STATE_IDLE = 0;
	
	/** Host domain name */
	private static String domain = null;
	
	/** Result */
	public static final int RESULT_NONE = 0;

	/**
	 * Returned by getDomain and getLocalPart when nothing is found, and passed by probeFile as the
	 * DNS server.
	 */
	public static final String EMPTY_STRING = "";

	/** Result */
	public static final int RESULT_INVALID  = 4;
	
	/**
	 * The boolean reaches sendMail as skipExtensions, not as its TLS flag. The presented domain is
	 * null, so the static domain goes into the sender command.
	 */
	public int checkHost(String host, String sender, int port, boolean useStartTls) {
		return sendMailPlain(host, null, sender, port, useStartTls);
	}
	public byte getState() {
		return state;
	}
	
	/**
	 * @return one of the <code>SmtpClient.RESULT_</code> constants
	 */
	public int checkHost( String address ) {
		// Port 25 and a false flag, so sendMail also runs the check that follows the recipient
		// command.
		return verifyAddress(address, 25, false);
	}
	
	public boolean isMailboxUnavailable() {
		// Only three of the six codes classifyReply maps to RESULT_REJECTED count here; 530, 554
		// and 570 give false. The answer reflects whichever reply was classified last, from
		// sendMail or from verifyRecipient.
		if ( lastReplyCode == 450 ||  lastReplyCode == 550 || lastReplyCode == 551 ) {
			return true;
		}
		
		return false;
	}
	
	/**
	 * Returns domain name in the address. If domain name wasn't found, returns empty string
	 */
	public static String getDomain( String address ) {
		if ( address == null || address.trim().length() == 0 ) return EMPTY_STRING;
		// Uses the first occurrence of the decoded separator and skips one character past its
		// position.
		int n = address.indexOf(StringDecoder.decode(""));
		if ( n < 0 ) return EMPTY_STRING;
		
		address = address.substring(n + 1, address.length()); 
		return address;
	}
	
	/**
	 * @return one of the <code>SmtpClient.RESULT_</code> constants
	 */
	public int checkAddress( String address, int port ) {
		// Like checkHost(String) but with a port chosen by the caller.
		return verifyAddress(address, port, false);
	}
	
	private void logResponse(String message) {
		// Server lines and error text go to the listener's messageSent, while logCommand passes
		// outgoing commands to messageReceived. A null line from a closed stream is passed on as
		// it is.
		LoggingFW.log( 10000, "", StringDecoder.decode("") + message);
		if ( listener != null ) {
			listener.messageSent(message);
		}
	}
	
	/**
	 * @return one of the <code>SmtpClient.RESULT_</code> constants
	 */
	public int verifyAddress( String address, int port, boolean skipExtensions ) {
		
		// This local variable hides the static domain field. It holds the address's own domain and
		// is used only for the DNS lookup.
		String domain = getDomain( address );
		String localpart= getLocalPart(address);

		// An address without the separator fails here, because both helpers then return the empty
		// string.
		if ( domain == null || domain.trim().length() == 0 || localpart == null || localpart.trim().length() == 0 ) {
			logResponse(StringDecoder.decode(""));
			return RESULT_ERROR;
		}
		String host = DnsLookup.resolveHost("", domain);
		if ( host == null || host.trim().length() == 0 ) {
			// bad host resolution
			logResponse(StringDecoder.decode("") + domain);
			return RESULT_ERROR;
		}
		// skipExtensions is passed in checkHost's useStartTls position and, through sendMailPlain,
		// reaches sendMail as skipExtensions again. TLS checking stays off on this path.
		return checkHost(host, address, port, skipExtensions);
	}
	
	/**
	 * Chooses the factory that wraps the plain socket after the upgrade command. A new context is
	 * built only when a system property matches a set value. Calling init with null key and trust
	 * managers makes that context use the installed defaults. A failure there, and every other
	 * case, falls back to the default factory.
	 */
	private SSLSocketFactory createTrustingSocketFactory() {
		SSLContext sc;
		SSLSocketFactory factory = null;
		
		if ( System.getProperty(StringDecoder.decode(""), StringDecoder.decode("")).equals(StringDecoder.decode(""))) {
			try {
		        sc = SSLContext.getInstance("SSL");
		        sc.init(null, null, new SecureRandom());
		        factory = sc.getSocketFactory();
			} catch (Exception e) {
				LoggingFW.log( 10000, this, StringDecoder.decode("") + e.getMessage() );
				factory = (SSLSocketFactory) SSLSocketFactory.getDefault();
			}
		} else {
	        factory = (SSLSocketFactory) SSLSocketFactory.getDefault();
		}
		
		return factory;
	}
	
	public SmtpClient(MessageListener messageListener) {
		session = new HostReport();
		// Only the first constructor to find the static domain null loads it from the system
		// property. Later instances keep that value.
		if ( domain == null ) domain = System.getProperty(StringDecoder.decode(""), StringDecoder.decode(""));
		listener = messageListener;
	}
	public boolean isAccepted() {
		// False both for -1, meaning the check never ran, and for 0, meaning it ran without
		// RESULT_OK.
		if ( session.rcptStatus == 1 ) return true;
		return false;
	}
	
	public boolean supportsSsl() {
		String extension;
		// Scans the extensions from the last sendMail handshake, which stored them without their
		// first four characters. Each entry is lower-cased before the prefix test.
		Iterator i = session.extensions.iterator();
		while ( i.hasNext() ) {
			extension = (String)i.next();
			if ( extension.toLowerCase().startsWith(StringDecoder.decode("")) ) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Greets the server and collects the extensions it announces.
	 * @return <code>FLAG_ENABLED</code> if a matching extension was announced, otherwise -1
	 * @throws IOException
	 */
	private int handshake( String ehloName, LineNumberReader reader, PrintWriter writer, boolean isForPlain ) throws IOException {
		String s;
		// -1 means no matching extension has been seen yet. It can change to FLAG_ENABLED only
		// once.
		int n = FLAG_ENABLED * -1;
		// Only the first handshake on a connection reads the server greeting. The repeat after the
		// TLS upgrade starts straight with the command.
		if ( isForPlain ) {
			s = reader.readLine();
			logResponse(s);
			session.greeting = s;
		}
		s = StringDecoder.decode("") + ehloName + "\r\n";
		logCommand(s);
		writer.print(s);
		writer.flush();
		state = STATE_HELO;
		
		String extension;
		// Reads reply lines until the stream ends, a line is shorter than three characters, or a
		// line's fourth character is a space, which marks the last line of a multi-line reply.
		while ( true ) {
			s = reader.readLine();
			logResponse(s);
			if ( s == null || s.length() < 3 ) break;
			// A line with this prefix makes the client resend the greeting command and keep
			// reading. Because of the continue, such a line never ends the loop.
			if ( s.startsWith(StringDecoder.decode("")) ) {
				s = StringDecoder.decode("") + ehloName + "\r\n";
				logCommand(s);
				writer.print(s);
				writer.flush();
				continue;
			} else if ( s.startsWith(StringDecoder.decode("")) ) {
				continue;
			} else if ( s.startsWith(StringDecoder.decode("")) || s.startsWith(StringDecoder.decode("")) ) {
				extension = s.substring(4);
				session.extensions.add(extension);
				// Only the first matching extension sets the flag. Each entry is upper-cased
				// before the test.
				if ( n == (FLAG_ENABLED * -1) ) { // Currently not extension enabled
					if ( extension.toUpperCase().startsWith(StringDecoder.decode("")) ) {
						n = FLAG_ENABLED;
					}
				}
			}
			if ( s.charAt(3) == ' ' ) break;
		}
		return n;
	}
	
	public int classifyReply( String reply, int multiplier ) {		
		// A null or empty reply, for example after the server closed the stream, gives RESULT_NONE
		// without touching lastReplyCode.
		if ( reply == null || reply.length() == 0 ) {
			return 0;
		}
		int replyCode = 0;
		try {
			// The first three characters must form an integer: "250 ok" gives 250, while "abc"
			// gives RESULT_NONE.
			replyCode = Integer.parseInt(reply.substring(0, 3));
		} catch (NumberFormatException e) {
			return 0;
		}
		// A system property turns on the enhanced status code check. When it is on and the reply
		// holds a valid enhanced code of the persistent transient class, RESULT_RETRY is returned
		// at once.
		boolean retryOnPT = System.getProperty(StringDecoder.decode(""), "").equals(StringDecoder.decode(""));
		EnhancedStatusCode e = new EnhancedStatusCode(reply);
		if ( retryOnPT && e.isValid() ) {
			if ( e.getClassType() == EnhancedStatusCode.ClassType.PERSISTENT_TRANSIENT_FAILURE ) {
				return RESULT_RETRY;
			}
			
		} 

		lastReplyCode = replyCode;
		// Codes that are not listed, such as 220 or 421, fall through to RESULT_NONE.
		switch ( replyCode ) {
		case 250:
		case 251: // 251	User not local; will forward to <forward-path>
			return RESULT_OK;
		case 450: // 450	Requested mail action not taken: mailbox unavailable [E.g., mailbox busy]
		case 530: // 530	Access denied
		case 550: // 550	Requested action not taken: mailbox unavailable [E.g., mailbox not found, no access, or command rejected for policy reasons]
		case 551: // 551	User not local; please try <forward-path>
		case 554: // 554	Transaction failed
		case 570: // 570	Blocked
			return RESULT_REJECTED;
		// These three map to RESULT_OK, the same as 250 and 251, so callers can't tell them apart
		// by result. getReplyCode still returns the exact code.
		case 451: // 451	Requested action aborted: local error in processing
		case 452: // 452	Requested action not taken: insufficient system storage
		case 552: // 552	Requested mail action aborted: exceeded storage allocation
			return RESULT_OK;
		}
		
		return RESULT_NONE;
	}
			
	public SmtpClient(MessageListener messageListener, String domainName ) {
		session = new HostReport();
		// Overwrites the static domain for every instance, including ones already built. Passing
		// null clears it, and the next one-argument constructor then reloads it from the system
		// property.
		domain = domainName;
		listener = messageListener;
	}
	public static void main(String[] args) {
		// Both checks go through the single-argument checkHost, so each uses port 25 and prints a
		// RESULT_ value.
		SmtpClient client = new SmtpClient(null);
		int n = client.checkHost(StringDecoder.decode(""));
		System.out.println( StringDecoder.decode("") + n);
		n = client.checkHost(StringDecoder.decode(""));
		System.out.println( StringDecoder.decode("") + n);
	}
	public boolean isTlsVerified() {
		// True only when sendMail ran with startTls and its extra check got RESULT_OK.
		if ( session.startTlsStatus == 1 ) return true;
		return false;
	}
	
	/**
	 * Runs the SMTP dialogue with the given host for the given address.
	 * @return one of the <code>SmtpClient.RESULT_</code> constants
	 */
	public int sendMail(String host, String presentedDomain, String emailAddress, int port, boolean skipExtensions, boolean startTls, boolean assumeExtension ) {
		// The recipient's domain. It goes into both check commands below, while the static domain
		// goes into the local host name and the default sender command.
		String domain = getDomain(emailAddress);
		LoggingFW.log( 10000, "", StringDecoder.decode("") + emailAddress + StringDecoder.decode("") + domain );
		
		String localhost = null;
		try {
			// Builds the name sent in the greeting. If the host name lacks the separator, the
			// separator and the static domain are appended; an unknown local host gives an empty
			// name.
			localhost = InetAddress.getLocalHost().getHostName();
			if ( localhost.indexOf(StringDecoder.decode("")) == -1 ) {
				localhost += StringDecoder.decode("") + SmtpClient.domain;
			}
		} catch (UnknownHostException e2) {
            localhost = "";
		}
		LoggingFW.log( 10000, "", StringDecoder.decode("") + localhost );

		Socket socket = null, plainSocket = null;
		LineNumberReader reader = null;
		PrintWriter writer = null;
		String s;
		// A new extension list means supportsSsl and supportsTls reflect this call only.
		// rcptStatus and startTlsStatus are not reset, so they keep earlier values when their
		// checks are skipped.
		session.extensions = new ArrayList<String>();
		session.host = host;
		session.label = Mailer.getLabel(emailAddress);
		
		try {
			socket = new Socket( host, port );
			// Ten-second read timeout. A silent server ends the call in the catch block with
			// RESULT_NONE.
			socket.setSoTimeout( 1000 * 10 );
			reader = new LineNumberReader( new InputStreamReader ( socket.getInputStream() ) ); 
			writer = new PrintWriter( new BufferedOutputStream( socket.getOutputStream() ));
			// A matching extension triggers an in-place upgrade: send the upgrade command, read
			// one reply without checking it, then put an SSL socket on top of the open one.
			if ( handshake(localhost, reader, writer, true) == FLAG_ENABLED ) {
				// Upgrade the connection to TLS
				SSLSocketFactory factory = createTrustingSocketFactory();
	            s = StringDecoder.decode("");
	    		logCommand(s);
				writer.print( s );
				writer.flush();
				s = reader.readLine();
				logResponse(s);
				String addr = socket.getInetAddress().getHostAddress();
				int portNumber = socket.getPort();
				// Kept so that finally can close the plain socket if it is still open after the
				// SSL socket, created with autoClose true, has been closed.
				plainSocket = socket;
				SSLSocket sslSocket = (SSLSocket) factory.createSocket( socket, addr, portNumber, true);
				sslSocket.setUseClientMode(true);
				socket = sslSocket;
				socket.setSoTimeout( 1000 * 10 );
				// A new reader and writer are needed because the old ones still wrap the plain
				// streams.
				reader = new LineNumberReader( new InputStreamReader ( socket.getInputStream() ) ); 
				writer = new PrintWriter( new BufferedOutputStream( socket.getOutputStream() ));
				
	            s = StringDecoder.decode("");
	    		logCommand(s);
	    		// Second handshake, over TLS. Its return value is ignored.
	    		handshake(localhost, reader, writer, false);
			}
			if ( presentedDomain == null ) {
				s = StringDecoder.decode("") + SmtpClient.domain + StringDecoder.decode("");
			} else {
				s = StringDecoder.decode("") + presentedDomain + StringDecoder.decode("");
			}
    		state = STATE_MAIL;
    		logCommand(s);
			writer.print(s);
			writer.flush();
			s = reader.readLine();
			logResponse(s);
            
			// Only RESULT_RETRY and RESULT_OK change the flow. A REJECTED or NONE reply skips the
			// recipient step, goes straight to the closing command and is returned.
			int handshakeResult = classifyReply(s, 1);
			if ( handshakeResult == RESULT_RETRY ) {
				return RESULT_RETRY;
			} else if ( handshakeResult == RESULT_OK ) {
    			s = StringDecoder.decode("") + emailAddress + StringDecoder.decode("") ;
        		logCommand(s);
    			writer.print(s);
				writer.flush();
      			state = STATE_RCPT;
    			s = reader.readLine();
    			logResponse(s);
    			// This classification becomes the return value unless the check below replaces it.
    			handshakeResult = classifyReply(s, 2);
    			if ( handshakeResult == RESULT_RETRY ) {
    				return RESULT_RETRY;
    			}
    			if ( !skipExtensions ) {
					int checkResult;
					// assumeExtension skips the exchange and treats the check as rejected, which
					// leaves the recipient result in place and sets rcptStatus to 0.
					if ( assumeExtension ) {
						checkResult = RESULT_REJECTED;
					} else {
						String ehloReply = StringDecoder.decode("") + domain + StringDecoder.decode("");
	            		logCommand(ehloReply);
						writer.print(ehloReply);
						writer.flush();
						s = reader.readLine();
						logResponse(s);
						checkResult = classifyReply(s, 2);
					}
					// On RESULT_OK the return value becomes 4, the value of RESULT_INVALID. For
					// example, recipient reply "250" gives RESULT_OK, and an OK check reply turns
					// that into 4; a "550" check reply leaves RESULT_OK with rcptStatus 0.
					if ( checkResult == RESULT_OK ) {
						handshakeResult = 4;
						session.rcptStatus = 1;
					} else {
						session.rcptStatus = 0;
					}
				}
				// Follows the pattern of the block above but only sets startTlsStatus, so it never
				// changes the return value.
				if ( startTls ) {
					int checkResult;
					if ( assumeExtension ) {
						checkResult = RESULT_REJECTED;
					} else {
						String ehloReply = StringDecoder.decode("") + domain + StringDecoder.decode("");
	            		logCommand(ehloReply);
						writer.print(ehloReply);
						writer.flush();
						s = reader.readLine();
						logResponse(s);
						checkResult = classifyReply(s, 2);
					}
					if ( checkResult == RESULT_OK ) {
						session.startTlsStatus = 1;
					} else {
						session.startTlsStatus = 0;
					}
				}
    		}
			// Sent on every path that reaches this point, including after a rejected sender
			// command.
			s = StringDecoder.decode("");
    		logCommand(s);
			writer.print(s);
			writer.flush();
            state = STATE_DATA; // done
            return handshakeResult;
		} catch ( Throwable e ) {
			LoggingFW.log( 10000, this, e.getMessage() );
			logResponse("" + e.getMessage() + StringDecoder.decode("") + state );
		} finally {
			 // Runs on every exit, including the returns inside try. Errors while closing are
			 // ignored.
			 try {
				 if ( reader != null )    reader.close();
				 if ( writer != null )    writer.close();
				 if ( socket != null )    socket.close();
				 if ( plainSocket != null && !plainSocket.isClosed() ) plainSocket.close();
			 } catch ( Throwable t ) {}
		}
		
		return RESULT_NONE; 
	}
	public int checkHostWithTls(String host, boolean useStartTls) {
		// The first argument goes to verifyAddress as an address, so it needs a local part and the
		// separator. The flag arrives in sendMail as skipExtensions.
		return verifyAddress(host, 25, useStartTls);
	}
	
	/**
	 * Runs the SMTP dialogue without the TLS check and without assuming extensions
	 */
	public int sendMailPlain(String host, String presentedDomain, String emailAddress, int port, boolean skipExt) {
		// skipExt is the only flag the caller controls on this path.
		return sendMail(host, presentedDomain, emailAddress, port, skipExt, false, false);
	}
	
	public static String getLocalPart(String emailAddress) {
		// Returns everything before the first separator. An address that starts with the separator
		// gives the empty string, which verifyAddress rejects.
		if ( emailAddress == null || emailAddress.trim().length() == 0 ) return EMPTY_STRING; 
 		int n = emailAddress.indexOf(StringDecoder.decode(""));
		if ( n < 0 ) return EMPTY_STRING; 
		String address = emailAddress.substring(0, n);
	 	return address;
	}
	
	public int getReplyCode() {
		return lastReplyCode;
	}
	
	public boolean supportsTls() {
		// Same scan as supportsSsl with a different prefix.
		String extension;
		Iterator i = session.extensions.iterator();
		while ( i.hasNext() ) {
			extension = (String)i.next();
			if ( extension.toLowerCase().startsWith(StringDecoder.decode("")) ) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Checks whether a given address is valid or not by verifying whether mail server knows him or not 
	 * @return true when the server accepts the recipient
	 * @throws VelroniaException
	 */
	public boolean verifyRecipient(String address, int port) throws VelroniaException {
		if ( address == null || address.trim().length() == 0 ) {
			throw new VelroniaException( StringDecoder.decode("") );
		}
		String host;
		// Treats the whole argument as a host. An IP literal is used directly and anything else
		// goes to DnsLookup as a domain; no local part is split off here.
		if ( FileUtil.isIpAddress(address) ) {
			host = address;
		} else {
			host = DnsLookup.resolveHost("", address);
		}
		if ( host == null || host.trim().length() == 0 ) {
			throw new VelroniaException( StringDecoder.decode("") + address );
		}
		// we now need to talk to the host
		String localhost = null;
		try {
			localhost = InetAddress.getLocalHost().getHostName();
			if ( localhost.indexOf(StringDecoder.decode("")) == -1 ) {
				localhost += StringDecoder.decode("") + domain;
			}
		} catch (UnknownHostException e2) {
            localhost = "";
		}
		
		try {
			Socket s = new Socket( host, port );
			// A 30-second timeout, three times that of sendMail.
			s.setSoTimeout( 1000 * 30 );
			LineNumberReader reader = new LineNumberReader( new InputStreamReader ( s.getInputStream() ) ); 
			PrintWriter writer = new PrintWriter( new BufferedOutputStream( s.getOutputStream() ));
			String line = reader.readLine(); // discard
			logResponse(line);
			String command = StringDecoder.decode("") + localhost + "\r\n";
    		logCommand(command);
			writer.print(command);
			writer.flush();
			// The same reply loop as handshake, but extensions are not stored.
			while ( true ) {
				line = reader.readLine();
				logResponse(line);
				if ( line == null || line.length() < 3 ) {
					break;
				}
				if ( line.startsWith(StringDecoder.decode("")) ) {
					command = StringDecoder.decode("") + localhost + "\r\n";
		    		logCommand(command);
					writer.print(command);
					writer.flush();
				} else if ( line.startsWith(StringDecoder.decode("")) ) {
					continue;
				} else if ( line.charAt(3) == ' ') {
					break;
				}
			}
			// Sender command built from the static domain. Its reply is logged but not classified.
			command = StringDecoder.decode("") + domain + StringDecoder.decode("");
    		logCommand(command);
			writer.print(command);
			writer.flush();
			line = reader.readLine();
			logResponse(line);
			// Only the reply to this command decides the result. "250" gives true and "550" gives
			// false. A code such as "220" gives RESULT_NONE, which throws with the reply text
			// after the connection has been closed. 451, 452 and 552 also count as true.
			command = StringDecoder.decode("");
    		logCommand(command);
			writer.print(command);
			writer.flush();
			line = reader.readLine();
			logResponse(line);
			int result;
			boolean success;
			if ( ( result = classifyReply(line, 2) ) == RESULT_OK){
				success = true;
			} else {
				success = false;
			}
			// The closing command is sent before the streams are closed.
			command = StringDecoder.decode("") ;
    		logCommand(command);
			writer.print(command);
			writer.flush();
			reader.close();
			writer.close();
			s.close();
			
			if ( result == RESULT_NONE ) {
				throw new VelroniaException( StringDecoder.decode("") + line );
			}
			return success;
		} catch ( IOException e ) {
			// I/O errors, including timeouts, are wrapped with their message.
			throw new VelroniaException( "" + e.getMessage(), e );
		}		
	}
	
	public List<HostReport> probeHosts(String DNSServer, String address) throws VelroniaException {
		List<HostReport> array = new ArrayList<HostReport>();
		if ( address == null || address.trim().length() == 0 ) {
			throw new VelroniaException( StringDecoder.decode("") );
		}
		String domain, cleansedAddress;
		// Input that contains the separator is reduced to its domain. Otherwise the whole input is
		// taken as the domain.
		if ( address.indexOf(StringDecoder.decode("")) >= 0 ) {
			domain = getDomain(address);
			cleansedAddress = domain;
		} else {
			domain = address;
			cleansedAddress = domain;
		}
		if ( domain == null || cleansedAddress.trim().length() == 0 ) {
			throw new VelroniaException(StringDecoder.decode(""));
		}
		String host;
		// Each record's toString is used as a host name.
		List<DnsRecord> records = DnsLookup.lookupRecords(DNSServer, cleansedAddress);
		if ( records.size() == 0 ) {
			throw new VelroniaException(StringDecoder.decode("") + cleansedAddress);
		}
		// Each host is probed on port 25. A host that fails is printed and skipped, so the list
		// may hold fewer reports than there are records, or none.
		for (int i=0; i<records.size(); i++ ) {
			host = records.get(i).toString();
			if ( host == null || host.trim().length() <= 0 ) continue;
			try {
				array.add(probeHost(host, 25));
			} catch ( Exception e ) {
				System.out.println(StringDecoder.decode("") + cleansedAddress + StringDecoder.decode("") + e.getMessage());
			}
		}
		
		return array;	
	}
	
	public HostReport probeHost(String host, int port) throws VelroniaException {

		// A fresh report for each call. session is not touched, and both status fields stay -1.
		HostReport report = new HostReport();
		report.host = host;
		
		String localhost = null;
		try {
			localhost = InetAddress.getLocalHost().getHostName();
			// Appends only the decoded suffix, not the static domain as sendMail does.
			if ( localhost.indexOf(StringDecoder.decode("")) == -1 ) {
				localhost += StringDecoder.decode("");
			}
		} catch (UnknownHostException e2) {
            localhost = "";
		}
		
		try {
			Socket s = new Socket( host, port );
			s.setSoTimeout( 1000 * 10 );
			
			LineNumberReader reader = new LineNumberReader( new InputStreamReader ( s.getInputStream() ) ); 
			PrintWriter writer = new PrintWriter( new BufferedOutputStream( s.getOutputStream() ));
			// Nothing in this method goes through logCommand or logResponse, so the listener sees
			// none of this exchange.
			String line = reader.readLine(); // Greeting
			report.greeting = line;
			writer.print(StringDecoder.decode("") + localhost + "\r\n");
			writer.flush();
			// Lines with this prefix are printed and not stored, and they never end the loop.
			// Other lines, up to but not including the final line with a space as its fourth
			// character, are stored whole with their reply code, unlike in handshake.
			while ( ( line = reader.readLine() ) != null ) {
				if ( line == null || line.length() < 3 ) {
					break;
				}
				if ( line.startsWith(StringDecoder.decode("")) ) {
					System.out.println(line);
				} else if ( line.charAt(3) == ' ') {
					break;
				} else {
					report.extensions.add(line);
				}	
			}
			writer.print(StringDecoder.decode(""));
			writer.flush();
			
			reader.close();
			writer.close();
			s.close();
			return report;

		} catch ( IOException e ) {
			// Only I/O errors are caught; they are logged and wrapped.
			LoggingFW.log( 10000, this, e.getMessage() );
			throw new VelroniaException( "" + e.getMessage(), e );
		}		
	}
	
	private void logCommand(String command) {
		// Outgoing commands are passed to the listener's messageReceived.
		LoggingFW.log( 10000, "", StringDecoder.decode("") + command);
		if ( listener != null ) {
			listener.messageReceived(command);
		}
	}
	public static void probeFile( String[] args ) {
		SmtpClient client = new SmtpClient(null);
		ArrayList<Object> array = new ArrayList<Object>(10);
		// The input and output files have fixed names. The output writer flushes on every println.
		File file = new File(StringDecoder.decode(""));
		PrintWriter writer;
		try {
			writer = new PrintWriter(new FileWriter(StringDecoder.decode("")), true);
		} catch (IOException e) {
			e.printStackTrace();
			return;
		}
		
		// Reads the whole file first. Each line is trimmed and skipped unless it contains the
		// separator.
		FileUtil.readLines(array, file);
		String s, hostname; 
		List<HostReport> hostReports;
		for (int i=0; i<array.size(); i++ ) {
			hostname = ((String)array.get(i)).toString().trim();
			if ( hostname.indexOf(StringDecoder.decode("")) == -1 ){
				continue;
			}
			try {
				// Each report becomes one line joining the input, the host and the greeting,
				// written to the file and echoed to standard output. A failing line is printed and
				// the loop goes on.
				hostReports = client.probeHosts(EMPTY_STRING, hostname);
				for (int j=0; j < hostReports.size(); j++ ) {
					HostReport report = hostReports.get(j);
					s = hostname + StringDecoder.decode("") + report.host + StringDecoder.decode("") + report.greeting;
					writer.println(s);
					System.out.println(s);

				}
			} catch ( Exception e ) {
				System.out.println(StringDecoder.decode("") + hostname + StringDecoder.decode("") + e.getMessage());
			}
		}
		writer.flush();
		writer.close();
		if ( System.currentTimeMillis() > 0 ) {
			return;
		}
		
		client.checkHost(StringDecoder.decode(""));
		int n = client.checkHost(StringDecoder.decode(""));
		System.out.println(StringDecoder.decode("") + n);
		try {
			if ( client.verifyRecipient(StringDecoder.decode(""), 25) ) {
				System.out.println(StringDecoder.decode(""));
			} else {
				System.out.println(StringDecoder.decode(""));
			}
		} catch (VelroniaException e) {
			System.out.println( e.getMessage() );
		}	
	}
}
