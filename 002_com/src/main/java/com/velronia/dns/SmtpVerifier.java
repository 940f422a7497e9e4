/*
 * Checks whether an email recipient or a mail host will accept mail by holding short SMTP
 * conversations over raw sockets, and classifies each three-digit reply into the CODE_ constants.
 * A typical path starts at verifyAddressOnPort, which splits the address, resolves a host and
 * calls verifyHost. verifyHost may upgrade the connection to TLS, sends the remaining commands and
 * can send extra probes. Results land in the instance's session record, state and lastReplyCode,
 * which isTlsEnabled, isCatchAll, hasExtension and getLastReplyCode read afterwards.
 * fetchServerInfo, fetchServerInfos and checkMailboxExists hold their own simpler conversations.
 */
package com.velronia.dns;

import com.velronia.crypto.ErrorCodeException;
import com.velronia.mail.convert.ContentTypeParser;
import com.velronia.util.FileUtils;
import com.velronia.commons.util.net.smtp.EnhancedSmtpCodeParser;
import com.velronia.commons.util.logging.LoggingFW;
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
 * Each call writes the instance fields session, state and lastReplyCode, so a result must be read
 * back from the same instance that made the call.
 */
public class SmtpVerifier {
	
	/**
	 * Holds the last numeric reply code seen by classifyReply; it stays 0 until a reply gets past
	 * that method's property branch.
	 */
	private int lastReplyCode = 0;
	/**
	 * Outgoing text is logged and passed to the listener's writeError, while incoming text goes to
	 * writeInfo in logReceived.
	 */
	private void logSent( String sText){
		LoggingFW.log(10000, "", StringDecoder.decode("") + sText);
		if ( listener != null){
			listener.writeError( sText);
		}
	}
	
	/**
	 * Reads candidate domains from a file and writes one line per reachable mail server, with the
	 * domain, host and greeting, to an auto-flushing output file and to stdout.
	 */
	public static void runBatchCheck( String[] args){
		SmtpVerifier smtpv = new SmtpVerifier( null);
		List<String> alListOfDomains = new ArrayList<String>(10);
		File fDomains = new File( StringDecoder.decode(""));
		PrintWriter pw;
		try{
			pw = new PrintWriter( new FileWriter( StringDecoder.decode("")), true);
		}catch( IOException e){
			e.printStackTrace();
			return;
		}
		// readLines fills the list from the file before the loop runs; an empty file produces an
		// empty output file.
		FileUtils.readLines( alListOfDomains, fDomains);
		List alServerInfo;
    	ServerInfo2 serverInfo;
    	String sResult;
    	for ( int i=0; i<alListOfDomains.size(); i++){
    		String sDomain = alListOfDomains.get(i).toString().trim();
    		// Only trimmed lines that contain the decoded marker are queried; all other lines are
    		// skipped silently.
    		if ( sDomain.indexOf( StringDecoder.decode("")) != -1){
    			try{
		    		alServerInfo = smtpv.fetchServerInfos( "", sDomain);
		    		for ( int j=0; j<alServerInfo.size(); j++){
		    			serverInfo = (ServerInfo2) alServerInfo.get(j);
		    			sResult = sDomain + StringDecoder.decode("") + serverInfo.host + StringDecoder.decode("") + serverInfo.greeting;
		    			pw.println( sResult);
		    			System.out.println( sResult);
		    		}
    			}catch( Exception e){
    				// A failure for one domain is printed and the loop goes on with the next
    				// domain.
    				System.out.println( StringDecoder.decode("") + sDomain + StringDecoder.decode("") + e.getMessage());
    			}
    		}
    	}
    	// The writer is closed here so the output file is complete once the loop ends.
    	pw.flush();
    	pw.close();
    	if ( 1 == 1)
    		return;
    	
		boolean bExists = smtpv.verifyAddressDefault( StringDecoder.decode(""))==SmtpVerifier.CODE_ACCEPTED;
		int i = smtpv.verifyAddressDefault( StringDecoder.decode(""));
		System.out.println( StringDecoder.decode("") + i);
		try{
			bExists = smtpv.checkMailboxExists( StringDecoder.decode(""), 25);
			if ( bExists)
				System.out.println( StringDecoder.decode(""));
			else
				System.out.println( StringDecoder.decode(""));
		}catch( ErrorCodeException e){
			System.out.println( e.getMessage());
		}
    }
	
