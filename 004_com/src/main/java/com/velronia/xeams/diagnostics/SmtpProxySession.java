/*
 * Proxies one SMTP client connection to a remote SMTP server. Client commands are read line by
 * line: some are answered locally, some are rewritten or refused, and the rest are passed to the
 * server while relayResponseLines relays the server's replies back. handleConnection drives the
 * session once startSession or runInBackground starts it on another thread: it opens the server
 * socket, relays the greeting, then loops over commands, keeping recipients, sender,
 * authentication and TLS flags as locals and the last greeting line, cached EHLO reply and last
 * reply line as fields. For message data it collects the body with readDataToTempFile and wraps it
 * in a MailCheckRequest headed by buildTraceHeader; the content scanner may claim it through
 * forwardMessage, and otherwise it is streamed to the server while a pooled keep-alive task talks
 * to both sides. A static counter tracks running sessions, and the static initializer starts a
 * background sweep of stale temporary files.
 */
package com.velronia.xeams.diagnostics;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.net.mail.MailItem;
import com.velronia.commons.net.mail.MailMessageFactory;
import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.FileNameFilter;
import com.velronia.commons.util.LocalNetworks;
import com.velronia.commons.util.SequenceCounter;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.net.NameLookup;
import com.velronia.commons.util.net.smtp.SmtpConstants;
import com.velronia.commons.util.net.smtp.SmtpFormatter;
import com.velronia.commons.util.regex.RegexUtil;
import com.velronia.commons.util.regex.RegexMatch;
import com.velronia.commons.util.threadpool.PooledThread;
import com.velronia.commons.util.threadpool.Task;
import com.velronia.commons.util.threadpool.ThreadPool;
import com.velronia.xeams.config.AppConfig;
import com.velronia.xeams.delegation.MessageFileHandler;
import com.velronia.xeams.delegation.RecipientValidator;
import com.velronia.xeams.delegation.SenderPolicy;
import com.velronia.xeams.delegation.TempEmailAddressResolver;
import com.velronia.xeams.relay.TrustedRelays;
import com.velronia.xeams.rulesengine.MailCheckRequest;
import com.velronia.xeams.users.User;
import com.velronia.xeams.users.UserRepository;
import com.velronia.xeams.util.AppLimits;
import com.velronia.xeams.util.AppSettings;
import com.velronia.xeams.util.AppVersionInfo;
import com.velronia.xeams.util.ConnectionThrottle;
import com.velronia.xeams.util.MailSender;
import com.velronia.xeams.util.MailServerConnection;
import com.velronia.xeams.util.MailStatistics;
import com.velronia.xeams.util.SmtpGuard;

import unnamed.StringDecoder;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.StringTokenizer;

import javax.mail.MessagingException;
import javax.mail.internet.InternetHeaders;
import javax.mail.internet.MailDateFormat;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Each instance serves a single client socket; its fields hold the client streams, which are
 * replaced after STARTTLS, and per-connection state that the helper methods read.
 */
public class SmtpProxySession {

	/** Lock guarding the active session counter */
	String lock;
	/** Stores the number of active SMTP sessions */
	static int activeSessions;
	private static final String EMPTY_LABEL = "";
	private static final String EMPTY_TEXT = "";
	/**
	 * Set once in the static initializer and used by buildReceivedLine; it falls back to a
	 * constant when the local host cannot be resolved.
	 */
	private static String localHostName;

	static { 
		localHostName = null;
		activeSessions = 0;
		// The cleanup sweep sits inside the try after the host lookup, so it starts only when
		// getLocalHost succeeds.
		try { 
			localHostName = InetAddress.getLocalHost().getHostName();

			/*
			 * Cleanup old temporary files that could be from past sessions. Any matching file modified before the
			 * server was started is deleted.
			 */
			cleanupTempFiles();
		} catch (UnknownHostException e) { 
			localHostName = EMPTY_TEXT;
		}

	}

	/**
	 * When true, STARTTLS requests are refused.
	 */
	private boolean secureSocket;

	/**
	 * Set once the communication with the SMTP client has been switched to TLS using STARTTLS.
	 */
	private boolean tlsActive;

	public static final byte STATE_CONNECTED = 0;
	public static final byte STATE_HELO = 1;
	public static final byte STATE_MAIL = 2;
	public static final byte STATE_RCPT = 3;
	public static final byte STATE_DATA = 4;
	public static final byte STATE_RSET = 5;
	public static final byte STATE_ERROR = 6;
	public static final byte STATE_AUTH = 7;
	public static final byte STATE_QUIT = 8;
	/**
	 * handleConnection sets this to plain numbers as commands arrive; relayResponseLines checks
	 * for 4, the value set after a recipient is added, to decide whether to validate the newest
	 * recipient.
	 */
	private byte sessionState = STATE_CONNECTED;

	// Hold the object of the invoker
	private SessionListener listener = null;

	// Hold the socket of the current connection
	private Socket clientSocket = null;

	// Checks the messages before they are passed on to the remote server
	private MailCheckHandler contentScanner = null;
	private InputStream clientInput;
	private DataOutputStream clientOutput;
	private int remotePort;
	private InetAddress remoteAddress;
	private String banner;
	/**
	 * Entries from LocalNetworks; any of them found past the first character of a HELO/EHLO reply
	 * line is replaced before the line is relayed.
	 */
	private String[] stripStrings;

	// The last HELO/EHLO line received from the client
	private String lastCommand;

	// Response of the remote server to the last EHLO command
	private StringBuffer responseBuffer;

	// Last line received from the remote server while relaying a response
	private String lastReplyLine;

	/**
	 * Key Constructor
	 * 
	 * @param nio
	 *            the object of the invoker
	 * @param ism
	 *            object of the content scanner
	 * @param clientSocket
	 *            socket of the connected client
	 * @param banner
	 *            host name announced by the proxy
	 * @param remoteAddress
	 *            address of the remote SMTP server
	 * @param remotePort
	 *            port of the remote SMTP server
	 */
	public SmtpProxySession( SessionListener nio, MailCheckHandler ism, Socket clientSocket, String banner,
			InetAddress remoteAddress, int remotePort ) {
		// No socket or stream is touched here; handleConnection opens the client streams and the
		// server connection when the session runs.
		this.lastCommand = "";
		this.lock = "";
		this.responseBuffer = null;
		this.listener = nio;
		this.clientSocket = clientSocket;
		this.contentScanner = ism;
		this.remotePort = remotePort;
		this.remoteAddress = remoteAddress;
		this.banner = banner;
		stripStrings = LocalNetworks.getEntries();

	}

	public static boolean isPassThroughEnabled() {
		// Reads a system property with a default on every call, so a change to the property takes
		// effect for the next reply line.
		return System.getProperty( StringDecoder.decode( "" ), "" ).equalsIgnoreCase( StringDecoder.decode( "" ) );
	}

