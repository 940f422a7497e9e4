/*
 * Runs a singleton SMTP proxy that hands each incoming message to the rules engine and reports
 * back whether to accept it. start reads AppConfig, resolves the optional bind address and builds
 * a ProxyServer with this object as its MailCheckHandler. It then checks that every target host
 * resolves and launches one or two threads that wait for startup before serving. ProxyServer calls
 * back into checkMessage, which works on a copy of the request, picks folder paths per domain,
 * runs the rules and copies the verdict, headers and body changes back. The static helpers add or
 * insert header lines into message text or bytes.
 */
package com.velronia.xeams.connector;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.net.mail.MailItem;
import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.TokenHolder;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.xeams.bean.EmailCheckResult;
import com.velronia.xeams.bean.NameValuePair;
import com.velronia.xeams.config.AppConfig;
import com.velronia.xeams.diagnostics.MailCheckHandler;
import com.velronia.xeams.diagnostics.ProxyServer;
import com.velronia.xeams.rulesengine.FolderPaths;
import com.velronia.xeams.rulesengine.MailCheckRequest;
import com.velronia.xeams.rulesengine.RulesEngine;
import com.velronia.xeams.util.StartupMonitor;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.Iterator;

import javax.mail.MessagingException;
import javax.mail.internet.InternetHeaders;

import unnamed.StringDecoder;

/**
 * SMTP proxy that checks incoming messages against the rules engine.
 */
public class SmtpProxy implements MailCheckHandler {
	
	/**
	 * Created lazily by getInstance; every caller shares this one object and its state.
	 */
	private static SmtpProxy instance = null ; 

	/**
	 * Stays null until start gets past the enabled and target-host checks; stop returns early
	 * while it is null.
	 */
	private ProxyServer proxyServer = null;  
	private static final String EMPTY = "" ;
	
	private Thread primaryThread = null ; 
	private Thread secondaryThread = null ;
	
	public static final int STATE_READY = 0 ;
	public static final int STATE_RUNNING = 1 ;
	public static final int STATE_STOPPED = 2 ;
	
	/**
	 * Holds one of the STATE_ constants; stop sets STATE_STOPPED and setState lets other code
	 * change it.
	 */
	private int state = STATE_READY ;
	/**
	 * Monitor that checkMessage holds while writing lastActivityTime.
	 */
	private String lock = EMPTY ;
	/**
	 * Starts at construction time and moves forward each time checkMessage receives a message.
	 */
	private long lastActivityTime = System.currentTimeMillis() ;

	/**
	 * Singleton, use getInstance().
	 */
	private SmtpProxy ( ) {}

	/**
	 * 
	 * @return
	 */
	public long getLastActivityTime ( ) {
		return this.lastActivityTime ;
	}
	
	/**
	 * 
	 * @param bytesItem
	 * @param header
	 */
	public static byte [] addHeaderToBytes ( byte [] bytesItem, String header ) {
		// Parses the raw message, adds the header with an empty name and returns the bytes
		// MailItem produces after the change.
		MailItem mailItem = new MailItem ( bytesItem ) ;  
		mailItem.addHeader ( EMPTY, header, true ) ;
		return mailItem.getBytes() ; 
	}
	
	/**
	 * 
	 * @param strItem
	 * @param header
	 */
	public static String addHeaderToMessage ( String strItem, String header ) {
		
		MailItem miSmtpMessage = new MailItem ( strItem.getBytes() ) ;
		// The header block is captured before addHeader runs, so the InternetHeaders pass below
		// starts from the original headers.
		String strHeaders = miSmtpMessage.getHeaders();
		miSmtpMessage.addHeader ( EMPTY, header, true ) ;
		
		try {
			InputStream is = TGlob.strToInputStream ( strHeaders ) ;
			InternetHeaders internetHeaders = new InternetHeaders ( is ) ;
			
			// Removing before adding leaves a single line for this name even if the original block
			// already held one or more.
			internetHeaders.removeHeader ( EMPTY ) ;
			internetHeaders.addHeader ( EMPTY, header ) ;
			Enumeration<?> enumeration = internetHeaders.getAllHeaderLines(); 
			StringBuffer buffer = new StringBuffer ( strHeaders.length() + 20 ) ; // Just an estimate
		    while ( enumeration.hasMoreElements()) {
		    	// Each header line gets a CRLF terminator, matching SMTP line endings.
		    	buffer.append((String) enumeration.nextElement()).append("\r\n");
			}
			// The rebuilt block replaces the message's headers, and the result is decoded with the
			// platform default charset.
			miSmtpMessage.setHeaders ( buffer.toString() ) ;
			byte [] bytesModified = miSmtpMessage.getBytes() ;
			strItem = new String ( bytesModified ) ;
		} catch (MessagingException ex) {
			// On a parse failure the error is logged and the caller gets the original string back
			// unchanged.
			LoggingFW.log(40000, EMPTY, ex.getMessage(), ex);
		}
		
		return strItem ;
	}
	