	/**
	 * Reports how far the last verifyHost conversation got, from STATE_IDLE up to STATE_DONE; the
	 * exception log in verifyHost also includes this value.
	 */
	public byte getState(){
		return state;
	}
	
	/**
	 * 
	 * @param dnsServer
	 * @param heloName
	 * @param recipient
	 * @param nPort
	 * @param bSkipTlsCheck if true, skip the TLS check
	 * @param bVerifyCatchAll also verify if the catch-all property is enabled
	 * @param bDoNotProbe if true, do not generate probe messages to server
	 * @return CODE_NONE, CODE_ACCEPTED, CODE_PENDING, CODE_FAILURE, CODE_UNKNOWN
	 */
	public int verifyHost( String dnsServer, String heloName, String recipient, int nPort, boolean bSkipTlsCheck, boolean bVerifyCatchAll, boolean bDoNotProbe ){
		String sCommand = null;
		Socket socket = null, socketPlain = null;
		LineNumberReader in = null;
		PrintWriter pw = null;
		// getDomain supplies the text used in the probe commands, while session.domain is taken
		// from ContentTypeParser.getDomain.
		String domain = getDomain( recipient);
		LoggingFW.log(10000, "", StringDecoder.decode("") + recipient + StringDecoder.decode("") + domain);
		
		String resp = null;
		String sLocalHost = null;
		try{
			// Builds the name sent in the greeting commands: the machine's host name, with the
			// static localHostName appended when the decoded marker is missing, or an empty string
			// if the name cannot be looked up.
			InetAddress ia = InetAddress.getLocalHost();
			sLocalHost = ia.getHostName();
			if ( sLocalHost.indexOf( StringDecoder.decode("")) == -1)
				sLocalHost += StringDecoder.decode("") + localHostName;
		}catch( UnknownHostException u){
			sLocalHost = EMPTY_STRING;
		}
		LoggingFW.log(10000, "", StringDecoder.decode("") + sLocalHost);

		// Only replies, host and domain are reset here; tlsEnabled and catchAll keep their earlier
		// values unless this call reaches the branches that set them.
		session.replies = new ArrayList<String>();
		session.host = dnsServer;
		session.domain = ContentTypeParser.getDomain( recipient);
		try{
			// Every read after this gives up after 10000 ms and throws, which sends control to the
			// catch block and returns CODE_NONE.
			socket = new Socket(dnsServer, nPort);
			socket.setSoTimeout( 10000);
			in = new LineNumberReader( new InputStreamReader(socket.getInputStream() ));
			pw = new PrintWriter( new BufferedOutputStream( socket.getOutputStream()));
			// CODE_CONTINUE comes back only when the greeting exchange listed the decoded
			// capability, so the TLS upgrade runs only then.
			if ( sendCommandAndReadReply( sLocalHost, in, pw, true ) == CODE_CONTINUE){
				SSLSocketFactory sslFactory = createSslSocketFactory();
				// The reply to the upgrade command is read and logged, but it is not checked
				// before the handshake socket is created.
				logSent( sCommand = StringDecoder.decode(""));
				pw.print( sCommand);
				pw.flush();
				resp = in.readLine();
				logReceived( resp);
				
				// Layering with autoClose true means closing tlsSocket also closes the plain
				// socket underneath.
				SSLSocket tlsSocket = (SSLSocket) sslFactory.createSocket(socket, 
						socket.getInetAddress().getHostAddress(), socket.getPort(), true);
				tlsSocket.setUseClientMode(true);
				// The plain socket is kept so the finally block can close it if it is still open.
				socketPlain = socket;
				socket = tlsSocket;
				socket.setSoTimeout( 10000);
				in = new LineNumberReader( new InputStreamReader(socket.getInputStream() ));
				pw = new PrintWriter( new BufferedOutputStream( socket.getOutputStream()));
				logSent( StringDecoder.decode(""));
				// false skips reading a greeting, because the server sends none after the upgrade;
				// only the greeting command and its capability list are repeated.
				sendCommandAndReadReply( sLocalHost, in, pw, false );
			}
			// A null heloName falls back to the static localHostName shared by all instances.
			if ( heloName == null){
				sCommand = StringDecoder.decode("") + localHostName + StringDecoder.decode("");
			}else{
				sCommand = StringDecoder.decode("") + heloName + StringDecoder.decode("");
			}
			this.state = STATE_HELO_SENT;
			logSent( sCommand);
			pw.print( sCommand);
			pw.flush();
			resp = in.readLine();
			logReceived( resp);
			// A plain 250 maps to CODE_PENDING and the conversation goes on; CODE_ACCEPTED, which
			// only the property path in classifyReply yields, returns at once; FAILURE or NONE
			// skip straight to the closing command.
			int nResponseCode = classifyReply(resp, CODE_PENDING );
			if ( nResponseCode == CODE_ACCEPTED){
				return nResponseCode;
			}

			if( nResponseCode == CODE_PENDING ){
				// The reply to this recipient command becomes the method's result unless a later
				// probe changes it.
				sCommand = StringDecoder.decode("") + recipient + StringDecoder.decode("");
				logSent( sCommand);
				pw.print( sCommand);
				pw.flush();
				this.state = STATE_MAIL_SENT;
				resp = in.readLine();
				logReceived( resp);
				nResponseCode = classifyReply( resp, CODE_FAILURE );
				if ( nResponseCode == CODE_ACCEPTED){
					return nResponseCode;
				}

				int nLocalCode;
				// With bSkipTlsCheck, nLocalCode is -1, so neither the downgrade nor any write to
				// session.tlsEnabled happens.
				if ( bSkipTlsCheck){
					nLocalCode = -1;
				}else{
					// bDoNotProbe sends nothing and counts as a failed probe, so
					// session.tlsEnabled becomes 0.
					if ( bDoNotProbe){
						nLocalCode = CODE_FAILURE;
					}else{
						sCommand = StringDecoder.decode("") + domain + StringDecoder.decode("");
						logSent( sCommand);
						pw.print( sCommand);
						pw.flush();
						resp = in.readLine();
						logReceived( resp);
						nLocalCode = classifyReply( resp, CODE_FAILURE );
					}							
					// A probe built from the domain that comes back as CODE_PENDING (for example a
					// 250 reply) turns the result into CODE_UNKNOWN and sets tlsEnabled to 1.
					if ( nLocalCode == CODE_PENDING){
						nResponseCode = CODE_UNKNOWN;
						session.tlsEnabled = 1;
					}else{
						session.tlsEnabled = 0;
					}
				}
				
				// Catch-all check
				if ( bVerifyCatchAll){
					// Same probe pattern: a CODE_PENDING reply marks the domain as catch-all (1);
					// any other outcome, or bDoNotProbe, records 0.
					if ( bDoNotProbe){
						nLocalCode = CODE_FAILURE;
					}else{
						sCommand = StringDecoder.decode("") + domain + StringDecoder.decode("");
						logSent( sCommand);
						pw.print( sCommand);
						pw.flush();
						resp = in.readLine();
						logReceived( resp);
						nLocalCode = classifyReply( resp, CODE_FAILURE );
					}
					if ( nLocalCode == CODE_PENDING){
						session.catchAll = 1;
					}else{
						session.catchAll = 0;
					}							
				}
			}
			
			// The closing command is written but its reply is not read; state becomes STATE_DONE
			// only on this path.
			sCommand = StringDecoder.decode("");
			logSent( sCommand);
			pw.print( sCommand);
			pw.flush();
			this.state = STATE_DONE;
			return nResponseCode;
		}catch ( Throwable e){
			LoggingFW.log(10000, this, e.getMessage());
			logReceived( "" + e.getMessage() + StringDecoder.decode("") + state);
			return CODE_NONE;
		}finally{
			// Runs on every exit, including the early returns, so the sockets opened above are
			// released; errors while closing are ignored.
			try{
				if ( in != null){
					in.close();
				}
				if ( pw != null){
					pw.close();
				}
				if ( socket != null){
					socket.close();
				}
				// Checked with isClosed because closing the layered TLS socket has already closed
				// the plain one.
				if ( socketPlain != null && !socketPlain.isClosed()){
					socketPlain.close();
				}
			}catch( Throwable t){
			}
		}
	}
	