	/**
	 * Relays the (possibly multi-line) response of the remote server to the client. Lines are filtered while
	 * relaying the response to HELO/EHLO (heloMode 1 or 2).
	 */
	private void relayResponseLines( String response, BufferedReader serverInput, DataOutputStream clientOutput,
			int sessionId, int heloMode, boolean addSignature, List<String> recipients ) throws IOException {
		// Reads one server reply, which may span several lines, and writes each line to the client
		// until it sees a line without a '-' after its three-digit code. extensionAdded limits the
		// extra TLS line to one insertion per reply.
		boolean extensionAdded = false;
		// Mode 2 starts a fresh cache, so responseBuffer holds only the most recent EHLO reply.
		if( heloMode == 2 ) {
			responseBuffer = new StringBuffer();
		}

		while( true ) {
			String line = serverInput.readLine();
			if( line == null ) {
				// The server closing mid-reply ends the whole session through the IOException
				// handler in handleConnection.
				throw new EOFException();
			}
			// Recorded before any rewriting, so the AUTH check in handleConnection sees the
			// server's own text.
			lastReplyLine = line;

			// Only the greeting relay passes true. substring(0, 4) keeps the reply code and the
			// character after it, so '220 mx.example ready' becomes '220 ' followed by the
			// configured signature and a suffix built from the product name and the current time.
			// A signature with the tested prefix loses its first seven characters and is followed
			// by a system property instead of the suffix. With no signature, the suffix is
			// appended to the server's own line.
			if( addSignature ) {
				String smtpSignature = AppConfig.getInstance().getSmtpSignature();
				String suffix = StringDecoder.decode( "" ) + AppSettings.PRODUCT_NAME + StringDecoder.decode( "" )
						+ TGlob.formatDate( System.currentTimeMillis() );
				if( smtpSignature != null && smtpSignature.trim().length() > 0 ) {
					if( smtpSignature.startsWith( StringDecoder.decode( "" ) ) ) {
						String custom = smtpSignature.substring( 7 ).trim() + StringDecoder.decode( "" )
								+ System.getProperty( StringDecoder.decode( "" ), StringDecoder.decode( "" ) );
						line = line.substring( 0, 4 ) + custom;
					} else {
						line = line.substring( 0, 4 ) + smtpSignature + suffix;
					}
				} else {
					line = line + suffix;
				}
			}

			LoggingFW.log( 10000, this, StringDecoder.decode( "" ) + line );

			// In HELO/EHLO mode, lines with this prefix are written unchanged and bypass every
			// later step of this loop.
			if( heloMode > 0 && line.startsWith( StringDecoder.decode( "" ) ) ) {
				clientOutput.writeBytes( line );
				clientOutput.writeBytes( "\r\n" );
				continue;
			}

			if( heloMode > 0 ) {
				// indexOf(strip) > 0 means an entry at the very start of the line is left in
				// place.
				for( String strip : stripStrings ) {
					if( line.indexOf( strip ) > 0 ) {
						line = TGlob.replaceStr( line, strip, StringDecoder.decode( "" ) );
					}
				}
			}

			// Suppressed lines of the HELO/EHLO response
			if( heloMode > 0 && ( line.trim().equals( StringDecoder.decode( "" ) )
					|| line.trim().startsWith( StringDecoder.decode( "" ) )
					|| line.trim().equals( StringDecoder.decode( "" ) )
					|| line.trim().equals( StringDecoder.decode( "" ) )
					|| line.trim().equals( StringDecoder.decode( "" ) )
					|| line.trim().equals( StringDecoder.decode( "" ) ) ) ) {
				// Dropped lines are only logged; the client never sees them.
				LoggingFW.log( 10000, this, StringDecoder.decode( "" ) + line );
				continue;
			}

			// With SynaMan enabled, one more kind of HELO/EHLO line is hidden from the client.
			if( AppConfig.getInstance().isSynaManEnabled() && heloMode > 0
					&& line.trim().startsWith( StringDecoder.decode( "" ) ) ) {
				LoggingFW.log( 10000, this, StringDecoder.decode( "" ) + line );
				continue;
			}

			// This filter applies only before STARTTLS and only when the system property read by
			// isExtensionFilterEnabled has the expected value.
			if( heloMode > 0 && !tlsActive && isExtensionFilterEnabled()
					&& line.trim().startsWith( StringDecoder.decode( "" ) ) ) {
				LoggingFW.log( 10000, this, StringDecoder.decode( "" ) + line );
				continue;
			}

			// Unless pass-through is enabled, one exact line is removed from HELO/EHLO replies.
			if( !isPassThroughEnabled() && line.trim().equals( StringDecoder.decode( "" ) ) && heloMode > 0 ) {
				LoggingFW.log( 10000, this, StringDecoder.decode( "" ) + line );
				continue;
			}

			// Lines with these prefixes are not removed but replaced by a fixed line, so the reply
			// keeps its number of lines.
			if( heloMode > 0 && ( line.trim().startsWith( StringDecoder.decode( "" ) )
					|| line.trim().startsWith( StringDecoder.decode( "" ) )
					|| line.trim().startsWith( StringDecoder.decode( "" ) )
					|| line.trim().startsWith( StringDecoder.decode( "" ) )
					|| line.trim().startsWith( StringDecoder.decode( "" ) ) ) ) {
				line = StringDecoder.decode( "" );
			}

			// Validate the recipient that was just added
			if( sessionState == 4 && recipients != null ) {
				String lastRecipient = recipients.get( recipients.size() - 1 );
				if( RecipientValidator.getInstance().validate( lastRecipient, true ) == -1 ) {
					line = StringDecoder.decode( "" );
				}
				if( !line.trim().startsWith( StringDecoder.decode( "" ) ) && recipients.size() > 0 ) {
					recipients.remove( recipients.size() - 1 );
				}
			}

			// A non-empty response replaces each server line in the output; this is how a
			// scanner's answer reaches the client after DATA, while the server's lines are still
			// read and logged.
			if( response != null && response.length() > 0 ) {
				clientOutput.writeBytes( response );
				if( sessionId > 0 && LoggingFW.isDebugEnabled( EMPTY_LABEL ) ) {
					LoggingFW.log( 10000, EMPTY_LABEL, StringDecoder.decode( "" )
							+ TGlob.padStringR( sessionId + "", 10, ' ' ) + StringDecoder.decode( "" ) + response );
				}
			} else {
				// Only text actually sent is cached, so filtered lines are absent from the
				// replayed EHLO reply.
				if( heloMode == 2 ) {
					responseBuffer.append( line ).append( "\r\n" );
				}
				clientOutput.writeBytes( line );
				if( sessionId > 0 && LoggingFW.isDebugEnabled( EMPTY_LABEL ) ) {
					LoggingFW.log( 10000, EMPTY_LABEL, StringDecoder.decode( "" )
							+ TGlob.padStringR( sessionId + "", 10, ' ' ) + StringDecoder.decode( "" ) + line );
				}
			}
			clientOutput.writeBytes( "\r\n" );

			// In EHLO mode, when TLS is offered but not yet active, one extra line is inserted
			// right after the first relayed line.
			if( heloMode == 2 && !extensionAdded && !tlsActive && getTlsMode() == 1 ) {
				clientOutput.writeBytes( StringDecoder.decode( "" ) );
				clientOutput.writeBytes( "\r\n" );
				extensionAdded = true;
			}

			// A '-' after the reply code means more lines follow
			if( line.length() > 3 && line.charAt( 3 ) == '-' ) {
				continue;
			}

			// Flushing once per reply keeps the lines buffered until the reply is complete, unless
			// the 1500-byte buffer fills first.
			clientOutput.flush();
			return;
		}
	}

	public static String parseAddress( String text ) {
		if( text == null || text.length() == 0 ) {
			return EMPTY_LABEL;
		}

		int i;

		if( ( i = text.indexOf( "" ) ) == -1 ) {
			return EMPTY_LABEL;
		}

		text = text.substring( i + 1 ).trim();
		String address = TGlob.extractBetween( text, '<', '>', true );

		// Handle cases like ABC@COM;SIZE=25000
		int j = address.indexOf( ';' );

		// j > 0 leaves an address that starts with ';' uncut here; each branch below also
		// lower-cases.
		if( j > 0 ) {
			address = address.substring( 0, j ).toLowerCase();
		}

		if( ( i = address.indexOf( " " )) > 0 ) {
			return address.substring( 0, i ).toLowerCase();
		} else {
			return address.toLowerCase();

		}
	}

	/**
	 * Write email header to the message. The size and subject are also added
	 */
	private void writeHeaders( MailCheckRequest mm, boolean addReceivedBy ) {
		// Builds a block of header lines with the message size and subject, and optionally the
		// remote server's address and port. It puts the block in front of the raw message and
		// stores the result as encoded by MailServerConnection.encodeBody; because the raw message
		// is replaced, a second call would add the block again.
		String h = StringDecoder.decode( "" ) + mm.getSize() + "\r\n"
				+ "" + StringDecoder.decode( "" ) + mm.getSubject() + "\r\n";

		// Record the address and port of the remote server
		if( addReceivedBy ) {
			// Only the asynchronous path passes true; the synchronous DATA path calls this with
			// false just before writing the message for the server.
			h += "" + StringDecoder.decode( "" ) + remoteAddress.getHostAddress() + "" + remotePort + "\r\n"; 
		}

		if( mm.getRouteHeader() != null ) {
			mm.setRouteHeader( mm.getRouteHeader() );
		}

		h += mm.getRawMessage();

		mm.setRawMessage( MailServerConnection.encodeBody( h ) );
	}

	private void processMessageAsync( MailCheckRequest mm ) {
		// The scanner thread works on the object returned by copy(true) rather than on the
		// session's request, which handleConnection goes on to reuse.
		mm = mm.copy( true );

		// Need a final copy for the inner anonymous class to work
		final MailCheckRequest copy = mm;
		Runnable task = new Runnable() {
			@Override
			public void run() {
				StringBuffer errorMessage = new StringBuffer();
				// A false result means the scanner did not handle the message, so it gets the
				// header block with the remote address and is queued for each recipient through
				// MailSender. The client was already answered when forwardMessage returned true.
				boolean success = contentScanner.process( copy, errorMessage );

				// queue the recipients if the content scanner did not handle the message
				if( !success ) {
					writeHeaders( copy, true );
					queueRecipients( copy );
				}
			}
		};

		// A plain thread per message, not the pool; nothing waits for it or reads its result.
		new Thread( task ).start();
	}

	/**
	 * Read all data from the client until the end of the message data is encountered.
	 */
	public static byte[] readMessageData( InputStream in, String senderHost, String sender, List<String> recipients ) throws IOException {

		// The byte-level read, including undoing dot stuffing, is done by readDataToTempFile; this
		// method only adds the optional trailing trim below.
		byte[] arr = readDataToTempFile( in, senderHost, sender, recipients  );
		if( arr == null ) {
			return arr;
		}

		int i = arr.length, j = 0, k = 0;

		/*
		 * Trim trailing CR, LF and NUL bytes. When a NUL byte was found, one CRLF is added back for each trimmed LF.
		 */
		if( System.getProperty( StringDecoder.decode( "" ), EMPTY_TEXT ).equals( StringDecoder.decode( "" )) ) {
			for( int h = arr.length - 1; h >= 0; h-- ) {
				if( arr[h] == '\n' ) {
					i--;
					j++;
				} else if( arr[h] == '\r' ) {
					i--;
				} else if( arr[h] == 0 ) {
					i--;
					k++;
				} else {
					break;
				}
			}
		}

		// at least 1 NUL byte trimmed
		if( k > 0 ) {
			arr = Arrays.copyOf( arr, i );

			// add back trailing \r\n for the trimmed line feeds
			if( j > 0 ) {
				byte[] arr2 = new byte[j * 2];
				for( int h = 0; h < arr2.length; ) {
					arr2[h++] = '\r';
					arr2[h++] = '\n';
				}
				return TGlob.addByteArray( arr, arr2 );
			}
		}

		return arr;
	}