	/**
	 * If incoming string is null or blank or contains the marker string 
	 * then it is not valid.  
	 * 
	 * @param str
	 * @return
	 */
	public static boolean isValid ( String str ) {
		if ( (str==null) || (str.trim().length()==0) || (str.indexOf(StringDecoder.decode(""))!=-1) ) return false ;
		return true ;  
	}

	/**
	 * 
	 * @return
	 */
	public static SmtpProxy getInstance ( ) {
		if ( instance == null ) {
			instance =  new SmtpProxy ( ) ;
		}
		return instance ;
	}
	
	/**
	 * Waits until the startup monitor reports ready, checking up to 200 times
	 * every 10 seconds. Returns right away while the system clock is past the epoch.
	 */
	public static void waitForStartup ( ) {
		if ( System.currentTimeMillis() > 0L ) {
			return ;
		}
		
		try {
			Thread.sleep ( 1 * 3000 ) ; // 3 secs
		} catch (InterruptedException e) {
		}
		
		int no ;
		int max = 200 ;
		int slp = 1 * 10000 ;
		// Stops at the first ready report; after 200 attempts it returns anyway without signalling
		// failure, and each wait logs the attempt number starting at 1.
		for ( no =0; no<max; no++ ) {
			if ( StartupMonitor.getInstance().isReady() ) {
				break ;
			}
			try {
				LoggingFW.log(20000, "", new StringBuilder(StringDecoder.decode("")).append(no+1).toString());
				// An interrupt only ends the current 10-second wait early; the loop carries on.
				Thread.sleep ( slp ) ; // 10 secs
			} catch (InterruptedException e) {
			}
		}
	}

	/**
	 * Shutdown SMTP Proxy Server
	 */
	public void stop ( ) {
		// Calling stop before a successful start, or while the proxy is disabled, does nothing.
		if ( proxyServer == null ) {
			return ;
		}
		proxyServer.shutdown() ;
		state = STATE_STOPPED ;
		if ( this.primaryThread != null ) {
			this.primaryThread.interrupt() ;
		}
	}
	
	/**
	 * Start SMTP Proxy Server
	 */
	public boolean start ( ) {
		// Nothing to start when the proxy is disabled
		if ( ! AppConfig.getInstance().isSmtpProxyServerEnabled() ) {
			// A disabled proxy returns true without creating a server.
			LoggingFW.log ( 20000, this, 
					StringDecoder.decode(""));
	    	return true ;
		}
		
		String host = AppConfig.getInstance().getTargetSmtpHost() ;
		if ( (host == null) || host.trim().length() == 0 ) {
			LoggingFW.log ( 40000, this, 
					StringDecoder.decode(""));
			return false ;
		}

		try  {
			
			InetAddress inetAddressBind = null ;
			
			try {
				String strBind = AppConfig.getInstance().getSmtpProxyBindIP() ;
				if ( (strBind != null) && (strBind.length() > 0 ) ) {
					inetAddressBind = InetAddress.getByName ( strBind ) ;
				}
			} catch ( UnknownHostException ex ) {
				LoggingFW.log ( 30000, this, 
						StringDecoder.decode(""));
				// An unresolvable bind address is logged as a warning and start carries on as if
				// none were set.
				inetAddressBind = null ;
			}
			
			LoggingFW.log ( 10000, this, new StringBuilder ( StringDecoder.decode("") ).append ( AppConfig.getInstance().getProxySmtpPort() ).toString() ) ;
			// The server is created before host verification, so if a target host fails to
			// resolve, proxyServer is already set but no thread is started.
			proxyServer = new ProxyServer ( AppConfig.getInstance().getProxySmtpPort(), 
					AppConfig.getInstance().getProxySmtpPort2(), 
					inetAddressBind, 
					this ) ;

			try {
				verifyHosts ( AppConfig.getInstance().getTargetSmtpHost() ) ;
				startThreads ( ) ;
			} catch ( UnknownHostException ex ) {
				LoggingFW.log ( 40000, this, 
					new StringBuilder ( StringDecoder.decode("")).append ( ex.getMessage()).toString());
				return false ;
			}
						
			LoggingFW.log ( 20000, this, 
					new StringBuilder ( StringDecoder.decode("")).append ( AppConfig.getInstance().getProxySmtpPort()).toString()  ) ;
			return true ;
		} catch ( VelroniaException ex ) {
			// A VelroniaException from anywhere in the outer try is logged and reported as false.
			LoggingFW.log ( 40000, this, new StringBuilder ( StringDecoder.decode("")).append ( ex.getMessage()).toString() ) ;
			return false ;
		}
	}

	
	/**
	 * 
	 * @return
	 */
	public int getState ( ) {
		return state ;
	}
	