	/**
	 * Delegates through connectAndVerify with no HELO name, the catch-all check off and probing
	 * on.
	 */
	public int verifyHost( String dnsServer, String recipient, int nPort, boolean bSkipTlsCheck ){
		return connectAndVerify( dnsServer, null, recipient, nPort, bSkipTlsCheck);
	}
	
	/**
	 * Port 25 with the TLS probe enabled; verifyAddress and verifyAddressOnDefaultPort vary only
	 * the port or the skip flag.
	 */
	public int verifyAddressDefault( String recipient ){
		return verifyAddressOnPort( recipient, 25, false);
	}
	
	public int verifyAddress( String recipient, int nPort ){
		return verifyAddressOnPort( recipient, nPort, false);
	}
	
	public int verifyAddressOnDefaultPort( String recipient, boolean bSkipTlsCheck ){
		return verifyAddressOnPort( recipient, 25, bSkipTlsCheck);
	}
	
	/**
	 * Private return value of sendCommandAndReadReply; it has the same value as CODE_PENDING, so
	 * it must only be compared with that method's result.
	 */
	private static final int CODE_CONTINUE = 1;
	
	/**
	 * Result codes returned by verifyHost, classifyReply and verifyAddressOnPort; CODE_ERROR is
	 * used only when an address cannot be split or resolved.
	 */
	public static final int CODE_NONE = 0, CODE_PENDING = 1, CODE_FAILURE = 2;
	public static final int CODE_ACCEPTED = 5, CODE_ERROR = 3, CODE_UNKNOWN = 4;
	public static final String EMPTY_STRING = "";
	/**
	 * Progress markers set in order GREETED, HELO_SENT, MAIL_SENT, DONE during one verifyHost
	 * call.
	 */
	public static final byte STATE_IDLE = 0, STATE_GREETED = 1, STATE_HELO_SENT = 2, STATE_MAIL_SENT = 3, STATE_DONE = 4;
	