	/**
	 * Creates a throwaway temp file only to learn the temp directory, deletes matching files older
	 * than AppConfig.SERVER_START_TIME, then removes the probe file. It runs on its own thread and
	 * logs any failure at level 40000.
	 */
	public static void cleanupTempFiles() {
		Runnable task = new Runnable() {
			@Override
			public void run() {
				try {
					File tempFile = File.createTempFile( StringDecoder.decode( "" ), null );
					FileNameFilter filter = new FileNameFilter();
					filter.setPattern( StringDecoder.decode( "" ) );
					filter.setPrefixMatch( true );
					File[] files = tempFile.getParentFile().listFiles( filter );
					for( int i = 0; i < files.length; i++ ) {
						// Files written since this server started may belong to live sessions, so
						// only older ones are removed.
						if( files[i].lastModified() < AppConfig.SERVER_START_TIME ) {
							files[i].delete();
						}
					}
					tempFile.delete();
				} catch( Exception ex ) {
					LoggingFW.log( 40000, EMPTY_LABEL, ex.getMessage() );
				}
			}
		};
		new Thread( task ).start();
	}

	/**
	 * Appends CRLF, encodes with the platform default charset and flushes at once, so each call
	 * reaches the peer immediately. A sessionId of zero or less, as used for lines to the remote
	 * server, suppresses the debug trace.
	 */
	private void sendLine( String line, OutputStream out, int sessionId ) throws IOException {
		if( sessionId > 0 && LoggingFW.isDebugEnabled( EMPTY_LABEL ) ) {
			LoggingFW.log( 10000, EMPTY_LABEL, StringDecoder.decode( "" )
					+ TGlob.padStringR( sessionId + "", 10, ' ' ) + StringDecoder.decode( "" ) + line );
		}
		out.write( ( line + "\r\n" ).getBytes() );
		out.flush();
	}

	/**
	 * Maps a session's last request type to one graph event; STATE_CONNECTED and any value without
	 * a branch record nothing.
	 */
	private void fireSmtpEvent( int requestType ) {
		if( requestType == STATE_DATA ) {
			com.velronia.xeams.graphs.ConnectionGraphs.getInstance().recordEvent( true, com.velronia.xeams.graphs.ConnectionGraphs.SmtpEvent.seEmail );
		}
		if( requestType == STATE_HELO ) {
			com.velronia.xeams.graphs.ConnectionGraphs.getInstance().recordEvent( true, com.velronia.xeams.graphs.ConnectionGraphs.SmtpEvent.seHelo );
		}
		if( requestType == STATE_AUTH ) {
			com.velronia.xeams.graphs.ConnectionGraphs.getInstance().recordEvent( true, com.velronia.xeams.graphs.ConnectionGraphs.SmtpEvent.seAuth );
		}
		if( requestType == STATE_MAIL ) {
			com.velronia.xeams.graphs.ConnectionGraphs.getInstance().recordEvent( true, com.velronia.xeams.graphs.ConnectionGraphs.SmtpEvent.seMailFrom );
		}
		if( requestType == STATE_RCPT ) {
			com.velronia.xeams.graphs.ConnectionGraphs.getInstance().recordEvent( true, com.velronia.xeams.graphs.ConnectionGraphs.SmtpEvent.seRcptTo );
		}
	}

	public static String buildReceivedLine( String fromHost ) {
		// MailDateFormat from javax.mail formats the date in the RFC 822 style used in mail
		// headers. The line ends with CRLF, so it can be placed directly in front of further
		// header lines.
		String date = new MailDateFormat().format( new Date( System.currentTimeMillis() ) );
		return StringDecoder.decode( "" ) + fromHost + StringDecoder.decode( "" ) + localHostName
				+ StringDecoder.decode( "" ) + AppVersionInfo.getInstance().getVersion()
				+ StringDecoder.decode( "" ) + date + "\r\n";
	}

	protected void queueRecipients( MailCheckRequest mm ) {
		// A single MailItem built from the request data is queued once per recipient, so all
		// recipients share that item.
		MailItem item = new MailItem( mm.getData() );
		for( int i = 0; i < mm.getRecipients().size(); i++ ) {
			MailSender.getInstance().queue( item, (String)mm.getRecipients().get( i ) );
		}
	}

	private boolean writeMessageToFile( MailCheckRequest mm, File file ) {
		// Returns false on an IOException so the caller can fall back to sending an in-memory
		// copy.
		try {
			OutputStream out = new FileOutputStream( file );
			mm.writeTo( out );
			out.close();
			return true;
		} catch( IOException ex ) {
			LoggingFW.log( 40000, this, StringDecoder.decode( "" ) + ex.getMessage() );
			return false;
		}
	}

