/*
 * Wraps JavaMail for three jobs: composing and sending messages over SMTP, relaying raw
 * MailMessage data to recipient servers, and reading mailboxes through a Store. An instance keeps
 * a Session set up by its constructors, the open folder, a map of folder names filled by
 * loadFolders, and messageEntries, the list of LabeledMessage wrappers that the index-based
 * getters read either directly or through messageCache, which holds MimeMessage copies keyed by
 * index. connect sets messageEntries to null, and getMessageCount or selectFolder fills it, so one
 * of the filling calls has to run before the getters, which compare the index with
 * messageEntries.size(). Static helpers parse addresses, build raw header text and walk a MIME
 * tree into a Vector of MailPartInfo entries that the text and attachment extractors then filter.
 * Sending ends in send(Message, Address[]), which opens a Transport from the session, saves the
 * message's changes and passes it the recipients.
 */
package com.velronia.commons.net.mail;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.FileUtil;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.net.smtp.SmtpClient2;
import com.velronia.commons.util.regex.RegexMatch;
import com.velronia.commons.util.regex.RegexUtils;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MailDateFormat;
import javax.mail.internet.MimeMessage;
import unnamed.StringDecoder;
import com.velronia.commons.util.CommandLine;
import com.velronia.commons.util.net.DnsLookup;
import com.velronia.commons.util.net.DnsRecord;
import com.velronia.commons.util.net.HostsFileLookup;
import com.velronia.commons.util.net.smtp.SmtpClient;
import com.velronia.commons.util.net.smtp.SmtpClientWithHeaders;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.LineNumberReader;
import java.io.StringReader;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.StringTokenizer;
import javax.mail.Address;
import javax.mail.FetchProfile;
import javax.mail.Flags;
import javax.mail.Part;
import javax.mail.Store;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetHeaders;
import com.velronia.commons.charset.CharsetResolver;
import com.velronia.commons.util.Base64Codec;
import java.io.ByteArrayInputStream;
import java.net.URI;
import java.net.URISyntaxException;
import javax.mail.BodyPart;
import javax.mail.Multipart;
import javax.mail.Transport;
import javax.mail.internet.MimeBodyPart;
import com.sun.mail.pop3.POP3Folder;
import com.velronia.commons.util.MimeTypeMap;
import java.util.Iterator;
import java.util.Properties;
import javax.mail.internet.MimeMultipart;
import com.sun.mail.imap.IMAPFolder;
import javax.mail.Header;
import javax.mail.MethodNotSupportedException;
import javax.mail.URLName;
import javax.mail.internet.ParseException;
import com.velronia.commons.util.config.ConfigLookup;
import java.io.BufferedOutputStream;
import java.io.OutputStream;
import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.mail.AuthenticationFailedException;
import javax.mail.internet.ContentDisposition;
import javax.mail.util.ByteArrayDataSource;

public class Mailer implements MailSender, MailHeaders, MailSource, MailListener {
	
	/**
	 * Host part of the server name taken by the six-argument constructor, that is the text before
	 * the separator, or the whole name when there is none; send logs it together with userName for
	 * each outgoing message.
	 */
	protected String				host2;
	/**
	 * The ten-argument constructor builds it from the protocol, the URL-encoded user and password,
	 * and the server; createMessage parses it with URLName, but only for its log line.
	 */
	protected String				url = null;
	/**
	 * The six-argument createMessage passes this value as the address of the From header, with
	 * personalName as the display name, so it must hold a valid mail address whenever messages are
	 * built.
	 */
	protected String				charset;
	/**
	 * Written into the session properties by initSessionProperties; the SmtpSettings constructor
	 * fills it from getUsername.
	 */
	protected String				host;
	/**
	 * Delegates through the four-argument constructor with an empty server and null credentials,
	 * which the six-argument constructor turns into empty strings; an empty name can never contain
	 * the separator at an index above 0, so host2 becomes the empty string and port keeps 25.
	 */
	public Mailer () {
		this( "", null, null, false);
	}

	private static final String EMPTY_STRING = "";

	protected int					pop3Port = 110;

	/**
	 * These values are powers of two, so several can be combined with | into one int;
	 * getSearchFlags sets the value 4 through a literal rather than through FLAG_4.
	 */
	public static final int			FLAG_NONE							= 0;
	public static final int			FLAG_1								= 1;
	public static final int			FLAG_2								= 2;
	public static final int			FLAG_4								= 4;
	public static final int			FLAG_16								= 16;
	public static final int			FLAG_32								= 32;
	
	/**
	 * Set up from the properties built by the constructors; createMessage refuses to run while it
	 * is null, and parseMessage, toMimeMessage, createForwardMessage and send all read it.
	 */
	protected Session				session;
	protected boolean				debug;
	/**
	 * The six-argument constructor copies its last argument here and the ten-argument one sets it
	 * for two protocol names; isConnected3 returns it as is, without asking the server.
	 */
	protected boolean				connected = false;
	/** Port of the server, may be overridden by a "host:port" server name **/
	protected int					port					= 25;
	public static final int			DEFAULT_BATCH				= 8;

	/** list of messages */
	protected List<LabeledMessage>	messageEntries;
	protected String				statusMessage;
	protected String				userName;
	protected String				password = null; 
	/**
	 * When true, loadFolders removes a folder's separator character from the name it stores;
	 * setDebug writes this field, not debug.
	 */
	protected boolean				enabled					= true;
	/**
	 * When true, built, copied, forwarded and relayed messages get an X-BYPSHEADER line whose
	 * value comes from generateMessageId.
	 */
	protected boolean				addBypassHeader			= true;
	public static final String		EMPTY_TEXT = EMPTY_STRING;
	/**
	 * When true, send first serializes the outgoing message with messageToString and keeps the
	 * text in folderName, so getFolderName then returns message text.
	 */
	protected boolean				deleteAfterFetch = false;
	
	/**
	 * Folder in which the current message resides.
	 */
	protected String				folderName = null;
	
	/**
	 * Keyed by the position in messageEntries; only the SmtpSettings constructor creates it, and
	 * then only for enabled settings, so getMessage3 skips caching while it is null; connect and
	 * getMessageCount clear it whenever the entries are reloaded, because the cached copies belong
	 * to the old positions.
	 */
	protected Hashtable<Integer, MimeMessage>	messageCache;
	protected SmtpSettings			settings;
	/**
	 * Set by send right after saveChanges, so it points to the last message that reached the
	 * transport, or to one that was only logged because it had no recipients.
	 */
	protected MimeMessage				currentMessage = null;
	public static byte[] messageToBytes (MimeMessage msg) {
		// The whole message, headers included, is written into a memory buffer that starts at 4
		// KiB and grows as needed; any write failure is logged at level 30000 and gives null
		// rather than an exception.
		ByteArrayOutputStream baos = new ByteArrayOutputStream(1024 * 4);
		try {
			msg.writeTo(baos);
			return baos.toByteArray();
		} catch (javax.mail.MessagingException ex) {
			LoggingFW.log(30000, EMPTY_STRING, ex.getMessage());
		} catch (IOException ex) {
			LoggingFW.log(30000, EMPTY_STRING, ex.getMessage());
		}
		return null;
	}

	public String getEntryName(int idx) {
		// Labels are set by loadMessages only for POP folders, where they hold the message UID; a
		// negative or too large index, or an entry without a label, gives null.
		if (idx >= 0 && idx < messageEntries.size()){
			return ((LabeledMessage) messageEntries.get(idx)).getLabel();
		}else
			return null;
	}
	

	
	/**
	 * Collects the parts of the message at the given index
	 * 
	 * @param idx
	 * @param mpis
	 * @return
	 * @throws VelroniaException
	 */
	public int fetchHeaders (int idx, Vector<MailPartInfo> mpis) throws VelroniaException {
		// Works on the cached copy from getMessage3, so reading the parts of the same index again
		// doesn't fetch it from the server a second time.
		return collectParts(getMessage3(idx, true), mpis);
	}
	
	private static MimeMessage createMessage (String from, String to, String subject, String bodyText, 
				String charset, String personalName, String replyTo, boolean draftMail, boolean send, boolean addBypassHeader, String smtpServer) throws VelroniaException{
		// Passes null for the separate sender and for the attachment list, so the message gets
		// neither a Sender header nor attachments.
		return composeMessage(from, to, subject, bodyText, charset, personalName, replyTo, draftMail, send, addBypassHeader, smtpServer, null, null);
	}

	public static void sendFromStream(MailMessage msg) throws VelroniaException {
		// Server, port, credentials and the enabled flag come from the settings derived from the
		// message; disabled settings lead straight to the exception in the else branch.
		SmtpServerSettings						sls							= new SmtpServerSettings(msg);
		if (sls.isEnabled()) {
			// Authentication is requested only when a user name is set and not blank.
			boolean auth = sls.getUser() != null && sls.getUser().trim().length() > 0;
			String groupServer = sls.getServer();
			// The port is added to the server name only when it differs from 25, because the
			// constructor falls back to 25 when no port is given.
			if (sls.getPort() != 25) {
				groupServer = groupServer + StringDecoder.decode("") + sls.getPort();
			}
			// By position the six-argument constructor receives auth as debug, isAuthRequired as
			// verbose and isTlsRequired as connected.
			Mailer r = new Mailer(groupServer, sls.getUser(), sls.getPassword(), auth, sls.isAuthRequired(), sls.isTlsRequired());
			boolean					status		= false;
			msg.removeHeader("");
			
			InternetAddress toAddresses[] = null;
			String debugMessage = null;
			try {
				// The raw content is parsed back into a message; a null result stops the send with
				// an exception before anything goes out.
				Message m = r.readMessage(msg.getContent());
				if (m == null)
					throw new VelroniaException (StringDecoder.decode(""));
				String from;
				String subject;
				try{				
					// A message without From gets a fixed decoded text instead, which is used only
					// for the debug log line.
					from = m.getFrom() != null && m.getFrom().length > 0 ? m.getFrom()[0].toString() : StringDecoder.decode("");
					subject = m.getSubject();
		        	String[] toHeaders = m.getHeader("");
		        	// Each value of the header read here is parsed into an InternetAddress, and
		        	// these values then replace the message's own recipients as the envelope
		        	// recipients.
		        	if (toHeaders != null) {
		        		toAddresses = new InternetAddress[toHeaders.length];
		        		for (int i = 0; i < toHeaders.length; i++) {
	                        toAddresses[i] = new InternetAddress(toHeaders[i]);
	                    }
		        	}
				} catch (MessagingException e){
					from = StringDecoder.decode("");
					subject = StringDecoder.decode("");
				}
				debugMessage = groupServer + StringDecoder.decode("") + from + StringDecoder.decode("") +  subject;
				// Without explicit recipients, matchesRecipients sends to every recipient that
				// getAllRecipients reports for the parsed message.
				if (toAddresses == null)
					r.matchesRecipients(m);
				else
					r.send(m, toAddresses);
				// status turns true only after the send returned; the finally block logs the
				// outcome either way, and the exception still reaches the caller.
				status = true;
			} finally {
				if (status)
					LoggingFW.log(10000, StringDecoder.decode(""), new StringBuilder (StringDecoder.decode("")).append(debugMessage).toString());
				else
					LoggingFW.log(10000, StringDecoder.decode(""), new StringBuilder (StringDecoder.decode("")).append(debugMessage).toString());
			}
		} else
			throw new VelroniaException (StringDecoder.decode(""));
	}

	/**
	 * Null credentials become empty strings, the server name is split into host2 and port, url and
	 * four other text fields are reset to empty, and then initSessionProperties builds the session
	 * from the fields set so far; pageSize and timeout are left at 0 by this constructor, so those
	 * are the values the session properties receive.
	 */
	public Mailer (String serverName, String userName, String password, boolean debug, boolean verbose, boolean connected){
		// The folder map is created first, because loadFolders fills it and the folder getters
		// read it without a null check.
		folders = new Hashtable<String, Folder>();	
		if (userName == null)
			userName = "";
		if (password == null)
			password = "";
		int					posPort		= -1;
		// posPort must be above 0: with the separator at index 4 of a 9-character name, host2 gets
		// characters 0 to 3 and characters 5 to 8 are parsed as the port, while a separator at
		// index 0 keeps the whole name as host2.
		if (serverName != null && (posPort = serverName.indexOf(StringDecoder.decode(""))) > 0) {
			host2 = serverName.substring(0, posPort);
			try {
				port = Integer.parseInt(serverName.substring(posPort + 1));
			} catch (NumberFormatException e) {
				// A port that isn't a number keeps the default of 25; host2 has already been cut
				// before the separator.
				; // Ignore
			}
		} else {
			host2 = serverName;
		}
		
		this.url = EMPTY_TEXT;
		this.authMethod = EMPTY_TEXT;
		this.personalName = EMPTY_TEXT;
		this.charset = EMPTY_TEXT;
		this.host = EMPTY_TEXT;

		this.debug = debug;
		this.userName = userName;
		this.password = password;
		this.verbose = verbose;
		this.connected = connected;
		// Has to come last, since it reads connected2, verbose, debug, host and the other fields
		// that were assigned above.
		initSessionProperties();
	}
	
	/**
	 * Parse message details into one large string
	 * @param idx
	 * @return String containing details of the message
	 */
	public String getMessageDetails (int idx, boolean isHTML) {				
		// The buffer first receives the message text and is later cleared and reused for the
		// formatted result.
		StringBuffer buffer = new StringBuffer(4096);
		String boundary2 = StringDecoder.decode("");
		// success is the result of appendMessageContent, which controls whether the wrapper texts
		// are placed around the details further down.
		boolean success = appendMessageContent(getMessage3(idx, true), buffer, boundary2);
		// A message that yields no text gives the empty string without the header block.
		if (buffer.length() == 0) return EMPTY_TEXT;
		String details = buffer.toString();
		// Everything from the first boundary marker on is dropped, so only the first part's text
		// is kept.
		int posBoundary = details.indexOf(boundary2);
		if (posBoundary >= 0) {
			details = details.substring(0, posBoundary);
		}
		String mainHeader = StringDecoder.decode("");
		java.util.List matches = new java.util.ArrayList(5);
		// Only the first regex match counts: the text before its end is dropped, then the text is
		// cut at the next marker when that marker sits after index 0.
		if (RegexUtils.findAll(details, mainHeader, matches) > 0) {
			RegexMatch m = (RegexMatch) matches.get(0);
			details = details.substring(m.getEnd());
			int posBody = details.indexOf(StringDecoder.decode(""));
			if (posBody > 0) {
				details = details.substring(0, posBody);
			}
		}
		// The buffer now receives the formatted result: fixed opening texts, then sender, received
		// date, recipients and subject, each between its own label texts.
		buffer.setLength(0);
		buffer.append(StringDecoder.decode(""));
		buffer.append(StringDecoder.decode(""));
		buffer.append(StringDecoder.decode(""));
		try {
			buffer.append(StringDecoder.decode("")).append(getSender(idx)).append(StringDecoder.decode(""));
			// The received date is formatted from its milliseconds; a message without one gets the
			// fixed fallback date from getReceivedDate2.
			buffer.append(StringDecoder.decode("")).append(FileUtil.formatDateTime2(getReceivedDate2(idx).getTime())).append(StringDecoder.decode(""));
			buffer.append(StringDecoder.decode("")).append(getRecipients3(idx)).append(StringDecoder.decode(""));
			buffer.append(StringDecoder.decode("")).append(getSubject2(idx)).append(StringDecoder.decode(""));
		} catch (VelroniaException e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
		}

		buffer.append(StringDecoder.decode(""));
		buffer.append(StringDecoder.decode(""));
		// The details are placed between the wrapper texts only when the text was found and HTML
		// output was asked for; otherwise they are added bare.
		if (success && isHTML){
			buffer.append(StringDecoder.decode(""));
			buffer.append(details);
			buffer.append(StringDecoder.decode(""));
		}else buffer.append(details);
		return buffer.toString(); 
	}
	/**
	 * Builds a message and, when send is set, sends it through the given SMTP server.
	 */
	public static MimeMessage composeMessage (String from, String to, String subject, String bodyText, String whichMimeType,
			String personalName, String replyTo, boolean draftMail, boolean send, boolean addBypassHeader, String smtpServer, String sender,
			java.util.List<?> atts) throws VelroniaException {
		// The message is built when a non-blank server is given or when it isn't meant to be sent;
		// a send without a server ends in the exception below, whose text includes getDomain
		// applied to the subject argument.
		if ((smtpServer != null && smtpServer.trim().length() != 0) || !send) {
			// The four-argument constructor splits smtpServer into host2 and port, so a server
			// name with a port suffix works here.
			Mailer mailer = new Mailer(smtpServer, "", "", false);
			mailer.setPersonalName(personalName);
			mailer.setReplyTo(replyTo);
			// Set on the field directly, because this static method has no access to a setter on
			// the shared instance.
			mailer.addBypassHeader = addBypassHeader;
			try {
				// buildMessage receives the values by position; see buildMessage for how each
				// position is used.
				MimeMessage message = mailer.buildMessage(subject, bodyText, whichMimeType, to, from, draftMail, atts);
				// A separate Sender header is set only for a value that passes isValidAddress;
				// other values are ignored without an error.
				if (sender != null && isValidAddress(sender)) {
					message.setSender(new InternetAddress(sender));
				}
				if (send) {
					// matchesRecipients sends to every recipient of the built message; when send
					// is false, the message is returned without any network traffic.
					mailer.matchesRecipients(message);
				}
				return message;
			} catch (MessagingException ex) {
				throw new VelroniaException(ex.getMessage(), ex);
			}
		}
		throw new VelroniaException(StringDecoder.decode("") + getDomain(subject) + StringDecoder.decode("") + StringDecoder.decode(""));
	}
	
	public MimeMessage copyMessage(String msgStr, String moveTo) throws VelroniaException {
		try {
			// parseMessage turns the raw text into a message; a copy is then rebuilt from its
			// content, content type, one header, From, subject and recipients.
			MimeMessage msg = parseMessage(msgStr);
			MimeMessage copy = new MimeMessage(session);
			Object content = msg.getContent();
			copy.setContent(content, msg.getContentType());
			String headerValues[] = msg.getHeader("");
			if (headerValues != null && headerValues.length > 0) {
				// Only the first value of this header is carried over to the copy.
				copy.setHeader("", headerValues[0]);
			}
			if (msg.getFrom() != null && msg.getFrom().length > 0) {
				copy.setFrom(msg.getFrom()[0]);
			}else{
				// A message without From gets a fixed decoded address, built without strict
				// checking, so the copy can still be sent.
				copy.setFrom(new InternetAddress(StringDecoder.decode(""), false));
			}

			// A null subject becomes the empty string.
			copy.setSubject(msg.getSubject() == null ? "" : msg.getSubject());
			// Without a target the copy keeps the TO and CC lists, and moveTo becomes the first TO
			// address, else the first CC address, for the raw fallback below; with a target, the
			// target becomes the only TO recipient.
			if (moveTo == null || moveTo.length() == 0) {
				copy.setRecipients(Message.RecipientType.TO, msg.getRecipients(Message.RecipientType.TO));
				copy.setRecipients(Message.RecipientType.CC, msg.getRecipients(Message.RecipientType.CC));
				if (msg.getRecipients(Message.RecipientType.TO) != null && msg.getRecipients(Message.RecipientType.TO).length > 0){
					moveTo = msg.getRecipients(Message.RecipientType.TO)[0].toString();
				}else if (msg.getRecipients(Message.RecipientType.CC) != null && msg.getRecipients(Message.RecipientType.CC).length > 0){
					moveTo = msg.getRecipients(Message.RecipientType.CC)[0].toString();
				}
			} else {
				copy.setRecipients(Message.RecipientType.TO, moveTo);
			}
			if (addBypassHeader) {
				copy.addHeader("", generateMessageId());
			}
			
			try{
				// A normal send is tried first; the raw fallback below runs only for errors with a
				// null message or a message that contains the decoded marker.
				matchesRecipients(copy);
			}catch (VelroniaException e){
				// Any other error text is passed on, to be wrapped by the catch blocks at the end.
				if (e.getMessage() != null && e.getMessage().indexOf(StringDecoder.decode("")) < 0){
					throw e;
				}
				// fall back to delivering the raw text directly
				SmtpClient2 ssc = new SmtpClient2();
				String  txt = msgStr;
				// The bypass header line is placed in front of the trimmed raw text, with a CRLF
				// between the two.
				if (addBypassHeader) txt = StringDecoder.decode("") + generateMessageId() + "\r\n" + msgStr.trim();
				// The copy always has a From by now, because both branches above set one.
				InternetAddress from = ((InternetAddress)copy.getFrom()[0]);
				ssc.sendToMx(new MailMessage (txt.getBytes()), moveTo, from.getAddress());
			}
			return copy;
		} catch (IOException ex) {
			// Every failure, VelroniaException included, is wrapped again with the same decoded
			// prefix, so callers see one prefix on all errors.
			throw new VelroniaException(StringDecoder.decode("") + ex.getMessage(), ex);
		}catch (VelroniaException ex) {
			throw new VelroniaException(StringDecoder.decode("") + ex.getMessage(), ex);
		}catch (MessagingException ex) {
			throw new VelroniaException(StringDecoder.decode("") + ex.getMessage(), ex);
		}catch (Exception ex) {
			throw new VelroniaException(StringDecoder.decode("") + ex.getMessage(), ex);
		}
	}
	