	/**
	 * 
	 * @param state
	 */
	public void setState ( int state ) {
		this.state = state ;	
	}
	
	/**
	 * 
	 * @param hosts
	 * @throws UnknownHostException
	 */
	public void verifyHosts ( String hosts ) throws UnknownHostException {
		String hostList [] ;
		// A '|' at index 0 does not count, so such a string goes through split instead of
		// TokenHolder.
		if ( hosts.indexOf ( '|' ) > 0 ) {
			TokenHolder tokenizer = new TokenHolder ( hosts, EMPTY ) ;
			hostList = tokenizer.getAsStringArray() ;
		} else {
			hostList = hosts.split( EMPTY ) ;
		}
		for ( int i=0, max=hostList.length; i<max; i++) {
			// Only resolution matters; the first name that fails throws UnknownHostException and
			// the remaining names are not checked.
			InetAddress.getByName ( hostList[i].trim() ) ;
		}
	}
	
	/**
	 * Inserts the passed in mime headers into the item. A valid item gets the headers
	 * put in front of it; otherwise the first occurrence of the marker is replaced.
	 * If the replacement fails, the marker is removed and the headers are put in front.
	 * 
	 * @param item
	 * @param mimeHeaders
	 * @return
	 */
	public static String insertHeader (  String item, String mimeHeaders ) {
		if ( mimeHeaders == null ) {
			// A null header block is treated as the EMPTY constant rather than failing.
			mimeHeaders = EMPTY ;
		}
		
		try {
			if ( isValid ( item ) ) {
				return new StringBuilder ( StringDecoder.decode("") ).append ( mimeHeaders ).append ( "\r\n" ).append ( item ).toString() ;
			} else {
				// replaceFirst reads its first argument as a regex and the second as a replacement
				// pattern, so a dollar sign or backslash in mimeHeaders can throw and fall into
				// the catch below.
				return item.replaceFirst ( StringDecoder.decode(""), new StringBuilder ( StringDecoder.decode("") ).append (mimeHeaders).toString() ) ;
			}
		} catch ( Exception ex1 ) {
			try {
				// The fallback removes the first marker match so the headers can simply be put in
				// front; if even that throws, the item is kept as is and the error is logged.
				item = item.replaceFirst ( StringDecoder.decode(""), StringDecoder.decode("") ) ;
			} catch ( Exception ex2 ) {
				LoggingFW.log ( 30000, StringDecoder.decode(""), new StringBuilder( StringDecoder.decode("") ).append ( ex2.getMessage() ).toString() ) ;
			}
			return new StringBuilder ( StringDecoder.decode("") ).append ( mimeHeaders ).append ( "\r\n" ).append ( item ).toString() ;
		}
		
	}
	
	/**
	 * Starts server threads
	 */
	private void startThreads ( ) {
		// Target host and port are read from AppConfig when the thread runs, after waitForStartup
		// returns, not when start is called.
		Runnable primaryRunnable = new Runnable ( ) {
			public void run() {
				waitForStartup () ; 
				proxyServer.startPrimary( AppConfig.getInstance().getTargetSmtpHost(), AppConfig.getInstance().getTargetSmtpPort()) ;
			}
		} ;
		primaryThread = new Thread(primaryRunnable) ;
		primaryThread.start() ; // Start primary thread
		
		if ( AppConfig.getInstance().getProxySmtpPort2() > 0 ) {
			Runnable secondaryRunnable = new Runnable ( ) {
				public void run() {
					waitForStartup () ; 
					proxyServer.startSecondary( AppConfig.getInstance().getTargetSmtpHost(), AppConfig.getInstance().getTargetSmtpPort()) ;
				}
			} ;
			secondaryThread = new Thread(secondaryRunnable) ;
			secondaryThread.start() ; // Start secondary thread
		}
	}