	/**
	 * Runs the whole session on the calling thread and returns only when it ends. The outcome is
	 * reported through ConnectionTracker and fireSmtpEvent: the closing branch reports the last
	 * request type, an IOException reports 5 and any other exception reports 6.
	 */
	final void handleConnection() {
		
		// list to hold the recipients of the current message
		ArrayList<String> recipients = new ArrayList<String>( 20 );

		// The email address of the sender of the email
		String mailFrom = null;
		boolean authenticated = false;
		// Set while an AUTH exchange with the remote server is in progress
		boolean authPending = false;
		boolean reported = false;

		// Set to 1 before any I/O; the loop later moves it through other numbers as commands
		// arrive.
		sessionState = 1;
		try {
			// 300000 ms gives the client five minutes per read; a timeout raises an IOException,
			// which ends the session through the handler below.
			clientSocket.setSoTimeout( 300000 );
			clientInput = clientSocket.getInputStream();
			clientOutput = new DataOutputStream( new BufferedOutputStream( clientSocket.getOutputStream(), 1500 ) ) ;
		} catch( IOException ex ) {
			// Without client streams there is nothing to answer, so the session ends without
			// contacting the remote server.
			closeClientSocket();
			return;
		}

		Socket serverSocket;
		BufferedReader serverInput;
		BufferedOutputStream serverOutput;
		try {
			/*
			 * Create a socket connection to the remote SMTP server and relay its greeting
			 */
			serverSocket = new Socket( remoteAddress, remotePort );

			// The server side is read as lines through the platform default charset and written
			// through a 1500-byte buffer; writes to it go through sendLine, which flushes.
			serverInput = new BufferedReader( new InputStreamReader( serverSocket.getInputStream() ) );
			serverOutput = new BufferedOutputStream( serverSocket.getOutputStream(), 1500 );

			// The greeting is relayed with the signature rewrite and without a session id, so it
			// is not traced in the debug log.
			relayResponseLines( null, serverInput, clientOutput, -1, 0, true, null );

		} catch( IOException ex ) { 
			
			// Failed connecting to remote host
			try {
				// The client gets a reply containing the banner, and the listener is told that the
				// remote server could not be reached.
				clientOutput.writeBytes( StringDecoder.decode( "" ) + banner + StringDecoder.decode( "" ) );
				clientOutput.close();

				listener.rejectConnection( remoteAddress );
			} catch( IOException ex1 ) {
				return;
			} finally {
				closeClientSocket();
			}

			return;
		}

		// fromIP is the direct peer. Throttling, trust checks and outcome reporting all key on it,
		// even when a trusted relay later reports another origin.
		String fromIP = clientSocket.getInetAddress().getHostAddress();	// Address of the client that just connected
		StringBuffer scanBuffer = new StringBuffer( 255 );
		// reset() is called on the shared ConnectionTracker instance at the start of every
		// session.
		ConnectionTracker.getInstance().reset();
		boolean registerInHelper = true;
		// requestType holds the STATE_* value of the latest stage reached and is what gets
		// reported at the end.
		int requestType = 0;

		long sessionStart = System.currentTimeMillis();
		// 999999 stays as the logged size until a message has been relayed.
		int size = 999999;

		// sessionIdBase tags all debug lines of this connection; the second and later messages get
		// their own ids from the same counter.
		int sessionIdBase = SequenceCounter.getInstance().nextId( StringDecoder.decode( "" ) );
		if( LoggingFW.isDebugEnabled( EMPTY_LABEL ) ) {
			LoggingFW.log( 10000, EMPTY_LABEL, StringDecoder.decode( "" ) + TGlob.padStringR( sessionIdBase + "", 10, ' ' ) + StringDecoder.decode( "" ) + StringDecoder.decode( "" ) + fromIP );
		}

		int mailNum = 0;
		String filterResponse = null;

		// Set after the switch to TLS until the next HELO/EHLO
		boolean tlsStarted = false;

		com.velronia.xeams.graphs.ConnectionGraphs.getInstance().recordEvent( true, com.velronia.xeams.graphs.ConnectionGraphs.SmtpEvent.seConnected );
		try {
			// Loop until the client closes the connection
			while( true ) {

				String s0;

				// Read a line from the client
				if( ( s0 = readLineFromStream( clientInput, SmtpConstants.DEFAULT_CHARSET )) == null ) {
					break;
				}

				// scanBuffer carries CommandHandler answers, so it is cleared for each command.
				scanBuffer.setLength( 0 );

				LoggingFW.log( 10000, this, StringDecoder.decode( "" ) + s0 ); 
				if( LoggingFW.isDebugEnabled( EMPTY_LABEL ) ) {
					LoggingFW.log( 10000, EMPTY_LABEL, StringDecoder.decode( "" ) + TGlob.padStringR( sessionIdBase + "", 10, ' ' ) + StringDecoder.decode( "" ) + s0 ); 
				}

				/*
				 * Get the command string from the user
				 */
				StringTokenizer st = new StringTokenizer( s0 );
				// A blank or whitespace-only line is answered locally and never reaches the
				// server.
				if( !st.hasMoreTokens() ) {
					sendLine( StringDecoder.decode( "" ), clientOutput, sessionIdBase );
					continue;
				}

				// Get the command in upper case so that comparisons are easier
				String command = st.nextToken().toUpperCase();

				if( command.toLowerCase().startsWith( StringDecoder.decode( "" ) )) {

					// Recipient handling: the address is normalized by TempEmailAddressResolver
					// and, if it changed, substituted into the command line that will be
					// forwarded.
					TempEmailAddressResolver working = new TempEmailAddressResolver();

					String e = parseAddress( s0 );
					String resolvedAddr = working.normalizeRecipient( e );

					if( !e.equalsIgnoreCase( resolvedAddr ) ) {
						s0 = TGlob.replaceStr( s0, e, resolvedAddr );
					}

					// The checks run in order: sender guard for unauthenticated clients, per-IP
					// throttling for clients that are not trusted relays, then expiry of the
					// resolved address. Each rejection answers the client and skips the server,
					// and a throttle rejection also clears every recipient gathered so far.
					if( !authenticated && SmtpGuard.getInstance().checkSender( fromIP, mailFrom, resolvedAddr, true ) == 1 ) {
						sendLine( StringDecoder.decode( "" ) + resolvedAddr + StringDecoder.decode( "" ), clientOutput, sessionIdBase );
						continue;
					}

					if( !TrustedRelays.getInstance().isTrustedRelay( fromIP ) && ConnectionThrottle.getInstance().isThrottled( fromIP, resolvedAddr ) ) {
						recipients.clear();
						sendLine( StringDecoder.decode( "" ), clientOutput, sessionIdBase );
						continue;
					}

					if( working.isExpired() ) {
						sendLine( StringDecoder.decode( "" ), clientOutput, sessionIdBase );
						continue;
					}

					// The recipient is added before the server answers; relayResponseLines removes
					// it again if the reply does not accept it, because sessionState 4 tells it to
					// check.
					sessionState = 4;
					requestType = STATE_RCPT;
					recipients.add( resolvedAddr );
				}

				if( command.toLowerCase().startsWith( StringDecoder.decode( "" ) )) {
					// The exchange itself is forwarded below; authPending makes the code after the
					// relay inspect the server's reply.
					requestType = STATE_AUTH;
					authPending = true;
				}

				if( command.toLowerCase().startsWith( StringDecoder.decode( "" ) )) {
					// Continue over the secure streams once the switch to TLS succeeded
					TlsStreams tls = startTls( clientOutput, sessionIdBase );
					if( tls != null ) {
						clientOutput = new DataOutputStream( new BufferedOutputStream( tls.output, 1500 ) );
						clientInput = tls.input;
						tlsStarted = true;
						continue;
					}
				}

				if( command.toLowerCase().equals( StringDecoder.decode( "" ) )) {
					// Clears the local recipients, then falls through so the command is also
					// forwarded to the server.
					sessionState = 5;
					recipients.clear();
				}

				// This branch tests the whole lower-cased line rather than the command word.
				if( s0.toLowerCase().startsWith( StringDecoder.decode( "" ) )) {

					sessionState = 3;

					// CommandHandler may answer the line itself through scanBuffer, in which case
					// the server never sees it.
					if( CommandHandler.handleCommand( s0, scanBuffer )) {
						requestType = STATE_DATA;
						sendLine( scanBuffer.toString(), clientOutput, sessionIdBase );
						continue;
					}

					// Without SynaMan, a declared size above getMaxEmailSize() is refused before
					// the server sees it. For example, 30000000 against a limit of 10000000 is
					// rejected, while a missing or unparsable value becomes -1 and passes.
					if( !AppConfig.getInstance().isSynaManEnabled() ) {
						// Reject messages announced larger than the configured limit
						String tmp = RegexUtil.extractGroup( s0, StringDecoder.decode( "" ), 1, 2 );
						long sz;

						try {
							sz = Long.parseLong( tmp );
						} catch( NumberFormatException ex ) {
							sz = -1L;
						}

						int maxEmailSize = AppConfig.getInstance().getMaxEmailSize();
						if( sz > 0L && sz > maxEmailSize ) {
							String s1 = AppConfig.getInstance().getSynaManPlug();

							LoggingFW.log( 40000, StringDecoder.decode( "" ), StringDecoder.decode( "" ) + TGlob.formatFileSize( sz ) + StringDecoder.decode( "" ) + s0 );

							sendLine( StringDecoder.decode( "" ) + s1, clientOutput, sessionIdBase );
							continue;
						}
					} else { // trim the command
						// With SynaMan, the line is cut at the end of the first regex match,
						// dropping whatever follows before it is forwarded.
						List<RegexMatch> rm = new ArrayList<RegexMatch>();

						int n = RegexUtil.findAll( s0, StringDecoder.decode( "" ), rm );
						if( n > 0 ) {
							s0 = s0.substring( 0, rm.get( 0 ).getEnd() );
						}
					}

					requestType = STATE_MAIL;
					// The sender is parsed from the possibly shortened line, and the command then
					// falls through to be forwarded.
					mailFrom = parseAddress( s0 );
				}

				if( command.equals( "" ) ) {

					// Closing branch: tells the server, answers the client with the banner, closes
					// both sockets and reports the outcome once before leaving the loop.
					sessionState = 7;

					sendLine( "", serverOutput, -1 );
					// Closing a socket's output stream closes the socket as well, per
					// java.net.Socket, so the serverSocket.close() below only tidies up.
					serverOutput.close();

					sendLine( StringDecoder.decode( "" ) + banner + StringDecoder.decode( "" ), clientOutput, sessionIdBase );

					closeClientSocket();
					
					try{
						LoggingFW.log( 10000, this, StringDecoder.decode( "" ) );
						serverSocket.close();
					} catch( Exception ex ) {
						// Don't care about this
					}
					if( !reported && registerInHelper ) {
						ConnectionTracker.getInstance().recordOutcome( requestType, fromIP );
						fireSmtpEvent( requestType );
						reported = true;
					}

					break;
				}

				// The two words excluded here are handled as HELO/EHLO at the end of the loop;
				// every other command is either answered in this block or forwarded.
				if( !command.equals( StringDecoder.decode( "" ) ) && !command.equals( StringDecoder.decode( "" ) ) ) {

					// CommandHandler can answer a command word directly, which counts it as
					// STATE_DATA.
					if( CommandHandler.handleCommandWord( command, scanBuffer ) ) {
						requestType = STATE_DATA;
						sendLine( scanBuffer.toString(), clientOutput, sessionIdBase );
						continue;
					}

					// --------------------------------------------------> DATA Command
					if( command.equals( StringDecoder.decode( "" ) ) ) {

						// mailNum counts DATA commands on this connection.
						mailNum++;

						int sessionId = sessionIdBase; 
						if( mailNum > 1 ) {
							sessionId = SequenceCounter.getInstance().nextId( StringDecoder.decode( "" ) );  
						}
						final int noopSessionId = sessionId;

						// sessionState 6 during DATA keeps relayResponseLines from validating
						// recipients again on the final reply.
						sessionState = 6;

						// DATA without any accepted recipient is answered locally.
						if( recipients.size() == 0 ) {
							sendLine( StringDecoder.decode( "" ), clientOutput, sessionIdBase );
							continue;
						}

						// A blocked sender is refused only on a connection without TLS; the
						// attempt is logged with the recipient list.
						if( SenderPolicy.getInstance().isBlocked( MailMessageFactory.parseSender( mailFrom ) ) && !tlsActive ) {
							sendLine( StringDecoder.decode( "" ), clientOutput, sessionIdBase );
							LoggingFW.log( 10000, EMPTY_LABEL, StringDecoder.decode( "" ) + mailFrom + StringDecoder.decode( "" ) + TGlob.listToCSV( recipients ) ); 
							continue;
						}

						requestType = STATE_DATA;

						// The proxy itself sends the go-ahead for DATA from a fixed string. The
						// server gets the DATA command only later, after the message has been read
						// and offered to the scanner.
						String lastResponse = StringDecoder.decode( "" );
						clientOutput.writeBytes( lastResponse );
						clientOutput.writeBytes( "\r\n" );
						clientOutput.flush();

						if( lastResponse.length() > 3 ) {
							if( lastResponse.charAt( 0 ) == '4' ) {
								continue;
							}
							if( lastResponse.charAt( 0 ) == '5' ) {
								continue;
							}
						}

						// Progress marker read by the keep-alive task
						final StringBuffer lastServerResponse = new StringBuffer( 10 );
						final long noopStarted = System.currentTimeMillis();

						/*
						 * Keeps the connection to the remote server alive while the client sends the message data
						 */
						Task noopTask = new Task() {
							@Override
							public void execute( Object argument ) {

								int stage = -1;
								boolean processed = false;
								try {
									int loopCount = 0;
									while( true ) {

										// Give up after 1000 rounds
										if( ++loopCount > 1000 ) {
											LoggingFW.log( 10000, this, StringDecoder.decode( "" ) );
											return;
										}

										// Wait configurable seconds
										Thread.sleep( AppConfig.getInstance().getProxyNoopInterval() * 1000 );

										if( serverSocket.isClosed() ) {
											LoggingFW.log( 10000, this, StringDecoder.decode( "" ) );
											return;
										}

										if( lastServerResponse.length() == 0 ) {
											stage = 0;
											processed = false;

											sendLine( "", serverOutput, -1 );

											// A null reply means the server closed its side; the
											// IOException thrown here is logged as a failure,
											// since processed is false.
											String rawResponse = serverInput.readLine();
											if( rawResponse == null ) {
												LoggingFW.log( 10000, this, StringDecoder.decode( "" ) ); 
												throw new IOException( StringDecoder.decode( "" )); 
											}

											LoggingFW.log( 10000, this, StringDecoder.decode( "" ) + rawResponse ); 
											
											continue;
										} else if( lastServerResponse.length() == 2 ) {
											stage = 2;
											processed = false;

											sendLine( "", serverOutput, -1 );

											String rawResponse = serverInput.readLine();
											if( rawResponse == null ) {
												throw new IOException( StringDecoder.decode( "" )); 
											}
											LoggingFW.log( 10000, this, StringDecoder.decode( "" ) + rawResponse ); 
											// From here an I/O error is logged quietly, because
											// the server had already answered this round.
											processed = true;

											sendLine( StringDecoder.decode( "" ), clientOutput, -1 );

											continue;
										} else if( lastServerResponse.length() == 4 ) {
											stage = 4;
											processed = true;
											sendLine( StringDecoder.decode( "" ), clientOutput, -1 );
											continue;
										} else {
											LoggingFW.log( 10000, this, StringDecoder.decode( "" ) ); 
											return;
										}
									}
								}

								catch( InterruptedException ex ) {
									LoggingFW.log( 10000, this, StringDecoder.decode( "" ) ); 
									return;
								} catch( IOException ex ) {
									// processed tells whether the failing round had already
									// finished its exchange with the server; only unfinished
									// rounds are logged at level 20000 with elapsed time, stage
									// and the message's session id.
									if( processed ) {
										LoggingFW.log( 10000, this, StringDecoder.decode( "" ) ); 
									} else {
										LoggingFW.log( 20000, this, StringDecoder.decode( "" ) + ( System.currentTimeMillis() - noopStarted ) + StringDecoder.decode( "" ) + stage + StringDecoder.decode( "" ) + noopSessionId + StringDecoder.decode( "" ) + ex.getMessage() ); 
									}
									return;
								}
							}
						};

						// The keep-alive task is handed to a pooled thread with the same setTask,
						// setArgument and interrupt sequence used in startSession.
						ThreadPool tp = ThreadPool.getInstance();
						if( tp == null ) {
							LoggingFW.log( 40000, this, StringDecoder.decode( "" ) ); 
						}
						PooledThread pt = (PooledThread)tp.acquire();
						if( pt == null ) {
							LoggingFW.log( 40000, this, StringDecoder.decode( "" ) ); 
						}

						pt.setTask( noopTask );
						pt.setArgument( (Object)null );

						pt.interrupt();

						// Read all data from the client until the end of the message data
						byte[] data = MailCheckRequest.prepareData( readMessageData( clientInput, fromIP, mailFrom, recipients ) );

						if( data == null || data.length == 0 ) {
							// An empty message aborts the whole session through the IOException
							// handler.
							throw new IOException( StringDecoder.decode( "" ) );
						}

						if( LoggingFW.isDebugEnabled( EMPTY_LABEL ) ) {
							new File( StringDecoder.decode( "" ) ).mkdirs();
							TGlob.saveBytesToFile( new File( StringDecoder.decode( "" ) ), data );
						}

						MailStatistics.getInstance().resetCounters();

						MailCheckRequest mm = new MailCheckRequest( data );
						// The unmodified text is saved before the trace and header lines are added
						// below.
						mm.setOriginalMessage( mm.getRawMessage() );
						String rawMail = mm.getRawMessage();

						// noSender decides whether buildTraceHeader may add its header for
						// messages without a sender.
						boolean noSender = mailFrom == null || mailFrom.trim().length() == 0;
						String relayAddress = null;
						try {
							boolean b = System.getProperty( StringDecoder.decode( "" ), StringDecoder.decode( "" )).equals( StringDecoder.decode( "" ));

							// relayAddress names the remote server, with the port number appended
							// when it is not 25.
							if( !authenticated && b ) {
								relayAddress = remoteAddress.getHostAddress();
								if( remotePort != 25 ) {
									relayAddress = relayAddress + "" + remotePort;
								}
							}
						} catch( Throwable t ) {
							LoggingFW.log( 40000, this, StringDecoder.decode( "" ) + t.getMessage() );
						}
						String originatingIp = fromIP;

						// A trusted relay may report the address of the original client
						try {
							String clientAddress;
							// For a trusted relay that embeds the original client address, that
							// address becomes the message's sender host, and the sender is taken
							// from the first value of a message header. A header parse failure
							// keeps the envelope sender.
							if( TrustedRelays.getInstance().isTrustedRelay( fromIP )
									&& ( clientAddress = TrustedRelays.getInstance().extractClientAddress( rawMail ) ) != null ) {
								originatingIp = clientAddress;
								try {
									InternetHeaders h = new InternetHeaders( TGlob.strToInputStream( rawMail ) );
									String[] a = h.getHeader( "" );
									if( a != null && a.length >= 1 ) {
										mailFrom = a[0];
									}
								} catch( MessagingException ex ) {
								}
							}
						} catch( InvalidInputException ex ) {
							LoggingFW.log( 10000, this, StringDecoder.decode( "" ) + ex.getMessage(), ex ); 
						}

						// Both host arguments are the direct peer's address; originatingIp is
						// reported separately, through setSenderHost and the extra first line
						// below.
						String seed = buildTraceHeader( recipients, clientSocket.getInetAddress().getHostAddress(),
								clientSocket.getInetAddress().getHostAddress(), mailFrom, relayAddress, authenticated, noSender, true, lastCommand ) + rawMail;

						// Final raw text, from the top: an optional line with the direct peer's
						// address, a line with the connection's session id, the trace header, then
						// the original message.
						String message = StringDecoder.decode( "" ) + sessionIdBase + "\r\n" + seed;
						if( !originatingIp.equals( fromIP ) ) {
							message = StringDecoder.decode( "" ) + fromIP + "\r\n" + message; 
						}

						mm.setRawMessage( message );

						// First growth of the progress marker: the message is built and about to
						// be offered to the scanner.
						lastServerResponse.append( StringDecoder.decode( "" ) );

						mm.setType( (byte) 1 );
						mm.setRecipients( recipients );
						mm.setReceived( true );
						mm.setSenderHost( originatingIp );
						mm.setAuthenticated( authenticated );
						mm.setSender( mailFrom );
						mm.setSessionId( sessionId );
						mm.setLastCommand( lastCommand );
						mm.setTlsActive( tlsActive );

						// Reset for each message, so a previous scanner answer is not reused.
						filterResponse = null;
						StringBuffer filtermsg = new StringBuffer( 64 );
						// True means the scanner, or the asynchronous path, took the message; the
						// server then gets a fixed payload instead of the message.
						boolean handled = forwardMessage( mm, filtermsg );

						if( LoggingFW.isDebugEnabled( EMPTY_LABEL ) ) {
							TGlob.saveBytesToFile( new File( StringDecoder.decode( "" ) ), mm.getData() );
						}

						lastServerResponse.append( StringDecoder.decode( "" ) ); 

						byte[] payload = null;
						File fl = null;
						if( handled ) {
							payload = StringDecoder.decode( "" ).getBytes();
							if( filtermsg.length() > 0 ) {
								filterResponse = filtermsg.toString();
							}
						} else {
							LoggingFW.log( 10000, this, StringDecoder.decode( "" ) + s0 );

							// Pass the DATA command on to the remote server
							sendLine( s0, serverOutput, -1 );

							String tmpResp = serverInput.readLine();

							if( tmpResp == null ) {
								throw new EOFException();
							}

							LoggingFW.log( 10000, this, StringDecoder.decode( "" ) + tmpResp );

							// 4XX is a temp error ... 5xx is a permanent error
							if( tmpResp.length() > 3 && ( tmpResp.charAt( 0 ) == '4' || tmpResp.charAt( 0 ) == '5' ) ) {
								LoggingFW.log( 30000, this, StringDecoder.decode( "" ) + sessionIdBase + StringDecoder.decode( "" ) + tmpResp ); 
								continue;
							}

							// With the header block added, the message goes to a temp file so it
							// can be streamed. If the file cannot be written, the data is kept in
							// memory and followed by CRLF.CRLF, the SMTP end-of-data marker.
							writeHeaders( mm, false );

							fl = File.createTempFile( StringDecoder.decode( "" ), null ); 
							if( !writeMessageToFile( mm, fl ) ) {
								int length = mm.getData().length;
								payload = new byte[length + 5];
								System.arraycopy( mm.getData(), 0, payload, 0, length );

								// append CRLF.CRLF
								payload[length] = '\r';
								payload[length + 1] = '\n';
								payload[length + 2] = '.';
								payload[length + 3] = '\r';
								payload[length + 4] = '\n';

								fl.delete();
								fl = null;
							}

							logMessageDetails( fromIP, mm, joinAddresses( recipients ), mailFrom, sessionIdBase );
						}

						// Last growth of the marker; the keep-alive task is then interrupted and
						// detached before the main thread writes the message to the server.
						lastServerResponse.append( StringDecoder.decode( "" ) ); 
						pt.interrupt();
						pt.setTask( null );

						if( fl != null ) {
							// The temp file is streamed to the server and then deleted.
							TGlob.writeFileToOutputStream( fl, serverOutput );
							fl.delete();
						} else {
							serverOutput.write( payload );
						}

						// Force stream to send all its buffered data
						serverOutput.flush();

						LoggingFW.log( 10000, this, StringDecoder.decode( "" ) + filterResponse );

						// The server's final reply goes to the client, with filterResponse sent in
						// its place when the scanner supplied one.
						relayResponseLines( filterResponse, serverInput, clientOutput, sessionIdBase, 0, false, recipients );
						size = mm.getSize();
						// Cleared so the next transaction on this connection starts with no
						// recipients; mailFrom keeps its value until the next sender command.
						recipients.clear();
						continue;
					}

					// This command word is answered locally and not forwarded; sessionState 8 is
					// only recorded.
					if( command.equals( StringDecoder.decode( "" ) ) ) {
						sendLine( StringDecoder.decode( "" ), clientOutput, sessionIdBase );
						sessionState = 8;
						continue;
					}

					// Pass any other command on to the remote server
					sendLine( s0, serverOutput, -1 );

					// archive keeps the list as it was before the relay, so the number of
					// recipients dropped by the reply can be counted.
					List<String> archive = new ArrayList<String>();
					archive.addAll( recipients );

					// Read remote MTA response
					lastReplyLine = null;
					relayResponseLines( null, serverInput, clientOutput, sessionIdBase, 0, false, recipients );

					// The session counts as authenticated once the remote server accepts the credentials
					if( authPending ) {
						// In SMTP AUTH, 235 accepts the credentials and 334 asks for another round
						// of the exchange; any other reply ends the pending state without
						// authenticating.
						String reply = lastReplyLine == null ? "" : lastReplyLine.trim();
						if( reply.startsWith( "235" ) ) {
							authenticated = true;
							authPending = false;
						} else if( !reply.startsWith( "334" ) ) {
							authPending = false;
						}
					}

					// Count the recipients rejected by the remote server
					if( !TrustedRelays.getInstance().isTrustedRelay( fromIP ) && !authenticated && archive.size() > recipients.size() ) {
						ConnectionThrottle.getInstance().recordRejected( fromIP, archive.size() - recipients.size() );
						continue;
					}
					continue;
				}

				// HELO or EHLO
				sessionState = 2;

				// The first HELO/EHLO after STARTTLS is answered from the reply cached before the
				// switch; the server connection never switched, so it is not asked again.
				if( tlsStarted ) {
					// Answer with the response received before the switch to TLS
					tlsStarted = false;

					if( responseBuffer != null && responseBuffer.length() > 0 ) {
						sendLine( responseBuffer.toString().trim(), clientOutput, sessionIdBase );
						continue;
					}
				}

				// heloMode is 1 for one of the two words and 2 otherwise; only mode 2 caches the
				// reply and may insert the TLS line.
				int heloMode = command.equals( StringDecoder.decode( "" ) ) ? 1 : 2;

				lastCommand = s0;
				requestType = STATE_HELO;

				// Send local host identification
				sendLine( command + " " + banner, serverOutput, -1 );

				// Read remote MTA response
				relayResponseLines( null, serverInput, clientOutput, sessionIdBase, heloMode, false, null );

			} // while loop ended

		} catch( IOException ex ) {
			// Reached on a client hang-up, a timeout or a server disconnect; it closes both sides
			// and reports outcome 5.
			try {
				serverSocket.close();
			} catch( IOException ex1 ) {
			}

			closeClientSocket();
			if( !reported && registerInHelper ) {
				ConnectionTracker.getInstance().recordOutcome( 5, fromIP );
				fireSmtpEvent( requestType );
			}

			if( LoggingFW.isDebugEnabled( EMPTY_LABEL ) ) {
				LoggingFW.log( 10000, EMPTY_LABEL, StringDecoder.decode( "" ) + TGlob.padStringR( sessionIdBase + "", 10, ' ' ) + StringDecoder.decode( "" ) + StringDecoder.decode( "" ) + ( System.currentTimeMillis() - sessionStart ) + "" + size + StringDecoder.decode( "" ) + ex.getMessage() ); 
			}

			return;

		} catch( Exception e ) {
			// Any other exception reports outcome 6 and is logged with its stack trace at level
			// 40000.
			try {
				serverSocket.close();
			} catch( IOException ex ) {
			}
			closeClientSocket();

			if( !reported && registerInHelper ) {
				ConnectionTracker.getInstance().recordOutcome( 6, fromIP );
				fireSmtpEvent( requestType );
			}
			LoggingFW.log( 40000, this, e.getMessage(), e );

			if( LoggingFW.isDebugEnabled( EMPTY_LABEL ) ) {
				LoggingFW.log( 10000, EMPTY_LABEL, StringDecoder.decode( "" ) + TGlob.padStringR( sessionIdBase + "", 10, ' ' ) + StringDecoder.decode( "" ) + StringDecoder.decode( "" ) + ( System.currentTimeMillis() - sessionStart ) + "" + size + StringDecoder.decode( "" ) + e.getMessage() ); 
			}

			return;
		}

		// Reached only after the loop breaks; reported is already true when the closing branch
		// ran.
		if( !reported && registerInHelper ) {
			ConnectionTracker.getInstance().recordOutcome( requestType, fromIP );
			fireSmtpEvent( requestType );
		}

		if( LoggingFW.isDebugEnabled( EMPTY_LABEL ) ) {
			LoggingFW.log( 10000, EMPTY_LABEL, StringDecoder.decode( "" ) + TGlob.padStringR( sessionIdBase + "", 10, ' ' ) + StringDecoder.decode( "" ) + StringDecoder.decode( "" ) + ( System.currentTimeMillis() - sessionStart ) + "" + size + "" );
		}

	}