	/**
	 * Collects the decoded values of the parts of the given message
	 * 
	 * @param msg
	 * @return
	 * @throws VelroniaException
	 */
	public static List<String> extractAddresses (MimeMessage msg) throws VelroniaException{
		// Every part whose decoded value is set and not empty adds that value, in the order
		// collectPartsRecursive lists the parts; a null message gives an empty list, not null.
		List<String> addresses = new ArrayList<String>(5);
		if (msg != null){
	    	Vector<MailPartInfo> v = new Vector<MailPartInfo>(20, 20);
	    	// The third argument is false here, and the count it returns is only logged.
	    	int cnt = collectPartsRecursive(msg, v, false);
	    	LoggingFW.log(10000, EMPTY_TEXT, StringDecoder.decode("") + cnt);
	    	for (int i = 0; i < v.size(); i++){
	    		MailPartInfo mpi = (MailPartInfo) v.elementAt(i);
	    		LoggingFW.log(10000, EMPTY_TEXT, StringDecoder.decode("") + mpi.getContentType());
	    		if (mpi.getDecodedValue() != null && mpi.getDecodedValue().length() > 0){	    		
	    			addresses.add(mpi.getDecodedValue());
	    			LoggingFW.log(10000, EMPTY_TEXT, StringDecoder.decode("") + mpi.getDecodedValue());
	    		}
	    	}
		}	     
		return addresses;
	}
	public static String getLocalPart (String addr){
		// Null or blank input gives the empty string; otherwise the text before the first
		// separator is returned, or the whole text when there is no separator.
		if (addr == null || addr.trim().length() == 0) return EMPTY_TEXT;
		int posAt = -1;
		if ((posAt = addr.indexOf(StringDecoder.decode(""))) < 0){
			return addr;
		}
		return addr.substring(0, posAt);
	}
	public static String getDomain (String addr){
		// Null or blank input gives the empty string.
		if (addr == null || addr.trim().length() == 0) return EMPTY_TEXT;
		int posAt = -1;
		InternetAddress iAddr = null;
		try{
			// Parsing first removes a display name, so the domain is found in the bare address;
			// text that can't be parsed is searched as it stands.
			iAddr = new InternetAddress(addr);
			addr = iAddr.getAddress();
		}catch (javax.mail.internet.AddressException ex){
			// keep the original text
		}
		// The domain is everything after the first separator; text without a separator gives the
		// empty string.
		if ((posAt = addr.indexOf(StringDecoder.decode(""))) < 0){
			return EMPTY_TEXT;
		}
		return addr.substring(posAt + 1, addr.length());
	}
	
	public static String buildRawMessage (String msgBody, String subject, String from, String cc, String replyTo, String headerName, String headerValue, boolean isHTML) throws VelroniaException{
		// Header lines end in CRLF as mail needs; a null body returns the empty string before any
		// header is written.
		String eol = "\r\n";
		if (msgBody == null) return "";
        MailDateFormat df = new MailDateFormat();
		// Room for the body plus 2048 characters of headers, so most messages need no regrowing of
		// the buffer.
		StringBuffer sb = new StringBuffer(msgBody.length() + 2048);
		// The first line joins a decoded prefix, the given header name and value, and a decoded
		// suffix.
		sb.append(StringDecoder.decode("")).append(EMPTY_STRING).append(headerName).append(StringDecoder.decode("")).append(headerValue).append(StringDecoder.decode("")).append(eol);
		sb.append(StringDecoder.decode("")).append(subject).append(eol);
		sb.append(StringDecoder.decode("")).append(from).append(eol);
		// The date line uses MailDateFormat, which writes the current time in the date format used
		// by mail headers.
		sb.append(StringDecoder.decode("")).append(df.format(new Date(System.currentTimeMillis()))).append(eol);
		// The CC and reply-to lines are written only for values that are set and not blank.
		if (cc != null && cc.trim().length() > 0){
			sb.append(StringDecoder.decode("")).append(cc).append(eol);
		}
		if (replyTo != null && replyTo.trim().length() > 0){
			sb.append(StringDecoder.decode("")).append(replyTo).append(eol);
		}
		
		// One of two decoded content lines is chosen for HTML or plain text, followed by two more
		// fixed lines.
		if (isHTML){
			sb.append(StringDecoder.decode("")).append(eol);
		}else{
			sb.append(StringDecoder.decode("")).append(eol);
		}
		sb.append(StringDecoder.decode("")).append(eol);
		sb.append(StringDecoder.decode("")).append(eol); 
		// The empty line ends the header block, so everything after it is read as body.
		sb.append(eol);
		sb.append(msgBody);

		return sb.toString();
	}

	public MimeMessage createMessageFromText(String msgBdy, String subject, String from) throws MessagingException, UnsupportedEncodingException {
		// The raw text is parsed first and then passed to buildForwardMessage with the new subject
		// and sender.
		MimeMessage m = parseMessage(msgBdy);
		return buildForwardMessage(m, subject, from);
	}

	/**
	 * Converts the buffer to text and applies the replacements; when trimQuoted is set, the text is
	 * first cut at the marker and everything up to the last pattern match is dropped.
	 */
	private String cleanText (StringBuffer buffer, boolean trimQuoted) {
		String original = buffer.toString();
		// FileUtil.convertText runs with both flags true before any trimming, so the markers below
		// are searched in converted text.
		String text = FileUtil.convertText(original, true, true);
		if (trimQuoted) {
			// The search is case-insensitive because it works on a lower-cased copy; pos must be
			// above 0, so a marker at the very start doesn't empty the text.
			int pos = text.toLowerCase().indexOf(StringDecoder.decode(""));
			if (pos > 0) {
				text = text.substring(0, pos);
			}
			java.util.List matches = new java.util.ArrayList();
			if (RegexUtils.findAll(text, StringDecoder.decode(""), matches) > 0) {
				// The furthest match end wins, whatever the order of matches: with matches ending
				// at 12 and 40, the text from index 40 on is kept.
				int lastEnd = 0;
				for (int i = 0; i < matches.size(); i++) {
					if (((RegexMatch) matches.get(i)).getEnd() > lastEnd) {
						lastEnd = ((RegexMatch) matches.get(i)).getEnd();
					}
				}
				if (lastEnd > 0) {
					text = text.substring(lastEnd);
				}
			}
		}
		// Seven regex replacements run in this order, each on the result of the one before, so a
		// later pattern can match text that an earlier one inserted.
		return text.replaceAll(StringDecoder.decode(""), StringDecoder.decode(""))
				.replaceAll(StringDecoder.decode(""), StringDecoder.decode(""))
				.replaceAll(StringDecoder.decode(""), StringDecoder.decode(""))
				.replaceAll(StringDecoder.decode(""), StringDecoder.decode(""))
				.replaceAll(StringDecoder.decode(""), StringDecoder.decode(""))
				.replaceAll(StringDecoder.decode(""), StringDecoder.decode(""))
				.replaceAll(StringDecoder.decode(""), StringDecoder.decode(""));
	}
	/**
	 * Display name for the From header built by createMessage and createForwardMessage.
	 */
	protected String personalName;
	/**
	 * Connected by connect and closed by close; appendToFolder and loadDefaultFolder read folders
	 * through it.
	 */
	protected javax.mail.Store store;
	protected boolean verbose = false;
	protected String			authMethod;
	/**
	 * Full folder name to Folder, filled by loadFolders; the names are stored after separator
	 * removal when enabled is set.
	 */
	protected Hashtable<String, javax.mail.Folder>	folders;
	/**
	 * The open folder that message loading, fetch and expunge work on; getMessageCount returns 0
	 * while it is null.
	 */
	protected javax.mail.Folder		folder;
	/**
	 * Chooses between two protocol names for the transport in send and for the property keys in
	 * initSessionProperties; the SmtpSettings constructor sets it for mode 2.
	 */
	protected boolean connected2 = false;
	/**
	 * Written by setFolderName; when it isn't null, buildMessage adds it after a decoded prefix in
	 * the content it sets for HTML messages.
	 */
	protected String	lastError	= null;


    protected String selectQuery;

    /**
     * Defaults to 25 in most constructors and is written into the session properties; the
     * SmtpSettings constructor fills it from getTimeout.
     */
    protected int pageSize;

    
    /**
     * Written into the session properties; the ten-argument constructor fills it with a port value
     * chosen from the protocol.
     */
    protected int timeout;



	public boolean deleteMessage(int n, String targetFolder, boolean delete) throws VelroniaException {
		// The message is wrapped in a one-element array so that the batch method copyMessages can
		// move or delete it.
		Message[] msgs = new Message[1];
		msgs[0] = getMessage(n, false);
		return copyMessages(msgs, targetFolder, delete);
	}


	/**
	 * Removes the given header from a block of header lines.
	 */
	public static String removeHeader(String headerName, String headerValue) {
		// Null input of either kind gives null.
		if (headerName==null || headerValue==null) { 
			return null;
		} else {
			StringBuffer sb = new StringBuffer(headerValue.length());
			try {
				// InternetHeaders parses the header text and removeHeader drops every line with
				// that name.
				InternetHeaders headers = new InternetHeaders(FileUtil.toInputStream(headerValue));
				headers.removeHeader(headerName);
				
		        String tmp;
		        // The lines left are trimmed at both ends and joined with CRLF; empty lines are
		        // skipped, so the result carries no blank line at the end.
		        for (Enumeration e=headers.getAllHeaderLines(); e.hasMoreElements();) {
		        	tmp = (String)e.nextElement();
		        	if (tmp != null && tmp.trim().length()>0) {
		        		sb.append(tmp.trim()).append("\r\n");
		        	}
		        }				
			} catch (MessagingException e) {
				// Log error
				LoggingFW.log(40000, "", e.getMessage(), e);
				// Header text that can't be parsed is logged and returned unchanged.
				return headerValue;
			}
	        return sb.toString();
		}

	}

				

	/**
	 * Loads a message out of a file and returns its parts.
	 * @throws VelroniaException 
	 */
	public static List<MailPartInfo> loadMessages(File f, boolean loadAttachments, boolean loadHeadersOnly) throws IOException, MessagingException, VelroniaException {
		// readMessage parses the file; by position loadAttachments goes to collectParts as
		// excludeInline and loadHeadersOnly as loadBytes.
		return collectParts(readMessage(f), loadAttachments, loadHeadersOnly);
	}

			

	/**
	 * Opens the given folder and, if that succeeded, loads its messages.
	 */
	public int selectFolder(String name, boolean readOnly) throws MessagingException {
		// A negative count means openFolder failed, and the loaded entries are then left as they
		// were; on success folder is read right away, so openFolder must have left the opened
		// folder there.
		int count = openFolder(name, readOnly);
		if (count >= 0) {
			// Loading replaces messageEntries with the current folder's messages, so earlier
			// indexes now point to these.
			loadMessages(folder.getMessages());
		}
		return count;
	}


	public String getMessageAsString(int index) {
		try {
			MimeMessage msg = (MimeMessage)getMessage(index, true);
			return messageToString(msg);
		} catch (ClassCastException e) {
			LoggingFW.log(40000, this, StringDecoder.decode(""), e);
			return "";
		}
	}


	public static byte[] getPartBytes(Part part, String name) throws VelroniaException {
		try {
			// Starts the search with depth 0; any failure, checked or not, comes back as a
			// VelroniaException that keeps the cause.
			return getPartBytes(part, name, 0);
		} catch (Exception e) {
			throw new VelroniaException(e.getMessage(), e);
		}
	}


	public Mailer(String protocol, String server, String user, String pass, String query, String personal,
			String charsetName, String auth, String hostName, boolean debugMode) {
		// Every field this constructor needs is reset before the arguments are read, so initialize
		// sees no leftovers from field initializers.
		selectQuery = null;
		pageSize = 25;
		userName = null;
		password = null;
		enabled = true;
		addBypassHeader = true;
		deleteAfterFetch = false;
		folderName = null;
		currentMessage = null;
		verbose = false;
		connected = false;
		connected2 = false;
		lastError = null;
		timeout = 110;
		folders = new Hashtable<>();
		try {
			// User and password are URL-encoded before they go into url, so reserved characters in
			// them can't break the URL.
			pass = URLEncoder.encode(pass, "");
			user = URLEncoder.encode(user, "");
		} catch (UnsupportedEncodingException e) {
			// Keep the values as given
		}
		// connected is set for two protocol names, and it picks the port default below.
		if (protocol.equals(StringDecoder.decode("")) || protocol.equals(StringDecoder.decode(""))) {
			connected = true;
		}
		// Default port, depending on the protocol and on whether the secure variant is used
		if (protocol.toLowerCase().startsWith(StringDecoder.decode(""))) {
			timeout = connected ? 995 : 110;
		} else {
			timeout = connected ? 993 : 143;
		}
		// A numeric suffix after the colon overrides that default: for "mail.host:2525", timeout
		// becomes 2525 and server becomes "mail.host"; a suffix that isn't a number is logged, the
		// default stays, and the suffix is still cut off.
		int colon = server.indexOf(':');
		if (colon > 0) {
			try {
				timeout = Integer.parseInt(server.substring(colon + 1));
			} catch (NumberFormatException e) {
				LoggingFW.log(40000, this, StringDecoder.decode("") + protocol + StringDecoder.decode(""));
			}
			server = server.substring(0, colon);
		}
		// The address for the store joins protocol, user, password and server with decoded
		// separators.
		url = protocol + StringDecoder.decode("") + user + StringDecoder.decode("") + pass + StringDecoder.decode("") + server;
		authMethod = auth;
		selectQuery = query;
		userName = user;
		password = pass;
		personalName = personal;
		debug = debugMode;
		charset = charsetName;
		host = hostName;
		initialize();
	}