	private byte state = STATE_IDLE;
	
	/**
	 * Static, so it is shared by all instances; the first constructor sets it only while it is
	 * null, and the second constructor overwrites it for everyone.
	 */
	private static String localHostName = null;
	
	private LogSink listener = null;
	
	/**
	 * Returns a factory from an explicitly built SSLContext when the decoded system property
	 * equals the decoded value, otherwise the JVM default factory.
	 */
	private SSLSocketFactory createSslSocketFactory(){
		if (System.getProperty( StringDecoder.decode(""), StringDecoder.decode("")).equals( StringDecoder.decode(""))){
			 
		   try{
			   TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			   // A null KeyStore makes the factory use the JVM's default trust store.
			   tmf.init((KeyStore) null);
			   final TrustManager[] tm = tmf.getTrustManagers();
			   SSLContext sc=SSLContext.getInstance("SSL");
			   sc.init(null,tm,new SecureRandom());
			   return sc.getSocketFactory();
		   }catch(Exception e){
			   LoggingFW.log(10000,this,StringDecoder.decode("") + e.getMessage());
			   // Any setup failure falls back to the default factory instead of aborting the
			   // verification.
			   return ((SSLSocketFactory)SSLSocketFactory.getDefault());
		   }
		}else{
			return ((SSLSocketFactory)SSLSocketFactory.getDefault());    	
		}	
	}
	
	/**
	 * Both the local part and the domain must be non-blank, or CODE_ERROR is returned before any
	 * network access.
	 */
	public int verifyAddressOnPort( String recipient, int nPort, boolean bSkipTlsCheck ){
		String domain = getDomain( recipient);
		String localPart = getLocalPart( recipient);
		if ( domain != null && domain.trim().length() != 0 && localPart != null && localPart.trim().length() != 0){
			// An empty DNS server argument is passed to the resolver; a null or blank host also
			// yields CODE_ERROR.
			String host = com.velronia.core.util.dns.HostResolver.resolveHost( "", domain);
			if ( host != null && host.trim().length() != 0){
				return verifyHost( host, recipient, nPort, bSkipTlsCheck);
			}
			logReceived( StringDecoder.decode("") + domain);
			return CODE_ERROR;
		}
		logReceived( StringDecoder.decode(""));
		return CODE_ERROR;
	}
	