	private static String joinAddresses( List<String> recipients ) {
		// A null or empty list gives an empty string; otherwise entries are joined with a fixed
		// separator.
		StringBuffer sb = new StringBuffer( 255 );
		for( int i = 0; recipients != null && i < recipients.size(); i++ ) {
			if( i == 0 ) {
				sb.append( recipients.get( i ).toString() );
			} else {
				sb.append( StringDecoder.decode( "" ) ).append( recipients.get( i ).toString() ); 
			}
		}

		return sb.toString();
	}

	/**
	 * Returns 2 if STARTTLS is refused, 1 if it is offered and 0 if it is not available.
	 */
	private int getTlsMode() {
		// STARTTLS is offered only when AppConfig enables both the proxy STARTTLS option and the
		// secure-port check.
		if( secureSocket ) {
			return 2;
		}
		if( AppConfig.getInstance().isStartTLS4ProxyEnabled() && AppConfig.getInstance().isTomcatStartedOnSecurePort() ) {
			return 1;
		}
		return 0;
	}

	/**
	 * Runs the session on a new thread rather than the pool. The decrement comes after the catch,
	 * so the counter is lowered whether handleConnection returns or throws an Exception.
	 */
	public void runInBackground() {
		Runnable r = new Runnable() {
			@Override
			public void run() {
				synchronized( lock ) {
					activeSessions++;
				}
				try {
					handleConnection();
				} catch( Exception ex ) {
					LoggingFW.log( 40000, this, ex.getMessage(), ex );
				}
				synchronized( lock ) {
					activeSessions--;
				}

			}
		};
		new Thread( r ).start();
	}