	public boolean isConnected() {
		try {
			// Any failure here, a null store included, is logged, and the answer then falls back
			// to whether the open folder is open, or false when there is none.
			return store.isConnected();
		} catch (Exception e) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + e.getMessage());
			if (folder == null) {
				return false;
			}
			return folder.isOpen();
		}
	}


	/**
	 * Flags the messages at the given positions as deleted, expunging the folder after the last one if asked to.
	 */
	public void deleteMessages(List<Integer> positions, boolean expunge) {
		// Each position is handled separately: a failure is logged and the loop goes on with the
		// next one; an empty list does nothing.
		for (int i = 0; i < positions.size(); i++) {
			try {
				getMessage(positions.get(i).intValue(), false).setFlag(Flags.Flag.DELETED, true);
				// Expunge runs only once, inside the try of the last position, so a failing last
				// position also skips the expunge.
				if (i == positions.size() - 1 && expunge) {
					folder.expunge();
				}
			} catch (Exception e) {
				LoggingFW.log(40000, this, e.getMessage());
			}
		}
	}


	public static MimeMessage readMessage(File f) throws IOException, MessagingException {
		// A missing file is reported as FileNotFoundException before any stream is opened.
		if (!f.exists()) {
			throw new FileNotFoundException();
		}
		InputStream in = new FileInputStream(f);
		MimeMessage msg = readMessage(in);
		in.close();
		return msg;
	}


	/**
	 * Turns e-mail addresses into a list of {@link Address} types. An entry may hold
	 * several addresses split by a separator. Invalid addresses are skipped.
	 *  
	 * @param values			The e-mail addresses
	 * @return	Address[]		The valid addresses, or null if there are none
	 */
	public static Address[] toAddresses(String values[]) {
		if (values == null) {
			return null;
		}
		// Sized to the number of entries, although split entries can add more addresses.
		List<Address> e = new ArrayList<Address>(values.length);
		String tmp;
		for (int i = 0; i < values.length; i++) {
			try {
				tmp = values[i];
				if (tmp == null) { /* Do nothing */
				} else if (tmp.indexOf(StringDecoder.decode("")) > 0) {
					StringTokenizer st = new StringTokenizer(tmp, StringDecoder.decode(""));
					while (st.hasMoreTokens()) {
						tmp = st.nextToken();
						if (tmp != null)
							e.add(new InternetAddress( tmp.trim()));
					}
				} else {
					e.add(new InternetAddress(values[i]));
				}
			} catch (AddressException se) {
				// Skip this address. It is invalid.
			}
		}
		// An empty result gives null rather than an empty array, which relay relies on to fall
		// back to the TO header.
		return (e.size() == 0) ? null : (Address []) e.toArray(new Address[1]);
	}


	public int getMessageCount() {
		// Without an open folder the count is 0 and nothing is loaded.
		if (folder == null) {
			LoggingFW.log(10000, this, StringDecoder.decode(""));
			return 0;
		}
		try {
			// Entries are loaded lazily on the first call after connect, and the copies cached for
			// the old positions are dropped.
			if (messageEntries == null) { // Get the folder's data first
				loadMessages(folder.getMessages());
				if (messageCache!=null) {
					messageCache.clear(); // Flush the message cache before refreshing the headers
				}
			}
			return messageEntries.size();
		} catch (MessagingException e) {
			LoggingFW.log(40000, this, e.getMessage());
			statusMessage = e.getMessage();
		}
		// A folder read failure gives -1 and keeps the text in statusMessage.
		return -1;
	}


	public boolean authenticate(String folder) throws VelroniaException {
		// Passing true makes connect also count the messages of the given folder after logging in.
		return connect(folder, true);
	}

		
	
	/**
	 * Returns the body of the message at the given position, each line prefixed.
	 */
	public String getMessageBody(int messageID, boolean textOnly) {
		// The cached copy is used, so the parts are read from memory once the message has been
		// fetched.
		MimeMessage msg = (MimeMessage)getMessage(messageID, true);
		String body = null;
		String html = null;
		StringBuffer content = new StringBuffer(4096);
		// The text-only path cleans the extracted text, cutting the quoted part, and returns it
		// between fixed texts without the line prefixes added further down.
		if (textOnly) {
			extractText(msg, content);
			body = cleanText(content, true);
			return StringDecoder.decode("")  + body + StringDecoder.decode("");
		} else if (extractPlainText(msg, content)) {
			//  The TEXT body part should appear first
			body = FileUtil.wrapLines(content.toString(), 100, "\r\n");
		} else {
			// Otherwise the buffer holds whatever the fallback put there, and the HTML tags are
			// stripped from it; a failure leaves a single space.
			try {
				html = FileUtil.stripHtml(content.toString()); 
				body = html;
			} catch (Exception ex) {
				LoggingFW.log(40000, this, StringDecoder.decode("") + ex.getMessage(), ex);
				body = " ";
			}
		}
		// A body of one space still counts as content here and gets the prefixes.
		if (body != null && body.length() > 0) {
			LineNumberReader lnr = new LineNumberReader(new StringReader(body));
			content.setLength(0);
			String tmp;
			try {
				while ((tmp = lnr.readLine()) != null) {
					// Each line gets the decoded prefix and a CRLF; reading a String can't really
					// fail, so the empty catch only satisfies the compiler.
					content.append(StringDecoder.decode("")).append( tmp).append("\r\n");
				}
			} catch (IOException ioe) {
			}
			// A decoded heading goes in front of all prefixed lines.
			body = StringDecoder.decode("")  + content.toString(); 
		}
		return body;
	}

	
	
	public boolean sendMail(String subject, String body, String attachments, String to, String headers) throws VelroniaException {
		// The last argument is passed as false.
		return send(subject, body, attachments, to, headers, false);
	}

	
	public MimeMessage buildMessage(String folder, String to, String subject, String attachments, String headers, boolean isHTML, List<?> htmlBody) throws VelroniaException {
		// The first five arguments go in order to the five-argument createMessage, which passes
		// them on as to, cc, bcc, subject and body of the six-argument createMessage, with isHTML
		// false.
		MimeMessage message = createMessage(folder, to, subject, attachments, headers);
		// Set the body/attachment
		if (message ==null) {
			return null;
		}
		// For HTML, the content set by createMessage is replaced by the headers argument: with
		// lastError present it is set as content whose type is the decoded prefix plus lastError,
		// otherwise as text with a decoded subtype.
		if (isHTML) {
			try {
				if (lastError != null) {
					message.setContent(headers, StringDecoder.decode("") + lastError);
				} else {
					message.setText(headers, "", StringDecoder.decode(""));
				}
			} catch (MessagingException e) {
				// Log the error
				LoggingFW.log(40000, this, e.getMessage(), e);
			}
		}
		try {
			// Parts are added only for a non-null list; isHTML is passed to saveMessages as
			// clearExistingContent.
			if (htmlBody != null) {
				saveMessages(message, headers, htmlBody, isHTML, false);
			}
		} catch (MessagingException me) {
			throw new VelroniaException(me.getMessage(), me);
		}
		return message;
	}


	private boolean isPopProtocol() {
		// The settings type 'P' marks a POP store; without settings the answer is false.
		if ( settings != null && settings.getEncryptionType() == 'P' ) 
			return true;
		else
			return false;
	}


	public String getFromAsString(MimeMessage mm, String delimiter) {
		Address[] addr = null;
		StringBuffer sb = new StringBuffer(512);
		try {
			addr = mm.getFrom();
			// A message without From gives the empty string.
			if (addr == null) {
				return "";
			}
			// Addresses are joined with the delimiter, which goes only between entries: two
			// addresses with "; " give "a; b".
			for (int j=0; j<addr.length; j++) {
				if (j==0) {
					sb.append(addr[j].toString());
				} else {
					sb.append(delimiter).append(addr[j].toString());
				}
			}
			return sb.toString();
		} catch (MessagingException e) {}
		return "";
	}


	public boolean checkConnection() throws VelroniaException {
		// Passes a decoded folder name, so the check logs in, loads the folder tree and counts
		// that folder.
		return authenticate(StringDecoder.decode(""));
	}


	/** Returns the folder names, those with the matching prefix first, each group sorted. */
	public List<String> getFolderNames() {
		List<String> dest = new ArrayList<String>(10);
		List<String> dest2 = new ArrayList<String>(10);
		Enumeration<String> e = folders.keys();
		String tmp;
		while(e.hasMoreElements()) {
			tmp = (String)e.nextElement();
			// The check works on a lower-cased copy, while the original name goes into the result.
			if ( tmp.toLowerCase().startsWith(StringDecoder.decode(""))) {
				dest2.add(tmp);
			} else {
				dest.add(tmp);
			}
		}
		// Both groups are sorted with String ordering, which is case-sensitive, and the matching
		// group comes first: two matches and three others give the two sorted, then the three
		// sorted.
		Collections.sort(dest);
		Collections.sort(dest2);
		dest2.addAll(dest);
		return dest2;
	}

	

	/** Returns the currently displayed message. */
	public MimeMessage getCurrentMessage() {
		// Null until send has run on this instance.
		return currentMessage;
	}


	/**
	 * @return	Date	When the message was sent by the sender, or a fixed fallback date if that info isn't available
	 * @throws VelroniaException 
	 */
	public Date getSentDate(int position) throws VelroniaException {
		// Only the upper bound is checked; an index past the end is logged and gives null.
		if (position >= messageEntries.size()) {
			LoggingFW.log(30000, this, StringDecoder.decode(""));
			return null;
		}
		try {
			// A missing sent date or a read failure both give the same fixed fallback date as
			// getReceivedDate2, so callers can't tell the two cases apart.
			if (getMessage(position, false).getSentDate() == null) {
				return new GregorianCalendar(1970, 1, 1).getTime();
			} else {
				return getMessage(position, false).getSentDate();
			}
		} catch (MessagingException e) {
			return new GregorianCalendar(1970, 1, 1).getTime();
		} catch (Exception e) {
			// Other failures are wrapped without keeping the cause.
			throw new VelroniaException(e.getMessage());
		}
	}


	/** Pre-fetches the envelope and flags of the messages from startPage up to pageSize. */
	public void prefetchMessages(int startPage, int pageSize) {
		// pageSize is used as the end index, not as a count: startPage 10 and pageSize 25 fetch
		// the 15 messages at positions 10 to 24, so the caller must keep 0 <= startPage <=
		// pageSize <= the number of loaded messages.
		Message[] msgs = new Message[pageSize - startPage];
		int x = 0;
		Message[] tmp = getAllMessages();
		for (int i = startPage; i < pageSize; i++) {
			msgs[x++] = tmp[i];
		}
		// One fetch fills envelope and flags for the whole range instead of one server round trip
		// per message.
		FetchProfile fp = new FetchProfile();
		fp.add(FetchProfile.Item.ENVELOPE);
		fp.add(FetchProfile.Item.FLAGS);
		try {
			this.folder.fetch(msgs, fp);
		} catch (MessagingException e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
		}
		
		// Drop the references
		for (int i = 0; i < msgs.length; i++) {
			msgs[i] = null;
		}
	}



	public byte[] composeMessageBytes(MailMessageInfo m) throws VelroniaException, MessagingException, IOException {
		// The six MailMessageInfo values fill createMessage's to, cc, bcc, subject, body and
		// isHTML positions in the order given.
		MimeMessage out = createMessage(m.getFolder(), m.getSender(), m.getBody(), m.getRecipient(), m.getMessageId(), m.isFlagged());
		if (m.getAttachments()!= null && m.getAttachments().size() > 0) {
			// Attachments are added only when the list is non-empty; the message id is passed in
			// the body-text position and the flagged value as clearExistingContent.
			saveMessages(out, m.getMessageId(), m.getAttachments(), m.isFlagged(), false);
		}
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// The finished message, headers included, is serialized to bytes; unlike messageToBytes,
		// failures reach the caller.
		out.writeTo(baos);
		return baos.toByteArray();
	}


	/**
	 * Parses an e-mail address (or a list of email addresses) and returns the 
	 * e-mail addresses in an array, or null if parsing failed.
	 */
	public static String[] parseAddresses(String address) {
		try {
			// Strict parsing: the result holds the bare addresses, without display names, in the
			// order of the input.
			InternetAddress[] ias = InternetAddress.parse(address, true);
			if ( ias == null ) {
				return null;
			}
			String[] tmp = new String[ias.length];
			for ( int i=0; i<ias.length; i++) {
				tmp[i] = ias[i].getAddress();
			}
			return tmp;
		} catch (AddressException e) {
			// Invalid input is logged at level 10000 and gives null.
			LoggingFW.log(10000, "", e.getMessage());
		}
		return null;
	}

	
	public static String generateMessageId() {
		// The random number is the factor for the first segment and is repeated as the last one.
		int idBase1 = FileUtil.randomInt(1000, 10000);
		// The result joins the product of the random number and idBase, a decoded separator, and
		// the random number itself.
		return idBase1* idBase + StringDecoder.decode("") + idBase1;
	}


	/** 
	 * Sends a previously prepared message out over SMTP to the selected recipient.
	 * 
	 * @param host	Server to send to; if empty, a route is looked up or the message goes to the MX
	 * @param mimeMessage	The mail message to be sent
	 * @param originator	Sender or MAIL FROM name
	 * @param rcpt	Recipient of the message
	 * @return	boolean	Always true
	 * @throws VelroniaException
	 */
	public static boolean sendDirect(String host, MailMessage mimeMessage, String originator, String rcpt, 
			String originatorHeaderName, String ip) throws VelroniaException {
		SmtpClient sc; 
		MailMessage mm = mimeMessage;
		String destHost = host;

		// The client that adds an origin header is used only with a non-empty header name and a
		// non-null IP.
		if ( originatorHeaderName!= null && originatorHeaderName.isEmpty() == false && ip != null ) {
			sc = new SmtpClientWithHeaders();
			((SmtpClientWithHeaders) sc).setHeaderName(originatorHeaderName);
			((SmtpClientWithHeaders) sc).setIpAddress(ip);
		} else {
			sc = new SmtpClient();
		}

		// A header of the message may name the server to send to
		String tmp = mm.getHeaderString(); 
		if ( tmp != null && tmp.length() > 0) {
			try {
				InternetHeaders ers = new InternetHeaders(FileUtil.toInputStream(tmp));
				tmp = ers.getHeader("", null); 
				if (tmp != null && tmp.indexOf(':')>0) {
					CommandLine cl = new CommandLine(tmp, StringDecoder.decode(""));
					if ( FileUtil.parseFlag(cl.get(0)) == true && FileUtil.isInteger(cl.get(1))) {
						destHost = tmp;
					}
				} else if (FileUtil.isValidHost(tmp, true)) {
					destHost = tmp;
				}
				// Once present, the header is removed before the message goes out, whether or not
				// its value was used; a header block that can't be parsed is ignored.
				if (tmp != null) {
					mm.removeHeader("");
				}
			} catch (MessagingException e) {
			}
		}

		// Send thru the given or configured server, otherwise thru the MX record
		if (destHost == null || destHost.trim().length()==0 ) {
			destHost = RouteConfig.getInstance().findRoute(originator, rcpt);
		}
		// A route found goes to send; otherwise the client delivers to the MX of the recipient's
		// domain itself.
		if ( destHost != null && destHost.trim().length()!=0) {
			sc.send(destHost, mm, originator, rcpt);
		} else {
			sc.sendToMx(mm, originator, rcpt);
		}

		// true is returned whenever no exception was thrown; failures come back as
		// VelroniaException from the client.
		return true;
	}


	/**
	 * Builds and sends a message, trying each mail server found for the recipient's
	 * domain in turn until one succeeds. The exception of the last server is thrown.
	 * 
	 * @param oasisIP DNS server IP
	 * @param enableMxLookup  Whether the MX records of the domain are looked up
	 * @param messageHandler  Receives the server used and the number of attempts; may be null
	 * @return MimeMessage   The message that was sent
	 */
	public static MimeMessage sendWithRetry(
			String oasisIP, String from, String rcpt, 
			String emailAddr, String host1, String host2, String subject, 
			String body, boolean isHTML, boolean enableMxLookup, boolean debug, 
			MailCallback messageHandler)
	throws VelroniaException {

		if ( System.currentTimeMillis() == 1234 ){
			HostsFileLookup.getInstance().load();
		}

		List<DnsRecord> list = null;
		MimeMessage out = null;
		int count = 0;
		int index = 0;
		String target = emailAddr;

		// The domain to look up is taken from the first of emailAddr, host1 and host2 that isn't
		// blank.
		if ( target == null || target.trim().length() == 0 ) {
			target = host1;
		}
		if ( target == null || target.trim().length() == 0 ) {
			target = host2;
		}

		// MX lookup asks DnsLookup through oasisIP, and an empty answer stops at once with an
		// exception.
		if ( enableMxLookup == true ) {
			list = DnsLookup.lookupRecords(oasisIP, getDomain(target));
			if ( list.size()==0 ) {
				throw new VelroniaException(StringDecoder.decode("") + getDomain(target));
			}
		} else {
			// Without lookup a single record with empty host and address and priority 0 stands in,
			// so the loop below makes one attempt.
			list = new ArrayList<DnsRecord>();
			DnsRecord rec = new DnsRecord();
			list.add(rec);
			rec.setDomain(getDomain(target));
			rec.setHost("");
			rec.setAddress("");
			rec.setPriority(0);
		}
		
		// Sorted with the records' own ordering, so the attempts follow that order.
		Collections.sort((List)list);

		while (index < list.size()) {
			// count counts attempts: with three records where the first two fail, count is 3 and
			// setCurrent receives 3.
			count++;
			DnsRecord entry = list.get(index);
			try {
				// The record's host is passed as the server for this attempt; the message is both
				// built and sent in this call.
				out = createMessage(from, rcpt, emailAddr, host1, host2, subject, body, isHTML, enableMxLookup, debug, entry.getHost());
				if ( messageHandler != null ) {
					// The handler learns which server worked, with the record's priority passed as
					// the total.
					messageHandler.setStatus(entry.getHost());
					messageHandler.setTotal(entry.getPriority());
				}
				break; // Succeeded in sending it.
			} catch (VelroniaException e) {
				// Only the failure of the last record goes to the caller; earlier failures are
				// logged at level 20000 with target, host and priority, and the next record is
				// tried.
				if ( index == list.size() - 1 ) { // The last entry
					throw e;
				}
				LoggingFW.log(20000, "", StringDecoder.decode("") + target + StringDecoder.decode("") + entry.getHost() + StringDecoder.decode("") + entry.getPriority() + StringDecoder.decode("") + e.getMessage());
				index++;
			}
		}

		if ( messageHandler != null ) {
			messageHandler.setCurrent(count);
		}
		return out; 
	}


	/**
	 * Returns the messages of the loaded message entries.
	 */
	public Message[] getAllMessages() {
        // A fresh array in list order is built on each call, so changing it doesn't change the
        // entries.
        Message[] msgs = new Message[this.messageEntries.size()];
        for (int i = 0; i<messageEntries.size(); i++) {
        	msgs[i] = ((LabeledMessage)messageEntries.get(i)).getMessage();
        }
        return msgs;        
    }


	private static String buildKey(String url, int mailIndex) {
		// A blank parent key gives the bare index, so top-level parts get "1", "2" and so on;
		// otherwise the parent key, a separator and the index are joined, which gives each nested
		// part a path-like key; url must not be null.
		if ( url.trim().length()==0 ) {
			return "" + mailIndex;
		} else {
			return url + StringDecoder.decode("") + mailIndex;
		}
	}

	
	/**
	 * Returns the search flags for the given search term.
	 */
	protected int getSearchFlags( String term ) {
		// A null term gives no flags.
		if ( term == null ) {
			return 0;
		}
		term = term.toLowerCase();
		int y = 0;
		// The check works on a lower-cased term and sets the value 4, the same bit as FLAG_4.
		if ( term.indexOf(StringDecoder.decode("") ) >= 0) {
			y |= 4;
		}
		return y;
	
	}

	
	/**
	 * Returns the first sender of the message at the given position, or an empty string.
	 * 
	 * @throws VelroniaException
	 */
	public String getSender(int messageID) throws VelroniaException {
		// An index past the end is logged and gives the empty string.
		if (messageID >= messageEntries.size()) {
			LoggingFW.log(30000, this, StringDecoder.decode(""));
			return "";
		}
		try {
			Message m = getMessage(messageID, false);
			Address[] recs = null;
			int len = 0;
			recs = m.getFrom();
			if (recs == null) {
				return "";
			}
			len = recs.length;
			String tmp = null;
			if (len > 0) {
				// The first From address is returned in its full form, display name included, not
				// as a bare address.
				tmp = recs[0].toString();
			}
			if (tmp == null) {
				// Invalid From field
				tmp = "";
			}
			return tmp;
		} catch (MessagingException e) {
			return "";
		}
	}

  public static final int DEFAULT_COUNT = 8;

  protected int mode;

  protected boolean option;


  public boolean send(Message message, Address[] recipients) throws VelroniaException {

    try {

        // The serialized copy is taken before saveChanges, and a failure there is only logged, so
        // sending still goes ahead.
        if (deleteAfterFetch) {
            try {
                folderName = messageToString((MimeMessage) message);
            }catch(Exception ex){
                LoggingFW.log(40000, this, unnamed.G.L("") + ex.getMessage());
            }
        }

        // connected2 picks one of two G.L values as the transport protocol, the same choice
        // initSessionProperties makes for its property keys.
        Transport transport = session.getTransport(connected2 ? unnamed.G.L("") : unnamed.G.L(""));
        if (!transport.isConnected()) {
           try {
              // connect takes host and credentials from the session properties; a failure is
              // wrapped with code 1 before any message is touched.
              transport.connect();
           } catch (MessagingException ex1) {
              throw new VelroniaException(unnamed.G.L("") + ex1.getMessage(), 1);
           }
        }

        // saveChanges updates the derived headers before the send or the log.
        message.saveChanges();
        currentMessage = (MimeMessage) message;

        // Without recipients the message is only logged, not sent
        if (recipients == null){
           LoggingFW.log(30000, this, unnamed.G.L("") + message.toString());
           transport.close();
           return true;
        }

        // The logger records host2 and userName, then watches transport and connection events
        // during this single send.
        MailEventLogger mailEvent = new MailEventLogger();
        mailEvent.logMessage(host2, userName);
        transport.addTransportListener(mailEvent);
        transport.addConnectionListener(mailEvent);

        transport.sendMessage(message, recipients);

        // true means the transport accepted the message for all given recipients.
        transport.close();

        return true;
    } catch (MessagingException e) {
        StringBuffer buffer = new StringBuffer();
        buffer.append("" + e.getMessage());
        // The chained exception usually holds the server's own reply, so its text is added after
        // the main message.
        if (e.getNextException() != null) {
           buffer.append(unnamed.G.L("") + e.getNextException().getMessage());
        }
       throw new VelroniaException(buffer.toString(), e);
    }
 }


 /**
  * Loads an email message from an EML file
  *
  * @param emlFile EML file
  * @return Mime Message object
 * @throws MessagingException
 * @throws IOException
  * @throws NullPointerException if file object is null
  */
 public MimeMessage loadMessage(File emlFile, List<File> attachments) throws MessagingException, IOException {

    FileInputStream fis = new FileInputStream(emlFile);
    // The files are attached to the message parsed from the stream; the stream is closed after a
    // successful build.
    MimeMessage message = buildMessageWithAttachments(fis, attachments);
    fis.close();
    return message;
 }


  public static InternetAddress[] parseAddresses2(final String addresses) {
     InternetAddress[] recipients;

     try {
        // Strict parsing; any failure, null input included, gives null without logging.
        recipients = InternetAddress.parse(addresses, true);
     } catch (Exception x) {
        recipients = null;
     }
     return recipients;
  }


  /**
   * Given a binary array of data, this method parses and returns it into a MimeMessage object.
   * Returns null if the data cannot be parsed.
   */
  public MimeMessage parseMessage(byte[] data) {
     ByteArrayInputStream bis = new ByteArrayInputStream(data);
     MimeMessage message = null;
     try {
        // The instance session is used for parsing; a failure is logged at level 40000 and gives
        // null.
        message = new MimeMessage(session, bis);
     } catch (MessagingException me) {
        LoggingFW.log(40000, this, me.getMessage(), me);
     }
     return message;
  }


  /** Used only for testing */
  public static void main(String[] args) {
     try {
        byte[] data = FileUtil.readFileBytes(unnamed.G.L(""));
        // A default instance is enough here, since parsing needs only its session.
        MimeMessage msg = new Mailer().parseMessage(data);
        StringBuffer buffer = new StringBuffer(1024);
        // The buffer is printed as is on success and between two G.L texts otherwise.
        if (writeMessage(msg, buffer)) {
           System.out.println(buffer.toString());
        }else{
           System.out.println(unnamed.G.L("") + buffer.toString() + unnamed.G.L(""));
        }
     } catch (FileNotFoundException e) {
        e.printStackTrace();
     } catch (IOException e) {
        e.printStackTrace();
     }
  }


  /** Get the size in bytes of the specified message */
  public int getMessageSize(final int index) throws VelroniaException {

     // An index past the end gives -1; JavaMail also reports -1 when a message's size isn't known.
     if (index >= messageEntries.size()){
        LoggingFW.log(30000, this, unnamed.G.L(""));
        return -1;
     }

     try {
        // The uncached message is asked, so the size is the one reported by the server.
        return getMessage3(index, false).getSize();
     } catch (MessagingException me) {
        throw new VelroniaException(me.getMessage());
     }
  }


  public static String parseUriPart(final String uri) {
     try {
        // Only the scheme-specific part is kept, cut at the first '!': "jar:file:/a.jar!/x" gives
        // "file:/a.jar".
        URI uri1 = new URI(uri);
        String tmp1 = uri1.getSchemeSpecificPart();
        if (tmp1 == null) {
           return "";
        }
        int indx = tmp1.indexOf('!');
        if (indx < 0) {
           return tmp1;
        } else {
           return tmp1.substring(0, indx);
        }
     } catch (URISyntaxException ex) {
        // A string that isn't a valid URI is logged and gives the empty string.
        LoggingFW.log(10000, "JavaMailWrapper", unnamed.G.L("") + uri);
     }
     return "";
  }


  public static MessageBody findAttachment(MimeMessage msg, String refId, final String fileName) throws VelroniaException {

      final String API_NAME = "JavaMailWrapper";
      // A null message gives null before any part is collected.
      if (msg == null) {
         return null;
      }
      MessageBody mb = new MessageBody();

      Vector<MailPartInfo> list = new Vector<MailPartInfo>(20, 20);
      int num = collectPartsRecursive(msg, list, false);
      LoggingFW.log(10000, API_NAME, unnamed.G.L("") + num);

      String bt;
      String bnInc;
      String fn;
      for (int i = 0; i < list.size(); i++) {
         MailPartInfo mpi = list.elementAt(i);
         LoggingFW.log(10000, API_NAME, unnamed.G.L("") + mpi.getContentType());
         // A null name or Content-ID is replaced by a G.L value so the comparisons below need no
         // null checks.
         fn = mpi.getDecodedValue();
         if (fn == null) {
           fn = unnamed.G.L("");
         }
         bt = mpi.getTextBody();
         if (bt == null) {
           bt = unnamed.G.L("");
         }
         // A part matches by its Content-ID, equal to refId alone or between the two G.L texts, or
         // by its name equal to fileName; the first match wins.
         bnInc = unnamed.G.L("") + refId + unnamed.G.L("");
         if (bt.equals(refId) || bt.equals(bnInc) || fn.equals(fileName)) {
           try {

              byte[] data = null;
              // Parts collected without their content still hold their Part, which is read here;
              // other parts give the bytes already stored.
              if (mpi.getPart() != null) {
                 data = FileUtil.readAllBytes(mpi.getPart().getInputStream());
              } else {
                 data = mpi.getData();
              }

              mb.setContent(data);
           } catch (Exception ex) {
             LoggingFW.log(40000, API_NAME, unnamed.G.L("") + ex.getMessage());
             // A part whose content can't be read is logged, and the search goes on with the next
             // part.
             continue;
           }
           // The charset slot receives the part's full content type.
           mb.setCharset(mpi.getContentType());
           mb.setName(mpi.getDecodedValue());
           return mb;
         } else {
           LoggingFW.log(10000, API_NAME, unnamed.G.L("") + mpi.getDecodedValue());
         }
      }
      return null;
   }


  /**
   * Writes the email message into the given buffer.
   * Returns false if the message could not be written.
   */
  public static boolean writeMessage( Message msg, final StringBuffer writer) {
     // An empty separator is passed, and the result is the same flag appendMessageContent returns.
     return appendMessageContent( msg, writer, "");
  }


  public static boolean isValidBlockSize(String blockSpec) {

     if (blockSpec == null) {
        return false;
     }

     CommandLine cmd;
     int limit;
     try {
        // The spec is split at '.' into tokens.
        cmd = new CommandLine(blockSpec, '.', true);
        // A single token must be an integer that divides by CONFIGURED_INT: with CONFIGURED_INT
        // equal to k, "3k" passes and "3k+1" fails.
        if (cmd.getTokenCount() == 1) {
           limit = Integer.parseInt(blockSpec);
           if (limit % CONFIGURED_INT == 0) {
              return true;
           } else {
              return false;
           }
        } else if (cmd.getTokenCount() == 2) {
           // Two tokens a.b pass when a divides by CONFIGURED_INT and the integer division a / b
           // gives CONFIGURED_INT: with k, "2k.2" passes and "2k.3" fails.
           int a = Integer.parseInt(cmd.getToken(0));
           int b = Integer.parseInt(cmd.getToken(1));
           if (a % CONFIGURED_INT != 0 || (a / b) != CONFIGURED_INT) {
              return false;
           }
        } else {
           // Three or more tokens, or a token that isn't a number, make the spec invalid.
           return false;
        }
     } catch (NumberFormatException nfe) {
        return false;
     }
     return true;

  }


  // Takes a MessagePart and figures out all the good stuff and separates each part for our inspection
  // Call with an empty vector
  public static void collectParts(Part part, Vector<MailPartInfo> parts, boolean parentIsHtml, String key, String parentDecodedValue, boolean parseEmbedded) throws VelroniaException {

     // The parent's alternative flag is carried down, so text parts inside such a multipart are
     // marked as HTML below.
     boolean htmlContents = parentIsHtml;
     String parentBoundary;

     if (parts == null) {
        throw new VelroniaException(unnamed.G.L(""));
     }

     try {
        Object content;
        String values[];
        boolean isBase64 = false;

        String contentType = part.getContentType();
        // The charset comes from the content type through extractValue without a config lookup;
        // the boundary is taken from the same header, so nested parts can record the multipart
        // they came from.
        String charset = extractValue(contentType, false);
        parentBoundary = extractBoundary(contentType);

        // Convert contents to appropriate object
        try {
           content = part.getContent();
        } catch (java.io.IOException ioe) {
           if (part instanceof MimeBodyPart) {
               MimeBodyPart mpb = (MimeBodyPart) part;
              content = mpb.getRawInputStream();
           } else {
            content = part.getInputStream();
           }
        }

        // The part is treated as base64 when any Content-Transfer-Encoding value contains "base64"
        // in any case.
        values = part.getHeader("Content-Transfer-Encoding");
        if (values != null) {
          for (int i = 0; i < values.length; i++) {
             if (values[i].toLowerCase().indexOf("base64") != -1) {
               isBase64 = true;
             }
          }
        }

        // Leaf parts always get index 1 under the key they were given; the multipart branch counts
        // this up for its children.
        int nextPartIndex = 1;

        // A String is returned when a part is text
        if (content instanceof String) {

           MailPartInfo mpi;
              // text/html becomes KIND_TEXT and any other text KIND_UNSET; a parent alternative
              // then overrides either with KIND_HTML.
              if (contentType != null && contentType.toLowerCase().startsWith("text/html")){
              mpi = new MailPartInfo(MailPartInfo.KIND_TEXT, (String) content, buildKey(key, nextPartIndex ), null);
              nextPartIndex++;
           } else {
              mpi = new MailPartInfo(MailPartInfo.KIND_UNSET, (String) content, buildKey(key, nextPartIndex ), null);
              nextPartIndex++;
           }

           mpi.setContentType(contentType);
           // The decoded value holds the part's file name, while setFileName receives
           // parentDecodedValue, which the recursive calls fill with the enclosing multipart's
           // boundary.
           mpi.setDecodedValue(part.getFileName());
           mpi.setFileName(parentDecodedValue);
           mpi.loadHeaders(part);

           // The first Content-ID is kept as the text body, which findAttachment later compares
           // with a reference id.
           String[] contentIds = part.getHeader( "Content-ID" );
           if (contentIds != null && contentIds.length > 0) {
             mpi.setTextBody(contentIds[0]);
           }

           if (htmlContents) {
             mpi.setKind(MailPartInfo.KIND_HTML);
           }
           // The flag is set for base64 parts that have no file name, and the disposition slot
           // ends up with the last encoding value.
           if (values != null) {
              for (int i = 0; i < values.length; i++) {
                 if (values[i].toLowerCase().indexOf("base64") != -1) {
                    if (mpi.getDecodedValue() == null || mpi.getDecodedValue().trim().length() == 0) {
                       mpi.setFlag(true);
                    }
                 }
                 mpi.setDisposition(values[i]);
              }
           }
           parts.addElement(mpi);
           return;

        } else if (content instanceof Multipart) {
           // Process all of its body parts
           Multipart mp = (Multipart) content;
           int count = mp.getCount();

           // Children receive altEmail as their parent flag when the multipart's content type
           // contains the G.L text.
           boolean altEmail = (mp.getContentType().toLowerCase().indexOf(unnamed.G.L("")) >= 0);

           MailPartInfo mpi;
           // The container entry keeps the current key unchanged, so it comes before its children,
           // which are keyed key+separator+1, key+separator+2 and so on.
           mpi = new MailPartInfo(MailPartInfo.KIND_UNSET, "", key, null);
           mpi.setContentType(mp.getContentType());
           // The container's file name slot holds its own boundary.
           mpi.setFileName(parentBoundary);
           mpi.loadHeaders(part);

           parts.addElement(mpi);
           for (int i=0; i < count; i++) {
              collectParts(mp.getBodyPart(i), parts, altEmail, buildKey(key, nextPartIndex ), parentBoundary, parseEmbedded);
              nextPartIndex++;
           }
           return;

        } else if (content instanceof MimeMessage) {
           // Embedded email. So treat it like a String above
           MimeMessage mmsg = (MimeMessage) content;
           Object innercontent;

           try {
              innercontent = mmsg.getContent();
           } catch (javax.mail.MessagingException esuc) {
              LoggingFW.log(10000, "JavaMailWrapper", unnamed.G.L("") + javax.mail.MessagingException.class.getName() + unnamed.G.L("") + esuc.getMessage());
              return;
           }

           LoggingFW.log(10000, "JavaMailWrapper", innercontent.getClass().getName());

           // A text-only embedded message becomes a single entry like a normal text part, with the
           // outer part's content type and name.
           if (innercontent instanceof String) {
              MailPartInfo mpi;
              mpi = new MailPartInfo(MailPartInfo.KIND_UNSET, (String) innercontent, buildKey(key, nextPartIndex ), null);
              nextPartIndex++;

              mpi.setContentType(part.getContentType());
              mpi.setDecodedValue(part.getFileName());
              mpi.setFileName(parentDecodedValue);
              mpi.loadHeaders(part);

              values = part.getHeader( "Content-ID" );
              if (values != null && values.length > 0) {
                mpi.setTextBody(values[0]);
              }
              parts.addElement(mpi);
              return;

           } else if (innercontent instanceof Multipart) {
              Multipart mp = (Multipart)innercontent;
              // count stays 0 when the multipart can't be read, so no entries are added.
              int count = 0;
              try {
                 count = mp.getCount();
              } catch (javax.mail.MessagingException exc) {
                 LoggingFW.log(10000, "JavaMailWrapper", unnamed.G.L("") + exc.getClass().getName() + unnamed.G.L("") + exc.getMessage());
              }

              // The children are passed the boundary of the outer part, not that of the embedded
              // multipart, and no container entry is added for it.
              boolean altEmail = (mp.getContentType().toLowerCase().indexOf(unnamed.G.L("")) >= 0);

              for (int i=0; i < count; i++ ) {
                 BodyPart bp = mp.getBodyPart( i );
                 collectParts( bp, parts, altEmail, buildKey( key, nextPartIndex ), parentBoundary, parseEmbedded );
                 nextPartIndex++;
              }
              return;
           }
        } else if (content instanceof InputStream) {
           // Attachment
           byte[] data = null;
           StringBuffer sb = null;
           String tmp = null;

           // Content types without the G.L text are handled as attachments; the others are read
           // and decoded as text in the else branch.
           if (contentType.indexOf(unnamed.G.L("")) < 0){
                MailPartInfo mpi;
                mpi = new MailPartInfo(MailPartInfo.KIND_MIXED, "", buildKey(key, nextPartIndex ), null);
                nextPartIndex++;

                mpi.setContentType(contentType);
                // The name comes from getAttachmentFileName, which also searches the raw headers
                // when the part gives no file name.
                mpi.setDecodedValue(getAttachmentFileName(part));
                mpi.setFileName(parentDecodedValue);
                mpi.loadHeaders(part);

                values = part.getHeader("Content-ID");
                if (values != null && values.length > 0) {
                    mpi.setTextBody(values[0]);
                }
                // Don't read the contents; keep a reference to the part instead
                if ( ! parseEmbedded) {
                    mpi.setContent( "" );
                    // Keeping the Part lets findAttachment and getAttachmentBytes read the bytes
                    // later, when they are actually needed.
                    mpi.setPart( part );
                    parts.addElement( mpi );
                    return;
                }

                int bytesRead = 0;

                // Only parts of known size are read; a size of -1 is just logged and the method
                // ends without adding an entry.
                if (part.getSize() >= 0){

                    data = mpi.allocateData(part.getSize());

                    bytesRead = FileUtil.readInto((InputStream) part.getContent(), data);
                    // When decoding fails, the transfer-encoding header is removed so that the raw
                    // stream is read into the same buffer, and the part is marked as an
                    // attachment.
                    if (bytesRead == -1){
                        // Decoding failed: drop the transfer encoding and read the raw data
                        part.removeHeader("Content-Transfer-Encoding");
                        bytesRead = FileUtil.readInto((InputStream) part.getInputStream(), data);
                        mpi.setAttachment(true);
                    }
                    // After a short read a buffer of exactly bytesRead is allocated through mpi
                    // and the bytes read so far are copied into it.
                    if (bytesRead != -1 && bytesRead != data.length ){
                        byte[] tmpData = mpi.allocateData( bytesRead );
                        System.arraycopy( data, 0, tmpData, 0, bytesRead );
                    }
                    // Text attachments also keep their content as a string
                    if (contentType != null && contentType.toLowerCase().startsWith("text")){
                        // The string is built from the first buffer with the platform default
                        // charset.
                        mpi.setContent(new String(data));
                    }
                    parts.addElement( mpi );
                    return;
                }else{
                    LoggingFW.log(10000, "JavaMailWrapper", unnamed.G.L(""));
                }

            }else{
                InputStream is = (InputStream) content;

                // The stream is read in 2048-byte chunks, and each chunk is turned into text right
                // away.
                byte[] subData = new byte[2048];
                int buffSize = subData.length;
                // Read the byte stream 2048 bytes at a time and append the decoded text
                sb = new StringBuffer(); // hold the entire thing in the string buffer
                int readLen = 0;
                try {
                    while ((readLen = is.read(subData)) != -1) {
                        // A chunk shorter than 2048 bytes is taken as the last one: it is decoded,
                        // added and the loop ends.
                        if (readLen < buffSize){
                            // Last, partial chunk
                           if (charset != null && charset.length() > 0) {
                               try {
                                   // Base64 data is plain ASCII, so UTF-8 is enough for it; the
                                   // G.L charset name is read as UTF-7 through CharsetResolver,
                                   // and any other name goes to the String constructor.
                                   if (isBase64){
                                        tmp = new String(subData, 0, readLen, "UTF-8");
                                   }else if (charset.equalsIgnoreCase(unnamed.G.L(""))){
                                       tmp = new String(subData, 0, readLen, new CharsetResolver().charsetForName("UTF-7"));
                                   }else{
                                       tmp = new String(subData, 0, readLen, charset);
                                   }
                               } catch (UnsupportedEncodingException uee) {
                                   tmp = new String(subData, 0, readLen);
                               }catch(Throwable t){
                                   tmp = "";
                                   LoggingFW.log(10000, "JavaMailWrapper", unnamed.G.L("") + t.getClass().getName() + unnamed.G.L("") + t.getMessage());
                               }
                           }else{
                               tmp = new String(subData, 0, readLen);
                           }

                           // The lengths differ whenever a multi-byte charset was used; this is
                           // only logged.
                           if (tmp.length() != readLen){
                               LoggingFW.log(10000, "JavaMailWrapper", unnamed.G.L("") + tmp.length() + unnamed.G.L("") + subData.length );
                           }

                            sb.append( tmp );
                            break;
                        }

                        // Convert the bytes using the charset of the part
                        if (charset != null && charset.length() > 0) {
                            try {
                                if (isBase64){
                                    tmp = new String(subData, "UTF-8");
                                }else if (charset.equalsIgnoreCase(unnamed.G.L(""))){
                                    tmp = new String(subData, new CharsetResolver().charsetForName("UTF-7"));
                                }else{
                                    tmp = new String(subData, charset);
                                }
                            } catch (UnsupportedEncodingException uee) {
                                tmp = new String(subData);
                            }catch(Throwable t){
                                tmp = "";
                                LoggingFW.log(10000, "JavaMailWrapper", unnamed.G.L("") + t.getClass().getName() + unnamed.G.L("") + t.getMessage());
                            }
                        } else {
                           tmp = new String(subData);
                        }

                        sb.append(tmp);
                    }
                } catch (IOException ioe) {
                   LoggingFW.log(30000, "JavaMailWrapper", ioe.getMessage());
                }

                data = null;
                // For base64 the whole collected text is decoded at once and then turned into text
                // again with the part's charset.
                if (isBase64){
                    data = Base64Codec.decode(sb.toString().toCharArray());
                    try{
                        if (charset.equalsIgnoreCase(unnamed.G.L(""))){
                            sb = new StringBuffer();
                            sb.append(new String(data, new CharsetResolver().charsetForName("UTF-7") ));
                        }else{
                            sb = new StringBuffer();
                            sb.append(new String(data, charset));
                        }
                    }catch(Throwable t){
                        LoggingFW.log(10000, "JavaMailWrapper", unnamed.G.L("") + t.getMessage());
                        try {
                            sb.append(new String(data, "UTF-8"));
                        }catch(Throwable tt){
                            LoggingFW.log(10000, "JavaMailWrapper", unnamed.G.L("") + tt.getMessage());
                        }
                    }
                }

                MailPartInfo mpi;
                // The entry holds the decoded text and, for base64, the decoded bytes; otherwise
                // data stays null.
                mpi = new MailPartInfo(MailPartInfo.KIND_UNSET, sb.toString(), buildKey(key, nextPartIndex ), data);
                nextPartIndex++;

                mpi.setContentType(contentType);
                mpi.setDecodedValue(part.getFileName());
                mpi.setFileName(parentDecodedValue);
                mpi.loadHeaders(part);

                values = part.getHeader( "Content-ID" );
                if (values != null && values.length > 0) {
                    mpi.setTextBody(values[0]);
                }

                // As with text parts, base64 parts without a file name are flagged.
                if (isBase64){
                    if (mpi.getDecodedValue() == null || mpi.getDecodedValue().trim().length() == 0){
                        mpi.setFlag(true);
                    }
                }
                parts.addElement(mpi);
                return;
            }
        }
     } catch (IOException ioex) {
        // Read and parse failures become VelroniaException with the cause kept.
        throw new VelroniaException(ioex.getMessage(), ioex);
     } catch (MessagingException msx) {
        throw new VelroniaException(msx.getMessage(), msx);
     }
  }

	/**
	 * Chooses the other pair of protocol names in initSessionProperties and turns on its extra
	 * properties.
	 */
	protected boolean alternateProtocol;

	/**
	 * Created by the SmtpSettings constructor.
	 */
	protected Hashtable<String, Folder> folderCache;

	protected String selectedFolderName;

	protected boolean active;

	/**
	 * The settings the SmtpSettings constructor was built from; they provide the properties, url
	 * and the field values.
	 */
	protected SmtpSettings smtpSettings;

	
	/** 
	 * Appends the body of msg to sbText and returns the result of extractBodies.
	 * @param msg
	 * @param sbText
	 * @param contentSeparator
	 */
	public static boolean appendMessageContent(Message msg, StringBuffer sbText, String contentSeparator) {
		
  		// A null message gives false and adds nothing.
  		if (msg == null) return false; 
  		
  		StringBuffer sbPlainText = new StringBuffer();
  		StringBuffer sbHtmlText = new StringBuffer();  		
  				
  		// extractBodies adds text/plain parts to its second argument, here sbHtmlText, and
  		// text/html parts to its third, here sbPlainText; a true result, which means the last text
  		// part seen was plain, appends sbHtmlText, and false appends sbPlainText.
  		boolean result = extractBodies(msg, sbHtmlText, sbPlainText);
  		if (result) {
  			sbText.append(sbHtmlText);
  		} else {
  			sbText.append(sbPlainText);
  		}
  		
  		if (System.currentTimeMillis() > 0) return result;
  		
		boolean isText = true;
  		// Older part-by-part extraction; not reached while the clock is positive
		Vector vcParts = new Vector(20, 20);
		try {
			getMailParts(msg, vcParts, false);
			MailPartInfo mpi = null;
			for (int i = 0; i < vcParts.size(); i++) {
				mpi = (MailPartInfo)vcParts.elementAt(i);
				if (mpi.getKind() == MailPartInfo.KIND_HTML && mpi.getContentType().toLowerCase().indexOf("") >= 0) {
					sbText.setLength(0);
					sbText.append(mpi.getContent());
					isText = false;
					break;
				} else if (mpi.getContentType().toLowerCase().indexOf("") >= 0) {
					isText = false;
				}
				sbText.append(mpi.getContent());
				if (contentSeparator != null && contentSeparator.length() > 0) sbText.append(contentSeparator);
			}
		} catch (VelroniaException se) {
			LoggingFW.log(30000, "", se.getMessage(), se);
			sbText.append(se.getMessage());			
		}
		return isText;
	}


   public Flags getMessageFlags(int index) throws VelroniaException {
	  // An index past the end is logged and gives null.
	  if (index >= messageEntries.size()) {
		 LoggingFW.log(30000, this,  unnamed.G.L(""));
		 return null;
	  }
      try {
         // The flags are read from the uncached message, so they reflect the server's state.
         return getMessage3(index, false).getFlags();
      } catch (MessagingException me) {
         throw new VelroniaException(me.getMessage());
      }
   }


   public String getRecipients3(int index) throws VelroniaException {
	  String s = "";
	  if (index >= messageEntries.size()) {
		 LoggingFW.log(30000, this,  unnamed.G.L(""));
		 return "";
	  }
     try {
        // Every recipient is added in full form, with a G.L separator between them; the string is
        // built by concatenation.
        Address[] addr = getMessage3(index, false).getAllRecipients();
		for (int i = 0; i < addr.length; i++) {
                    if (i > 0) {
                        s += unnamed.G.L("");
                    }
                    s += addr[i].toString();
                }
                return s;
            } catch (MessagingException me) {
                throw new VelroniaException(me.getMessage());
            }
	}

		
   
	public byte[] getMessageBytes(int index) {
		// The cached copy from getMessage3 is written out.
		MimeMessage m = (MimeMessage)getMessage3(index, true);
		ByteArrayOutputStream baos = new ByteArrayOutputStream(4096);
 		try {
	 		// Non-POP stores fetch the message content before it is written out
			if (isPopProtocol() == false) {
	 			try {
					FetchProfile fp = new FetchProfileFactory().createFetchProfile();
					if (fp != null) {
		 				Message[] msgs = new Message[1];
		 				msgs[0] = m;
		 				folder.fetch(msgs, fp);
					}
	 			} catch (Throwable t) {
	 				LoggingFW.log(40000, this, unnamed.G.L("") + t.getMessage());
	 			}
			}
  			m.writeTo(baos);
			return baos.toByteArray();
		} catch (MessagingException me) {
			// Write failures are logged at level 30000 and give null.
			LoggingFW.log(30000,  "", me.getMessage());
		} catch (IOException ie) {
			LoggingFW.log(30000, "", ie.getMessage());
		}
		return null;	 			
	}


	// Result can be one of the following
	//  1: All good with credentials
	//  2: Credentials are bad
	//  3: Error connecting, credentials cannot be tested
	//  4: Unknown error
	// errorMsg is an outparam that will have error text
	public static int testConnection(String host, int port, String username, String password, int connectionType, java.lang.StringBuffer errorMsg) {
		// Starts at 1, the all-good result, so a connect that throws nothing returns 1.
		int connState = 1;
		Properties props = new Properties();
		props.setProperty(unnamed.G.L(""), unnamed.G.L(""));
		// connectionType 1 adds one more property, and 2 chooses the other transport name below.
		if (connectionType == 1) {
			props.setProperty(unnamed.G.L(""), unnamed.G.L(""));
		}

		Transport transport = null;
		try {
			// A separate Session is used, so the test doesn't touch the instance settings.
			Session session = Session.getInstance(props, null);

			// create the transport
			transport = connectionType == 2 ? session.getTransport(unnamed.G.L("")) : session.getTransport(unnamed.G.L(""));
			
			// now connect
			transport.connect(host, port, username, password);
		} catch(javax.mail.AuthenticationFailedException afe) {
			connState = 2;
			// errorMsg is written only on failure and must then be non-null; a null text is
			// replaced by a G.L value.
			errorMsg.append(afe.getMessage() == null ? unnamed.G.L("") : afe.getMessage());
		} catch(javax.mail.MessagingException me) {
			connState = 3;
			errorMsg.append(getExceptionDetails(me));
		} catch (Exception e) {
			connState = 4;
			errorMsg.append(e.getMessage());
		} finally {
			// The transport is closed whatever the result, and close failures are ignored.
			if (transport != null) {
				try {
					transport.close();
				} catch (MessagingException me) {}
			}
		}
		return connState;
	}


	/**
	 * Builds the session properties from the current settings and applies them.
	 */
	protected void initSessionProperties() {

		Properties p = new Properties();		
		
		// connected2 picks the protocol part of the property keys, the same choice send makes for
		// the transport.
		String sCommunicationSubprotocol = connected2 ? unnamed.G.L("") : unnamed.G.L("");
		
		// host, pageSize and the fixed values are stored under keys built from G.L parts around
		// the protocol name; host must not be null, since Properties refuses null values.
		p.put(unnamed.G.L("") + sCommunicationSubprotocol + unnamed.G.L(""), host);
		p.put(unnamed.G.L("") + sCommunicationSubprotocol + unnamed.G.L(""), String.valueOf(pageSize));
		p.put(unnamed.G.L("") + sCommunicationSubprotocol + unnamed.G.L(""), unnamed.G.L(""));
		p.put(unnamed.G.L("") + sCommunicationSubprotocol + unnamed.G.L(""), unnamed.G.L(""));
		
		// alternateProtocol chooses two more protocol parts for the authentication and timeout
		// keys, and timeout goes under both.
		String authenticationSubprotocol = alternateProtocol ? unnamed.G.L("") : unnamed.G.L("");
		String variableSubprotocol = alternateProtocol ? unnamed.G.L("") : unnamed.G.L("");  
		p.put(unnamed.G.L("") + authenticationSubprotocol + unnamed.G.L(""), unnamed.G.L(""));
		p.put(unnamed.G.L("") + authenticationSubprotocol + unnamed.G.L(""), unnamed.G.L(""));
		p.put(unnamed.G.L("") + variableSubprotocol + unnamed.G.L(""), unnamed.G.L(""));
		p.put(unnamed.G.L("") + variableSubprotocol + unnamed.G.L(""), unnamed.G.L(""));
		p.put(unnamed.G.L("") + variableSubprotocol + unnamed.G.L(""), String.valueOf(timeout));
		p.put(unnamed.G.L("") + authenticationSubprotocol + unnamed.G.L(""), String.valueOf(timeout));
		p.put(unnamed.G.L(""), unnamed.G.L(""));
		p.put(unnamed.G.L(""), unnamed.G.L(""));
		// The system property is copied only when it is set and not blank.
		if ((System.getProperty(unnamed.G.L("")) != null) && (System.getProperty(unnamed.G.L("")).trim().length() > 0)) {
			p.put(unnamed.G.L(""), System.getProperty(unnamed.G.L("")));
		}
		// The block runs for verbose or connected2 and depends on one more system property
		// compared case-insensitively; only verbose adds the last key.
		if (verbose || connected2) {
			String str = System.getProperty(unnamed.G.L(""), unnamed.G.L(""));
			if (str.equalsIgnoreCase(unnamed.G.L(""))) {
		        p.put(unnamed.G.L(""), "");  
		        p.put(unnamed.G.L(""), unnamed.G.L(""));  
		     	   p.put(unnamed.G.L(""), "");  
		           p.put(unnamed.G.L(""), unnamed.G.L(""));  
			} 
			if (verbose) {
				p.put(unnamed.G.L("") + sCommunicationSubprotocol + unnamed.G.L(""), unnamed.G.L(""));
			}
		}
		// The second block runs for alternateProtocol or when a system property has one G.L value;
		// both blocks write keys with the same G.L arguments, so the later put wins.
		if(alternateProtocol || System.getProperty(unnamed.G.L(""), "").equals(unnamed.G.L(""))) {
			String str = System.getProperty(unnamed.G.L(""), unnamed.G.L(""));
			if (str.equalsIgnoreCase(unnamed.G.L(""))) {
		        p.put(unnamed.G.L(""), "");  
		        p.put(unnamed.G.L(""), unnamed.G.L(""));  
		     	p.put(unnamed.G.L(""), "");  
		        p.put(unnamed.G.L(""), unnamed.G.L(""));
		        p.put(unnamed.G.L(""), "");  
			    p.put(unnamed.G.L(""), unnamed.G.L(""));  
			    p.put(unnamed.G.L(""), "");  
			    p.put(unnamed.G.L(""), unnamed.G.L(""));
			}
			p.put(unnamed.G.L("") + authenticationSubprotocol + unnamed.G.L(""), unnamed.G.L(""));
			p.put(unnamed.G.L("") + variableSubprotocol + unnamed.G.L(""), unnamed.G.L(""));
		}
		
		String twoPhaseSSL = System.getProperty(unnamed.G.L(""));
		// A non-empty system property value is passed on to the protocol's key unchanged.
		if(twoPhaseSSL != null && twoPhaseSSL.length() > 0) {
			p.put(unnamed.G.L("") + sCommunicationSubprotocol + unnamed.G.L(""), twoPhaseSSL);
		}
		if (debug) {
			p.put(unnamed.G.L("") + sCommunicationSubprotocol + unnamed.G.L(""), unnamed.G.L(""));
		}
		
		// An SSL socket factory class can be named through a system property and is passed on when
		// it isn't empty.
		String sslSocketFactory = System.getProperty(unnamed.G.L(""));
		if(sslSocketFactory != null && !sslSocketFactory.isEmpty()) {
			p.put(unnamed.G.L("") + sCommunicationSubprotocol + unnamed.G.L(""), sslSocketFactory);
		}
		
		// The session is configured from the finished properties.
		configureSession(p);
	}


	public Mailer(SmtpSettings smtpSettings) {

		// The defaults are reset first, so the fields read from the settings below overwrite them.
		host = null;
		pageSize = 25;
		userName = null;
		password = null;
		enabled = true;
		active = true;
		deleteAfterFetch = false;
		folderName = null;
		currentMessage = null;
		verbose = false;
		alternateProtocol = false;
		connected2 = false;
		selectedFolderName = null;
		timeout = 110;
		folderCache = new Hashtable<String, Folder>();
		this.smtpSettings = smtpSettings;
		// The properties come from the settings themselves, not from initSessionProperties, so the
		// field values below don't change the session.
		Properties p = smtpSettings.buildProperties();
		
		url = smtpSettings.buildUrl();
		
		// A cache is created only for enabled settings; otherwise getMessage3 always goes to the
		// loaded entries.
		if (this.smtpSettings.isEnabled()) {
			messageCache = new Hashtable<Integer, MimeMessage>();
		}
		
		// Settings map to fields by position: host from getUsername, pageSize from getTimeout,
		// userName from getLogin, password from getReplyTo, the personal name from getProxy and
		// the sender address from getEncoding.
		host = smtpSettings.getUsername();
		pageSize = smtpSettings.getTimeout();
		debug = smtpSettings.isDebug();
		userName = smtpSettings.getLogin();
		password = smtpSettings.getReplyTo();
		// Mode 1 turns on verbose output and mode 2 the other transport protocol.
		verbose = smtpSettings.getMode() == 1;
		connected2 = smtpSettings.getMode() == 2;
		setPersonalName(smtpSettings.getProxy());
		setSenderAddress(smtpSettings.getEncoding());

		configureSession(p);
	}

	

	// Splits partList into MailPart and other parts and sets each group on the message; returns the number of parts
	public int saveMessages(MimeMessage m, String bodyText, List<?> partList, boolean clearExistingContent, boolean isAttachmentFile) throws MessagingException {
		// A null or empty list or a null message gives 0 and leaves the message as it is.
		if (partList == null || m == null || partList.size() == 0) return 0;
		List partsAttachment = new ArrayList();
		List partsNonAttachment = new ArrayList();	
		int contentTypes = 0;
		// Bit 1 marks MailPart items and bit 2 any other item, so contentTypes ends up 1, 2 or 3.
		for (int i = 0; i < partList.size(); i++) {
			if (partList.get(i) instanceof MailPart) {
				contentTypes = contentTypes | 0x01;
				partsAttachment.add(partList.get(i));
			} else {
				contentTypes = contentTypes | 0x02;
				partsNonAttachment.add(partList.get(i));
			}
		}
		if (contentTypes == (0x01 | 0x02)) {  
			// If it contains attachment part, then set attachment and then non-attachment
			setBodyAndAttachments(m, bodyText, partsAttachment, clearExistingContent, true);
			setBodyAndAttachments(m, bodyText, partsNonAttachment, clearExistingContent, false);
		} else if (contentTypes == 0x01) {
			setBodyAndAttachments(m, bodyText, partsAttachment, clearExistingContent, true);
		} else {
			setBodyAndAttachments(m, bodyText, partsNonAttachment, clearExistingContent, false);			
		}
		// The result is the number of items handed in, not the number of parts actually added.
		return partList.size();
	}


	/**
	 * Appends the text of the message at index to sbText.
	 * @param index
	 */
	public boolean getMessageText(int index, StringBuffer sbText) {
		// An index past the end appends a G.L text and still returns true.
		if (index >= messageEntries.size()) {
			LoggingFW.log(30000, this,  unnamed.G.L(""));
			sbText.append(unnamed.G.L(""));
			return true;				
		}
		// The cached copy is used, with a G.L text passed as the separator.
		return appendMessageContent(getMessage3(index, true), sbText, unnamed.G.L(""));
	}


	public boolean matchesRecipients(Message msg) throws VelroniaException {

		Address[] recipientAddresses = null;
		try {  
			// getAllRecipients joins TO, CC and BCC; null, when there are none, makes send log the
			// message without sending.
			recipientAddresses = msg.getAllRecipients();
			return send(msg, recipientAddresses);  
		} catch (MessagingException me) {
			throw new VelroniaException(me.getMessage(), me);
		}
	}


	
	public static String decodeString(String value) {
        // Same extraction as extractValue, but the result is looked up through ConfigLookup.
        return extractValue(value, true);
	}

	
	/** Adds the given files as attachments to the message read from the stream */
	public MimeMessage buildMessageWithAttachments(InputStream mailInputStream, List<File> filePartList) throws MessagingException, IOException {

    	// Log files that do not exist
		for (Iterator iterator = filePartList.iterator(); iterator.hasNext();) {
			File file = (File)iterator.next();
			if (!file.exists()) {
	    		LoggingFW.log(30000, this, unnamed.G.L("") + file + unnamed.G.L(""));
			}				
		}
	
		MimeMessage msgFileParts = null;
		MimeMessage msgFileParts2 = null;
		
		// Parse the message from the stream
		msgFileParts = createMessage(mailInputStream);
		msgFileParts2 = new MimeMessage(Session.getInstance(new Properties()));		
	    Object content = null;
        String contentType = null;

        contentType = msgFileParts.getContentType();
        MimeTypeMap mimeTypeMap = new MimeTypeMap();

       	content = msgFileParts.getContent();
        // A multipart whose type contains the G.L text gets the files added as extra parts and is
        // returned as the same message object after saveChanges.
        if (content instanceof MimeMultipart && contentType.toLowerCase().indexOf("") >= 0) {
        	MimeMultipart mmp = (MimeMultipart)content;
			for (Iterator iterator = filePartList.iterator(); iterator.hasNext();) {
				File file = (File)iterator.next();
				String type = mimeTypeMap.getContentTypeFor(file.getName());
				MimeBodyPart mimePart = new MimeBodyPart();
				// Attach file
				mimePart.attachFile(file);
				// The file's MIME type, from MimeTypeMap by file name, is joined with the name
				// into the part's header.
				mimePart.setHeader("", type + unnamed.G.L("") +  file.getName());
				mmp.addBodyPart(mimePart);
			}
			msgFileParts.saveChanges();
			return msgFileParts;
        } else {
	        // Any other content is wrapped as the first part of a new multipart, and the files
	        // follow it.
	        MimeBodyPart mbp = new MimeBodyPart();
	        mbp.setContent(content, msgFileParts.getContentType());
	         
	        Multipart multiPart = new MimeMultipart();

	        multiPart.addBodyPart(mbp);
			for (Iterator iterator = filePartList.iterator(); iterator.hasNext();) {
				File file = (File)iterator.next();
				String type = mimeTypeMap.getContentTypeFor(file.getName());
				MimeBodyPart mimePart = new MimeBodyPart();
				// Attach file
				mimePart.attachFile(file);
				mimePart.setHeader("", type + unnamed.G.L("") +  file.getName());
				multiPart.addBodyPart(mimePart);							
			}
			
			// Copy the headers of the original message
			Enumeration headers = msgFileParts.getAllHeaderLines();
			while(headers.hasMoreElements()) {
				String header = (String)headers.nextElement();
				msgFileParts2.addHeaderLine(header);
			}
			msgFileParts2.setContent(multiPart);
			msgFileParts2.saveChanges();
        } 
		return msgFileParts2;        
	}


	public void appendToFolder(Message[] messages, String folderName) {
		try {
			// A folder that doesn't exist is skipped without a log line.
			Folder folder = store.getFolder(folderName);
			if (folder == null || !folder.exists()) {
				return;
			}
			folder.appendMessages(messages);
		} catch (MessagingException me) {
    		// Append failures are logged together with the chained exception.
    		LoggingFW.log(40000, this, unnamed.G.L("") + folderName + unnamed.G.L("") + getExceptionDetails(me));
		}
	}

	
	
	protected void loadMessages(Message[] messages) {
			   
	   // A fresh list replaces the old one, so positions now follow the order of the given array.
	   messageEntries = new Vector<LabeledMessage>();
		boolean isPop=isPopProtocol();

      for (Message msg : messages) {
         LabeledMessage entry = new LabeledMessage();
         entry.setMessage(msg);
         // For POP stores the folder is used as a POP3Folder to read each message's UID as its
         // label; a UID failure is logged and the label stays unset.
         if(isPop) {
        	 final POP3Folder localFolder2 = ((POP3Folder)(Object)this.folder);
        	 try {
        		 String uid = localFolder2.getUID(msg);
        		 entry.setLabel(uid);
        	 } catch (MessagingException me) {
        		 LoggingFW.log(30000, this, unnamed.G.L("") + me.getMessage());
        	 }
         }
         messageEntries.add(entry);
     }
	}

	
	
	public static boolean checkCredentials(String host, ConnectionOptions options, String userName, String password) throws VelroniaException {
		// Passes null for the last two arguments.
		return checkCredentialsWithOptions(host, options, userName, password, null, null);
	}


    static public String parseAddress(String addr) {
        // An empty address gives the empty string before parsing.
        if (addr.length() == 0) {
            return "";
        }
        try {
            // The bare address is returned, without display name; invalid input is logged and
            // gives the empty string.
            return new InternetAddress(addr).getAddress();
        } catch (AddressException ae) {
            LoggingFW.log(30000, "JavaMailWrapper", addr + unnamed.G.L(""));
            return "";
        }
    }


    /**
     * Tries to return the file name of an attachment. If the part does not report a file name, the
     * headers are searched for a "filename" or "name" entry. If the file name can not be parsed,
     * "TRICKY_FILE_NAME.BAD" is returned.
     *
     * @param p Part
     * @return String
     */
    private static String getAttachmentFileName(Part p) {
        String name = null;
        try {
            name = p.getFileName();
            // Only when the part reports no file name are the raw headers searched.
            if (name == null) {
                try {
                    Enumeration<?> headers = p.getAllHeaders();
                    while (headers.hasMoreElements()) {
                        Header h = (Header) headers.nextElement();
                        // The value of a header with the G.L name is split by a G.L delimiter;
                        // each token that starts with filename or name after trimming gives the
                        // text after its first '=', quotes included, and later tokens and headers
                        // override earlier ones.
                        if (h.getName().equalsIgnoreCase(unnamed.G.L(""))) {
                            String value = h.getValue();
                            com.velronia.commons.util.Tokenizer t = new com.velronia.commons.util.Tokenizer(value, unnamed.G.L(""));
                            for (int j = 0; j < t.countTokens(); j++) {
                                if (t.tokenAt(j).trim().toLowerCase().startsWith("filename") ||
                                      t.tokenAt(j).trim().toLowerCase().startsWith("name")) {
                                    int i = t.tokenAt(j).indexOf('=');
                                    if (i >= 0) {
                                        name = t.tokenAt(j).substring(i + 1);
                                    }
                                }
                            }
                        }
                        // Every header is logged at level 10000, matching or not.
                        LoggingFW.log(10000, "JavaMailWrapper", h.getName() + unnamed.G.L("") + h.getValue());
                    }
                } catch (Throwable tt) {
                    // Ignoring
                    LoggingFW.log(10000, "JavaMailWrapper", unnamed.G.L("") + tt.getMessage());
                }
            }
        } catch (ParseException e) {
            // A file name that can't be parsed becomes the fixed placeholder, so callers don't get
            // null.
            name = "TRICKY_FILE_NAME.BAD"; // Prevent null pointer exception
            LoggingFW.log(10000, "JavaMailWrapper", unnamed.G.L("") + e.getMessage());
        } catch (MessagingException me) {
            try {
                name = "TRICKY_FILE_NAME.BAD"; // Prevent null pointer exception
                // On other read errors the disposition and all headers are logged next to the
                // placeholder.
                String disposition = p.getDisposition();
                
                Enumeration<?> enu = p.getAllHeaders();
                while (enu.hasMoreElements()) {
                    javax.mail.Header h = (javax.mail.Header) enu.nextElement();
                    LoggingFW.log(10000, "JavaMailWrapper", h + unnamed.G.L("") + disposition);
                }
            }catch(Throwable e){
                LoggingFW.log(10000, "JavaMailWrapper", unnamed.G.L("") + e.getMessage());
            }
        }
        // null is still possible when the part has no file name and no header gives one.
        return name;
    }


    public int getMessageCount(String folderName) {
        Folder f = folders.get(folderName);
        // isSelectable says true for null, so an unknown name reaches the null check and gives 0,
        // while -1 marks only IMAP folders that can't be selected.
        if (!isSelectable(f)) {
            return -1; // Indication that this is an IMAP special folder and
                       // can't be selected.
        } else if (f == null) {
            return 0;
        } else {
            try {
                // A count failure is logged and gives 0.
                return f.getMessageCount();
            } catch (MessagingException mex) {
                LoggingFW.log(40000, this, unnamed.G.L("") + mex.getMessage(), mex);
                return 0;
            }
        }
    }


    /**
     * Method to check whether this folder is allowed to be selected or not. This would only return false in case of
     * IMAP folders carrying the matching attribute. For other folders there is no such concept and thus we would
     * assume that they are selectable.
     */
    private boolean isSelectable(Folder folder) {
        // Only IMAP folders are checked; any other type, null included, is selectable.
        if (folder instanceof IMAPFolder) {
            try {
                String[] attr = ((IMAPFolder) folder).getAttributes();
                if (attr != null) {
                    for (int i = 0; i < attr.length; i++) {
                        // The attribute names are compared without regard to case.
                        if (attr[i].equalsIgnoreCase(unnamed.G.L(""))) {
                            return false;
                        }
                    }
                    return true;
                } else {
                    return true;
                }
            } catch (MessagingException e) {
                LoggingFW.log(40000, this, unnamed.G.L("") + e.getMessage(), e);
                // When the attributes can't be read, the folder is treated as not selectable.
                return false;
            }
        } else {
            return true;
        }
    }


    /**
     * Extracts the text/html and text/plain parts of the message. Text parts of type text/html
     * are appended to htmlText, text parts of type text/plain to plainText. If neither was found,
     * the last other part with an HTML content type is used as the HTML text.
     *
     * @param m Message
     * @param plainText StringBuffer
     * @param htmlText StringBuffer
     * @return boolean false if HTML content was the last text found, else true
     */
    static public boolean extractBodies(Message m, StringBuffer plainText, StringBuffer htmlText) {
        if (m == null) {
            return false;
        }

        boolean isSimpleMessage = true;

        String unknownMsgTypePart = null;
        Vector<MailPartInfo> parts = new Vector<MailPartInfo>(20, 20);
        try {
            // The parts are collected without their bytes; only their text is needed here.
            collectPartsRecursive(m, parts, false);
            for (int i = 0; i < parts.size(); i++) {
                MailPartInfo pi = parts.elementAt(i);
                // The content is read first, because it goes to one of the buffers below.
                String content = pi.getContent(); // Throws exception
                int bodyType = pi.getBodyType();
                String contentType = pi.getContentType();
                // Only parts of body type 0 count as text; the flag follows the last text part
                // seen, so plain then HTML gives false.
                if (bodyType == 0 && contentType.toLowerCase().indexOf("text/html") >= 0) { // HTML text
                    isSimpleMessage = false;
                    htmlText.append(content);
                } else if (pi.getBodyType() == 0 &&
                           pi.getContentType().toLowerCase().indexOf("text/plain") >= 0) {
                                   isSimpleMessage = true;
                                   plainText.append(content);
                               } else {
                                        // Other parts with an HTML content type are remembered,
                                        // the last one winning.
                                        if (contentType.toLowerCase().indexOf("text/html") >= 0) {
                                                unknownMsgTypePart = content;
                                        }
                                        LoggingFW.log(10000, "JavaMailWrapper", unnamed.G.L("") + contentType);
                                    }

            }
        }
        catch (VelroniaException e) {
            LoggingFW.log(30000, "JavaMailWrapper", e.getMessage(), e);
            // A collection failure puts its text into the plain buffer, so callers see the error
            // as the body.
            plainText.append(e.getMessage());
        }

        // If both plain text and html parts are missing, then
        // set the html part to the unknown part
        if (unknownMsgTypePart != null && plainText.length() == 0 && htmlText.length() == 0) {
            isSimpleMessage = false;
            htmlText.append(unknownMsgTypePart);
        }

        return isSimpleMessage;
    }


    protected MimeMessage createMessage(String to, String cc, String bcc,
                                        String subject, String msgBody, boolean isHTML) throws VelroniaException {
        // Without a session no message can be created, so this comes first.
        if (session == null) {
            throw new VelroniaException(unnamed.G.L(""));
        }
        MimeMessage msg = new MimeMessage(session);
        InternetAddress[] to1 = null;
        InternetAddress[] cc1 = null;
        InternetAddress[] bcc1 = null;
        // At least one of to, cc and bcc has to hold something other than blanks.
        if ( (to == null || to.trim().equals("")) &&
                (cc == null || cc.trim().equals("")) &&
                (bcc == null || bcc.trim().equals(""))) {
            throw new VelroniaException(unnamed.G.L(""));
        }
        try {
            if (to != null) {
                // Each non-null list is parsed without strict checking and set for its recipient
                // type.
                to1 = InternetAddress.parse(to, false);
                msg.setRecipients(Message.RecipientType.TO, to1);
            }
            if (cc != null) {
                cc1 = InternetAddress.parse(cc, false);
                msg.setRecipients(Message.RecipientType.CC, cc1);
            }
            if (bcc != null) {
                bcc1 = InternetAddress.parse(bcc, false);
                msg.setRecipients(Message.RecipientType.BCC, bcc1);
            }

            if (subject != null) {
                // The subject is encoded as UTF-8.
                msg.setSubject(subject, "UTF-8");
            }

            // url is parsed only for the log line with host and user name.
            URLName uo = new URLName(url);
            LoggingFW.log(10000, this, unnamed.G.L("") + uo.getHost() +
                          unnamed.G.L("") + uo.getUsername());
            // The charset field is passed as the From address and personalName as the display
            // name, so an invalid charset value ends in an address error.
            InternetAddress from = new InternetAddress(charset, personalName);
            msg.setFrom(from);

            msg.setSentDate(new Date(System.currentTimeMillis()));
            if (msgBody != null) {
                // The body is UTF-8; HTML gets the G.L subtype and anything else stays plain text.
                if (isHTML) {
                    msg.setText(msgBody, "UTF-8", unnamed.G.L(""));
                }else{
                    msg.setText(msgBody, "UTF-8");
                }
            }
            // The bypass header is added after the body, so the final message holds it too.
            if (addBypassHeader) {
                msg.addHeader("X-BYPSHEADER", generateMessageId());
            }

            return msg;
        }
        catch (UnsupportedEncodingException uee) {
            throw new VelroniaException(uee.getMessage(), uee);
        }
        catch (AddressException ae) {
            throw new VelroniaException(ae.getMessage());
        }
        catch (MessagingException me) {
            throw new VelroniaException(me.getMessage());
        }
    }


    public Date getReceivedDate2(int msgNo) throws VelroniaException {
        Date l = null;
        // An index past the end is logged and gives null.
        if (msgNo >= messageEntries.size()) {
            LoggingFW.log(30000, this, unnamed.G.L(""));
            return l;
        }
        try {
            Message msg = getMessage3(msgNo, false);
            l = msg.getReceivedDate();
            // A missing date or a read failure gives the fixed fallback date, so callers always
            // get a value for a valid index.
            if (l == null) {
                l = new GregorianCalendar(1970, 1, 1).getTime();
            }
        } catch (MessagingException me) {
            l = new GregorianCalendar(1970, 1, 1).getTime();
        } catch (Exception e) {
            // Other failures are wrapped without keeping the cause.
            throw new VelroniaException(e.getMessage());
        }
        return l;
    }


    /************************************************************************************
     *  Instance Methods: Setters
     */
    public void setAddBypassHeader(boolean b) {
        addBypassHeader = b;
    }


    public void setConnected(boolean connected) {
        // Only isConnected3 reads this value; the server connection is left alone.
        this.connected = connected;
    }


    public int appendMessage(MimeMessage msg, String folderName, List<Object> items) throws MessagingException {
        // The two extra flags are passed as false.
        return appendMessage(msg, folderName, items, false, false);
    }


    /************************************************************************************
     *  Instance Methods: Getters
     */

    public String getCcAddresses(int msgNo) {
        // Delegates with the CC recipient type.
        return getRecipients4(msgNo, Message.RecipientType.CC);
    }


    /**
     * Checks if the port is valid or not!
     *
     * @param smtpServer
     * @param portNumber
     * @return 0 = unreachable or authentication unsupported, 1 = authentication supported,
     *         otherwise the capability reported by the server
     */
    public int checkSmtpServer(String smtpServer, int portNumber) {
        int capability = 0;
        com.velronia.commons.util.net.smtp.SmtpClient theSmtp = new com.velronia.commons.util.net.smtp.SmtpClient();
        try {
            // After connecting, the capability report wins over plain authentication support,
            // which gives 1.
            theSmtp.connect(smtpServer, portNumber);
            // A non-positive greeting only disconnects; the checks below still run.
            if (!com.velronia.commons.util.net.smtp.SmtpReply
                .isPositiveCompletion(theSmtp.getReplyCode())) {
                    theSmtp.disconnect();
                }
            if (theSmtp.hasCapabilityInfo()) {
                capability = theSmtp.getCapability();
            }
            else if (theSmtp.supportsAuthentication()) {
                capability = 1;
            }
            else {
                theSmtp.disconnect();
            }
            theSmtp.disconnect();
            return capability;
        }
        catch (Throwable th) {
            return capability;
        }
    }


    public static MimeMessage sendWithRetry(String subject, String body,
                                            String senderIdentity, String from,  String to,
                                            String cc, String bcc, String attachments,
                                            boolean openConnectionHint, boolean closeConnection,
                                            MailSendListener listener) throws VelroniaException {

        // Passes true as an extra argument before the listener.
        return sendWithRetry(subject, body, senderIdentity,
                             from,  to, cc, bcc, attachments, openConnectionHint, closeConnection, true, listener);
    }


    public int countMessagesInFolder(String folderName) throws MessagingException {
        // Passes false as the second argument and returns the count storeMessage gives.
        return storeMessage(folderName, false);
    }


    /*********************** Test Cases ***********************/
    public static void main3(String[] args) {
        Mailer wrapper = new Mailer(unnamed.G.L(""), "", unnamed.G.L(""), true, false, true);
        // The charset field is set directly, and createMessage uses it as the From address.
        wrapper.personalName = "Jordan Sample";
        wrapper.charset = "";
        String to = unnamed.G.L("");
        String msg = unnamed.G.L("");
        try {
            // The body and attachment arguments are empty here.
            wrapper.sendMail(unnamed.G.L(""), "", "", to, msg);
        }
        catch (VelroniaException ex2) {
            ex2.printStackTrace();
        }
    }


    // ======================================================
    // Private Methods
    // ======================================================

    ///////// Loading Session's Folders

    private void loadFolders(Folder folder) throws MessagingException {
        // A null default folder only records the status text.
        if (folder == null) {
            statusMessage = "No default folder";
        } else {
            // Using list of folders loads up ALL folders including subfolders.
            Folder[] f = null;
            try {
                // A folder that can't list children ends this branch of the recursion without an
                // error.
                f = folder.list();
            }catch(MessagingException me){
                // Nothing to list here
                return; // Stop processing further this is end point!
            }
            for (int i = 0; i < f.length; i++) {
                String name = f[i].getFullName();

                // When enabled is set and the separator isn't '/', the separator is removed: "A.B"
                // with '.' is stored as "AB", so two different paths can end up under one key, the
                // later one replacing the earlier.
                if(enabled && f[i].getSeparator() != '/'){ 
                	// Folder uses a separator other than /, which is removed from the name
                	name = FileUtil.replace(name, f[i].getSeparator() + "", "");   
                	
                }
                folders.put(name, f[i]);
                // Children are loaded depth-first, right after their parent.
                loadFolders(f[i]);
            }
        }
    }


    /**
     * Used to fetch attachment content as byte array. If the matching part still has its underlying
     * Part, the content is resolved from it; otherwise the bytes stored in the MailPartInfo are returned.
     *
     * @param msg MimeMessage
     * @param fileName String
     * @throws VelroniaException
     * @return byte[]
     */
    public static byte[] getAttachmentBytes(MimeMessage msg, String fileName) throws VelroniaException {
                // A null message gives null.
                if (msg == null) {
                    return null;
                }

                Vector<MailPartInfo> parts = new Vector<MailPartInfo>(20, 20);

                // The parts are collected without bytes; a matching part still holding its Part
                // has its content read through getPartContent.
                collectPartsRecursive(msg, parts, false);

                for (int i = 0; i < parts.size(); i++) {
                    MailPartInfo part = (MailPartInfo) parts.get(i);
                    LoggingFW.log(10000, "JavaMailWrapper", ( (MailPartInfo) parts.get(i)).getClass().getName());
                    // The name is compared case-sensitively, and the first match wins; no match
                    // gives null.
                    if (part.getDecodedValue() != null && part.getDecodedValue().equals(fileName)) {
                        javax.mail.Part att = part.getPart();
                        return att != null ? getPartContent(att, part.getDecodedValue()) : part.getData(); // byte[]
                    }
                }
                return null;
    }


    // --------------------------------------------------------------
    // When we construct a reply message, we worry about only the Plain Text
    // portion but ignore other attachment.
    // --------------------------------------------------------------
    public String[] getReplyDetails(int msgNumber, boolean replyAll) throws VelroniaException {
        String[] a = new String[3];
        try {
            // The cached copy is used for both the reply and the content read below.
            Message msg = getMessage3(msgNumber, true);

            Message reply;
            // Message.reply builds the reply addresses and subject; when it returns null, all
            // three slots stay null.
            if ( (reply = msg.reply(replyAll)) != null) {
                if (reply.getAllRecipients() != null) {
                    Address l[] = reply.getAllRecipients();
                    StringBuffer buff = new StringBuffer();

                    // Only InternetAddress entries are added, as bare addresses, with a G.L
                    // separator before each one after index 0.
                    for (int i = 0; i < l.length; i++) {
                        if (l[i] instanceof InternetAddress) {
                            if (i > 0) {
                                buff.append(unnamed.G.L(""));
                            }
                            buff.append( ( (InternetAddress) l[i]).getAddress());
                        }
                    }
                    a[0] = buff.toString();
                }
                if (reply.getSubject() != null) {
                    a[1] = reply.getSubject();
                } else {
                    // A reply without a subject gets a G.L default.
                    a[1] = unnamed.G.L("");
                }
                msg = getMessage3(msgNumber, true);
                Object content = msg.getContent(); // Throws IOException
                // Plain text content gets a G.L prefix, and each newline is replaced by a G.L
                // text, so every line is quoted.
                if (content instanceof String) {
                    String text = (String) content;
                    String pf = unnamed.G.L("");
                    text = pf + text;
                    ( a)[2] = FileUtil.replace(text, "\n", unnamed.G.L(""));
                } else if (content instanceof MimeMultipart) {
                    // Send only the text/plain portion.
                    a[2] = "";
                    Multipart mp = (Multipart) content;

                    // From a multipart only the first text/plain part is quoted, and other parts
                    // are ignored.
                    for (int i = 0; i < mp.getCount(); i++) {
                        Part part = mp.getBodyPart(i);
                        String ct = part.getContentType();
                        Object o1 = part.getContent();
                        if (ct != null && ct.toLowerCase().startsWith("text/plain")) {
                            String text = (String) o1;
                            String pf = unnamed.G.L("");
                            text = pf + text;
                            ( a)[2] = FileUtil.replace(text, "\n", unnamed.G.L(""));
                            break;
                        }
                    }
                } else {
                    a[2] = "";
                }
            }
            // The array holds recipients, subject and quoted body in this order; any slot not
            // filled above stays null.
            return a;
        } catch (MessagingException me) {
            throw new VelroniaException(me.getMessage(), me);
        } catch (IOException e) {
            throw new VelroniaException(e.getMessage(), e);
        } catch (Exception e) {
            throw new VelroniaException(e.getMessage(), e);
        }
    }


    /**
     * Appends the text/plain parts of the message to plainText. If none was found, the
     * Message based variant is used instead and false is returned.
     *
     * @param m MimeMessage
     * @param plainText StringBuffer
     * @return boolean
     */
    public static boolean extractPlainText(MimeMessage m, StringBuffer plainText) {
        if (m == null) {
            return false;
        }

        boolean isSimpleMessage = true;

        // The starting length is kept because the buffer may already hold text, and only growth
        // counts as success.
        int lenBeforeResolvingEntity = plainText.length();
        Vector<MailPartInfo> parts = new Vector<MailPartInfo>(20, 20);
        try {
            collectPartsRecursive(m, parts, false);
            for (int i = 0; i < parts.size(); i++) {
                MailPartInfo pi = parts.elementAt(i);
                String contentType = pi.getContentType().toLowerCase();
                // Every text/plain part is added in order, whatever its body type.
                if (contentType.indexOf("text/plain") >= 0) {
                    isSimpleMessage = true;
                    plainText.append(pi.getContent());
                }
            }
        }
        catch (VelroniaException e) {
            LoggingFW.log(30000, "JavaMailWrapper", e.getMessage(), e);
            // A collection failure adds its text, which counts as growth below.
            plainText.append(e.getMessage());
        }

        if (plainText.length() == lenBeforeResolvingEntity) {
            // We were not able to find anything. Try the other variant!
            extractPlainText((Message) m, plainText);
            return false;
        } else {
            // isSimpleMessage starts true and is only ever set true, so any growth gives true.
            return isSimpleMessage;
        }
    }


    /*********************** Beta Test Cases ***********************/
    public static void runTest(String[] args) {
        // The instance built here is discarded right away; only the four-argument mailer below
        // sends.
        new Mailer(unnamed.G.L(""), unnamed.G.L(""), "uid", "",
                                         unnamed.G.L(""),
                                         unnamed.G.L(""), unnamed.G.L(""), "",
                                         "",
                                         false);
        try {
            String host = unnamed.G.L("");
            String uid = "";
            String pwd = "";

            Mailer smtpWrapper = new Mailer(host, uid, pwd, false);

            ArrayList<String> list = new ArrayList<String> (4);
            list.add(unnamed.G.L(""));
            list.add(unnamed.G.L(""));

            // By position the seven-argument send receives from, to, cc, body and subject, then
            // false for the format and the list as files.
            smtpWrapper.send(unnamed.G.L(""), "", "", unnamed.G.L(""), unnamed.G.L(""), false, list);
        }
        catch (VelroniaException ex) {
            LoggingFW.log(40000, "JavaMailWrapper", ex.getMessage());
        }
    }


    /************************************************
     * Name Setters
     *
     */
    public void setPersonalName(String name) {
        personalName = name;
    }


    public void setVerbose(boolean b) {
        // The session is built in the constructors, so changing verbose later only takes effect
        // when the properties are built again.
        verbose = b;
    }


    /**
     * Serializes a Java Mail mime message into bytes
     *
     * @param msg the message
     * @return the bytes, or null on failure
     */
    public static byte[] toBytes(MimeMessage msg) {
        // Same as messageToBytes but with a 2 KiB start buffer; the IO log line also gives the
        // exception class.
        ByteArrayOutputStream baos = new ByteArrayOutputStream(2048);
        try {
            msg.writeTo(baos);
            return baos.toByteArray();
        }
        catch (MessagingException ex) {
            LoggingFW.log(30000, "JavaMailWrapper", ex.getMessage());
            return null;
        }
        catch (IOException ex) {
            LoggingFW.log(30000, "JavaMailWrapper", ex.getMessage() +
                          unnamed.G.L("") + ex.getClass().getName());
            return null;
        }
    }


    /**
     * @param me MessagingException
     * @return String
     */
    public static String getExceptionDetails(MessagingException me) {
        StringBuffer sb = new StringBuffer();
        // The chained exception is added after a CRLF; when there is none, the text ends in
        // "null".
        sb.append(me.getMessage());
        sb.append("\r\n").append(me.getNextException());
        return sb.toString();
    }

    
    /**
     * Deletes a message from the mail server
     * @param no Message Number
     * @throws VelroniaException
     */
    public void deleteMessage(int no, boolean expunge) throws VelroniaException {
        // The uncached message is flagged, so the flag reaches the server's copy.
        Message msg = getMessage3(no, false);
        try {
            msg.setFlag(Flags.Flag.DELETED, true);
            // Only with expunge set are the flagged messages removed now; otherwise they stay
            // until the folder is expunged or closed.
            if(expunge) {
                this.folder.expunge();
            }
        } catch(MethodNotSupportedException enf) {
        	LoggingFW.log(40000, this, enf.getMessage());
        }catch (MessagingException me) {
        	LoggingFW.log(40000, this, me.getMessage());
            throw new VelroniaException(me.getMessage());
        }catch (Exception e2) {
        	LoggingFW.log(40000, this, e2.getMessage());
        }
    }



    private void loadDefaultFolder() throws MessagingException {
        // The whole folder tree below the store's default folder is loaded into the map.
        loadFolders(store.getDefaultFolder());
    }

	
	public boolean isConnected3() {
		return connected;
	}

	
	public int getUnreadMessageCount(String folderName) {
		// Same rules as getMessageCount(String): -1 for IMAP folders that can't be selected, 0 for
		// unknown names or failures.
		Folder f = folders.get(folderName);
		if (!isSelectable(f)) {
			return -1; // Indication that this is an IMAP special folder and
			// can't be selected.
		} else if (f == null) {
			return 0;
		} else {
			try {
				return f.getUnreadMessageCount();
			} catch (MessagingException mex) {
				LoggingFW.log(40000, this, unnamed.G.L("") + mex.getMessage(), mex);
				return 0;
			}
		}
	}


    public void setFolderName(String str) {
        // The value goes to lastError, which buildMessage then adds to the HTML content type, not
        // to folderName.
        this.lastError = str;
    }

	/**
	 * The account's own address; getOtherRecipients leaves out recipients whose text contains it,
	 * and createForwardMessage uses it as From.
	 */
	protected String fromAddress;


	/**
	 * Return the recipients of the message at the index, leaving out the sender and the own address
	 * @param index
	 * @return
	 * @throws VelroniaException
	 */
	public String getOtherRecipients(int index) throws VelroniaException {
		String recipients = "";
		// An index past the end is logged and gives the empty string.
		if (index >= messageEntries.size()) {
			LoggingFW.log(30000, this, unnamed.Strings.decode(""));
			return "";
		}
		try {
			// A null From address matches no recipient, so only the fromAddress check below
			// removes entries.
			InternetAddress address = getFromAddress(index);
			Address[] allRecipients = getMessage3(index, false).getAllRecipients();
			if (allRecipients == null) {
				return recipients;
			}
			for (int i = 0; i < allRecipients.length; i++) {
				// A recipient is left out when it equals the sender, or when its text contains
				// fromAddress; with fromAddress null only the first test applies.
				if (!allRecipients[i].equals(address) && (fromAddress == null || allRecipients[i].toString().indexOf(fromAddress) < 0)) {
					if (recipients.length() > 0) {
						// A Strings.decode separator goes only between entries: three kept
						// recipients give "a", separator, "b", separator, "c".
						recipients = recipients + unnamed.Strings.decode("");
					}
					recipients = recipients + allRecipients[i].toString();
				}
			}
			return recipients;
		} catch (MessagingException e) {
			throw new VelroniaException(e.getMessage());
		}
	}


	/**
	 * Return the text of all parts of the message at the index
	 * @param index
	 * @return
	 */
	public String getBodyText(int index) {
		StringBuffer buffer = new StringBuffer(1024);
		Vector<MailPart> parts = new Vector<>(20, 20);
		try {
			// The cached copy is used, and the text of every collected part is added in order.
			Message message = getMessage3(index, true);
			collectParts(message, parts, false);
			for (int i = 0; i < parts.size(); i++) {
				MailPart part = parts.elementAt(i);
				buffer.append(part.getText());
			}
		} catch (VelroniaException e) {
			LoggingFW.log(30000, this, e.getMessage(), e);
			// A failure gives a decoded prefix plus the error text, not an exception.
			return unnamed.Strings.decode("") + e.getMessage();
		}
		return buffer.toString();
	}


	/**
	 * @param url
	 * @param userName
	 * @param personalName
	 * @param fromAddress
	 * @param password
	 * @param authMethod
	 * @param debug
	 */
	public Mailer(String url, String userName, String personalName, String fromAddress, String password, String authMethod, boolean debug) {
		// The defaults are reset before the arguments are stored, and initSessionProperties runs
		// last, so it sees the final values.
		this.userName = null;
		this.pageSize = 25;
		this.host = null;
		this.host2 = null;
		this.enabled = true;
		this.addBypassHeader = true;
		this.verbose = false;
		this.lastError = null;
		this.currentMessage = null;
		this.connected2 = false;
		this.connected = false;
		this.deleteAfterFetch = false;
		this.folderName = null;
		this.timeout = 110;
		this.folders = new Hashtable<>();
		this.url = url;
		this.password = password;
		this.userName = userName;
		this.personalName = personalName;
		this.fromAddress = fromAddress;
		this.authMethod = authMethod;
		this.debug = debug;
		initSessionProperties();
	}


	public void setDeleteAfterFetch(boolean deleteAfterFetch) {
		// While set, send keeps each outgoing message's text in folderName.
		this.deleteAfterFetch = deleteAfterFetch;
	}


	/**
	 * Relay the passed message. This method assumes that the message is in RFC822 format
	 * @param sourceHost The FQDN of the source host
	 * @param mailMessage
	 * @throws VelroniaException
	 */
	public static boolean relay(String sourceHost, MailMessage mailMessage, boolean addBypassHeader) throws VelroniaException {
		String headers = mailMessage.getHeaderString();
		String destSmtpServer = null;
		// The header names are searched as substrings of the raw header text, so a match anywhere
		// sends the whole message through sendFromStream.
		if (headers.indexOf("X-SMCustomAuth") > -1) {
			sendFromStream(mailMessage);
			return true;
		}

		/*
		 *  Determine the destination SMTP server (which may also be the MX server) by
		 *  checking the presence of the custom header, X-SMDestinationServer
		 */
		if (headers.indexOf("X-SMDestinationServer") > -1) {
			// The destination server from the header, when given, is used for every recipient
			// below.
			destSmtpServer = MailMessage.getHeaderValue(headers, "X-SMDestinationServer");
		}

		// Parse the message
		MimeMessage mimeMessage = new Mailer("", "", "", false).parseMessage(mailMessage.getContent());

		Address[] recipients 		= null; // This is SMTP recipient. It is not be the same as the recipient(s) in the actual message
		boolean customRecipientFound = false;	// Was X-SMRecipient found?
		try {
			// If X-SMRecipient header is present, it should be considered instead of the TO header
			String[] values = mimeMessage.getHeader("X-SMRecipient");
			// Values of the custom recipient header replace the TO list; toAddresses gives null
			// when none are valid.
			recipients = toAddresses(values);
			if (recipients == null) {
				recipients = mimeMessage.getRecipients(Message.RecipientType.TO); 		// Get the recipient(s) 
			}else {
				customRecipientFound = true;	// In this case, recipient list came from X-SMRecipient and NOT TO
			}
			if (recipients == null) {
				throw new JavaMailWrapperSendException(1, 1002, unnamed.Strings.decode(""));
			}

			// Get the sender address and the sender
			Address[] fromAddresses = null;
			Address sender = null;
			String fromAuthority = "";
			try {
				fromAddresses = mimeMessage.getFrom();
				sender = mimeMessage.getSender();
			}catch (MessagingException e) {
				// Keep whatever could be read
			}
			// The envelope sender is built up in order: the bare From address, then the
			// envelope-from header, a valid Sender, the desired-sender header and the mailing-list
			// header, each later one overriding the earlier.
			if (fromAddresses != null && fromAddresses.length > 0) {
				String address = fromAddresses[0].toString();
				try {
					InternetAddress ia = new InternetAddress(address);
					fromAuthority = ia.getAddress();
				}catch (AddressException ae) {
					LoggingFW.log(10000, "JavaMailWrapper", ae.getMessage());	// Just logging
				}catch (Exception e) {
					LoggingFW.log(10000, "JavaMailWrapper", e.getMessage());	// Just logging
				}
			}

			// If X-SM_EnvelopeFrom is present, use that
			String[] eF = mimeMessage.getHeader("X-SM_EnvelopeFrom");
			if (eF != null && eF.length > 0) {
				fromAuthority = eF[0];
			}

			// If a potential sender is available and it is a valid address, use it.
			if (sender != null && isValidAddress(sender.toString())) {
				String address = sender.toString();
				try {
					InternetAddress ia = new InternetAddress(address);
					fromAuthority = ia.getAddress();
				}catch (Exception e) {
					// Keep the previous sender
				}
			}

			/*
			 * If X-SMDesiredEnvSender is present, the value of this header is the desired
			 * envelope sender. The header itself is removed from the relayed message
			 */
			String desiredEnvelopeSender = mimeMessage.getHeader("X-SMDesiredEnvSender", unnamed.Strings.decode(""));
			if (desiredEnvelopeSender != null && desiredEnvelopeSender.length() > 0) {
				fromAuthority = desiredEnvelopeSender;
				// The header is removed from the raw header text that is relayed, not only from
				// the parsed copy.
				mailMessage.setHeaders(removeHeader("X-SMDesiredEnvSender", mailMessage.getHeaderString()));
			}

			/*
			 * X-SM_MAILING_LIST, when present, takes priority for the envelope sender
			 */
			String mailingList = mimeMessage.getHeader("X-SM_MAILING_LIST", unnamed.Strings.decode(""));
			if (mailingList != null && mailingList.length() > 0) {
				// A comma after index 0 means a list, and only the first label is used.
				if (mailingList.indexOf(',') > 0) {
					// Only the first entry is used
					String[] labels = mailingList.split(unnamed.Strings.decode(""));
					fromAuthority = labels[0];
				}else {
					fromAuthority = mailingList;
				}
			}
			String trackingLabel = mimeMessage.getHeader("X-SM_TRACK_RETURN", "");

			for (int i = 0; i < recipients.length; i++) {
				InternetAddress address = (InternetAddress) recipients[i];

				if (System.currentTimeMillis() == 1234L) {
					HostsFileLookup.getInstance().reload();
				}

				// The server is resolved only while it is still null, so the first recipient's
				// result is reused for every later recipient.
				if (destSmtpServer == null) {
					destSmtpServer = DnsLookup.resolveHost(sourceHost, getDomain(address.getAddress()));
				}
				// When no server can be found, the message is handed to SmtpClient2 to log the
				// reply, and then an exception is always thrown: code 1 or 2 depending on a system
				// property.
				if (destSmtpServer == null || destSmtpServer.trim().length() == 0) {
					// The destination could not be determined
					String recipient = getDomain(address.getAddress());

					SmtpClient2 smtpClient2 = new SmtpClient2();
					smtpClient2.sendWithLoggingReply(recipient, mailMessage, address.getAddress(), fromAuthority, unnamed.Strings.decode("") + recipient);
					if (System.getProperty(unnamed.Strings.decode(""), "false").equals(unnamed.Strings.decode(""))) {
						throw new JavaMailWrapperSendException(1, 1003, unnamed.Strings.decode("") + recipient);
					}
					throw new JavaMailWrapperSendException(2, 1003, unnamed.Strings.decode("") + recipient);
				}
				// The custom recipient header is removed unless a system property is set to
				// something other than "false".
				if (customRecipientFound && System.getProperty(unnamed.Strings.decode(""), "false").equals("false")) {
					String headers2 = recipientHeader(mailMessage.getHeaderString());	// Remove the X-SMRecipient header
					mailMessage.setHeaders(headers2);
				}
				// Any older bypass header is removed first, and a new line with a fresh id is put
				// in front of the trimmed header text.
				if (addBypassHeader) { 	
					String headerString = mailMessage.getHeaderString();
					if (headerString != null && headerString.length() > 0) {
						headerString  = removeHeader("X-BYPSHEADER", headerString);
					}
					mailMessage.setHeaders(unnamed.Strings.decode("") + generateMessageId() + "\r\n" + headerString.trim());
				}

				/*
				 * If the tracking label yields a valid address, it becomes the envelope sender
				 */
				String prospect = fromAuthority;
				// A tracking label gives a new envelope sender only when buildTrackingHeader's
				// result is a valid address; fromAuthority keeps it, so the next recipient's
				// header is built from that value.
				if (trackingLabel != null && trackingLabel.trim().length() != 0) {
					prospect = TrackingManager.getInstance().buildTrackingHeader(trackingLabel, fromAuthority, address.getAddress());
					if (isValidAddress(prospect)) {
						fromAuthority = prospect;
					}
				}
				// verify is called once per recipient with the raw message, the recipient's bare
				// address and the envelope sender.
				verify(mailMessage, address.getAddress(), fromAuthority);
				LoggingFW.log(10000, "JavaMailWrapper", unnamed.Strings.decode("") + address.getAddress() + unnamed.Strings.decode("") + destSmtpServer + unnamed.Strings.decode(""));
			}
			return true;
		}catch (MessagingException e) {
			// Parse and header failures are reported with code 2 and detail 1001.
			throw new JavaMailWrapperSendException(2, 1001, e.getMessage(), e);
		}
	}


	/**
	 * Create a message, turning base64 data URIs in the body into inline attachments
	 * @throws VelroniaException
	 */
	public MimeMessage createMessageWithInlineData(String to, String cc, String bcc, String subject, String body, boolean isHtml, List<Object> attachments, boolean inlineImages)
			throws VelroniaException {
		List matches = new ArrayList<>();
		// Each regex match is checked by the positions of its first ';', ':' and ','.
		if (RegexUtils.findAll(body, unnamed.Strings.decode(""), matches) > 0) {
			StringBuffer buffer = new StringBuffer();
			int lastEnd = 0;
			boolean unsupportedEncoding = false;
			for (int i = 0; i < matches.size(); i++) {
				String text = ((RegexMatch) matches.get(i)).getText();
				int indexOfSemicolon = text.indexOf(';');
				int indexOfColon = text.indexOf(':');
				int indexOfComma = text.indexOf(',');
				// The colon must be past index 7 and followed by the semicolon and then the comma:
				// with a colon at 9, a semicolon at 19 and a comma at 26, the content type is
				// characters 10 to 18, the encoding is characters 20 to 25 and the data runs from
				// 27 to the next-to-last character.
				if (indexOfColon > 7 && indexOfSemicolon > indexOfColon && indexOfComma > indexOfSemicolon) {
					String contentType = text.substring(indexOfColon + 1, indexOfSemicolon);
					// Any encoding other than base64, in any case, stops the rewriting, and the
					// original body is used; attachments added before that stay in the list.
					if (!text.substring(indexOfSemicolon + 1, indexOfComma).equalsIgnoreCase("base64")) {
						unsupportedEncoding = true;
						break;
					}
					byte[] data = Base64Codec.decode(text.substring(indexOfComma + 1, text.length() - 1).toCharArray());
					InlineAttachment attachment = new InlineAttachment();
					// A random 15-character content ID names the attachment and replaces the data
					// in the body.
					String contentId = FileUtil.randomString(15);
					attachment.setContentId(contentId);
					attachment.setData(data);
					attachment.setContentType(contentType);
					attachment.setFileName(contentId);
					// A null list is replaced by a new one, so the caller's null doesn't stop
					// inline images.
					if (attachments == null) {
						attachments = new ArrayList<>();
					}
					attachments.add(attachment);
					buffer.append(body.substring(lastEnd, ((RegexMatch) matches.get(i)).getStart()));
					buffer.append(unnamed.Strings.decode("")).append(contentId).append("");
					// lastEnd moves only for matches that were replaced, so a match failing the
					// position checks stays in the text copied next.
					lastEnd = ((RegexMatch) matches.get(i)).getEnd();
				}
			}
			if (!unsupportedEncoding) {
				buffer.append(body.substring(lastEnd));
				return createMessage(to, cc, bcc, subject, buffer.toString(), isHtml, attachments);
			}
		}
		return createMessage(to, cc, bcc, subject, body, isHtml, attachments);
	}


	public int openFolder(String name) throws MessagingException {
		// Opens the folder for reading and writing.
		return openFolder(name, false);
	}


	/**
	 * Build a MIME message from its raw text
	 * @param content
	 * @return null if the text can not be parsed
	 */
	public MimeMessage toMimeMessage(String content) {
		// The text is turned into bytes with the platform default charset before parsing; a
		// failure is logged and gives null.
		ByteArrayInputStream stream = new ByteArrayInputStream(content.getBytes());
		MimeMessage message = null;
		try {
			message = new MimeMessage(session, stream);
			return message;
		} catch (MessagingException e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
			return message;
		}
	}


	public void setFromAddress(String fromAddress) {
		this.fromAddress = fromAddress;
	}


	/**
	 * Return the message at the index. When cached, a copy of the message is kept in the cache
	 * @param index
	 * @param cached
	 * @return
	 */
	public Message getMessage3(int index, boolean cached) {
		// Caching works only with a cache and when asked for; a cached copy is returned without
		// touching the server again.
		if (cached && messageCache != null) {
			MimeMessage message = messageCache.get(index);
			if (message != null) {
				return message;
			}
			try {
				// The copy constructor reads the whole original, so the first cached access
				// fetches the full message; later calls use the copy.
				MimeMessage copy = new MimeMessage((MimeMessage) messageEntries.get(index).getMessage());
				messageCache.put(index, copy);
				return copy;
			} catch (MessagingException e) {
				// When copying fails, the live message is returned instead.
				LoggingFW.log(40000, this, unnamed.Strings.decode("") + getErrorMessage(e));
			}
		}
		return messageEntries.get(index).getMessage();
	}


	/**
	 * Remove Recipient header
	 * @param h
	 * @return
	 */
	public static String recipientHeader(String h) {
		// Null or empty input is returned unchanged.
		if (h != null && h.length() != 0) {
			return removeHeader("X-SMRecipient", h);
		}
		return h;
	}

 

	/**
	 * @param url
	 * @param userName
	 * @param password
	 * @param debug
	 */
	public Mailer(String url, String userName, String password, boolean debug) {
		// verbose and connected are both passed as false.
		this(url, userName, password, debug, false, false);
	}


	/**
	 * Wrap the passed message in a new message and send it to the recipients
	 * @param message
	 * @param recipients
	 * @param note Optional text placed before the wrapped message
	 * @return The message that was sent
	 * @throws VelroniaException
	 */
	public MimeMessage forward(MimeMessage message, String recipients, String note) throws VelroniaException {
		try {
			// The original becomes an attachment of a new message, which is then sent with the
			// one-argument send.
			message = createForwardMessage(message, recipients, note);
			send(message);
			return message;
		} catch (MessagingException e) {
			throw new VelroniaException(unnamed.Strings.decode("") + e.getMessage(), e);
		} catch (Exception e) {
			throw new VelroniaException(unnamed.Strings.decode("") + e.getMessage(), e);
		}
	}


	public boolean isEnabled() {
		return enabled;
	}


	/**
	 * Return the recipients of the given type for the message at the index
	 * @param index
	 * @param type
	 * @return
	 */
	public String[] getRecipients(int index, Message.RecipientType type) {
		// An index past the end or no recipients of that type gives an array holding one empty
		// string, not null.
		String[] empty = {""};
		if (index >= messageEntries.size()) {
			LoggingFW.log(30000, this, unnamed.Strings.decode(""));
			return empty;
		}
		try {
			Address[] recipients = getMessage3(index, false).getRecipients(type);
			if (recipients == null) {
				return empty;
			}
			String[] result = new String[recipients.length];
			for (int i = 0; i < recipients.length; i++) {
				result[i] = recipients[i].toString();
			}
			return result;
		} catch (MessagingException e) {
			// Fall back to the raw header
			try {
				// When the addresses can't be parsed, the raw values of one header are returned
				// instead.
				String[] header = getMessage3(index, false).getHeader("");
				if (header != null) {
					return header;
				}
				return empty;
			} catch (MessagingException e2) {
				return empty;
			}
		}
	}


	/**
	 * Return the bare email address of the passed address
	 * @param address
	 * @return Blank if the address is empty or invalid
	 */
	public static String extractAddress(String address) {
		// Null or empty input gives the empty string; invalid input is logged and also gives the
		// empty string.
		if (address != null && !address.isEmpty()) {
			try {
				return new InternetAddress(address).getAddress();
			} catch (AddressException e) {
				LoggingFW.log(10000, "JavaMailWrapper", unnamed.Strings.decode("") + address);
				return "";
			}
		}
		return "";
	}


	/**
	 * Expunge the deleted messages of the open folder
	 * @return Number of expunged messages
	 */
	public int expungeDeleted() {
		try {
			// The count comes from the array of messages that expunge removed; a failure gives 0.
			return folder.expunge().length;
		} catch (MessagingException e) {
			LoggingFW.log(40000, this, unnamed.Strings.decode("") + getErrorMessage(e));
			return 0;
		}
	}


	public void setVerbose2(boolean b) {
		this.verbose = b;
	}


	public Folder getFolder(String name) {
		// Names are the keys loadFolders stored, with separators possibly removed.
		return folders.get(name);
	}


	/**
	 * Return the first From address of the message at the index
	 * @param index
	 * @return null if none is available
	 * @throws VelroniaException
	 */
	public InternetAddress getFromAddress(int index) throws VelroniaException {
		if (index >= messageEntries.size()) {
			LoggingFW.log(30000, this, unnamed.Strings.decode(""));
			return null;
		}
		try {
			Address[] from = getMessage3(index, false).getFrom();
			// null is returned for no From, an empty list or a first entry that isn't an
			// InternetAddress.
			if (from == null || from.length <= 0 || !(from[0] instanceof InternetAddress)) {
				return null;
			}
			return (InternetAddress) from[0];
		} catch (MessagingException e) {
			return null;
		}
	}


	/**
	 * Create a message that carries the passed message as an attachment
	 * @param original
	 * @param recipients
	 * @param note Optional plain text part
	 * @return
	 * @throws MessagingException
	 * @throws UnsupportedEncodingException
	 */
	public MimeMessage createForwardMessage(MimeMessage original, String recipients, String note) throws MessagingException,
			UnsupportedEncodingException {
		MimeBodyPart part = new MimeBodyPart();
		// The original is attached whole as message/rfc822, so its headers and parts reach the
		// recipients unchanged.
		part.setContent(original, "message/rfc822");
		MimeMessage message = new MimeMessage(session);
		Multipart multipart = new MimeMultipart();
		// A note, when given, becomes a text/plain part placed before the attachment.
		if (note != null && note.length() > 0) {
			new MimeMessage(session).setText(note);
			MimeBodyPart textPart = new MimeBodyPart();
			textPart.setContent(note, "text/plain");
			multipart.addBodyPart(textPart);
		}
		multipart.addBodyPart(part);
		// The subject is a decoded prefix plus the original subject; a null subject shows up as
		// the text "null".
		message.setSubject(unnamed.Strings.decode("") + original.getSubject());
		// From uses fromAddress with personalName; UnsupportedEncodingException comes from
		// encoding the display name.
		message.setFrom(new InternetAddress(fromAddress, personalName));
		message.setContent(multipart);
		// The recipient string is parsed by setRecipients into the TO list.
		message.setRecipients(Message.RecipientType.TO, recipients);
		if (addBypassHeader) {
			message.addHeader("X-BYPSHEADER", generateMessageId());
		}
		return message;
	}


	/**
	 * Close the open folder and the store
	 */
	public void close() {
		try {
			// The folder is closed only while the store is connected; close(true) also removes
			// messages flagged as deleted.
			if (folder != null && store.isConnected()) {
				folder.close(true);
			}
		} catch (MessagingException e) {
			LoggingFW.log(30000, this, e.getMessage());
		} catch (Exception e) {
			LoggingFW.log(30000, this, unnamed.Strings.decode("") + e.getMessage(), e);
		}
		// The store is closed whatever happened to the folder, and failures are only logged.
		if (store != null) {
			try {
				store.close();
			} catch (MessagingException e) {
				LoggingFW.log(30000, this, e.getMessage());
			} catch (Exception e) {
				LoggingFW.log(30000, this, unnamed.Strings.decode("") + e.getMessage(), e);
			}
		}
	}


	protected static byte[] findAttachmentBytes(Part p, String tofind, int depth) throws Exception {
		String filename = p.getFileName();
		byte[] imgdata;

		// A part whose content is a stream is returned at once, before the name checks below.
		if (p.getContent() instanceof InputStream) {
			int size = p.getSize();
			boolean b = false;
			// An unknown size gets a 5 MiB buffer, cut to the bytes actually read; a known size
			// fills a buffer of exactly that size.
			if (size == -1) {
				size = (5 * 1024 * 1024);
				b = true;
			}
			imgdata = new byte[size];
			int n = FileUtil.readInto((InputStream) p.getContent(), imgdata);
			if (b) {
				byte[] temp = new byte[n];
				System.arraycopy(imgdata, 0, temp, 0, n);
				imgdata = temp;
			}
			return imgdata;
		}

		// A part of the decoded MIME type has its content used as a Multipart, and its body parts
		// are searched in order, the first result winning.
		if (p.isMimeType(StringDecoder.decode(""))) {
			++depth;
			Multipart mp = (Multipart) p.getContent();
			int count = mp.getCount();
			for (int i = 0; i < count; ++i) {
				imgdata = findAttachmentBytes(mp.getBodyPart(i), tofind, depth);
				if (imgdata != null) {
					return imgdata;
				}
			}
			// Children were searched one level deeper; depth is restored for this part's own name
			// check.
			--depth;
		} else if (p.isMimeType("message/rfc822")) {
			++depth;
			imgdata = findAttachmentBytes((Part) p.getContent(), tofind, depth);
			if (imgdata != null)
				return imgdata;
		}

		// Unnamed parts never match.
		if (filename == null) {
			return null;
		}
		// A null name to find matches any named part, and names are compared without regard to
		// case.
		if (tofind == null || filename.equalsIgnoreCase(tofind)) {
			// Depth 0 means the message itself, which is never returned as an attachment.
			if (depth == 0) {
				return null;
			}
			if (p.isMimeType(StringDecoder.decode(""))) {
				return null;
			}

			String disposition = p.getDisposition();
			// No disposition, attachment or inline are accepted, and the part is copied byte by
			// byte through a buffered stream into memory.
			if (disposition == null
					|| (disposition != null
							&& (disposition.equalsIgnoreCase("attachment") || disposition.equalsIgnoreCase("inline")))) {
				int i;
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				OutputStream os = new BufferedOutputStream(bos);
				InputStream is = p.getInputStream();

				while ((i = is.read()) != -1) {
					os.write(i);
				}
				os.close();
				imgdata = bos.toByteArray();
				return imgdata;
			}
		}
		return null;
	}


	public char getFolderSeparator(String folderName) {
		Folder f;
		// An unknown folder gives the character 0, as does a read failure.
		if ((f = getFolder(folderName)) == null) {
			return (char) 0;
		}
		try {
			return f.getSeparator();
		} catch (MessagingException e) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + folderName);
		}
		return (char) 0;
	}


	public static List<MailPartInfo> collectParts(MimeMessage _m, boolean excludeInline, boolean loadBytes)
			throws VelroniaException {
		List<MailPartInfo> list = new ArrayList<MailPartInfo>(5);

		if (_m != null) {
			Vector<MailPartInfo> vec = new Vector<MailPartInfo>(20, 20);
			// loadBytes is passed on, so the parts carry their bytes when asked.
			int c = collectPartsRecursive(_m, vec, loadBytes);
			LoggingFW.log(10000, "JavaMailWrapper", StringDecoder.decode("") + c);

			for (int i = 0; i < vec.size(); ++i) {
				MailPartInfo mpi = (MailPartInfo) vec.elementAt(i);
				LoggingFW.log(10000, "JavaMailWrapper", StringDecoder.decode("") + mpi.getContentType());

				// Only parts with a non-empty decoded value, that is named parts, are listed.
				if (mpi.getDecodedValue() != null && mpi.getDecodedValue().length() > 0) {
					if (excludeInline) {
						try {

							// The stored header bytes are parsed again to find the disposition.
							byte buffer[] = mpi.getHeaders();
							InternetHeaders headers = new InternetHeaders(FileUtil.toInputStream(buffer));

							boolean inline = false;
							String disposition;
							// An inline disposition marks the part inline; without a disposition,
							// a Content-ID does the same.
							if ((disposition = headers.getHeader("Content-Disposition", StringDecoder.decode(""))) != null) {
								ContentDisposition cd = new ContentDisposition(disposition);
								String value = cd.getDisposition();
								if (value.equalsIgnoreCase("inline")) {
									inline = true;
								}
							} else {
								if (headers.getHeader("Content-ID", "") != null) {
									inline = true;
								}
							}

							// inline parts are not listed
							if (inline) {
								continue;
							}

							// The size is set only on this path: -1 first, then the length of the
							// stored bytes when present.
							if (loadBytes) {
								mpi.setSize(-1);
								if ((buffer = mpi.getData()) != null) {
									mpi.setSize(buffer.length);
								}
							}

						} catch (Throwable e) {
							// a part whose headers cannot be read is still listed
						}
					}
					list.add(mpi);
					LoggingFW.log(10000, "JavaMailWrapper", StringDecoder.decode("") + mpi.getDecodedValue());
				}
			}
		}
		return list;
	}


	/**
	 * Builds and sends an email from the specified parameters.
	 */
	public boolean send(String _from, String _to, String _cc, String _body, String _subject, boolean _format,
			List<?> _files) throws VelroniaException {
		// A null subject is refused before anything is built.
		if (_subject == null) {
			throw new VelroniaException(StringDecoder.decode(""));
		}
		/*--------------------------------------------------------------
		 * Build a Message
		 ---------------------------------------------------------------*/
		Message m = buildMessage(_from, _to, _cc, _body, _subject, _format, _files);

		/*--------------------------------------------------------------
		 * Send the Message
		 ---------------------------------------------------------------*/
		matchesRecipients(m);

		return true;
	}


	public String getFolderName() {
		// A null folder name gives the empty string; while deleteAfterFetch is set, this holds the
		// last sent message's text.
		if (folderName == null) {
			return "";
		}
		return folderName;
	}


	public static boolean isValidAddress(String _address) {
		// The address must contain the decoded marker and pass strict parsing; a comma-separated
		// list of valid addresses also passes.
		if (_address == null || _address.indexOf(StringDecoder.decode("")) == -1) {
			return false;
		}
		try {
			InternetAddress.parse(_address, true);
			return true;
		} catch (AddressException e) {
			return false;
		}
	}


	public boolean connect(String end, boolean b) throws VelroniaException {
		try {
			// The entries and cached copies are reset before connecting, so the next
			// getMessageCount reloads positions from the server.
			messageEntries = null;
			if (messageCache != null) {
				messageCache.clear();
			}
			// The store connects with the settings it was created with, then the whole folder tree
			// is loaded.
			store.connect();
			loadDefaultFolder();
			if (b) {
				countMessagesInFolder(end);
			}
			return true;
		} catch (AuthenticationFailedException e) {
			String temp = StringDecoder.decode("") + e.getMessage();

			throw new VelroniaException(temp, e);
		} catch (MessagingException e) {
			throw new VelroniaException(e.getMessage(), e);
		} catch (Exception e) {
			throw new VelroniaException(e.getMessage(), e);
		}
	}


	public String getFolderFullName() {
		// A folder must be open.
		return folder.getFullName();
	}


	public String joinRecipients(MimeMessage m, String delim) {

		Address[] ra = null;
		StringBuffer sb = new StringBuffer(512);

		try {
			// Same join as getFromAsString, but over all recipients; none or a read failure gives
			// the empty string.
			ra = m.getAllRecipients();
			if (ra == null) {
				return "";
			}
			for (int i = 0; i < ra.length; ++i) {
				if (i == 0) {
					sb.append(ra[i].toString());
				} else {
					sb.append(delim).append(ra[i].toString());
				}
			}
		} catch (MessagingException e) {
			return "";
		}
		return sb.toString();
	}


	/**
	 * Returns only the TO addresses for the specified message
	 */
	public String getToAddresses(int _mindex) {
		// Delegates with the TO recipient type.
		return getRecipientsByType(_mindex, Message.RecipientType.TO);
	}


	private void setBodyAndAttachments(MimeMessage _m, String _body, List<?> _fnames, boolean _format, boolean _related)
			throws MessagingException {
		MimeMultipart mp = new MimeMultipart();

		// Set the message body parts
		try {
			Object content = null;
			// A text body is rebuilt as a UTF-8 body part inside a new multipart; when no new body
			// is given, the old text is kept, and its content type decides whether it is HTML.
			if ((content = _m.getContent()) != null) {
				if (content instanceof String) {
					if (_body == null) {
						_body = (String) content;
						_format = _m.getContentType() != null
								&& _m.getContentType().toLowerCase().contains(StringDecoder.decode(""));
					}
					MimeBodyPart bodyPart = new MimeBodyPart();
					if (_format) {
						bodyPart.setText(_body, "UTF-8", StringDecoder.decode(""));
					} else {
						bodyPart.setText(_body, "UTF-8");
					}
					// With _related set, the multipart gets the decoded subtype.
					if (_related) {
						mp.setSubType(StringDecoder.decode(""));
					}
					mp.addBodyPart(bodyPart);
					_m.setContent(mp);
				} else if (content instanceof MimeMultipart) {
					MimeMultipart m1 = (MimeMultipart) content;
					MimeBodyPart bodyPart = new MimeBodyPart();
					bodyPart.setContent(m1);
					mp.addBodyPart(bodyPart);
					_m.setContent(mp);
				}
			} else {
				LoggingFW.log(20000, this, StringDecoder.decode(""));
			}
		} catch (IOException ex) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + ex.getMessage());
		}

		// Set the message attachments
		for (int i = 0; i < _fnames.size(); ++i) {
			File f = null;
			if (_fnames.get(i) instanceof MailAttachment) {
				MailAttachment ma = (MailAttachment) _fnames.get(i);
				MimeBodyPart attachhPart = new MimeBodyPart();
				// ByteArrayDataSource takes getDescription as its MIME type, the file name comes
				// from getMimeType and the Content-ID from getName, and the part is marked inline.
				ByteArrayDataSource bds = new ByteArrayDataSource(ma.getData(), ma.getDescription());
				attachhPart.setDataHandler(new DataHandler(bds));
				attachhPart.setFileName(ma.getMimeType());
				attachhPart.setContentID(ma.getName());
				attachhPart.setDisposition("inline");
				mp.addBodyPart(attachhPart);
				continue;
			} else if (_fnames.get(i) instanceof File) {
				f = (File) _fnames.get(i);
			} else if (_fnames.get(i) instanceof String) {
				f = new File(_fnames.get(i).toString());
			}
			// Files and path strings are attached only when the file exists; missing files and
			// items of other types are skipped without a log line.
			if (f != null && f.exists()) {
				MimeBodyPart attachhPart = new MimeBodyPart();
				FileDataSource fds = new FileDataSource(f);
				attachhPart.setDataHandler(new DataHandler(fds));
				attachhPart.setFileName(fds.getName());
				mp.addBodyPart(attachhPart);
				continue;
			}
		}

	}


	protected MimeMessage createMessage(String _from, String _to, String _cc, String _body, String _subject)
			throws VelroniaException {
		// Delegates with isHTML false.
		return createMessage(_from, _to, _cc, _body, _subject, false);
	}


	public MimeMessage fetchMessage(String eml, String user, String pass) throws VelroniaException {
		// The raw text is parsed first and then passed to forwardMessage with the given
		// credentials.
		return forwardMessage(parseMessage(eml), user, pass);
	}


	public static String extractValue(String _propertyFileName, boolean _lookup) {
		// read the property value
		if (_propertyFileName == null) {
			// Null input gives the empty string.
			return "";
		}
		try {
			String temp = RegexUtils.findGroup(_propertyFileName,
					StringDecoder.decode(""),
					1, 2);

			// No match gives the empty string, as does any failure.
			if (temp == null || temp.length() <= 0) {
				return "";
			}

			// With _lookup set, the matched text is used as a key for ConfigLookup.
			if (_lookup) {
				return ConfigLookup.lookupValue(temp);
			} else {
				return temp;
			}

		} catch (Exception e) {
			return "";
		}
	}


	public void setDebug(boolean _enabled) {
		// The value goes to enabled, which controls separator removal in loadFolders, not to
		// debug.
		enabled = _enabled;
	}


	public Session getSession() {
		return session;
	}


	public static boolean verify(MailCredentials _m, String _user, String _password)
			throws VelroniaException {
		// Passes null as the host.
		return checkCredentials(null, _m, _user, _password);
	}

	/** The other demo of the pieces: counts and fetches the messages of a mailbox. */
	public static void main2(String[] args) {
		Mailer mailer = new Mailer(unnamed.Strings.decode(""), unnamed.Strings.decode(""),
				unnamed.Strings.decode(""), unnamed.Strings.decode(""),
				unnamed.Strings.decode(""), "Sample User",
				unnamed.Strings.decode(""), "", "", false);
		try {
			long start = System.currentTimeMillis();
			// Logs in, loads the messages by counting them, then fetches each one, printing
			// progress every 100 messages and the elapsed times.
			mailer.connect();
			int count = mailer.getMessageCount();
			long end = System.currentTimeMillis();
			System.out.println(unnamed.Strings.decode("") + count + unnamed.Strings.decode("") + FileUtil.formatElapsed(end - start) + unnamed.Strings.decode(""));
			long fetchStart = System.currentTimeMillis();
			for (int i = 0; i < count; i++) {
				mailer.fetchMessage(i, true);
				if (i > 0 && i % 100 == 0) {
					System.out.println(unnamed.Strings.decode("") + i);
				}
			}
			long fetchEnd = System.currentTimeMillis();
			System.out.println(unnamed.Strings.decode("") + FileUtil.formatElapsed(fetchEnd - fetchStart) + unnamed.Strings.decode(""));
		} catch (VelroniaException e) {
			System.out.println(e.getMessage());
		}
	}
}