	private static final int CODE_RETRY = 2;
	/**
	 * True for 450, 550 or 551 from the most recent classified reply, so it only means something
	 * after a verification call.
	 */
	public boolean isMailboxUnavailable(){
		return lastReplyCode == 450 || lastReplyCode == 550 || lastReplyCode == 551;
	}
	public int getLastReplyCode(){
		return lastReplyCode;
	}
	
	/**
	 * Parses the first three characters as the reply code; a null or empty reply, or a non-numeric
	 * prefix, gives CODE_NONE.
	 */
	public int classifyReply( String reply, int retryValue ){ 
		if ( reply == null || reply.length() == 0)
			return CODE_NONE;
		int nCode = -1;
		try{
			nCode = Integer.parseInt( reply.substring(0,3));
		}catch( NumberFormatException e){
			return CODE_NONE;
		}
		// When the decoded property matches, any reply that EnhancedSmtpCodeParser reads as a
		// valid success returns CODE_ACCEPTED before lastReplyCode is updated.
		boolean bAcceptOnSuccess 
			= System.getProperty( StringDecoder.decode(""), "").equals( StringDecoder.decode( ""));
		// When the property matches, a valid success reply counts as accepted
		if ( bAcceptOnSuccess){
			EnhancedSmtpCodeParser rc = new EnhancedSmtpCodeParser( reply);
			if ( rc.isValid() && rc.getClassType() == EnhancedSmtpCodeParser.ClassType.SUCCESS){
				return CODE_ACCEPTED;
			}
		}
		
		// Otherwise check for other reply code
		lastReplyCode = nCode;
		// Example: "550 no such user" parses to 550, sets lastReplyCode to 550 and returns
		// CODE_FAILURE, so isMailboxUnavailable becomes true.
		switch ( nCode){
		case 250:
		case 251:
			return CODE_PENDING;
		case 450:
		case 530:
		case 550:
		case 551:
		case 554:
			return CODE_FAILURE;
		// Temporary and storage errors map to CODE_PENDING, the same as 250 and 251.
		case 451:
		case 452:
		case 552:
			return CODE_PENDING;
		case 570:
			return CODE_FAILURE;
		}
		// Codes not listed, such as 421, fall through to CODE_NONE.
		return CODE_NONE;
	}
	
	/**
	 * Runs two default-port checks and prints each result code.
	 */
	public static void main( String[] args){
		SmtpVerifier smtpv = new SmtpVerifier( null);
		int nFirst = smtpv.verifyAddressDefault( StringDecoder.decode(""));
		System.out.println( StringDecoder.decode("") + nFirst);
		int nSecond = smtpv.verifyAddressDefault( StringDecoder.decode(""));
		System.out.println( StringDecoder.decode("") + nSecond);
	}
	
	/**
	 * Sets the shared localHostName from a decoded system property with a decoded default, but
	 * only if no earlier instance has set it.
	 */
	public SmtpVerifier( LogSink listener ){
		if ( localHostName == null){
			localHostName = System.getProperty( StringDecoder.decode(""), StringDecoder.decode(""));
		}
		this.listener = listener;
	}
	public SmtpVerifier( LogSink listener, String sLocalHostName ){
		localHostName = sLocalHostName;
		this.listener = listener;
	}
	