	public static String buildTraceHeader( List<String> recipients, String clientHost, String clientAddress, String sender,
			String relayAddress, boolean authenticated, boolean noSender, boolean async, String heloLine ) {
		// Builds the CRLF-terminated header lines that handleConnection puts in front of the
		// received message. In order, they are the Received line, sender, client address, an
		// optional reverse-lookup host line, the greeting line and the recipient list, followed by
		// optional relay and async lines, a date and an optional header for messages without a
		// sender.
		String date = new MailDateFormat().format( new Date( System.currentTimeMillis() ) );
		String ndrHeader = "";
		if( AppConfig.getInstance().isAppendNdrHeader() && noSender ) {
			ndrHeader = StringDecoder.decode( "" );
		}

		String relayLine;
		if( relayAddress != null && relayAddress.length() > 0 ) {
			relayLine = StringDecoder.decode( "" ) + relayAddress + "\r\n";
		} else {
			relayLine = "";
		}
		// With async true, the relay line is kept only when the proxy runs asynchronously.
		if( async && !AppConfig.getInstance().isSmtpProxyIsAsync() ) {
			relayLine = "";
		}

		// Recipient resolution needs the property check and a server type other than 1. An
		// optional second property, parsed as milliseconds, keeps it on only while that time lies
		// in the future; an unparsable value leaves it as it was.
		boolean resolveAliases = System.getProperty( "", StringDecoder.decode( "" ) ).equals( StringDecoder.decode( "" ) )
				&& AppConfig.getInstance().getServerType() != 1;
		if( System.getProperty( "" ) != null && resolveAliases ) {
			try {
				resolveAliases = Long.parseLong( System.getProperty( "" ) ) > System.currentTimeMillis();
			} catch( NumberFormatException ex ) {
			}
		}
		// Lists with more than one recipient are never resolved, so resolveRecipients only ever
		// sees a single address from here.
		if( recipients != null && recipients.size() > 1 ) {
			resolveAliases = false;
		}

		String recipientList;
		if( resolveAliases ) {
			String joined = joinAddresses( recipients );
			StringBuffer buffer = new StringBuffer();
			// When a recipient was replaced, the header shows the resolved list followed by the
			// original list on a second line.
			if( resolveRecipients( recipients, buffer ) ) {
				recipientList = buffer.toString() + "\r\n" + "" + StringDecoder.decode( "" ) + joined;
			} else {
				recipientList = joined;
			}
		} else {
			recipientList = joinAddresses( recipients );
		}

		String asyncLine = async ? StringDecoder.decode( "" ) : "";

		// A null lookup result leaves the host line with an empty name; mergeLines joins a
		// multi-line result into one line.
		String hostName = NameLookup.reverseLookup( clientAddress );
		String resolvedName;
		if( hostName == null ) {
			resolvedName = "";
		} else {
			resolvedName = TGlob.mergeLines( hostName.trim(), " " );
		}
		String hostLine = StringDecoder.decode( "" ) + resolvedName + "\r\n";
		if( System.getProperty( "", "" ).equalsIgnoreCase( StringDecoder.decode( "" ) ) ) {
			hostLine = "";
		}

		return buildReceivedLine( clientHost ) + "" + StringDecoder.decode( "" ) + sender + "\r\n"
				+ "" + StringDecoder.decode( "" ) + clientAddress + "\r\n" + hostLine
				+ "" + StringDecoder.decode( "" ) + heloLine + "\r\n"
				+ "" + StringDecoder.decode( "" ) + recipientList + "\r\n"
				+ relayLine + asyncLine + "" + StringDecoder.decode( "" ) + date + "\r\n" + ndrHeader;
	}