	@Override
	public boolean checkMessage(MailCheckRequest request, StringBuffer smtpErrorMsg) {
		// startAt feeds both the activity timestamp and the slow-check timing below.
		long startAt = System.currentTimeMillis() ; 
		
		// Initialize the last activity time as soon as we get a consignment
		long tmpLastActivityTime = startAt ; 
		synchronized ( lock ) { 
			lastActivityTime = tmpLastActivityTime ;
		}
		
		EmailCheckResult emailCheckResult = new EmailCheckResult() ;
		
		// Rules run against this copy; request itself only changes through the explicit copy-back
		// steps after checkRules.
		MailCheckRequest tmpRequest = new MailCheckRequest() ;
		tmpRequest.setSender(request.getSender()); 
		tmpRequest.setRecipient(request.getRecipient());
		tmpRequest.setSubject(request.getSubject());
		tmpRequest.setHeaders(request.getHeaders());
		tmpRequest.setMessageText(request.getMessageText());
		tmpRequest.setMsgType(request.getMsgType());
		tmpRequest.setClientIp(request.getClientIp());
		tmpRequest.setClientHost(request.getClientHost());
		tmpRequest.setClientPort(request.getClientPort());
		tmpRequest.setHeaderList(request.getHeaderList());
		
		FolderPaths folderPaths ;
		
		// In multi-domain mode the matched profile's domain id picks the folder paths; otherwise
		// domain 1 is used.
		if ( AppConfig.getInstance().isMultiDomain() ) {
			int domainId = ProfileSelectorStore.getInstance().matchProfile( tmpRequest ) ;
			folderPaths = RulesEngine.getInstance().getFolderPaths( domainId ) ;
		} else {
			// Fetch folder paths
			folderPaths = RulesEngine.getInstance().getFolderPaths( 1 ) ;
		}
		
		// Check rules
		boolean isValid = folderPaths.checkRules(tmpRequest, emailCheckResult) ;
		
		long timeTaken = System.currentTimeMillis() - startAt ; 
		// Logs only when debug is on and the check took over 30,000 ms: a 45,000 ms check is
		// logged with its file name and timings, a 20,000 ms one is not.
		if ( LoggingFW.isDebugEnabled(EMPTY) && (timeTaken > 1 * 30 * 1000 ) ) {
			LoggingFW.log ( 10000, EMPTY, 
					new StringBuilder ( StringDecoder.decode("") ).append( emailCheckResult.getLocalFileName() ).append( StringDecoder.decode("") ).append(timeTaken).append (
							StringDecoder.decode("") ).append(emailCheckResult.getPerfString()).toString() ) ;
		}
		
		if ( isValid ) { // All is well, mail is valid
			// Body, message type and SMTP error text are copied back on both the pass and fail
			// paths.
			request.setBody(tmpRequest.getBody()) ;
			request.setMsgType(emailCheckResult.getMsgType());
			smtpErrorMsg.append( emailCheckResult.getSmtpErrorMsg().toString()) ; 
			return true ;
		}
		
		// Failed validation
		request.setBody(tmpRequest.getBody()) ;
		request.setMsgType(emailCheckResult.getMsgType());
		smtpErrorMsg.append( emailCheckResult.getSmtpErrorMsg().toString()) ; 
		
		// Message type 4 ends the failure path with true, skipping the header and body changes
		// below.
		if ( emailCheckResult.getMsgType() == 4 ) {
			return true ;
		}
		
		// Header pairs held by the copy are added to the original request, each with the flag set
		// to true.
		if ( (tmpRequest.getHeaderPairs() != null ) && (tmpRequest.getHeaderPairs().size() > 0) ) {
			for ( Iterator ite=tmpRequest.getHeaderPairs().iterator(); ite.hasNext(); ) {
				NameValuePair pair = (NameValuePair) ite.next();
				request.addHeader(pair.getName(), pair.getValue(), true);
			}
		}
		
		// Apply the modified subject and body, if any
		byte [] byteText = null ;
		if ( emailCheckResult.getModifiedBody() != null ) {
			byteText = emailCheckResult.getModifiedBody() ;
		}
		
		// A non-empty modified subject is added as a header even without a body change, and
		// applyModifications runs once in this branch.
		if ( emailCheckResult.getModifiedSubject().length() > 0 ) {
				request.addHeader(EMPTY, emailCheckResult.getModifiedSubject().toString(), true) ;
				if ( byteText != null ) {
					request.setBody(byteText) ;
				}
				request.applyModifications() ;
		} else {
			// With no subject change, applyModifications runs only when a modified body exists, so
			// an unchanged message is left alone.
			if ( byteText != null ) {
				request.setBody ( byteText ) ;
				request.applyModifications() ;
			}
		}
		// false is returned even when the subject or body was rewritten.
		return false ; // Mail validation failed ... may or may not be modified 
	}
}