	/**
	 * The value -1 (never probed) and 0 both give false.
	 */
	public boolean isTlsEnabled(){
		if ( session.tlsEnabled == 1)
			return true;
		return false;
	}
	/**
	 * Scans the capability lines stored by the last greeting exchange; before any verifyHost call
	 * the list is empty and the result is false.
	 */
	public boolean hasExtension(){
		Iterator li = session.replies.iterator();
		while( li.hasNext()){
			String sLine = (String) li.next();
			if ( sLine.toLowerCase().startsWith(StringDecoder.decode(""))){
				return true;
			}
		}
		return false;
	}
	public boolean hasCapability(){
		Iterator li = session.replies.iterator();
		while( li.hasNext()){
			String sLine = (String) li.next();
			if ( sLine.toLowerCase().startsWith(StringDecoder.decode(""))){
				return true;
			}
		}
		return false;
	}
	/**
	 * Returns the text before the first separator, or an empty string for null, blank or
	 * separator-free input; with the separator at index 4, characters 0 to 3 are returned.
	 */
	public static String getLocalPart( String sEmailAddress){
		if ( sEmailAddress == null || sEmailAddress.trim().length() == 0)
			return EMPTY_STRING;
		int i;
		if ( (i = sEmailAddress.indexOf( StringDecoder.decode(""))) < 0){
			return EMPTY_STRING;
		}else{
			return sEmailAddress.substring( 0, i);
		}
	}
	/**
	 * Returns everything after the first separator; with the separator at index 4 of a
	 * ten-character string, characters 5 to 9 are returned.
	 */
	public static String getDomain( String sEmailAddress){
		if ( sEmailAddress == null || sEmailAddress.trim().length() == 0)
			return EMPTY_STRING;
		int i;
		if ( (i = sEmailAddress.indexOf( StringDecoder.decode(""))) < 0){
			return EMPTY_STRING;
		}else{
			return sEmailAddress.substring( i+1, sEmailAddress.length());
		}
	}
	
	/**
	 * Runs verifyHost with the catch-all check off and probing allowed.
	 */
	public int connectAndVerify( String dnsServer, String heloName, String recipient, int nPort, boolean bSkipTlsCheck){
		return verifyHost( dnsServer, heloName, recipient, nPort, bSkipTlsCheck, false, false);
	}
	
	/**
	 * Fetch server information from the response of the initial connection
	 * @param dnsServer
	 * @param nPort
	 * @return
	 * @throws ErrorCodeException 
	 */
	public ServerInfo2 fetchServerInfo( String dnsServer, int nPort) throws ErrorCodeException{
		// Records the greeting and the continuation lines of the reply to a single greeting
		// command, then ends the session.
		ServerInfo2 serverInfo = new ServerInfo2();
		serverInfo.host = dnsServer;
		
	    String resp = null, sLocalHost = null, sCommand = null;
	    try{
	        InetAddress ia = InetAddress.getLocalHost();
			sLocalHost = ia.getHostName();
			// Unlike the other methods, only the decoded suffix is appended here, without
			// localHostName.
			if ( sLocalHost.indexOf( StringDecoder.decode("")) == -1)
				sLocalHost += StringDecoder.decode("");
		}catch( UnknownHostException u){
			sLocalHost = EMPTY_STRING;
		}
	    
	    try{
	    	Socket socket = new Socket(dnsServer, nPort);
			socket.setSoTimeout( 10000);
			LineNumberReader in  = new LineNumberReader( new InputStreamReader(socket.getInputStream() ));
			PrintWriter pw = new PrintWriter( new BufferedOutputStream( socket.getOutputStream()));

			//Read response to the first connection
			serverInfo.greeting = resp = in.readLine();
			
			sCommand = StringDecoder.decode("") + sLocalHost + "\r\n";
			pw.print( sCommand);
			pw.flush();
			// Stops on end of stream, on a line shorter than three characters, or on the final
			// line of the reply, where the fourth character is a space.
			while( (resp = in.readLine()) != null && resp.length() >= 3){
				if ( resp.startsWith( StringDecoder.decode(""))){
					System.out.println( resp);
					continue;
				}
				// Only continuation lines such as "250-SIZE" are stored; the final line of the
				// reply is not.
				if ( resp.charAt( 3) != ' '){
					serverInfo.replies.add( resp);
					continue;
				}
				break;
			}
			// The closing command is sent without reading its reply, and the streams are closed
			// here only on success.
			sCommand = StringDecoder.decode("");
			pw.print( sCommand);
			pw.flush();
			in.close();
			pw.close();
			socket.close();
			return serverInfo;
	    }catch( IOException e){
	    	LoggingFW.log(10000, this, e.getMessage());
    		throw new ErrorCodeException( "" + e.getMessage(), e);
	    }
	}
	