	/**
	 * clientSocket is set to null even when close fails, so nothing may use the field after this
	 * call.
	 */
	private void closeClientSocket() {
		try {
			clientSocket.close();
		} catch( IOException ex ) {
			return;
		} finally {
			clientSocket = null;
		}
	}

	/**
	 * Reads a line terminated by LF; CR characters are dropped.
	 */
	public static String readLineFromStream( InputStream in, String charset ) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		boolean sawCr = false;
		while( true ) {
			int read = in.read();
			if( read == -1 ) {
				throw new IOException( StringDecoder.decode( "" ) );
			}
			if( read == '\r' ) {
				sawCr = true;
				continue;
			}
			if( read == '\n' ) {
				if( !sawCr ) {
					LoggingFW.log( 10000, EMPTY_LABEL, StringDecoder.decode( "" ) );
				}
				return out.toString( charset );
			}
			out.write( read );
		}
	}

	private boolean isExtensionFilterEnabled() {
		return System.getProperty( StringDecoder.decode( "" ), "" ).equals( StringDecoder.decode( "" ) );
	}

	private void logMessageDetails( String fromIP, MailCheckRequest mm, String recipients, String sender, int sessionId ) {
		// Writes only when debug logging is on, reading one header from the raw message through
		// SmtpFormatter.
		if( LoggingFW.isDebugEnabled( EMPTY_LABEL ) ) {
			String header = "";
			String raw = mm.getRawMessage();
			if( raw != null ) {
				header = SmtpFormatter.getHeaderValue( "", raw );
			}
			LoggingFW.log( 10000, EMPTY_LABEL, StringDecoder.decode( "" ) + TGlob.padStringR( sessionId + "", 10, ' ' )
					+ StringDecoder.decode( "" ) + fromIP + StringDecoder.decode( "" ) + recipients
					+ StringDecoder.decode( "" ) + sender + "" + mm.getData().length + "" + header );
		}
	}

	/**
	 * Reads the message data from the client into a temporary file until the end-of-data marker is found.
	 */
	public static byte[] readDataToTempFile( InputStream in, String senderHost, String sender, List<String> recipients ) throws IOException {
		// Copies the body byte by byte to a temp file, turning bare LF into CRLF, undoing dot
		// stuffing and stopping at CRLF.CRLF, which is not written. Bytes that might belong to the
		// marker are held in buffer until the next byte shows what they are. The finished file is
		// passed through MessageFileHandler and filterMessageBytes, and the finally block deletes
		// the temp file unless debug logging is on.
		File file = File.createTempFile( StringDecoder.decode( "" ), null );
		OutputStream out = new BufferedOutputStream( new FileOutputStream( file ) );
		boolean closed = false;
		long count = 0L;
		InputStream input = new BufferedInputStream( in );
		boolean appendCrlf = System.getProperty( "", StringDecoder.decode( "" ) ).equals( StringDecoder.decode( "" ) );
		if( LoggingFW.isDebugEnabled( EMPTY_LABEL ) ) {
			LoggingFW.log( 10000, EMPTY_LABEL, StringDecoder.decode( "" ) + file.getAbsolutePath() );
		}
		StringBuffer buffer = new StringBuffer();
		// Without SynaMan, the size limit is checked on every byte.
		boolean limitSize = !AppConfig.getInstance().isSynaManEnabled();
		int lastByte = 0;

		// Tracks CR, LF and leading dots to find the end-of-data marker and to undo dot stuffing
		int state = 0;
		boolean started = false;
		try {
			while( true ) {
				int read = input.read();
				if( read == -1 ) {
					out.close();
					throw new IOException( StringDecoder.decode( "" ) + count + StringDecoder.decode( "" ) );
				}

				// Skip leading white space
				if( !started ) {
					// Leading CR, LF, space and tab before the first content byte are dropped and
					// not counted.
					if( read == '\r' || read == '\n' || read == ' ' ) {
						continue;
					}
					if( read == '\t' ) {
						continue;
					}
				}
				started = true;
				count++;

				// count includes only bytes after that. Reaching the limit closes the file and
				// returns a short text containing the file length instead of the message.
				if( limitSize && count >= AppConfig.getInstance().getMaxEmailSize() ) {
					String s = StringDecoder.decode( "" ) + file.length() + StringDecoder.decode( "" );
					out.close();
					return s.getBytes();
				}

				// A CR after a CR writes the earlier one and waits again in state 1; a CR at a
				// line start first writes the buffered CRLF, which turned out not to start the
				// marker.
				if( read == '\r' ) {
					if( state == 0 ) {
						buffer.append( '\r' );
						state = 1;
						continue;
					}
					if( state == 1 ) {
						if( buffer.length() > 0 ) {
							byte[] bytes = buffer.toString().getBytes();
							lastByte = bytes[buffer.length() - 1];
							out.write( bytes );
							buffer.setLength( 0 );
						}
						continue;
					}
					if( state == 2 ) {
						if( buffer.length() > 0 ) {
							byte[] bytes = buffer.toString().getBytes();
							lastByte = bytes[buffer.length() - 1];
							out.write( bytes );
							buffer.setLength( 0 );
						}
						buffer.append( '\r' );
						state = 1;
						continue;
					}
					if( state == 3 ) {
						buffer.append( '\r' );
						state = 4;
						continue;
					}
					// The CR of a '..' line: the two characters before it are dropped and one CR
					// is put back, so '\r\n..\r' is written as '\r\n.\r'.
					buffer.append( '\r' );
					if( state == 6 && buffer.length() > 2 ) {
						buffer.setLength( buffer.length() - 2 );
						buffer.append( '\r' );
						state = 7;
					}
					if( buffer.length() > 0 ) {
						byte[] bytes = buffer.toString().getBytes();
						lastByte = bytes[buffer.length() - 1];
						out.write( bytes );
					}
					if( state != 7 ) {
						state = 0;
					}
					if( state == 7 ) {
						state = 1;
					}
					buffer.setLength( 0 );
					continue;
				}

				if( read != '\n' ) {
					// A dot at a line start may begin the end marker or a stuffed dot, so it stays
					// buffered; a third dot after '..' is written with one dot removed.
					if( read == '.' ) {
						buffer.append( '.' );
						if( state == 2 ) {
							state = 3;
							continue;
						}
						if( state == 3 ) {
							state = 6;
							continue;
						}
						if( state == 6 && buffer.length() > 1 ) {
							buffer.setLength( buffer.length() - 1 );
						}
						state = 0;
						if( buffer.length() > 0 ) {
							byte[] bytes = buffer.toString().getBytes();
							lastByte = bytes[buffer.length() - 1];
							out.write( bytes );
						}
						buffer.setLength( 0 );
						continue;
					}
					// Any other byte ends the pending sequence: the buffer is written first, then
					// the byte itself.
					if( buffer.length() > 0 ) {
						if( buffer.length() >= 2 && buffer.toString().endsWith( "" ) ) {
							buffer.setLength( buffer.length() - 1 );
						}
						out.write( buffer.toString().getBytes() );
					}
					buffer.setLength( 0 );
					state = 0;
					lastByte = read;
					out.write( read );
					continue;
				}

				// read is a line feed
				int previousState;
				// A bare LF inside a line is written as CRLF.
				if( state == 0 ) {
					previousState = state;
					buffer.append( '\r' ).append( '\n' );
				} else if( state == 7 ) {
					previousState = 0;
					state = previousState;
					buffer.append( '\n' );
				} else {
					buffer.append( '\n' );
					previousState = state;
				}
				// After CRLF the pair stays buffered in state 2, because it may be the start of
				// the end marker.
				if( previousState == 1 ) {
					state = 2;
					continue;
				}
				// For 'Hi\r\n.\r\n': 'H' and 'i' are written, the CR gives state 1, the LF state
				// 2, the dot 3, the CR 4, and this LF ends the data. The buffered '\r\n.\r\n' is
				// never written, so the file holds 'Hi'; lastByte is 'i', not 13, so no LF is
				// added.
				if( state == 4 ) {
					// End of data reached
					if( lastByte == 13 ) {
						out.write( '\n' );
					}
					// appendCrlf adds a line break after the content when its property has the
					// expected value.
					if( appendCrlf ) {
						out.write( "\r\n".getBytes() );
					}
					out.close();
					closed = true;
					// MessageFileHandler may return a different file; that file is read, and it is
					// the one deleted in the finally block.
					file = MessageFileHandler.getInstance().process( file, senderHost, sender, recipients );
					byte[] bytes = TGlob.readFileToBytes( file );
					byte[] result = filterMessageBytes( bytes );
					if( LoggingFW.isDebugEnabled( EMPTY_LABEL ) ) {
						LoggingFW.log( 10000, EMPTY_LABEL, StringDecoder.decode( "" ) + file.getAbsolutePath()
								+ StringDecoder.decode( "" ) + result.length );
					}
					return result;
				}
				state = 0;
				if( buffer.length() > 0 ) {
					byte[] bytes = buffer.toString().getBytes();
					lastByte = bytes[buffer.length() - 1];
					out.write( bytes );
				}
				buffer.setLength( 0 );
			}
		} finally {
			try {
				if( !closed ) {
					out.close();
				}
			} catch( IOException ex ) {
			}
			// In debug mode the file is kept for inspection; a failed delete is reported on
			// standard output.
			if( !LoggingFW.isDebugEnabled( EMPTY_LABEL ) && !file.delete() ) {
				System.out.println( StringDecoder.decode( "" ) + file.getAbsolutePath() );
			}
		}
	}

	public static void resetActiveSessions() {
		// Sets the counter without taking lock.
		activeSessions = 0;
	}

	/**
	 * Switches the client connection to TLS. Returns null when the switch is not made.
	 */
	private TlsStreams startTls( OutputStream out, int sessionId ) throws IOException {
		// Modes 0 and 2 each send their own refusal and return null, so the caller goes on with
		// the plain streams.
		int mode;
		if( ( mode = getTlsMode() ) == 0 ) {
			sendLine( StringDecoder.decode( "" ), out, sessionId );
			return null;
		}
		if( mode > 1 ) {
			sendLine( StringDecoder.decode( "" ), out, sessionId );
			return null;
		}
		LoggingFW.log( 10000, this, StringDecoder.decode( "" ) );
		// The TLS socket wraps the existing client socket in server mode; autoClose true means
		// closing it also closes the client socket.
		SSLSocket socket = (SSLSocket)( (SSLSocketFactory)SSLSocketFactory.getDefault() )
				.createSocket( clientSocket, null, clientSocket.getPort(), true );
		socket.setUseClientMode( false );
		try {
			// The go-ahead is written on the plain stream before the TLS streams are used, because
			// the client starts its handshake only after reading it.
			sendLine( StringDecoder.decode( "" ), out, sessionId );
			TlsStreams streams = new TlsStreams();
			streams.input = socket.getInputStream();
			streams.output = new BufferedOutputStream( socket.getOutputStream(), 255 );
			// tlsActive stays true for the rest of the session and changes reply filtering and the
			// sender check before DATA.
			tlsActive = true;
			return streams;
		} catch( IOException ex ) {
			LoggingFW.log( 40000, this, StringDecoder.decode( "" ) + ex.getMessage() );
			closeClientSocket();
			return null;
		}
	}

	public void startSession() {
		// Hands the session to a pooled thread; when ThreadPool has no instance, this only logs
		// and returns without running the session.
		Task t = new Task() {

			@Override
			public void execute( Object a ) {
				try {
					synchronized( lock ) {
						activeSessions++;
					}
					handleConnection();
					synchronized( lock ) {
						activeSessions--;
					}
				} catch( Exception ex ) {
					LoggingFW.log( 40000, this, ex.getMessage(), ex );
				}
			}
		};

		ThreadPool tp = ThreadPool.getInstance();
		if( tp == null ) {
			LoggingFW.log( 40000, this, StringDecoder.decode( "" ) ); 
			return;

		}
		PooledThread pt = (PooledThread)tp.acquire();
		if( pt == null ) {
			LoggingFW.log( 40000, this, StringDecoder.decode( "" ) ); 
		}
		pt.setTask( t );
		pt.setArgument( (Object)null );
		pt.interrupt();
	}

	/**
	 * Read without taking lock.
	 */
	public static int getActiveSessions() {
		return activeSessions;
	}

	private boolean forwardMessage( MailCheckRequest mm, StringBuffer message ) {
		// Returns whether the message was taken care of here. It is false with no scanner, so the
		// caller sends the message to the server, and true at once for the asynchronous path, with
		// a note appended to message. Otherwise it returns the scanner's own result and text.
		if( contentScanner == null ) {
			return false;
		}
		if( AppConfig.getInstance().isSmtpProxyIsAsync() && !mm.isSynchronous() ) {
			LoggingFW.log( 10000, this, StringDecoder.decode( "" ) );
			processMessageAsync( mm );
			message.append( StringDecoder.decode( "" ) );
			return true;
		}
		return contentScanner.process( mm, message );
	}

	private static byte[] filterMessageBytes( byte[] data ) {
		try {
			// Unless a property turns this off, the data is parsed as a MailItem, logged according
			// to which headers it carries, and returned as item.getData(); any Throwable leaves
			// the original bytes.
			if( System.getProperty( StringDecoder.decode( "" ), StringDecoder.decode( "" ) ).equals( "" ) ) {
				return data;
			}
			MailItem item = new MailItem( data );
			String summary = item.getSummary();
			if( item.hasHeader( "" ) ) {
				LoggingFW.log( 30000, EMPTY_LABEL, StringDecoder.decode( "" ) + summary );
			}
			if( item.hasHeader( "" ) ) {
				LoggingFW.log( 10000, EMPTY_LABEL, StringDecoder.decode( "" ) );
			} else {
				LoggingFW.log( 10000, EMPTY_LABEL, StringDecoder.decode( "" ) );
			}
			if( item.hasHeader( "" ) ) {
				LoggingFW.log( 10000, EMPTY_LABEL, StringDecoder.decode( "" ) );
			} else {
				LoggingFW.log( 10000, EMPTY_LABEL, StringDecoder.decode( "" ) );
			}
			return item.getData();
		} catch( Throwable t ) {
			LoggingFW.log( 40000, EMPTY_LABEL, StringDecoder.decode( "" ) + t.getMessage() );
			return data;
		}
	}

	/**
	 * Replaces recipients that belong to a user with the user's first available address.
	 */
	private static boolean resolveRecipients( List<String> recipients, StringBuffer buffer ) {
		// Walks the list, replacing an address that belongs to a user with more associated
		// addresses than AppLimits allows by that user's first available address, and appends each
		// address to buffer. The caller's list is changed in place. A user at or under the limit
		// ends the walk at once with the current result, leaving buffer unfinished.
		boolean changed = false;
		int limit = AppLimits.getAssociatedEmailLimit();
		for( int i = 0; recipients != null && i < recipients.size(); i++ ) {
			String address = recipients.get( i ).toString();
			User user;
			if( ( user = UserRepository.getInstance().resolveUser( address ) ) != null ) {
				if( user.getAssociatedEmails() == null || user.getAssociatedEmails().length <= limit ) {
					return changed;
				}
				String firstAvailableEmailAddress;
				if( ( firstAvailableEmailAddress = user.getFirstAvailableEmailAddress() ) != null ) {
					address = firstAvailableEmailAddress;
					recipients.set( i, address );
					changed = true;
				}
			}
			if( i == 0 ) {
				buffer.append( address );
			} else {
				buffer.append( StringDecoder.decode( "" ) ).append( address );
			}
		}
		return changed;
	}

	public static void main( String[] args ) {
		// Prints parseAddress results for a few fixed inputs.
		System.out.println( parseAddress( StringDecoder.decode( "" ) ) );
		System.out.println( parseAddress( StringDecoder.decode( "" ) ) );
		System.out.println( parseAddress( StringDecoder.decode( "" ) ) );
		System.out.println( parseAddress( StringDecoder.decode( "" ) ) );
		System.out.println( parseAddress( StringDecoder.decode( "" ) ) );
	}

	public static byte[] readDataFromReader( BufferedReader reader ) throws IOException {
		// Line-based counterpart of readDataToTempFile: each line is written with CRLF to a temp
		// file until the terminating line, and dot stuffing is undone by dropping the first
		// character, so '..x' is written as '.x'. The size limit is checked only once the whole
		// message is in the file; an oversized message gives a short text with the file length
		// instead. The temp file is deleted in every case.
		File file = File.createTempFile( StringDecoder.decode( "" ), null );
		FileOutputStream out = new FileOutputStream( file );
		boolean closed = false;
		try {
			while( true ) {
				String line = reader.readLine();
				// End of input before the terminating line throws EOFException.
				if( line == null ) {
					out.close();
					throw new EOFException();
				}
				if( LoggingFW.isDebugEnabled( EMPTY_LABEL ) ) {
					LoggingFW.log( 10000, EMPTY_LABEL, StringDecoder.decode( "" ) + line );
				}
				if( line.equals( "" ) ) {
					out.flush();
					out.close();
					closed = true;
					byte[] bytes;
					if( file.length() > AppConfig.getInstance().getMaxEmailSize() ) {
						bytes = ( StringDecoder.decode( "" ) + file.length() + StringDecoder.decode( "" ) ).getBytes();
					} else {
						bytes = TGlob.readFileToBytes( file );
					}
					return bytes;
				}
				// Undo dot stuffing
				if( line.startsWith( "" ) && line.length() >= 2 && line.charAt( 1 ) == '.' ) {
					line = line.substring( 1 );
				}
				out.write( line.getBytes( SmtpConstants.DEFAULT_CHARSET ) );
				out.write( "\r\n".getBytes() );
			}
		} finally {
			try {
				if( !closed ) {
					out.close();
				}
			} catch( IOException ex ) {
			}
			if( !file.delete() ) {
				System.out.println( StringDecoder.decode( "" ) + file.getAbsolutePath() );
			}
		}
	}

	/**
	 * Streams of the client connection after the switch to TLS.
	 */
	private static class TlsStreams {
		/**
		 * The 255-byte buffered stream created by startTls; handleConnection wraps it again in its
		 * own 1500-byte buffer.
		 */
		OutputStream output;
		InputStream input;
	}
}