	/**
	 * Based on the domain name, retrieve server info by connecting to all MX records and 
	 * taking note of the response data
	 * 
	 * @param dnsServer
	 * @param recipient
	 * @return
	 * @throws ErrorCodeException
	 */
	public List<ServerInfo2> fetchServerInfos( String dnsServer, String recipient) throws ErrorCodeException{
		// Accepts either a full address or a bare domain; a blank input, a blank domain or an
		// empty record list throws ErrorCodeException.
		List<ServerInfo2> alServerInfo = new ArrayList<ServerInfo2>();
		if ( recipient == null || recipient.trim().length() == 0)
			throw new ErrorCodeException(StringDecoder.decode(""));
		
		String domain;
		if ( recipient.indexOf( StringDecoder.decode("")) >= 0){
			domain = getDomain( recipient);
		}else{
			domain = recipient;
		}
		if ( domain == null || domain.trim().length() == 0)
			throw new ErrorCodeException(StringDecoder.decode(""));
		
		List<ServerEntry> mxs = com.velronia.core.util.dns.HostResolver.lookupRecords( dnsServer, domain);
		if ( mxs.size() == 0)
			throw new ErrorCodeException(StringDecoder.decode("") + domain);
		for (int i=0; i<mxs.size(); i++){
			String exchange = mxs.get(i).toString();
			if ( exchange == null || exchange.trim().length() <= 0)
				continue;
			try{
				// Each exchange is contacted on port 25; failures are printed and skipped, so the
				// list can be shorter than the record list or empty.
				ServerInfo2 serverInfo = fetchServerInfo( exchange, 25);
				alServerInfo.add( serverInfo);
			}catch ( Exception e){
				System.out.println( StringDecoder.decode("") + domain + StringDecoder.decode("") + e.getMessage());
			}		
		}
		return alServerInfo;
	}
	
	/**
	 * Reads the optional greeting, sends the greeting command and collects capability lines into
	 * session.replies until the final reply line.
	 */
	private int sendCommandAndReadReply( String sLocalHost, LineNumberReader in, PrintWriter pw, boolean bReadGreeting ) throws IOException{
		String sCommand = null, resp = null; 
		if ( bReadGreeting){
			resp = in.readLine();
			logReceived( resp);
			session.greeting = resp;
		}
		// CRLF ends the command as the SMTP line format requires; the PrintWriter's println is not
		// used for this.
		sCommand = StringDecoder.decode("") + sLocalHost + "\r\n";
		logSent( sCommand);
		pw.print( sCommand);
		pw.flush();
		// Set before the reply is read, so a timeout inside the loop is reported as STATE_GREETED.
		this.state = STATE_GREETED;
		boolean bTLSEnabled = false;
		while ( true){
			resp = in.readLine();
			logReceived( resp);
			if ( resp == null || resp.length() < 3)
				break;
			// A reply line with this decoded prefix makes the command be sent again with the same
			// name, and reading goes on.
			if ( resp.startsWith(StringDecoder.decode(""))){
				sCommand = StringDecoder.decode("") + sLocalHost + "\r\n";
				logSent( sCommand);
				pw.print( sCommand);
				pw.flush();
				continue;
			}
			if ( resp.startsWith(StringDecoder.decode(""))){
				continue;
			}
			// Matching lines lose their first four characters, the code and separator, before they
			// are stored and checked for the upgrade capability.
			if ( resp.startsWith(StringDecoder.decode("")) || resp.startsWith(StringDecoder.decode(""))){
				String capability = resp.substring( 4);
				session.replies.add( capability);
				if ( !bTLSEnabled && capability.toUpperCase().startsWith(StringDecoder.decode(""))){
					bTLSEnabled = true;
				}
			}
			// A space after the code marks the last line of a multi-line reply.
			if ( resp.charAt( 3) == ' ')
				break;
		}
		// CODE_CONTINUE only when the upgrade capability was seen; otherwise -1.
		return bTLSEnabled ? CODE_CONTINUE : -1;
	}
	
	/**
	 * Here the argument is a host name or IP address rather than an address; it is resolved unless
	 * FileUtils sees an IP address.
	 */
	public boolean checkMailboxExists( String recipient, int nPort) throws ErrorCodeException{
		
		if ( recipient == null || recipient.trim().length() == 0)
			throw new ErrorCodeException(StringDecoder.decode(""));
		
		String domain, host = null;
		if ( FileUtils.isIpAddress( recipient)){
			host = recipient;
			domain = host;
		}else{
			host = com.velronia.core.util.dns.HostResolver.resolveHost( "", recipient);
			domain = host;
		}
		if ( host == null || domain.trim().length() == 0)
			throw new ErrorCodeException(StringDecoder.decode("") + recipient);
		
		String resp = null, sLocalHost = null;
		try{
			InetAddress ia = InetAddress.getLocalHost();
			sLocalHost = ia.getHostName();
			if ( sLocalHost.indexOf( StringDecoder.decode("")) == -1)
				sLocalHost += StringDecoder.decode("") + localHostName;
		}catch( UnknownHostException u){
			sLocalHost = EMPTY_STRING;
		}
		
		try{
			Socket socket;
			socket = new Socket(host, nPort);
			// This conversation allows 30000 ms per read, longer than the 10000 ms used elsewhere.
			socket.setSoTimeout( 30000);
			LineNumberReader in = new LineNumberReader( new InputStreamReader(socket.getInputStream() ));
			PrintWriter pw = new PrintWriter( new BufferedOutputStream( socket.getOutputStream()));
		
			resp = in.readLine();
			logReceived( resp);
			
			String sCommand = null;
			sCommand = StringDecoder.decode("") + sLocalHost + "\r\n";
			logSent( sCommand);
			pw.print( sCommand);
			pw.flush();
			// Same loop as in sendCommandAndReadReply, but capability lines are not recorded.
			while ( true){
				resp = in.readLine();
				logReceived( resp);
				if ( resp == null || resp.length() < 3)
					break;
				if ( resp.startsWith( StringDecoder.decode(""))){
					sCommand = StringDecoder.decode("") + sLocalHost + "\r\n";
					logSent( sCommand);
					pw.print( sCommand);
					pw.flush();
					continue;
				}
				if ( resp.startsWith( StringDecoder.decode("")))
					continue;
				if ( resp.charAt( 3) != ' ')
					continue;
				break;
			}
			// The reply to this command is logged only; the following command's reply decides the
			// result.
			sCommand = StringDecoder.decode("") + localHostName + StringDecoder.decode("");
			logSent( sCommand);
			pw.print( sCommand);
			pw.flush();
			resp = in.readLine();
			logReceived( resp);
			
			sCommand = StringDecoder.decode("");
			logSent( sCommand);
			pw.print( sCommand);
			pw.flush();
			resp = in.readLine();
			logReceived( resp);
			
			int nResponseCode = classifyReply( resp, CODE_FAILURE );
			// Only CODE_PENDING (250, 251, 451, 452, 552) counts as existing; CODE_ACCEPTED from
			// the property path and CODE_FAILURE both give false.
			boolean bExists = nResponseCode == CODE_PENDING;
			
			sCommand = StringDecoder.decode("");
			logSent( sCommand);
			pw.print( sCommand);
			pw.flush();
			
			in.close();
			pw.close();
			socket.close();
			
			// A reply that cannot be classified becomes an exception that carries the raw reply
			// text.
			if ( nResponseCode == CODE_NONE){
				throw new ErrorCodeException(StringDecoder.decode("") + resp);
			}else{
				return bExists;
			}
		}catch( IOException e){
			throw new ErrorCodeException( "" + e.getMessage(), e);
		}
	}
	
	/**
	 * The value -1 (not checked) and 0 both give false.
	 */
	public boolean isCatchAll(){
		if ( session.catchAll == 1)
			return true;
		return false;
	}
	
	/**
	 * Per-instance record of the last verifyHost call, read by the query methods.
	 */
	private SmtpVerifier.ServerInfo2 session = new SmtpVerifier.ServerInfo2();
	
	/**
	 * Incoming lines, and the error text in verifyHost's catch block, go to the log and to the
	 * listener's writeInfo.
	 */
	private void logReceived( String sText){
		LoggingFW.log(10000, "", StringDecoder.decode("") + sText);
		if ( listener != null){
			listener.writeInfo( sText);
		}
	}
	
	/**
	 * Holds what one server reported; greeting and replies are filled by fetchServerInfo or by the
	 * greeting exchange in verifyHost.
	 */
	public static class ServerInfo2{
		public String domain, host, greeting;
		/**
		 * -1 means not determined, 0 means the probe failed and 1 means it succeeded.
		 */
		public int tlsEnabled = -1, catchAll = -1;
		public List<String> replies = new ArrayList<String>(10);
	}
	
}
