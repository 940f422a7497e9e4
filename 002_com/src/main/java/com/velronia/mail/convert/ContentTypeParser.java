/*
 * Wraps JavaMail for one mail account. The constructors fill connection fields and call
 * setupSession or initSession, which build the Session and, when the connection string in
 * lastError2 is non-empty, the Store. Reading runs through connect, which connects the store and
 * fills folders via loadFolders, then openFolder and loadMessages; after that the index-based
 * getters resolve positions in messages through getMessage, optionally via the copy cache
 * messageCache. Parsing flattens a message into a Vector of MailPart through collectMessageParts
 * and the recursive collectParts, and most text, name and attachment lookups walk that vector.
 * Sending builds a MimeMessage and passes it to checkRecipients and sendMessage over the session's
 * Transport, while the static paths push raw MailMessage text through SmtpClient. The index-based
 * getters need messages loaded first, because the field stays null until then.
 */
package com.velronia.mail.convert;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.LineNumberReader;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.mail.Address;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.Transport;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;

import com.velronia.crypto.ErrorCodeException;
import com.velronia.util.FileUtils;
import com.velronia.commons.util.logging.LoggingFW;
import unnamed.StringDecoder;
import com.velronia.http.util.SmtpClient;
import com.velronia.text.regex.MatchResult;
import com.velronia.text.regex.RegexUtils;
import java.util.ArrayList;
import java.util.Date;
import javax.mail.AuthenticationFailedException;
import javax.mail.Multipart;
import javax.mail.URLName;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import com.velronia.util.Base64Files;
import com.velronia.dns.HostResolver;
import com.velronia.dns.ServerEntry;
import com.velronia.http.util.HttpStatus;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.Enumeration;
import java.util.StringTokenizer;
import javax.mail.FetchProfile;
import javax.mail.Part;
import javax.mail.UIDFolder;
import javax.mail.internet.InternetHeaders;
import com.velronia.util.Tokenizer;
import com.velronia.xml.KeyTable;
import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import javax.mail.Flags;
import javax.mail.Header;
import javax.mail.MethodNotSupportedException;
import javax.mail.NoSuchProviderException;
import javax.mail.internet.ContentDisposition;
import javax.mail.internet.ParseException;
import com.sun.mail.imap.IMAPFolder;
import com.velronia.util.ContentTypeMap;
import com.velronia.app.util.net.smtp.SmtpClientWithAuth;
import javax.mail.internet.ContentType;
import java.io.FileOutputStream;
import java.util.Iterator;
import javax.mail.BodyPart;
import com.sun.mail.pop3.POP3Folder;
import com.velronia.util.TempFileManager;
import com.velronia.commons.util.logging.LoggingFW;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.GregorianCalendar;
import javax.mail.internet.MailDateFormat;

/**
 * {@link ContentTypeParser} reads messages from a POP3/IMAP account and
 * sends messages over SMTP.
 */
@SuppressWarnings("unchecked")
public class ContentTypeParser implements ConnectionValidator, MailHeaders {
	/**
	 * Single-bit values, each double the one before, so several can be combined with bitwise OR
	 * and tested with AND; getContentFlags returns the literal 4, the same value as FLAG_BIT2.
	 */
	public static final int FLAG_NONE = 0;
	public static final int FLAG_BIT0 = 1;
	public static final int FLAG_BIT1 = 2;
	public static final int FLAG_BIT2 = 4;
	public static final int FLAG_BIT3 = 8;
	public static final int FLAG_BIT4 = 16;
	public static final int FLAG_BIT5 = 32;
	public static final String NO_VALUE = "";

	/**
	 * Outgoing server that setupSession writes into the session properties; the incoming host
	 * lives in the store connection string instead.
	 */
	protected String host;
	/**
	 * Outgoing port written into the session properties as a string. The first constructor sets
	 * 25, the six-argument constructor parses it from the server text, and the MailConfig
	 * constructor copies it from the config.
	 */
	protected int port;
	protected String username;
	protected String password;
	/**
	 * Set by setReadOnly and returned by isOpen; loadFolders also reads it and, when true,
	 * rewrites folder names whose separator is not '/' before storing them.
	 */
	protected boolean enabled;
	/**
	 * When true, createMessage, buildForwardMessage and resendMessage add a header carrying
	 * generateMessageId(). The first constructor sets it to true; setDebugEnabled and
	 * buildComposedMessage change it.
	 */
	protected boolean addMessageIdHeader;
	/**
	 * When true, sendMessage serializes each outgoing message into lastMessageBody before sending,
	 * and getMessageId hands that text back.
	 */
	protected boolean keepMessageBody;
	protected String lastMessageBody;
	/**
	 * Assigned by sendMessage right after saveChanges, so getCurrentMessage returns the last
	 * message that reached that point, even if the send itself then failed.
	 */
	protected MimeMessage currentMessage;	
	protected boolean useStartTls;
	protected boolean useSsl;
	protected boolean useSmtpSsl;
	/**
	 * Holds the value passed to setSignature; when non-null, buildMessage appends it to the
	 * content type used for the text body.
	 */
	protected String defaultFolderName;
	/**
	 * Incoming port. The first constructor derives it from the protocol and SSL flag, or from a
	 * port given in the host text. setupSession writes it under both the POP and IMAP property
	 * keys.
	 */
	protected int incomingPort;
	/**
	 * Maps each full folder name to its Folder. loadFolders fills it recursively during connect,
	 * and getFolderNames, getFolderByName, getUnreadCount and getMessageCount(String) read it.
	 */
	protected Hashtable <String, Folder> folders;
	/**
	 * Maps a 0-based position in messages to a detached MimeMessage copy. Only the MailConfig
	 * constructor creates it, and only when the config is enabled; while it is null, getMessage
	 * never caches. It is cleared whenever messages is reloaded or a folder is reopened, because
	 * the positions then point at different messages.
	 */
	protected Hashtable <Integer, MimeMessage> messageCache;
	
	protected Session session;
	/**
	 * Created by initSession from the URL in lastError2, and only when that text is non-empty;
	 * otherwise it stays null.
	 */
	protected Store store;
	/**
	 * The folder opened last by openFolder; every per-message operation and expunge works against
	 * it.
	 */
	protected Folder folder;
	/**
	 * Snapshot of the open folder's messages in folder order, built by loadMessages. It is null
	 * until then and set back to null by connect, so index getters need a load first.
	 */
	protected List <MessageInfo> messages;
		
	protected String  fromAddress;
	/**
	 * Used as the address of the From header in createMessage and buildForwardMessage;
	 * getOtherRecipients skips recipients whose text contains it. setSenderAddress sets it.
	 */
	protected String accountName;
	protected String displayName;
	/**
	 * Used as the personal name paired with accountName in the From address, and set by setLabel.
	 */
	protected String contentType;
	protected String storeUrl = null;
	/**
	 * Read by fetchMessage to build an error text when connect reports failure.
	 */
	protected String lastErrorMessage;
	/**
	 * When present and its connection type is 'P', openFolder, loadEnvelopes and isPop3 take their
	 * POP3 paths.
	 */
	protected MailConfig callback;
	/**
	 * Decides in initSession whether an authenticator carrying username and password is attached
	 * to the session; setupSession also adds one property when it is set.
	 */
	protected boolean debug;  

	/**
	 * Appended to int values so they become Strings before they go into Properties.
	 */
	private static final String EMPTY = "";
		
	/**
	 * Static, so it can parse without an instance session. System properties are copied first, so
	 * JVM-wide mail settings apply, and the two entries added after them override any same-named
	 * keys. Used by parseMessageFile and attachFilesToMessage.
	 */
	public static MimeMessage parseMessage (InputStream inputStream) throws MessagingException {
		Properties props = new Properties ();
		props.putAll (System.getProperties ());
		props.put (StringDecoder.decode(""), "");
		props.put (StringDecoder.decode(""), StringDecoder.decode(""));

		Session session = Session.getInstance (props);
		MimeMessage imm = new MimeMessage (session, inputStream);
		return imm;
	}

	/**
	 * Derives the incoming store URL and the SMTP settings from account data. The incoming host
	 * may end with ':port', which overrides the protocol default; for example host 'mail:2110'
	 * leaves host 'mail' and incomingPort 2110. The session is built last, so every field it reads
	 * has to be set before setupSession runs.
	 */
	public ContentTypeParser (String protocol, String host, String account, String password, String smtpHost,
							  String contentType, String accountName, String displayName, String fromAddress, boolean debug) {
		// Each field is reset explicitly because this constructor does not chain to another
		// constructor.
		this.host = null;
		this.port = 25;
		this.username = null;
		this.password = null;
		this.enabled = true;
		this.addMessageIdHeader = true;
		this.keepMessageBody = false;
		this.lastMessageBody = null;
		this.currentMessage = null;
		this.useStartTls = false;
		this.useSsl = false;
		this.useSmtpSsl = false;
		this.defaultFolderName = null;
		this.incomingPort = 110;
		this.folders = new Hashtable <String, Folder> ();
		// The credentials go into the store URL, so they are URL-encoded first; if the encoding
		// name is not supported, the exception is ignored and both values stay as passed.
		try {
			password =  URLEncoder.encode(password, "");
			account  =  URLEncoder.encode (account, "");
		}catch (UnsupportedEncodingException ex) { ; } // IGNORE
		
		// Either of two protocol names switches the incoming connection to SSL; the SSL flag then
		// picks the secure default ports below.
		if (protocol.equals(StringDecoder.decode("")) || protocol.equals(StringDecoder.decode(""))) {
			useSsl = true;
		}
		// Protocols whose lowercase name starts with one prefix get 995 or 110, the standard POP3
		// ports; all others get 993 or 143, the standard IMAP ports.
		if (protocol.toLowerCase().startsWith(StringDecoder.decode("")))
			incomingPort = useSsl ? 995 : 110;
		else
			incomingPort = useSsl ? 993 : 143;
		// idx > 0 means a colon at position 0 is not taken as a port separator. A non-numeric tail
		// is only logged, the default port stays, and the host is still cut at the colon.
		int idx = host.indexOf(':');
		if (idx > 0) {
			// Override the default port with the one specified in Host parameter
			String portStr = host.substring (idx+1);
			try {
		    	incomingPort = Integer.parseInt (portStr);
			}catch (NumberFormatException ex) {
	        	LoggingFW.log (40000, this, StringDecoder.decode("")+protocol+StringDecoder.decode(""));
			}
			// Crop off the port part of Host
			host = host.substring (0, idx);
		}
		// Joins protocol, encoded account, encoded password and the host without its port, using
		// fixed separators between them.
		storeUrl = protocol + StringDecoder.decode("")+account+StringDecoder.decode("")+password+StringDecoder.decode("")+host;
		// From here on host means the SMTP server, not the incoming host parsed above.
		this.host = smtpHost;
		this.username = account; this.password = password;
		this.contentType = contentType;
		this.debug = debug;
		this.accountName = accountName;
		this.displayName = displayName;
		this.fromAddress = fromAddress;
		setupSession();
	}
	
    /**
     * Gets the body of the specified message.
     */
    public  String getMessageBody (int msgId, boolean isPlainText) {
    	// Loads the message through the cache-aware getMessage, so it needs messages loaded.
    	// Plain-text mode returns cleaned text; otherwise every line gets a prefix.
    	MimeMessage mm = (MimeMessage) getMessage (msgId, true);
    	StringBuffer sb = new StringBuffer (4 * 1024);

		// The static extractBody fills sb with either the HTML part or the plain lines. The
		// private extractBody then cleans that text, cuts reply material, and the result is
		// wrapped in fixed leading and trailing text.
		if (isPlainText) {
			extractBody (mm, sb);
	    	String body = extractBody (sb, true);
	    	body = (StringDecoder.decode("") + body + StringDecoder.decode(""));
	    	return body;
		}

    	String unwrappedText;
    	// A true result means plain lines were appended, so the text is wrapped at 100 columns
    	// with CRLF; false means HTML was appended, which is unfolded instead, and any failure
    	// there gives a fixed text.
    	if (extractBody (mm, sb))
			unwrappedText = FileUtils.wrapText (sb.toString (), 100, "\r\n");
		else {
			try {
				unwrappedText = FileUtils.unfold (sb.toString ());
			}catch (Exception ex) {
				LoggingFW.log (40000, this, StringDecoder.decode("")+ex.getMessage(), ex);
				unwrappedText = StringDecoder.decode("");
			}
		}
		// Each line is re-emitted with a fixed prefix and CRLF, and a fixed string goes before the
		// whole block; for example lines 'a' and 'b' become that string, prefix+'a'+CRLF,
		// prefix+'b'+CRLF.
		if (unwrappedText != null && unwrappedText.length () > 0) {
			// Prefix every line of the body
			LineNumberReader lin = new LineNumberReader (new StringReader (unwrappedText));
			// The buffer is reused, so it is emptied first and the prefixed copy replaces the raw
			// body.
			sb.setLength (0);
			String line;
			try {
				while ((line = lin.readLine ()) != null)
					sb.append (StringDecoder.decode("")).append (line).append("\r\n");
			}catch (IOException ex) { ; /** ignore **/ }
			unwrappedText = StringDecoder.decode("") + sb.toString ();
		}

    	return unwrappedText;
    }
    
  public static MimeMessage buildMessage(String protocol, String host, String username, String password,
                                         String folderName, String contentType,  String accountName, String displayName,
                                         boolean useStartTls, boolean editDraft, ParamSink callback) throws ErrorCodeException {
    // Passes its arguments positionally to fetchFromAnyHost, with autoDetectFolder fixed to true,
    // and returns whatever message that search found.
    MimeMessage mimeMessage =
        fetchFromAnyHost (protocol, host, username, password, folderName, contentType, accountName, displayName, 
          useStartTls, editDraft, true, callback);
    return mimeMessage;
  }
  
	public static boolean extractBodies (Message message, StringBuffer plainText, StringBuffer htmlText) {
		if (message == null)
			return false;
		
		// Starts true, so a message with no matching part reports true and leaves both buffers
		// empty.
		boolean foundHtml = true;
		String findAttachmentText = null;
		
		try {
			Vector <MailPart> parts = new Vector <MailPart> (20, 20);
			collectMessageParts (message, parts, false);
			MailPart mPart;
			String text;
			// Each flattened part is tested in order. The return value reflects the last part that
			// matched one of the first two tests, and later matches also append more text to their
			// buffer.
			for (int i=0;i<parts.size();i++) {
				mPart = parts.elementAt(i);
				text = mPart.getText ();
				// A kind-0 part that passes the first content-type test goes into htmlText and
				// makes the result false.
				if (mPart.getKind () == 0 && (mPart.getRawContentType ().toLowerCase ().indexOf ("") >= 0)) {
					foundHtml = false;
					htmlText.append (text);
					continue;
				}
				// A kind-0 part that passes the second test goes into plainText and makes the
				// result true.
				if (mPart.getKind () == 0 && (mPart.getRawContentType ().toLowerCase ().indexOf ("") >= 0)) {
					foundHtml = true;
					plainText.append (text);
					continue;
				}
				// Any other part passing the third test is kept as fallback text; a later match
				// replaces an earlier one.
				if (mPart.getRawContentType ().toLowerCase ().indexOf ("") >= 0)
					findAttachmentText = text;
				
				LoggingFW.log (10000, "", StringDecoder.decode("")+mPart.getRawContentType ());
			}
			
		} catch (ErrorCodeException ex) {
			LoggingFW.log (30000, "", ex.getMessage (), ex);
			plainText.append (ex.getMessage ());
		}
		
		// The fallback is used only when neither buffer received text; it then counts as HTML and
		// the result is false.
		if (findAttachmentText != null && (plainText.length () == 0) && (htmlText.length () == 0)) {
			foundHtml = false;
			htmlText.append (findAttachmentText);
		}

		return foundHtml;
	}
	
	/**
	 * Sends through the session transport and returns true. A transport connect failure becomes an
	 * ErrorCodeException with code 1; any other MessagingException is rethrown with its nested
	 * message joined on.
	 */
	public boolean sendMessage (Message message, Address[] addresses) throws ErrorCodeException {
        try
        {
          /** Keep a copy of the message text when enabled **/
          if(this.keepMessageBody) 
          {
            try 
            {
              // Keeps the serialized message for getMessageId; a failure here is only logged and
              // the send continues.
              lastMessageBody = messageToString ((MimeMessage) message);
              
            }
            catch (Exception ex) 
            {
              LoggingFW.log (40000, this, StringDecoder.decode("") + ex.getMessage ());
            }
          }
          
          // The useSmtpSsl flag picks one of two transport protocol names; both come from the
          // session's provider registry.
          Transport tr = session.getTransport (useSmtpSsl ? StringDecoder.decode("") : StringDecoder.decode(""));
          
          // A transport obtained from the session may already be connected, so connect is skipped
          // in that case.
          if (!tr.isConnected ()) 
          {
            try
            {
              tr.connect ();
            }
            catch (MessagingException ex)
            {
              throw new ErrorCodeException (StringDecoder.decode("") + ex.getMessage (), 1);
            }
          }
          // saveChanges updates the derived MIME headers before sending, so the transport sees
          // headers that match the current content.
          message.saveChanges();
          currentMessage = (MimeMessage) message;
          // Null addresses are only logged: nothing is sent, the transport is closed, and the
          // method still returns true.
          if (addresses == null)
          {
              LoggingFW.log (30000, this, StringDecoder.decode("")+message.toString());
          }
          else 
          {
            // The listener receives the transport and connection events of this one send and logs
            // them with host and username.
            SmtpTransportListener listener = new SmtpTransportListener ();
            listener.logMessage (host, username);
            tr.addTransportListener (listener);
            tr.addConnectionListener (listener);            
            tr.sendMessage (message, addresses);
          }
          tr.close ();
        } 
        catch (MessagingException ex) 
        {
          // A MessagingException often wraps the cause, for example an SMTP reply, so the nested
          // message is appended after a fixed separator.
          StringBuffer sb = new StringBuffer ();
          sb.append (ex.getMessage ());
          if (ex.getNextException () != null)
          {
              sb.append (StringDecoder.decode("")).append (ex.getNextException ().getMessage ());
          }
          throw new ErrorCodeException(sb.toString(), ex);
        }
        return true;
	}
		
	// Collects the connection properties from the current settings and hands them to initSession
	protected void setupSession () {
		// Property keys are built as fixed text plus a protocol prefix plus fixed text, so the
		// same lines serve the plain and SSL variants: prefix follows useSmtpSsl, while pop and
		// imap follow useSsl.
		Properties props = new Properties ();
		String prefix = useSmtpSsl ? StringDecoder.decode("") : StringDecoder.decode("");
			
			// JavaMail reads these settings with getProperty, which returns null for non-String
			// values, so the port is turned into text by appending EMPTY.
			props.put (StringDecoder.decode("")+prefix+StringDecoder.decode(""), host);
			props.put (StringDecoder.decode("")+prefix+StringDecoder.decode(""), port+EMPTY);
	    props.put (StringDecoder.decode("")+prefix+StringDecoder.decode(""), StringDecoder.decode(""));
	    props.put (StringDecoder.decode("")+prefix+StringDecoder.decode(""), StringDecoder.decode(""));
	    String pop = useSsl ? StringDecoder.decode("") : StringDecoder.decode("");
	    String imap           = useSsl ? StringDecoder.decode("") : StringDecoder.decode("");
	    props.put (StringDecoder.decode("")+pop+StringDecoder.decode(""), StringDecoder.decode(""));
	    props.put (StringDecoder.decode("")+pop+StringDecoder.decode(""), StringDecoder.decode(""));
	    props.put (StringDecoder.decode("")+imap+StringDecoder.decode(""), StringDecoder.decode(""));
	    props.put (StringDecoder.decode("")+imap+StringDecoder.decode(""), StringDecoder.decode(""));
	    // The incoming port is written under both the IMAP and the POP key, so whichever protocol
	    // the store URL names finds it.
	    props.put (StringDecoder.decode("")+imap+StringDecoder.decode(""), incomingPort+EMPTY);
	    props.put (StringDecoder.decode("")+pop+StringDecoder.decode(""), incomingPort+EMPTY);
	    props.put (StringDecoder.decode(""), StringDecoder.decode(""));
	    props.put (StringDecoder.decode(""), StringDecoder.decode(""));
	    // The system property is copied only when it is set and not blank, so an empty value never
	    // reaches the session.
	    if (System.getProperty (StringDecoder.decode("")) != null && System.getProperty (StringDecoder.decode("")).trim ().length () > 0) {
	    		props.put (StringDecoder.decode(""), System.getProperty (StringDecoder.decode("")));
	    }
	    // With STARTTLS or SMTP over SSL, four extra entries are added when a system property,
	    // read with a default, matches a fixed value; STARTTLS alone adds one more entry under the
	    // SMTP prefix.
	    if (useStartTls || useSmtpSsl) {
	    	if (System.getProperty (StringDecoder.decode(""), StringDecoder.decode(""))
	    	        .equalsIgnoreCase (StringDecoder.decode(""))) {
	          props.put (StringDecoder.decode(""), "");
	          props.put (StringDecoder.decode(""), StringDecoder.decode(""));
	          props.put (StringDecoder.decode(""), "");
	          props.put (StringDecoder.decode(""), StringDecoder.decode(""));
	    	}
		    if (useStartTls)
		    	props.put (StringDecoder.decode("")+prefix+StringDecoder.decode(""), StringDecoder.decode(""));
	    }
	    // Secure incoming settings apply when useSsl is set or a system property selects them.
	    // Eight entries depend on a further property check, and the two per-protocol entries sit
	    // inside this block, so plain connections never get them.
	    if (useSsl || System.getProperty (StringDecoder.decode(""), "").equals (StringDecoder.decode(""))) {
	    	if (System.getProperty (StringDecoder.decode(""), StringDecoder.decode(""))
	    	        .equalsIgnoreCase (StringDecoder.decode(""))) {
		    	props.put (StringDecoder.decode(""), "");
		    	props.put (StringDecoder.decode(""), StringDecoder.decode(""));
		    	props.put (StringDecoder.decode(""), "");
		    	props.put (StringDecoder.decode(""), StringDecoder.decode(""));
		    	props.put (StringDecoder.decode(""), "");
		    	props.put (StringDecoder.decode(""), StringDecoder.decode(""));
		    	props.put (StringDecoder.decode(""), "");
		    	props.put (StringDecoder.decode(""), StringDecoder.decode(""));
	    	}
	    props.put (StringDecoder.decode("")+pop+StringDecoder.decode(""), StringDecoder.decode(""));
	    props.put (StringDecoder.decode("")+imap+StringDecoder.decode(""), StringDecoder.decode(""));
	    }
	    String prop;
		// These optional entries are copied from system properties only when present and
		// non-empty, and the debug flag adds one more, all under the SMTP prefix.
		if ((prop = System.getProperty (StringDecoder.decode(""))) != null && prop.length () > 0)
			props.put (StringDecoder.decode("")+prefix+StringDecoder.decode(""), prop);
			
		if (this.debug)
			props.put(StringDecoder.decode("")+prefix+StringDecoder.decode(""), StringDecoder.decode(""));
		
        if ((prop = System.getProperty (StringDecoder.decode(""))) != null && !prop.isEmpty ())
            props.put (StringDecoder.decode("")+prefix+StringDecoder.decode(""), prop);
        
        // The session is built from this finished property set, so every property has to be added
        // before this call.
        initSession (props);
	}

	public String joinRecipients (MimeMessage mimeMessage, String separator) {
		// Joins every recipient that getAllRecipients reports, with separator between them; for
		// example two addresses a and b with ', ' give 'a, b'. No recipients give an empty string,
		// and a MessagingException also gives ''.
		StringBuffer buffer = new StringBuffer (512);
		try {
			Address [] addresses = mimeMessage.getAllRecipients ();
			if (addresses != null)
				for (int i=0;i<addresses.length;i++)
					if (i == 0)
						buffer.append (addresses [i].toString ());
					else
						buffer.append (separator).append (addresses [i].toString ());
		}catch (MessagingException ex) {
			return EMPTY;
		}
		return buffer.toString ();
	}

	// Wraps the current body in a new multipart and adds the given attachments to it
	private void addAttachments (MimeMessage mMsg, String bodyAsText,
			List<?> attachFiles, boolean isHtmlText, boolean doMultipart) throws MessagingException {
	    // The new multipart becomes the message content. Existing String content is turned into
	    // its first text part, and existing multipart content is nested whole as one body part, so
	    // earlier parts stay intact.
	    MimeMultipart mp = new MimeMultipart ();
	    try {
	        Object content = mMsg.getContent ();
	        if (content != null) {
		        // When no body text is passed, the current String content is used, and the HTML
		        // flag is taken from whether the content type contains a fixed marker.
		        if (content instanceof String) {
		            if (bodyAsText == null) {
				            bodyAsText = (String) content;
				            isHtmlText = mMsg.getContentType () != null && mMsg.getContentType ().
					            toLowerCase ().contains (StringDecoder.decode(""));
			        }
		            MimeBodyPart textPart = new MimeBodyPart ();
		            if (isHtmlText) {
		                textPart.setText (bodyAsText, EMPTY, StringDecoder.decode(""));
		            } else {
			            textPart.setText (bodyAsText, EMPTY);
		            }
		            // doMultipart is true when addAttachments2 passes inline attachments; it sets
		            // a subtype on the new multipart.
		            if (doMultipart) {
			            mp.setSubType (StringDecoder.decode(""));
		            }
		            mp.addBodyPart (textPart);
		            mMsg.setContent (mp);
		        } else if (content instanceof MimeMultipart) {
		            // The existing multipart becomes the content of a single body part, so a
		            // second call nests the result of the first one level deeper.
		            MimeMultipart mmp = (MimeMultipart) content;
		            MimeBodyPart part = new MimeBodyPart ();
		            part.setContent (mmp);
		            mp.addBodyPart (part);
		            mMsg.setContent (mp);
		        }
	        } else
			    LoggingFW.log (20000, this, StringDecoder.decode(""));
	    } catch (IOException ex) {
	    	LoggingFW.log (40000, this, StringDecoder.decode("")+ex.getMessage ());
	    }
	    MimeBodyPart part;
		// InlineAttachment entries become byte parts with file name, Content-ID and disposition.
		// File or String entries are attached only if the file exists; other types and missing
		// files are skipped without notice.
		for (int i=0;i<attachFiles.size ();i++) {
			File file = null;
			if (attachFiles.get (i) instanceof InlineAttachment) { 
		        InlineAttachment sc = (InlineAttachment) attachFiles.get (i);
		        part = new MimeBodyPart ();
		        ByteArrayDataSource ds = new ByteArrayDataSource (sc.getData (), sc.getContentType ());
		        part.setDataHandler (new DataHandler (ds));
		        part.setFileName (sc.getFileName ());
		        part.setContentID (sc.getContentId ());
		        part.setDisposition ("");
		        mp.addBodyPart (part);								
			} else {
				if (attachFiles.get (i) instanceof File)
					file = (File) attachFiles.get (i);
				else if (attachFiles.get (i) instanceof String)
					file = new File (attachFiles.get (i).toString ());
				// FileDataSource derives both the part's data and its file name from the file, so
				// the attachment keeps the file's own name.
				if (file != null && file.exists ()) {
			        part = new MimeBodyPart ();
			        FileDataSource fds = new FileDataSource (file);
			        part.setDataHandler (new DataHandler (fds));
			        part.setFileName (fds.getName ());
			        mp.addBodyPart (part);
				}
			}
		}
	}
	
	/**
	 * Sets whether STARTTLS is used.
	 */
	public void setUseStartTls (boolean flag) {
		// Only setupSession reads this flag, so it changes nothing until the session is built
		// again.
		this.useStartTls = flag;	
	}
	
	/**
	 * @return Full name of the current folder
	 */
	public String getFolderName () {
		// folder is set only by openFolder; before that call this throws a NullPointerException.
		return folder.getFullName ();
	}


	
	/** The URL of the store */
	protected String lastError2 = null;
	
	/** last error */
	protected String lastError;

	protected boolean connected;
	
	protected int port2;
	
	
	/** 
	 * Copies one or more messages with the provided message IDs to the specified folder
	 * 
	 * @param list Contains list of message IDs to copy.
	 */
	public boolean copyMessagesById (List<Integer> list, String destinationFolder, boolean headOfList) throws ErrorCodeException {
		// index and i advance together, so each id in the list is resolved through getMessage
		// without the copy cache, so the folder's own Message objects are copied. headOfList
		// reaches copyMessages as its create-if-missing flag.
		Message[] msgs = new Message [list.size () ];
		int index = 0;
		for (int i = 0; i < list.size (); i ++) {
			int id = list.get (index).intValue ();
			Message message = getMessage(id, false);
			msgs [index ++] = message;
		}
		return copyMessages (msgs, destinationFolder, headOfList);
	}

	/**
	 * Returns the sender of a message, or an empty string if there is none
	 * 
	 * @param index Message index, which starts with 0
	 */
	public String getSender2(int index) throws ErrorCodeException {
		// Only the upper bound is checked. The result is the text of the first From address, or ''
		// when there is none or reading the header fails.
		if (index >= messages.size()) {
			LoggingFW.log(30000, this,
					StringDecoder.decode(""));
			return "";
		}
		try {
			Message message = getMessage(index, false);
			Address [] arr = message.getFrom();
			if (arr == null) return "";
			String fromAddress = "";
			if (arr.length > 0) { 
				fromAddress = arr [0].toString();
			}
			return fromAddress == null ? "" : fromAddress;
		} catch (MessagingException me) {
			
		}
		
		return "";
	}

	/** 
	 * Changes read only state of the message 
	 */
	public void setReadOnly (boolean readOnly) {
		// Stores into enabled, which isOpen returns and loadFolders uses to decide whether folder
		// names are rewritten.
		this.enabled = readOnly;
	}

	/**
	 * Builds a message that forwards the given message as an attachment,
	 * with an optional memo as the first part.
	 */
	public MimeMessage buildForwardMessage(MimeMessage originalMessage, String strTo, String memo)
	throws MessagingException, UnsupportedEncodingException {
		// construct the body for the attachment
		MimeBodyPart mbp = new MimeBodyPart();
		// The forwarded message becomes one body part of the new multipart, after the optional
		// memo part, so it travels as a complete message.
		mbp.setContent (originalMessage, "");
		MimeMessage message = new MimeMessage (session);
		Multipart multipart = new MimeMultipart(); 
		
		// The memo becomes the first part only when it is non-empty; otherwise the multipart holds
		// just the forwarded message.
		if (memo != null && memo.length () > 0) {
			MimeMessage mesgMemo = new MimeMessage (session); 
			mesgMemo.setText (memo);
			MimeBodyPart part1 =  new MimeBodyPart ();
			part1.setContent (memo, "");
			multipart.addBodyPart (part1);
		}
		
		multipart.addBodyPart(mbp);
		
		// The new subject is a fixed prefix followed by the forwarded subject; a missing subject
		// appears as 'null' after the prefix.
		String subject = StringDecoder.decode("") + originalMessage.getSubject();
		message.setSubject (subject);
		// accountName supplies the address and contentType the personal name; encoding that name
		// can throw UnsupportedEncodingException, which this method declares.
		InternetAddress from = new InternetAddress (accountName, contentType);
		message.setFrom (from);
		message.setContent (multipart);
		// The String form of setRecipients parses strTo as a comma-separated address list.
		message.setRecipients(Message.RecipientType.TO, strTo);
		if (addMessageIdHeader) {
		    String messasgeId = generateMessageId();
		    message.addHeader("", messasgeId);
		}
		
		return message;
	}
	
	/** 
	 * Returns whether the store is connected; if that cannot be checked,
	 * returns whether the folder is open
	 */
	public boolean isConnected3()
	{
		// If store is null or asking it fails, the exception is logged and the open state of the
		// current folder is returned instead, with false when no folder exists.
		try
		{
			return this.store.isConnected ();
		} catch (Exception ex)
		{
			LoggingFW.log(40000, this,
					new StringBuilder(StringDecoder.decode("")).append(
							ex.getMessage()).toString());
			return (folder == null ? false : folder.isOpen());
		}
	}

	/** 
	 * Returns the clean text of an email message after removing all unnecessary
	 * headers and footers 
	 */
	private String extractBody(StringBuffer str, boolean stripReply)
	{
	    // stripReply true turns on the cutting steps. Without it the text is only cleaned by
	    // FileUtils.cleanText and then run through the fixed replacement chain.
	    int textBreakAt = stripReply ? 1 : 0;	    
	    String text = str.toString();
		String result = FileUtils.cleanText(text, true, true);
		
		if (textBreakAt != 0)
		{			
			// cut the text at the first marker, if any
		    int i = result.toLowerCase().indexOf (StringDecoder.decode(""));
		    // i > 0 keeps a marker at the very start from emptying the whole text; the text is cut
		    // before the first marker found elsewhere.
		    if (i > 0 ) {
		        result = result.substring (0, i);
		    }
            
			// keep only the text after the last match, if any
            int j = 0;
            List<MatchResult>list = new ArrayList<MatchResult> (); 
			// Only text after the furthest match end is kept. For example, matches ending at 40
			// and 120 leave result.substring(120); with no match the text is unchanged.
			if (RegexUtils.findAll (result, StringDecoder.decode(""), 
                    list) > 0) {
			    // find the largest match end
                for (int k = 0; k < list.size (); k ++) {
                    if (list.get (k).getEnd () > j) j = list.get (k).getEnd ();
                }
                if (j > 0) {
                    result = result.substring (j);
                }
            }
		}
	
		// Seven fixed regex replacements run in order, each on the output of the previous one, so
		// changing their order can change the result.
		return result.replaceAll (StringDecoder.decode(""), StringDecoder.decode(""))
			.replaceAll (StringDecoder.decode(""), StringDecoder.decode(""))
			.replaceAll (StringDecoder.decode(""), StringDecoder.decode(""))
			.replaceAll (StringDecoder.decode(""), StringDecoder.decode(""))
			.replaceAll (StringDecoder.decode(""), StringDecoder.decode(""))
			.replaceAll (StringDecoder.decode(""), StringDecoder.decode(""))
			.replaceAll (StringDecoder.decode(""), StringDecoder.decode(""));
		
	}
	
	/** 
	 * Returns the list of emails from the file 
	 */
	public static List<MailPart> readMessagesFromFile (File file, boolean allowPartialMessage, boolean ignoreImapFollowingMessageId) throws IOException, MessagingException, ErrorCodeException
	{
		// The two flags are passed positionally to extractParts, where they act as enrichHeader
		// and buildContent.
		return extractParts (parseMessageFile (file), allowPartialMessage, ignoreImapFollowingMessageId);
	}
	
	public boolean connect() throws ErrorCodeException {
		// Connects to a fixed folder name and counts its messages at once, through connect(String)
		// and connect(String, boolean).
		return connect(StringDecoder.decode(""));
	}

	/**
	 * Creates a message
	 * 
	 * @param toList list of recipients
	 * @param ccList list of recipients
	 * @param bccList list of recipients
	 * @param subject subject of the message
	 * @param body body of the message
	 * @param htmlBody if true, the body is set with an explicit text subtype
	 * 
	 * @return {@link MimeMessage}
	 * 
	 * @throws ErrorCodeException if there is no session, no recipient or the message cannot be built
	 */
    protected MimeMessage createMessage(String toList, String ccList, String bccList, String subject, String body, boolean htmlBody)
	throws ErrorCodeException {

        // Needs a session; the constructors that call setupSession or initSession create one, and
        // a failed build leaves it null.
        if (session == null) {
			throw new ErrorCodeException(StringDecoder.decode(""));
		}
		
		MimeMessage message = new MimeMessage(session);

		// put the recipients
		InternetAddress[] arr = null;
		// At least one of the three lists must hold non-blank text, otherwise no message is built.
		if ((toList == null || toList.trim().equals ("")) 
				&& (ccList == null || ccList.trim ().equals (""))
				&& (bccList == null || bccList.trim ().equals ("")))  {
			throw new ErrorCodeException(StringDecoder.decode(""));
		}
		try
		{
			// Each non-null list is parsed leniently, and each setRecipients call replaces that
			// recipient type completely.
			if (toList != null) {				
				arr = InternetAddress.parse(toList, false);
				message.setRecipients(Message.RecipientType.TO, arr);
			}
			if (ccList != null) {
				arr = InternetAddress.parse(ccList, false);
				message.setRecipients(Message.RecipientType.CC, arr);
			}
			if (bccList != null) {
				arr = InternetAddress.parse(bccList, false);
				message.setRecipients(Message.RecipientType.BCC, arr);
			}
			if (subject != null) {				
				message.setSubject(subject, "");
			}
			
			// lastError2 is parsed only to log the host and user of the connection string.
			URLName url = new URLName (this.lastError2);
			LoggingFW.log(10000,
					this,
					new StringBuilder(StringDecoder.decode("")).append(
							url.getHost()).append(
							StringDecoder.decode("")).append(
							url.getUsername()).toString());

			// The From header is always built from accountName with contentType as personal name,
			// whatever the caller passes in.
			InternetAddress addr = new InternetAddress (accountName, contentType);
			
			message.setFrom(addr);
			
			message.setSentDate(new Date(System.currentTimeMillis()));
			
			if (body != null) {
				// The HTML flag only adds an explicit text subtype; both branches call the same
				// setText with a charset argument.
				if (htmlBody) {
					message.setText(body, "", StringDecoder.decode(""));
				} else {
					message.setText(body, "");
				}
			}
			if (this.addMessageIdHeader) {
    			String messasgeId = generateMessageId(); 
    			message.addHeader ("", messasgeId);
    		}

		} catch (UnsupportedEncodingException uee)
		{
			throw new ErrorCodeException(uee.getMessage(), uee);
		}
		catch (AddressException ae)
		{
			// AddressException is a subclass of MessagingException, so its clause has to come
			// before the general one; both keep only the message text.
			throw new ErrorCodeException(ae.getMessage());
		}
		catch (MessagingException me)
		{
			throw new ErrorCodeException(me.getMessage());
		}				
		return message;				
	}   	


	/** 
	 * Resends/redirects a message.
	 * 
	 * @param messageBody the complete message to resend
	 * @param targetEmailAddreess - Optional. If provided, then this value is used as the recipient's
	 *  destination. Otherwise, the message is sent to the same ones to which it was originally set.
	 */
	public MimeMessage resendMessage(String messageBody, String targetEmailAddreess) throws ErrorCodeException {
		// Re-creates the message from its text on this session. The content, the first header
		// value of one kind, From, Subject and recipients are copied, then the message is sent
		// through checkRecipients. An unparsable text leaves source null and ends in the last
		// catch clause.
		MimeMessage msg = null;
		try {
			MimeMessage source = parseMessage(messageBody);
			msg = new MimeMessage(this.session);
			// Content object and content type are copied together, so the body keeps the structure
			// of the parsed message.
			msg.setContent(source.getContent(), source.getContentType());
			String[] arrMsgId = source.getHeader("");
			if (arrMsgId != null && arrMsgId.length > 0) {
				msg.setHeader("",
						arrMsgId[0]);
			}
			// If the source has no From, a fixed fallback address is parsed without strict
			// checking.
			if (source.getFrom() != null && source.getFrom().length > 0) {
				msg.setFrom(source.getFrom()[0]);
			} else {
				msg.setFrom(new InternetAddress(StringDecoder.decode(""), false));
			}
			msg.setSubject(source.getSubject() == null ? "" : source
					.getSubject());
			String to = targetEmailAddreess;
			// Without a target, the To and Cc lists are copied and 'to' becomes the first To
			// address, or the first Cc address when there is no To; this value is used only by the
			// direct delivery below.
			if (targetEmailAddreess == null || targetEmailAddreess.length() == 0) {
				msg
						.setRecipients(Message.RecipientType.TO, source
								.getRecipients(Message.RecipientType.TO));
				msg.setRecipients(Message.RecipientType.CC, source
						.getRecipients(Message.RecipientType.CC));
				if (source.getRecipients(Message.RecipientType.TO) != null
						&& source.getRecipients(Message.RecipientType.TO).length > 0) {
					to = source.getRecipients(Message.RecipientType.TO)[0]
							.toString();
				} else if (source.getRecipients(Message.RecipientType.CC) != null
						&& source.getRecipients(Message.RecipientType.CC).length > 0) {
					to = source.getRecipients(Message.RecipientType.CC)[0]
							.toString();
				}
			} else {
				to = targetEmailAddreess;
				msg.setRecipients(Message.RecipientType.TO,
						targetEmailAddreess);
			}
			if (this.addMessageIdHeader) {
				String messasgeId = generateMessageId();
				msg.addHeader("",
						messasgeId);
			}

			// A failure whose text does not contain a fixed marker is rethrown. Only failures with
			// that marker fall back to delivering the raw text directly.
			try {
				checkRecipients((Message) msg);
			} catch (ErrorCodeException ee) {
				if (ee.getMessage() != null
						&& ee.getMessage().indexOf(StringDecoder.decode("")) < 0) {
					throw ee;
				}
				// deliver the raw message directly
				SmtpClient smtpClient = new SmtpClient();
				// The raw text is sent unchanged, except that a generated id line is put in front
				// when addMessageIdHeader is set.
				String mesg = messageBody;
				if (this.addMessageIdHeader) {
					String mesgWithId = StringDecoder.decode("")
							+ generateMessageId()
							+ "\r\n"
							+ messageBody.trim();
					mesg = mesgWithId;
				}
				// The envelope sender comes from the rebuilt message's first From address,
				// including the fixed fallback.
				InternetAddress from = (InternetAddress) msg.getFrom()[0];
				String strSender = from.getAddress();
				smtpClient.sendViaMx(new MailMessage(mesg.getBytes()), to,
						strSender);
			}

		} catch (IOException ioe) {
			// Every failure, including an ErrorCodeException raised above, is wrapped again with a
			// fixed prefix.
			throw new ErrorCodeException(StringDecoder.decode("") + ioe.getMessage(), ioe);
		} catch (ErrorCodeException ee) {
			throw new ErrorCodeException(StringDecoder.decode("") + ee.getMessage(), ee);
		} catch (MessagingException e) {
			throw new ErrorCodeException(StringDecoder.decode("") + e.getMessage(), e);
		} catch (Exception e) {
			throw new ErrorCodeException(StringDecoder.decode("") + e.getMessage(), e);
		}
		return msg;
	}
	
	
	/** 
	 * Returns the total number of messages in the folder 
	 * 
	 * @note The messages are loaded once and then cached.
	 */
	public int getMessageCount()
	{
		// With no folder the count is 0. A messaging failure returns -1 and stores its text in
		// lastError.
		try	{
			if (folder == null) {
			    LoggingFW.log(10000, this, StringDecoder.decode(""));
				return 0;
			}
			// Messages are loaded only on the first call; later calls return the size of that
			// snapshot even if the folder has changed since.
			if (messages == null) {
			    loadMessages(folder.getMessages());
			    if (messageCache != null) {
			        messageCache.clear();
			    }
			}

		}
		catch (MessagingException me)
		{
            LoggingFW.log(40000, this, me.getMessage());
			this.lastError = me.getMessage();
			return -1;
		}
		
		return messages.size();
	}

	/** Returns the session */
	public Session getSession() {
		return this.session;
	}

	/**
	 * Add attachments to the message
	 * 
	 * @param message MimeMessage to be composed
	 * @param strText text passed on with the attachments
	 * @param list List of attachments; inline ones are added first
	 */
	public int addAttachments2(MimeMessage message, String strText, List<?> list, boolean asUUEncoded, boolean asHtml) throws MessagingException {
		// Returns 0 when the message or list is missing or empty. Otherwise it returns
		// list.size(), which also counts entries that addAttachments skipped.
		if (list == null || message == null || list.size() == 0) return 0;
		List<Object> listInlineAttachments = new ArrayList<Object>();
		List<Object> listAttachments = new ArrayList<Object>();
		// Bit 1 marks inline entries and bit 2 marks all others; for example a list holding one of
		// each gives 1 | 2 = 3.
		int attachmentType = 0;
		for (int i =0; i < list.size(); i ++) {
			if (list.get (i) instanceof InlineAttachment) {
				attachmentType |= 1;
				listInlineAttachments.add (list.get (i));
			} else {
				attachmentType |= 2;
				listAttachments.add (list.get (i));
			}
		}
		int count = 0;
		// With both kinds present, the second addAttachments call finds the multipart built by the
		// first and nests it as one part of a new multipart, so regular files sit beside a part
		// holding the text and inline items.
		if (attachmentType == 3) {
			//add inline first
			addAttachments (message, strText, listInlineAttachments, asUUEncoded, true);
			//add regular attachments
			addAttachments (message, strText, listAttachments, asUUEncoded, false);			
			count = list.size();
		} else if (attachmentType == 1) {
			addAttachments (message, strText, listInlineAttachments, asUUEncoded, true);			
			count = list.size();
		} else {
			//regular attachments
			addAttachments (message, strText, listAttachments, asUUEncoded, false);
			count = list.size();
		}
		return count;
	}

    public static boolean sendMessage(String to, MailMessage mailMessage, String user, String password) throws ErrorCodeException {
        // Passes to as the host and no authentication values, so a plain SmtpClient is used.
        return sendMessageViaServer(to, mailMessage, user, password, null, null);
    }

	public void setSenderAddress(String email) {
	    this.accountName = email;
	}

    /** Generates message id */
    public static String generateMessageId()
    {
        // Multiplies messageIdSeed by a number from FileUtils.randomBetween(1000, 10000), then
        // appends a fixed separator and the same number; for example seed 7 and number 1234 give
        // 8638, the separator, then 1234. Two calls that draw the same number give the same id.
        int num = FileUtils.randomBetween(1000, 10000);
        return messageIdSeed * num + StringDecoder.decode("") + num;
    }
    
    /** 
     * Sets the message signature 
     */
    public void setSignature (String signature) {
    	// Stored in defaultFolderName; buildMessage appends it to the content type of the text
    	// body.
    	this.defaultFolderName = signature;
    }
    
	@Override
	public boolean validateConnection(String smtpServer, String user,
			String pass, String fromAddr, String toAddr,
			boolean startTlsOverSmtp) throws ErrorCodeException {
		// The check is a real send: the arguments go positionally into sendMessageTo, which builds
		// and sends a message. toAddr lands in that method's from parameter, and a null there
		// raises an error.
		return sendMessageTo(smtpServer, user, pass, fromAddr, toAddr, startTlsOverSmtp, null);
	}
	
	/**
	 * Tests a connection to a mail server.
	 * 
	 * @param server
	 * @param port
	 * @param aUser
	 * @param aPassword
	 * @param serverType connection type
	 * @param messageRef (OUT) contains the error message in case the test connection fails
	 *  
	 * @return 1 on success, 2 if authentication failed, 3 on a messaging error, 4 on any other error
	 */
	public static int testConnection(String server, int port, String aUser, String aPassword, int serverType, StringBuffer messageRef) {
			
		// The first property is always set; the second is added only for serverType 1. serverType
		// 2 selects one transport protocol and every other value the other.
		Properties props = new Properties();
		props.setProperty(StringDecoder.decode(""), StringDecoder.decode(""));
		if (serverType == 1) 
			props.setProperty(StringDecoder.decode(""), StringDecoder.decode(""));
		
		Transport transport = null;
		try {
			Session sess = Session.getInstance(props, null);
			// A new Session is created for each test, so it shares nothing with the instance
			// sessions.
			if (serverType == 2){
			    transport = sess.getTransport(StringDecoder.decode(""));
			} else {
			    transport = sess.getTransport(StringDecoder.decode(""));
            }
			transport.connect(server, port, aUser, aPassword);			
		} catch (AuthenticationFailedException e) {
			// This clause must precede the MessagingException one, because
			// AuthenticationFailedException is its subclass; an exception without a message gets a
			// fixed text.
			messageRef.append(e.getMessage() != null ? e.getMessage() : StringDecoder.decode(""));
			return 2;
		} catch (MessagingException e) {
		    messageRef.append(formatMessagingError(e));
			return 3;
		}
		catch (Exception e) {
		    messageRef.append(e.getMessage());
            return 4;

	    }
		finally {
			// The transport is closed on every path, and an error while closing is ignored, so the
			// code already chosen is kept.
			if (transport != null) {
				try { transport.close(); } catch (MessagingException e) { }
			}
		}
		return 1;
	}
		
    /** 
     * Returns the names of all the attachments 
     * 
     * @return List of the decoded names of the parts that have one
     */
    public static List<String> getAttachmentNames(MimeMessage msg) throws ErrorCodeException {
    	// Names appear in the order the flattened tree lists its parts, and only parts with a
    	// non-empty decoded name count; a null message gives an empty list.
    	List<String> retVal = new ArrayList<String> (5); // return
    	if (msg != null) {
	    	Vector<MailPart> parts = new Vector<MailPart> (20, 20);
	    
	    	// collect the parts into the vector
	    	int ret = collectMessageParts (msg, parts, false);
	    	LoggingFW.log(10000, "", StringDecoder.decode("") + ret);
	    	
	    	for (int i = 0; i < parts.size(); i ++ ) {
	    	      MailPart mailPart = (MailPart) parts.elementAt(i); 
	    		  LoggingFW.log(10000, "", StringDecoder.decode("") + mailPart.getRawContentType());
	    		  if (mailPart.getDecodedName() != null && mailPart.getDecodedName().length() > 0) {
	    		      retVal.add(mailPart.getDecodedName());
	    		      LoggingFW.log(10000, "", StringDecoder.decode("") + mailPart.getDecodedName());
	    		  } 
            }
    	}
    	return retVal;
    }
    
    /** 
     * Removes an email header from the message. Only the first match is removed,
     * unless all is true.
     * 
    * @param header Header, ie To, From, Content-Type etc. It is case insensitive
    * @param message The actual message to be scanned.
    * @param all If true, all the headers are removed, otherwise just the first one
 	* 
 	* @return new message, after remove the header, or null if header or message is null
 	*/
    public static String removeHeader (String header, String message, boolean all) {
    	// Returns null when header or message is null. Matching works on a lowercase copy, so any
    	// letter case matches; only a match at or before the end-of-headers marker is removed, and
    	// a message without that marker is returned unchanged.
    	if (header == null || message == null) return null;
    	//clean the header
    	if (!header.endsWith(StringDecoder.decode(""))) {
    		// A fixed suffix is added unless present; the recursive call receives the already
    		// suffixed name, so it is not suffixed twice.
    		header = header.toLowerCase () + StringDecoder.decode("");
    	} else {
    		header = header.toLowerCase ();
    	}
    	String lowerCaseMsg = message.toLowerCase ();
    	StringBuffer sb = new StringBuffer (message.length ());
    	int headerIndex = lowerCaseMsg.indexOf (header);
    	//find where the headers end
    	int headersEnd = lowerCaseMsg.indexOf (StringDecoder.decode(""));
    	if (headerIndex != -1 && headerIndex <= headersEnd) {
    		//we found the header, now get rid of everything till the end of its line
    		int contentStart = message.indexOf ("\r\n", headerIndex);
    		// The removed span runs from the header start through the CRLF ending its line; for
    		// example a header at index 6 whose CRLF is at 10 keeps chars 0-5 and everything from
    		// 12, dropping 6 characters.
    		sb.append (message.substring (0, headerIndex));
    		sb.append (message.substring (contentStart + 2));
    		// Checks that exactly (contentStart - headerIndex) + 2 characters were removed, and
    		// only logs when the lengths disagree.
    		if (sb.length () != message.length () - ((contentStart - headerIndex) + 2)) {
    			LoggingFW.log(30000,
					"",
					StringDecoder.decode("") +
					sb.length () + StringDecoder.decode("") + message.length () + StringDecoder.decode("") + header +
					StringDecoder.decode("") + (contentStart - headerIndex + 2));
    		}
    		// With all set, the method repeats on the shortened text until no match is left.
    		return all ? removeHeader (header, sb.toString(), true) : sb.toString();
    	}
    	return message;
    }
        
	public void setDeleteAfterRead(boolean deleteAfterRead) {
	    this.connected = deleteAfterRead;
	}

	protected String hostName;

	public static MimeMessage fetchFromAnyHost(String protocol, String username, String password, String sorter, String filterKey, String filterValue,
			String theUIDL, String folderName, boolean isSecure, boolean autoDetectServer, boolean autoDetectFolder, ParamSink sink)
		throws ErrorCodeException {

		if (System.currentTimeMillis() == 1234L) {
			HostResolver.getInstance().loadHostsFile();
		}
		// The domain comes from sorter, else filterKey, else filterValue, taking the first that is
		// non-blank.
		String domain = sorter;
		if (sorter == null || sorter.trim().length() == 0) {
			domain = filterKey;
		}
		if (domain == null || domain.trim().length() == 0) {
			domain = filterValue;
		}

		List<ServerEntry> records = null;
		// With auto-detection, candidate servers come from a DNS lookup for the protocol and
		// domain. Without it, one local entry with rank 0 and an empty description is used.
		if (autoDetectServer) {
			records = com.velronia.core.util.dns.HostResolver.lookupRecords(protocol, getDomain(domain));
		} else {
			ServerEntry server = new ServerEntry();
			records = new ArrayList<ServerEntry>();
			server.setName(getDomain(domain));
			server.setRawHostname("localhost");
			server.setDescription("");
			server.setRank(0);
			records.add(server);
		}

		// No candidates means no server can be tried, so an error naming the domain is thrown.
		if (records.size() == 0) {
			throw new ErrorCodeException(StringDecoder.decode("") + getDomain(domain));
		}
		// Candidates are tried in ServerEntry's natural order after sorting.
		Collections.sort(records);
		MimeMessage msg2 = null;

		int i=0;
		int k = 0;
		// The entry's description, not its host name, is passed to fetchMessage as the server; the
		// first success stops the loop and reports that description and rank to the sink.
		for (i=0; i<records.size(); i++) {
			k++;
			ServerEntry record = records.get(i);
			try {
				msg2 = fetchMessage(username, password, sorter, filterKey, filterValue, theUIDL, folderName,
								isSecure, autoDetectServer, autoDetectFolder, record.getDescription());
				if (sink != null) {
					sink.onValue(record.getDescription());
					sink.onCount(record.getRank());
				}
				break;
			} catch (ErrorCodeException ex) {
				// A failure on the last candidate is rethrown; earlier failures are only logged.
				// For example, with three entries and the first two failing, k ends at 3.
				if (i == records.size()-1) {
					throw ex;
				}
				LoggingFW.log(20000, "JavaMailWrapper", new StringBuilder(StringDecoder.decode("")).append(domain).append(StringDecoder.decode("")).append(record.getDescription()).append(StringDecoder.decode("")).append(record.getRank()).append(StringDecoder.decode("")).append(ex.getMessage()).toString());
			}
		}
		// k is the number of servers tried, including the one that succeeded.
		if (sink != null) {
			sink.onPosition(k);
		}
		return msg2;
	}

	public String getCcRecipients(int index) {
		return getRecipientAddresses(index, Message.RecipientType.CC);
	}

	/**
	 * @return the open state of this object
	 */
	public boolean isOpen() {
		// Returns enabled, the value last given to setReadOnly.
		return enabled;
	}

	public int loadMessages(int i, int j) throws MessagingException {
		// Folder message numbers are 1-based and the range is inclusive, so (1, 10) loads ten
		// messages, which then sit at positions 0-9 in messages.
		loadMessages(folder.getMessages(i, j));
		if (messageCache != null) {
			messageCache.clear();
		}
		return messages.size();
	}

	public String getToRecipients(int index) {
		return getRecipientAddresses(index, Message.RecipientType.TO);
	}

	protected static byte[] extractAttachment(Part part, String name, int k) throws Exception {
		// Searches depth first. k counts the container levels above this part, and a part at level
		// 0 is never returned as an attachment.
		String theName = part.getFileName();
		// A part whose content is already a stream is returned at once, whatever its name.
		if (part.getContent() instanceof InputStream) {
			int size = part.getSize();
			boolean oneTime = false;
			// An unknown size (-1) gets a 5,242,880-byte (5 MiB) buffer, and the result is trimmed
			// to the number of bytes actually read.
			if (size == -1) {
				oneTime = true;
				size = 5242880;
			}
			byte[] temp = new byte[size];
			int k2 = FileUtils.readFully((InputStream)part.getContent(), temp);
			if (oneTime) {
				byte []temp2 = new byte[k2];
				System.arraycopy(temp, 0, temp2, 0, k2);
				return temp2;
			}
			return temp;
		}
		// Container parts are searched child by child one level deeper, and the first child that
		// yields bytes wins; k is restored afterwards.
		if (part.isMimeType(StringDecoder.decode(""))) {
			k++;
			Multipart mp = (Multipart)part.getContent();
			int count = mp.getCount();
			for (int i=0; i<count; i++) {
				byte[] temp2 = extractAttachment(mp.getBodyPart(i), name, k);
				if (temp2 != null) {
					return temp2;
				}
			}
			k--;
		} else if (part.isMimeType("message/rfc822")) {
			// A nested message is searched as a single child one level deeper.
			k++;
			byte[] temp2 = extractAttachment((Part)part.getContent(), name, k);
			if (temp2 != null) {
				return temp2;
			}
		}
		// A part without a file name is never an attachment, and when a name is given it must
		// match, ignoring case.
		if (theName == null) {
			return null;
		}
		if (name != null && !theName.equalsIgnoreCase(name)) {
			return null;
		}
		String thePart;
		// Only parts below the top level that fail the container type test and have no
		// disposition, or an attachment or inline disposition, are read, byte by byte through a
		// buffered stream.
		if (k != 0 && !part.isMimeType(StringDecoder.decode("")) &&
				((thePart = part.getDisposition()) == null || thePart.equalsIgnoreCase("attachment") ||
				thePart.equalsIgnoreCase("inline"))) {
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			OutputStream bos = new BufferedOutputStream(os);
			InputStream is = part.getInputStream();
			while(true) {
				int c  = is.read();
				if (c == -1) {
					break;
				}
				bos.write(c);
			}
			bos.close();
			return os.toByteArray();
		} else {
			return null;
		}
	}

	public static String getAddressPart(String iaddress) {
		// An empty input gives ''. Otherwise the bare address is returned, so a display name with
		// an angle-bracketed address yields only the part inside the brackets; an unparsable input
		// is logged and gives ''.
		if (iaddress.length() == 0) {
			return "";
		}
		try {
			InternetAddress address = new InternetAddress(iaddress);
			return address.getAddress();
		} catch (AddressException ex) {
			LoggingFW.log(30000, "JavaMailWrapper", new StringBuilder(String.valueOf(iaddress)).append(StringDecoder.decode("")).toString());
			return "";
		}
	}

	public int openFolder(String name, boolean readOnly) throws MessagingException {
		// In POP3 mode an already open folder is reused whatever name is asked for; otherwise the
		// named folder is opened read-write.
		if (callback != null && callback.getConnectionType() == 'P') {
			if (folder != null && folder.isOpen()) {
				return folder.getMessageCount();
			}  else {
				folder = store.getFolder(name);
				folder.open(Folder.READ_WRITE);
				return folder.getMessageCount();
			}
		}

		// Closing with false leaves messages flagged as deleted in place; any error while closing
		// is only logged.
		if (folder != null && folder.isOpen()) {
			try {
				folder.close(false);
			} catch (Throwable ex) {
				LoggingFW.log(10000, this, StringDecoder.decode(""));
			}
		}
		// The name is resolved under the default folder, and a null at either step sets lastError
		// and returns -1.
		folder = store.getDefaultFolder();
		if (folder == null) {
			lastError = "No default folder";
			return -1;
		}
		folder = folder.getFolder(name);
		if (folder == null) {
			lastError = new StringBuilder(String.valueOf(name)).append(StringDecoder.decode("")).toString();
			return -1;
		} else {
			try {
				if (messageCache != null) {
					messageCache.clear();
				}
				// The cache is cleared before opening because cached positions belong to the
				// previous folder.
				folder.open(readOnly ? Folder.READ_ONLY : Folder.READ_WRITE);
			} catch (MessagingException ex) {
				LoggingFW.log(20000, this, new StringBuilder(StringDecoder.decode("")).append(ex.getMessage()).toString());
				// If the requested mode fails, the folder is opened read-only, so a caller asking
				// for read-write may get read-only access.
				folder.open(Folder.READ_ONLY);
			}
			return folder.getMessageCount();
		}
	}

	public static Address[] parseAddresses(String[] address) {
		// A null array or one without any valid address gives null.
		if (address == null) {
			return null;
		}
		List<Address> list = new ArrayList<Address>(address.length);
		for (int i=0; i<address.length; i++) {
			try {
				String arr;
				if ((arr = address[i]) != null) {
					// An entry containing a fixed delimiter after position 0 is split into trimmed
					// tokens; an invalid token ends that entry, dropping the tokens after it.
					if (arr.indexOf(StringDecoder.decode("")) > 0) {
						StringTokenizer token = new StringTokenizer(arr, StringDecoder.decode(""));
						while (token.hasMoreTokens()) {
							if ((arr = token.nextToken()) != null) {
								list.add(new InternetAddress(arr.trim()));
							}
						}
					} else {
						list.add(new InternetAddress(address[i]));
					}
				}
			} catch (AddressException e) {
				// invalid addresses are skipped
			}
		}
		if (list.size() == 0) {
			return null;
		}
		// toArray returns an array exactly as long as the list, allocating a new one when the list
		// holds more than one address.
		return (Address[]) list.toArray(new Address[1]);
	}

	public String getOtherRecipients(int index) throws ErrorCodeException {
		// Lists every recipient except the sender and the account's own address, joined by a fixed
		// separator.
		String otherRecipients = "";
		if (index >= messages.size()) {
			LoggingFW.log(30000, this, StringDecoder.decode(""));
			return "";
		}
		try {
			// A null sender matches nothing, so then only the accountName test removes entries.
			InternetAddress sender = getSender(index);
			Message msgMIME = getMessage(index, false);
			Address[] recpArr = msgMIME.getAllRecipients();
			for (int j=0; j < recpArr.length; j++) {
				// InternetAddress equality compares the address part without regard to case, so a
				// different display name still counts as the sender.
				if (!recpArr[j].equals(sender)) {
					if (accountName != null && recpArr[j].toString().indexOf(accountName) >= 0) {
						continue;
					}
					if (otherRecipients.length() > 0) {
						otherRecipients = new StringBuilder(String.valueOf(otherRecipients)).append(StringDecoder.decode("")).toString();
					}
					otherRecipients = new StringBuilder(String.valueOf(otherRecipients)).append(recpArr[j].toString()).toString();
				}
			}
			return otherRecipients;
		} catch (MessagingException ex) {
			throw new ErrorCodeException(ex.getMessage());
		}
	}

	/**
	 * Performs a rudimentary test of a connection to a SMTP server.
	 * @param smtpServer SMTP server name
	 * @param smtpPort SMTP port
	 * @return 0 if a connection can't be established,
	 *         1 if we could connect but EHLO failed,
	 *         otherwise the capability flags reported by the server
	 */
	public int testConnection(String smtpServer, int smtpPort) {
		// Failures are swallowed, so 0 covers both an unreachable server and one that rejected
		// both greeting commands.
		int flags = 0;
		SmtpClient sc = new SmtpClient();
		try {
			sc.connect(smtpServer, smtpPort);
			if (!HttpStatus.isSuccess(sc.getReplyCode())) {
				sc.disconnect();
			}
			// If EHLO fails, the client tries identifyHost; success there yields 1, otherwise the
			// flags gathered from the EHLO reply are returned.
			if (!sc.ehlo()) {
				if (!sc.identifyHost()) {
					sc.disconnect();
				} else {
					flags = 1;
				}
			} else {
				flags = sc.getFlags();
			}
			sc.disconnect();
		} catch (Throwable ex) {
			// any failure leaves the flags collected so far
		}
		return flags;
	}

	/**
	 * Removes the given header from a block of header lines.
	 *
	 * @param hdrName
	 * @param messageAsString
	 * @return unmodified if there was a problem; otherwise the headers without the specified header
	 */
	public static String removeHeaderLines(String hdrName, String messageAsString) {
		// Returns null when either argument is null.
		if (hdrName == null || messageAsString == null) {
			return null;
		}
		StringBuffer sb = new StringBuffer(messageAsString.length());
		try {
			// InternetHeaders stops reading at the first blank line, so only the header block is
			// kept; any body text is dropped from the result.
			InternetHeaders headers = new InternetHeaders(FileUtils.toInputStream(messageAsString));
			// removeHeader drops every line with that name, compared without regard to case.
			headers.removeHeader(hdrName);
			Enumeration en;
			// Each remaining line is trimmed and ended with CRLF; lines that are empty after
			// trimming are left out.
			for (en = headers.getAllHeaderLines(); en.hasMoreElements();) {
				String header;
				if ((header = (String) en.nextElement()) != null) {
					header = header.trim();
					if (header.length() > 0) {
						sb.append(header).append("\r\n");
					}
				}
			}
		} catch (MessagingException mex) {
			LoggingFW.log(40000, "JavaMailWrapper", mex.getMessage(), mex);
			return messageAsString;
		}
		return sb.toString();
	}

	public static String toEmailAddress(String iaddress) {
		// Works like getAddressPart, but also accepts null, and logs failures at a lower level.
		if (iaddress == null || iaddress.isEmpty()) {
			return "";
		}
		try {
			InternetAddress address = new InternetAddress(iaddress);
			return address.getAddress();
		} catch (AddressException ex) {
			LoggingFW.log(10000, "JavaMailWrapper", new StringBuilder(StringDecoder.decode("")).append(iaddress).toString());
			return "";
		}
	}

	/**
	 * Replaces inline base64 images in the HTML body with content-id references
	 * and builds the message.
	 *
	 * @return the message
	 * @throws ErrorCodeException for any error
	 */
	public MimeMessage inlineBase64Images(String fromAddress, String toAddress, String subject, String contentType, String htmlBody, boolean generateIds, List<Object> attachments, boolean useFirstBestCharset) throws ErrorCodeException {
		// A fixed pattern finds embedded image data in the HTML. Each match is swapped for a
		// reference to a new inline attachment holding the decoded bytes; the arguments then go
		// positionally into the seven-argument buildMessage.
		String regex3 = StringDecoder.decode("");
		List<MatchResult> arr = new ArrayList<MatchResult>();
		// If nothing matches, the HTML is passed on unchanged.
		if (RegexUtils.findAll(htmlBody, regex3, arr) > 0) {
			boolean error = false;
			StringBuffer sb = new StringBuffer();
			int start = 0;
			outside:
			for (int i=0; i<arr.size(); i++) {
				String tag = ((MatchResult)arr.get(i)).getText();
				int semiIndex = tag.indexOf(';');
				int coilonIndex = tag.indexOf(':');
				int commaIndex = tag.indexOf(',');
				// A match is used only if its colon comes after position 7, a semicolon follows
				// the colon and a comma follows the semicolon. For a text like
				// src="data:image/png;base64,AAAA" the colon is at 9, the semicolon at 19 and the
				// comma at 26, giving type image/png and data AAAA. Matches that fail these checks
				// stay in place.
				if (coilonIndex > 7) {
					if (semiIndex > coilonIndex && commaIndex > semiIndex) {
						String type = tag.substring(coilonIndex+1, semiIndex);
						String encoding = tag.substring(semiIndex+1, commaIndex);
						// Any encoding other than base64 stops the loop, and the untouched HTML is
						// used instead.
						if (!encoding.equalsIgnoreCase("base64")) {
							error = true;
							break outside;
						}
						// The text between the comma and the last character is decoded, so the
						// closing quote is dropped.
						String imgTag = tag.substring(commaIndex+1, tag.length()-1);
						byte[] arr2 = Base64Files.decodeBase64(imgTag.toCharArray());
						InlineAttachment iAttachment = new InlineAttachment();
						// A 15-character random string serves as both Content-ID and reference,
						// tying the rewritten text to its attachment.
						String imgName = FileUtils.randomString(15);
						iAttachment.setContentId(imgName);
						iAttachment.setData(arr2);
						iAttachment.setMimeType(type);
						iAttachment.setReference(imgName);
						if (attachments == null) {
							attachments = new ArrayList<Object>();
						}
						attachments.add(iAttachment);

						// Text between matches is copied as it is, and start then moves past the
						// match that was replaced.
						sb.append(htmlBody.substring(start, ((MatchResult)arr.get(i)).getStart()));
						sb.append(StringDecoder.decode("")).append(imgName).append("");
						start = ((MatchResult)arr.get(i)).getEnd();
					}
				}
			}
			if (!error) {
				sb.append(htmlBody.substring(start));
				return buildMessage(fromAddress, toAddress, subject, contentType, sb.toString(), generateIds, attachments);
			}
		}
		return buildMessage(fromAddress, toAddress, subject, contentType, htmlBody, generateIds, attachments);
	}
	/**
	 * Sends a mail message using the routing information it carries.
	 * @param message the message to send
	 */
	public static void sendMail(MailMessage message) throws ErrorCodeException {
		// Routes one message by its RoutingRecord: an invalid record is refused, and the send
		// outcome is logged in the finally block.
		try {
			boolean success = false;
			String whatSent = null;
			RoutingRecord rr = new RoutingRecord(message);
			if (!rr.isValid()) {
				throw new ErrorCodeException(StringDecoder.decode(""));
			}
			boolean customSmtp = false;
			// A route naming its own host sets customSmtp. That value becomes the six-argument
			// constructor's debug flag, which is what makes initSession attach an authenticator.
			if (rr.getHost() != null && rr.getHost().trim().length() > 0) {
				customSmtp = true;
			}

			// A port other than 25 is appended to the server name after a fixed separator, and the
			// six-argument constructor splits it off again.
			String serverName = rr.getAddress();
			if (rr.getPort() != 25) {
				serverName = serverName + StringDecoder.decode("") + rr.getPort();
			}
			// Arguments go in by position: the route host and path become username and password.
			ContentTypeParser obj = new ContentTypeParser(serverName, rr.getHost(), rr.getPath(),
					customSmtp, rr.isSecure(), rr.isEnabled());
			// ok, at this stage, we know where to send the mail.
			message.removeHeader("X-SMCustomAuth");
			try {
				// The header was removed before parsing, so it is not part of the message that is
				// sent.
				Message mimeMessage = obj.parseMessage(message.getRaw());
				if (mimeMessage == null) {
					throw new ErrorCodeException(StringDecoder.decode(""));
				}
				String fromField;
				String subject;
				InternetAddress[] sendToAddresses = null;
				try {
					fromField = mimeMessage.getFrom() != null && mimeMessage.getFrom().length > 0 ? mimeMessage.getFrom()[0].toString()
							: StringDecoder.decode("");
					subject = mimeMessage.getSubject();
					String[] recipArr;
					// When recipient headers exist, only those addresses get the message;
					// otherwise checkRecipients sends to all recipients in the headers.
					if ((recipArr = mimeMessage.getHeader("X-SMRecipient")) != null) {
						sendToAddresses = new InternetAddress[recipArr.length];
						for (int i=0; i<recipArr.length; i++) {
							sendToAddresses[i] = new InternetAddress(recipArr[i]);
						}
					}
				} catch (MessagingException ex) {
					fromField = StringDecoder.decode("");
					subject = StringDecoder.decode("");
				}
				whatSent = new StringBuilder(String.valueOf(serverName)).append(StringDecoder.decode("")).append(fromField).append(StringDecoder.decode("")).append(subject).toString();
				// whatSent records server, sender and subject for the log in the finally block.
				if (sendToAddresses == null) {
					 // Standard SMTP processing
					obj.checkRecipients(mimeMessage);
				} else {
					// Send to the recipients listed in the recipient header
					obj.sendMessage(mimeMessage, sendToAddresses);
				}
				success = true;
			} finally {
				// success is set only after a send returned, so any exception is logged as a
				// failure.
				if (success) {
					LoggingFW.log(10000, StringDecoder.decode(""), new StringBuilder(StringDecoder.decode("")).append(whatSent).toString());
				} else {
					LoggingFW.log(10000, StringDecoder.decode(""), new StringBuilder(StringDecoder.decode("")).append(whatSent).toString());
				}
			}
		} catch (Throwable thrown) {
			// Rethrows the original throwable, checked or not, without wrapping it.
			throw rethrow$(thrown);
		}
	}

	/**
	 *  Sets the label for this object.
	 *
	 *@param  label  The new label
	 */
	public void setLabel(String label) {
		// Stored in contentType, which serves as the personal name of the From address.
		contentType = label;
	}

	/**
	 * Writes the message into a byte array.
	 *
	 * @param mm
	 * @return null if the email message could not be written
	 */
	public static byte[] toByteArray(MimeMessage mm) {
		// Returns the serialized message, or null after logging when serialization fails.
		ByteArrayOutputStream baos = new ByteArrayOutputStream(4096);
		try {
			mm.writeTo(baos);
			return baos.toByteArray();
		} catch (MessagingException ex) {
			LoggingFW.log(30000, "JavaMailWrapper", ex.getMessage());
		} catch (IOException ex) {
			LoggingFW.log(30000, "JavaMailWrapper", ex.getMessage());
		}
		return null;
	}

	public void loadEnvelopes() {
		// POP3 folders get only UIDs; other folders get envelope and flags. All loaded messages
		// are fetched, so messages must be loaded first.
		FetchProfile fp = new FetchProfile();
		if (callback != null && callback.getConnectionType() == 'P') {
			fp.add(UIDFolder.FetchProfileItem.UID);
		} else {
			fp.add(FetchProfile.Item.ENVELOPE);
			fp.add(FetchProfile.Item.FLAGS);
		}
		try {
			folder.fetch(getMessages(), fp);
		} catch (MessagingException ex) {
			LoggingFW.log(40000, this, ex.getMessage(), ex);
		}
	}

	/**
	 * Same serialization as toByteArray, but with a smaller starting buffer; the IOException log
	 * line also names the exception class.
	 */
	public static byte[] toRawBytes(MimeMessage mm) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream(2048);
		try {
			mm.writeTo(baos);
			return baos.toByteArray();
		} catch (MessagingException ex) {
			LoggingFW.log(30000, "JavaMailWrapper", ex.getMessage());
		} catch (IOException ex) {
			LoggingFW.log(30000, "JavaMailWrapper", ex.getMessage() + StringDecoder.decode("") + ex.getClass().getName());
		}
		return null;
	}

	public Folder getFolderByName(String folderName) {
		// Returns null for names that loadFolders did not store.
		return (Folder)folders.get(folderName);
	}

	public int openFolderReadWrite(String name) throws MessagingException {
		return openFolder(name, false);
	}


	/**
	 * Multiplied by 1024 in extractText, giving a starting buffer capacity of 16384 characters.
	 */
	public static final int BUFFER_SIZE								=	16;

	/**
	 * connected3 is set by setVerbose, and connected2 is set by setReadOnly2 and returned by
	 * isConnected2.
	 */
	protected boolean connected3 = false;
	protected boolean connected2 = false;

	


	/**
	 * Creates a wrapper from a connection string and account settings, then sets up the session.
	 */
	public	ContentTypeParser( String lastError, String login, String password, String address, String replyToAddress, String contentType, boolean debugging ) {
		// Each argument is stored by position: the first becomes the store URL in lastError2,
		// login becomes the SMTP host, and the third becomes accountName, which createMessage uses
		// as the From address.
		this.lastError2 = lastError;
		this.fromAddress = replyToAddress;
		this.host = login;
		this.contentType = contentType;
		this.accountName = password;
		this.displayName = address;
		this.debug = debugging;

		setupSession();
	}




    private static String getAttachmentFileName(Part part) {
        // Returns the part's file name. If there is none, the name is read from a fixed header's
        // parameters; header errors give a fixed placeholder name.
        String fileName = null;

        try {
            fileName = part.getFileName();
            // Header scanning is a fallback for parts whose file name JavaMail cannot read.
            if (fileName == null) {
                // Try scanning through the headers
                try {
                    Enumeration<Header> headers = (Enumeration<Header>) part.getAllHeaders();
                    while (headers.hasMoreElements()) {
                        Header header = headers.nextElement();
                        // The value is split by a fixed delimiter, and each token starting with
                        // filename or name gives the text after its '='; the last such token wins.
                        // For example, filename="a.txt" yields "a.txt" with the quotes kept.
                        if (header.getName().equalsIgnoreCase(StringDecoder.decode(""))) {
                            String headerValue = header.getValue();
                            Tokenizer tkn = new Tokenizer(headerValue, StringDecoder.decode(""));

                            for (int i = 0; i < tkn.countTokens(); i++) {
                                if (tkn.getToken(i).trim().toLowerCase().startsWith("filename") || tkn.getToken(i).trim().toLowerCase().startsWith("name")) {
                                    int pos = tkn.getToken(i).indexOf('=');
                                    if (pos >= 0) {
                                        fileName = tkn.getToken(i).substring(pos + 1);
                                    }
                                }
                            }
                        }
                        LoggingFW.log(10000, "JavaMailWrapper", header.getName() + StringDecoder.decode("") + header.getValue());
                    }
                } catch (Throwable t) {
                    LoggingFW.log(10000, "JavaMailWrapper", StringDecoder.decode("") + t.getMessage());
                }
            }
        } catch (ParseException ex) {
            // ParseException extends MessagingException, so it is caught first; both cases return
            // the same placeholder name.
            fileName = "TRICKY_FILE_NAME.BAD";
            LoggingFW.log(10000, "JavaMailWrapper", StringDecoder.decode("") + ex.getMessage());
        } catch (MessagingException ex) {
            // Log the headers of the part for diagnosis
            try {
                String disposition = part.getDisposition();
                Enumeration<Header> headers = (Enumeration<Header>) part.getAllHeaders();
                while (headers.hasMoreElements()) {
                    Header header = (Header) headers.nextElement();
                    LoggingFW.log(10000, "JavaMailWrapper", header + StringDecoder.decode("") + disposition);
                }
            } catch (Throwable e2) {
                LoggingFW.log(10000, "JavaMailWrapper", StringDecoder.decode("") + e2.getMessage());
            }
            fileName = "TRICKY_FILE_NAME.BAD";
        }

        return fileName;
    }
	
	
	/**
	 * Build a message from parameters
	 *
	 * @param from FROM address
	 * @param to TO address
	 * @param cc CC address
	 * @param subject Subject
	 * @param textBody Text body of the message
	 * @param isText Whether the body is set as the message text
	 * @param attachments List of attachments
	 * @return Return the MimeMessage created
	 */
	public	MimeMessage         buildMessage( String from, String to, String cc, String subject, String textBody, boolean isText, List<?> attachments )
			throws ErrorCodeException {
		// The three address arguments arrive in createMessage as its To, Cc and Bcc lists, in that
		// order. A null result from createMessage is passed on as null.
		MimeMessage msg = createMessage( from, to, cc, subject, textBody );
		if ( msg == null )
			return null;
		// With isText, the stored signature text becomes part of the content type given to
		// setContent; without it the body is set as UTF-8 text with an explicit subtype. Failures
		// here are only logged.
		if ( isText ) {
			try {
				if ( this.defaultFolderName != null ) {
					msg.setContent(textBody, StringDecoder.decode("") + this.defaultFolderName);
				} else {
					msg.setText(textBody, "UTF-8", StringDecoder.decode(""));
				}
			} catch ( MessagingException mse ) {
				LoggingFW.log(40000, this,  mse.getMessage(), mse );
			}
		}
		// isText also reaches addAttachments as its HTML flag, through addAttachments2's fourth
		// parameter.
		if ( attachments != null )
			try {
				this.addAttachments2( msg, textBody, attachments, isText, false );
			} catch ( MessagingException me ) {
				throw new ErrorCodeException( me.getMessage(), me );
			}
		return msg;
	}

	/**
	 * Count the number of messages in a folder.
	 * @throws MessagingException
	 */
	public	int countFolderMessages( String folderName ) throws MessagingException {
		// Opens the folder with readOnly false and loads its messages; it returns the count, or -1
		// when the folder cannot be opened.
		return fetchMessages( folderName, false );
	}

	/**
	 * Explicitly delete all messages with delete-mark in the current folder.
	 *
	 * @return the number of messages removed, 0 on error
	 */
	public int expunge() {
		// messages still holds the removed Message objects afterwards, so loaded positions stay
		// stale until loadMessages runs again.
		try
		{
			int expCount = folder.expunge().length;
			return expCount;

		} catch (MessagingException e) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + formatMessagingError(e));
		}
		return 0;
	}

	/**
	 * Extract the body of a message.
	 *
	 * @param	message				The message to extract body from. This object will not be affected
	 * @param	body				Receives the extracted body
	 * @param	divider				Appended after each part by the part-by-part extraction
	 * @return Return true if the text body was appended, false if the HTML body was appended
	 */
	public static		boolean extractText( Message message, StringBuffer body, String divider ) {
		// Returns false for a null message. The plain buffer is appended when extractBodies
		// reports true, including when both buffers are empty; otherwise the HTML buffer is
		// appended.
		if ( message == null )
			return false;
		StringBuffer txtBody = new StringBuffer();
		StringBuffer htmlBody = new StringBuffer();
		boolean txtResult = extractBodies( message, txtBody, htmlBody );
		if ( txtResult )
			body.append( txtBody );
		else
			body.append( htmlBody );


		// The part-by-part extraction below is bypassed
		if ( true )
			return txtResult;


		boolean noText = true;
		Vector<MailPart> parts = new Vector<MailPart>(20, 20);
		try {
			// Obtain text from all parts and append them together
			collectMessageParts(message, parts, false);
			for (int i = 0; i < parts.size(); i++) {
				MailPart part = parts.elementAt(i);
				if ( part.getKind() == MailPart.KIND_DEFAULT && part.getRawContentType().toLowerCase().indexOf("text/html") >= 0 ) {
					// If this is the message, copy it to reset the existing content and return it immediately
					body.setLength(0);
					body.append( part.getText() );
					return false;
				}
				if ( part.getRawContentType().toLowerCase().indexOf("text/html") >= 0 ) {
					noText = false;
				}
				body.append( part.getText() );
				if ( divider != null && divider.length() > 0 )
					body.append( divider );
			} // for each part
		}
		catch (ErrorCodeException ece) {
			LoggingFW.log(30000, "JavaMailWrapper", ece.getMessage(), ece);
			body.append( ece.getMessage());
		}
		return noText;
	}

	/**
	 * Delete a message in the default folder
	 *
	 * @param msgID Message number
	 * @param isExpungeEnabled Expunge the folder after marking the message as deleted
	 * @throws ErrorCodeException
	 */
	public	void		deleteMessage( int msgID, boolean isExpungeEnabled )
			throws ErrorCodeException {
		Message msg = getMessage( msgID, false );
		try {
			// Flagging marks the message only; the expunge call is what removes flagged messages
			// from the folder.
			msg.setFlag(Flags.Flag.DELETED, true);

			// This may cause a permanent delete
			if ( isExpungeEnabled )		this.folder.expunge();
		} catch (MethodNotSupportedException mnse ) {
			LoggingFW.log(40000, this, mnse.getMessage()  );
		} catch ( MessagingException me ) {
			LoggingFW.log(40000, this, me.getMessage() );
			throw new ErrorCodeException( me.getMessage()  );
		} catch ( Exception gee ) {
			LoggingFW.log(40000, this, gee.getMessage()  );
		}
	}

	private void initSession(Properties props) {
		try {
			// The authenticator carrying username and password is attached only when debug is set.
			if (this.debug) {
				this.session = Session.getInstance(props,
						new com.velronia.commons.net.mail.MyPasswordAuthenticator(this.username, this.password));
			} else {
				this.session = Session.getInstance(props, null);
			}

			// Without a connection string no store is created; an unknown provider is logged and
			// also leaves store null.
			if (this.lastError2.length() > 0) {
				LoggingFW.log(10000, this, StringDecoder.decode("") + this.lastError2);
				URLName connection = new URLName(this.lastError2);
				this.store = this.session.getStore(connection);
			}
		} catch (NoSuchProviderException e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
		}

		// Session debugging follows the logging level for JavaMailWrapper, not the debug field.
		if (LoggingFW.isDebugEnabled("JavaMailWrapper")) {
			if (this.session != null) {
				this.session.setDebug(true);
			}
		}
	}
	
	public void setVerbose( boolean verbose ) {
		this.connected3 = verbose;
	}
	
	/**
	 * Uses the cached copy, and parseMessageParts reads part content eagerly, so binary parts
	 * arrive with their bytes.
	 */
	public int collectParts(int messageIndex, Vector<MailPart> parts) throws ErrorCodeException {
		Message msg = getMessage(messageIndex, true );
		return parseMessageParts( msg, parts );
	}
	
	/**
	 * Returns the serialized text that sendMessage kept while keepMessageBody was set, or '' when
	 * nothing was kept.
	 */
	public String getMessageId() {
		if ( lastMessageBody == null )
			return "";
		return lastMessageBody;
	}
	
	public	void setReadOnly2( boolean isReadOnly ) {
		this.connected2 = isReadOnly;
	}
	
	/**
	 * Serializes through messageToString; a message that is not a MimeMessage is logged and gives
	 * ''.
	 */
	public	String getMessageAsString( int messageNumber ) {
		try {
			MimeMessage mm	=	(MimeMessage) getMessage( messageNumber, true );
			return ContentTypeParser.messageToString( mm );
		} catch ( ClassCastException cce ) {
			LoggingFW.log( 40000, this, StringDecoder.decode( "" ), cce);
		}
		return "";
	}
	
	/**
	 * Uses this instance's session; a parse failure is logged and returns null.
	 */
	public MimeMessage parseMessage(  byte[] bytes )
	{
		InputStream is = new ByteArrayInputStream( bytes );
		MimeMessage mimeMessage	=	null;
		try {
			mimeMessage		=	new MimeMessage( this.session, is );
		} catch ( MessagingException me ) {
			LoggingFW.log(40000, this, me.getMessage(), me);
		}
		return mimeMessage;
	}
	
	/**
	 * Creates a wrapper from a mail configuration and sets up the session.
	 */
	public	ContentTypeParser( MailConfig callback  ) {
		// The session is built from the config's own properties through initSession, so the
		// field-based properties of setupSession are not applied here.
		this.callback		=	callback;

		Properties props	=	this.callback.buildMailProperties();
		this.lastError2		=	this.callback.buildConnectionString();

		// The copy cache exists only when the config is enabled.
		if ( this.callback.isEnabled()) {
			messageCache = new Hashtable<Integer, MimeMessage>();
		}

		this.host			=	callback.getMailServer();
		this.port			=	callback.getPort();
		
		// The auth requirement goes into debug, which is what initSession checks before attaching
		// an authenticator.
		this.debug			=	callback.isAuthRequired();
		// Values are stored by position: the display name goes into username and the user name
		// into password, and both reach the authenticator.
		this.username		=	callback.getDisplayName();
		this.password		=	callback.getUserName();

		// Security mode 1 sets useStartTls and mode 2 sets connected.
		this.useStartTls	=	callback.getSecurityMode() == 1;
		this.connected		=	callback.getSecurityMode() == 2;
		
		setLabel( this.callback.getHostName());
		setSenderAddress(callback.getProxyHost());
		initSession(props);
		

	}

	public static List<MailPart>	extractParts( MimeMessage message, boolean enrichHeader, boolean buildContent ) throws ErrorCodeException {
		// Returns an empty list for a null message. Parts qualify when their file name, which
		// collectParts fills from Content-ID, is non-empty.
		List<MailPart> attachments		=	new ArrayList<MailPart>( 5 );
		if ( message == null ) 	return attachments;
		
		Vector<MailPart> parts = new Vector<MailPart>(20, 20);
		int numberOfParts = collectMessageParts(message, parts, buildContent );
		LoggingFW.log(10000, "JavaMailWrapper", StringDecoder.decode("") + numberOfParts);

		for (int i = 0; i < parts.size(); i++) {
			MailPart part = parts.elementAt(i);
			LoggingFW.log(10000, "JavaMailWrapper", StringDecoder.decode("") + part.getRawContentType());
			if ( part.getFileName() != null && part.getFileName().length() > 0 ) {
				// With enrichHeader, inline parts are filtered out. A part without a disposition
				// counts as inline when it has a Content-ID; one with a disposition counts only if
				// that disposition is inline.
				if ( enrichHeader ) {
					try {
						InternetHeaders innerHeader			=	new InternetHeaders( FileUtils.toInputStream( part.getHeaders()) );
						String contentDispositionTxt		=	innerHeader.getHeader( "Content-Disposition", StringDecoder.decode("") );
						boolean exclude						=	false;
						ContentDisposition contentDisposition;
						
						if ( contentDispositionTxt == null ) 	// Without a disposition, a part with a Content-ID is treated as inline
							exclude = innerHeader.getHeader( "Content-ID", "" ) != null;
						else {
							contentDisposition				=	new ContentDisposition( contentDispositionTxt );
							exclude							=	contentDisposition.getDisposition().equalsIgnoreCase( "inline" ); 
						}
						if ( exclude ) continue;

						// With buildContent, the length is reset to -1 and then set from the
						// actual data bytes when they can be read.
						if ( buildContent ) {
							part.setLength( -1 );
							byte[] bytes = part.getDataBytes();
							if ( bytes != null ) {
								part.setLength( bytes.length );			// Make sure we set the correct size.
							}
						}
						
					} catch ( Throwable t ) {
						// Ignored: the part is kept as an attachment
					}
				}
				attachments.add(part);
				LoggingFW.log(10000, "JavaMailWrapper", StringDecoder.decode("") + part.getFileName());		
			}
		}
		
		return attachments;
	}

	public byte[] buildEnvelopeBytes(MailEnvelope envelload)
			throws ErrorCodeException, MessagingException, IOException {
		// HTML is used when present, else plain text; isText goes into createMessage's last
		// parameter, and the message is sent to one address.
		boolean isText = envelload.getHtmlBody() == null;
		MimeMessage msg = createMessage(envelload.getAddress(), null, null, envelload.getSubject(),
				isText ? envelload.getTextBody() : envelload.getHtmlBody(), isText);
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		msg.writeTo(baos);
		return baos.toByteArray();
	}

	/**
	 * Add attachments to a message
	 *
	 * @param message Message to add to
	 * @param inReplyTo Text body of the message
	 * @param attachments Attachments
	 */
	public	int appendMessage( MimeMessage message, String inReplyTo, List<Object> attachments ) throws MessagingException {
		// inReplyTo serves as the body text, and both flags are passed as false.
		return addAttachments2( message, inReplyTo, attachments, false, false );
	}

	/**
	 * Build an email message with attachments
	 * @param textBody			Body
	 * @param subject			Subject
	 * @param from				Sender
	 * @param to				Recipient
	 * @param cc				Carbon copy
	 * @param label				Label of the wrapper
	 * @param senderAddress		Sender address of the wrapper
	 * @param isText			Whether the body is set as the message text
	 * @param verifyRecipient	If true, recipients are checked; a server must then be given
	 * @param addMessageId		Add a message ID header
	 * @param servers			Server info string
	 * @param sender			Sender header, set when it is a valid address
	 * @param attachments		List of attachments
	 * @return					Return the mime message built
	 * @exception ErrorCodeException		Thrown if no server is given while recipients are to be verified, or if building fails
	 */
	public static MimeMessage	buildComposedMessage( String textBody, String subject, String from, String to, String cc, String label,
			String senderAddress, boolean isText, boolean verifyRecipient, boolean addMessageId,
			String servers, String sender, List<?> attachments ) throws ErrorCodeException {

			// Without a server string, building is refused only when the recipients are to be
			// verified.
			if ( servers == null || servers.trim().length() == 0 ) {
				if ( verifyRecipient ) {
					throw new ErrorCodeException(StringDecoder.decode( "" ) + getDomain( from ) + StringDecoder.decode( "" ) + StringDecoder.decode( "" ) );
				}
			}

			// A temporary parser with empty credentials and debug off supplies the session and the
			// settings for this one message.
			ContentTypeParser gw		=	new ContentTypeParser(	servers, "", "", false);
			gw.setLabel( label );
			gw.setSenderAddress( senderAddress );
			gw.addMessageIdHeader = addMessageId;
			try {
				MimeMessage mimeMessage		=	gw.buildMessage( from, to, cc, subject, textBody, isText, attachments);
				// A Sender header is set only for a text that isValidEmailAddress accepts.
				if ( sender != null && isValidEmailAddress( sender ))
					mimeMessage.setSender( new InternetAddress( sender ));
				// Verification hands the message to checkRecipients, which sends it through the
				// parser's transport.
				if ( verifyRecipient ) gw.checkRecipients( (Message) mimeMessage );
				return mimeMessage;
			} catch ( MessagingException me ) {
				throw new ErrorCodeException( me.getMessage(), me );
			}

	}



	public String getPartContent(int index) {
		// Both bounds are checked; the label is a POP3 UID when loadMessages set one, and null
		// otherwise.
		if (index < 0 || index >= this.messages.size()) {
			return null;
		}
		Object o = this.messages.get(index).getLabel();
		return (String) o;
	}

        public String[] getReplyHeaders(int messageNumber, boolean replyAll) throws ErrorCodeException
        {
                // Slot 0 holds the reply's recipient addresses, slot 1 its subject and slot 2 the
                // quoted body; slots that are never filled stay null.
                String[] headers = new String[3];
                Message m2;
                try
                {
                        // Message.reply builds the reply headers. Because a cached copy is used
                        // when caching is on, the message being read is not the one replied to.
                        m2 = getMessage(messageNumber, true).reply(replyAll);
                        if (m2 == null) {
                                return headers;
                        }
                        if (m2.getAllRecipients() != null)
                        {
                                Address[] add = m2.getAllRecipients();

                                StringBuffer sb = new StringBuffer();
                                for (int i = 0; i < add.length; i++) {
                                        if ((add[i] instanceof InternetAddress))
                                        {
                                                // The separator goes before every address after the
                                                // first in the array, even if the addresses before
                                                // it were skipped as non-Internet ones.
                                                if (i > 0) {
                                                        sb.append(StringDecoder.decode(""));
                                                }
                                                sb.append(((InternetAddress)add[i]).getAddress());
                                        }
                                }
                                headers[0] = sb.toString();
                        }
                        if (m2.getSubject() != null) {
                                headers[1] = m2.getSubject();
                        } else {
                                headers[1] = StringDecoder.decode("");
                        }
                        // A String body is quoted whole. For a multipart, only the first
                        // text/plain part is quoted; every other content gives ''.
                        Object o = getMessage(messageNumber, true).getContent();
                        String s;
                        if ((o instanceof String))
                        {
                                s = (String) o;
                                // A fixed prefix goes before the body, and each \n is replaced by
                                // fixed text, which marks every line as quoted.
                                headers[2] = FileUtils.replaceAll(StringDecoder.decode("") + s, "\n", StringDecoder.decode(""));
                        }
                        else
                        {
                                if ((o instanceof MimeMultipart))
                                {
                                        headers[2] = "";
                                        MimeMultipart mmp = (MimeMultipart)o;
                                        for (int i = 0; i < mmp.getCount(); i++)
                                        {
                                                Part bp = mmp.getBodyPart(i);
                                                String type = bp.getContentType();
                                                Object contents = bp.getContent();
                                                if ((type != null) && (type.toLowerCase().startsWith( "text/plain" )))
                                                {
                                                        s = (String) contents;
                                                        headers[2] = FileUtils.replaceAll(StringDecoder.decode("") + s, "\n", StringDecoder.decode(""));
                                                        break;
                                                }
                                        }
                                }
                                else
                                {
                                        headers[2] = "";
                                }
                        }
                }
                catch (MessagingException me) {
                        throw new ErrorCodeException( me.getMessage(), me );
                }
                catch (IOException ioe) {
                        throw new ErrorCodeException( ioe.getMessage(), ioe );
                }
                catch (Exception e) {
                        throw new ErrorCodeException( e.getMessage(), e );
                }
                return headers;
        }

    public	String getMessageText( int messageNumber ) {
		// Concatenates the text of every flattened part, including the empty container entries; a
		// parse error returns a fixed prefix followed by its message.
		StringBuffer body = new StringBuffer(1024);
		Vector<MailPart> parts;
		parts = new Vector<MailPart>(20, 20);
		try {
			Message message = getMessage( messageNumber, true );
			collectMessageParts(message, parts, false);
			for (int i = 0; i < parts.size(); i++) {
				MailPart part = (MailPart)parts.elementAt(i);
				body.append( part.getText() );
			} // for each part
		}
		catch (ErrorCodeException ece) {
			LoggingFW.log(30000, this, ece.getMessage(), ece);
			return StringDecoder.decode("") + ece.getMessage();
		}
		return body.toString();
	}

	public static String normalizeText( String text, boolean decode ) {
		if ( text == null ) return "";
		try {
			// RegexUtils.extractGroup picks a value from the text with a fixed pattern; null,
			// empty or any exception gives ''.
			String result =	 RegexUtils.extractGroup( text, StringDecoder.decode("") , 1, 2);
			if ( result == null || result.length() <= 0 ) {
				return "";
			}
			// decode maps the value through KeyTable.lookup; normalizeFolderName uses that, while
			// collectParts reads a raw charset with decode off.
			if ( decode ) {
				result = KeyTable.lookup( result );
			}

			return result;
		} catch ( Exception e ) {
			// There was an issue, return an empty text
		}
		return "";
	}
	
	public String getCharset() {
		// Returns lastError, the text of the most recent recorded failure.
		return this.lastError;
	}
	
	public static MimeMessage parseMessageFile( File file ) throws IOException, MessagingException {
		// The existence check turns a missing file into FileNotFoundException before any stream is
		// opened.
		if ( !file.exists()) throw new FileNotFoundException();
		InputStream is = new FileInputStream( file );
		MimeMessage mimeMessage = ContentTypeParser.parseMessage( is );
		is.close();
		return mimeMessage;
	}
	
	public static void printMessageText( String[] args ) {
		try {
			// Reads a fixed path, parses it with the no-argument constructor's session and prints
			// the extracted body; an HTML body is printed between fixed texts.
			byte[]  bytes					=	FileUtils.readBytes( StringDecoder.decode("") );
			ContentTypeParser parser		=	new ContentTypeParser();
			MimeMessage mimeMessage			=	parser.parseMessage( bytes );
			StringBuffer sb					=	new StringBuffer( 1024 );
			boolean isText					=	ContentTypeParser.extractText(  (Message) mimeMessage, sb );
			if ( isText )
				System.out.println( sb.toString());
			else
				System.out.println( StringDecoder.decode("") + sb.toString() + StringDecoder.decode("") );
		} catch ( FileNotFoundException fnfe ) {
			fnfe.printStackTrace();
		} catch ( IOException ie ) {
			ie.printStackTrace();
		}
		
	}
	
	public MimeMessage getCurrentMessage() {
		return this.currentMessage;
	}


	public String[] getRecipients2(int messageNumber, Message.RecipientType recipientType) {
		// The default result is a one-element array holding ''; it is also returned for an
		// out-of-range index or when no recipients of that type exist.
		String[] results = { "" };
		if (messageNumber >= this.messages.size()) {
			LoggingFW.log(30000, this, StringDecoder.decode(""));
			return results;
		}
		try {
			Address[] addrs = getMessage( messageNumber, false).getRecipients(recipientType);
			if (addrs == null) {
				return results;
			}
			results = new String[addrs.length];
			for (int j = 0; j < addrs.length; j++) {
				results[j] = addrs[j].toString();
			}
		} catch ( MessagingException e) {
			// If reading the recipients fails, the raw values of a fixed header are returned
			// instead.
			try {
				String[] header = getMessage( messageNumber, false).getHeader("");
				if (header != null) {
					return header;
				}
			} catch (MessagingException ee) {
				return new String[] { "" };
			}

		}
		return results;
	}
// Map containing pairs of folder name and folder. 
	
    /** 
     * Constructor. Builds the wrapper using the incoming server, which may carry a port after the server name.
     */
    public ContentTypeParser(String server, String username, String password, boolean debug, boolean useStartTls, boolean connected) {
    	// Null credentials become '', so the authenticator and session properties never receive
    	// null.
    	if (username == null) username = "";
    	if (password == null) password = "";
    	
		// Separate the server from the port. If port is not specified, choose the default. 
		int colon = -1;
    	// The server text is split at the first fixed separator after position 0; with no
    	// separator host is the whole text and port stays 0, the int default, since this
    	// constructor sets no other value.
    	if (server == null || (colon = server.indexOf(StringDecoder.decode(""))) <= 0) {
			this.host = server;
		} else {
			this.host = server.substring(0, colon);
			try{ 
				// A non-numeric tail leaves port at 0, while host is still cut before the
				// separator.
				this.port = Integer.parseInt(server.substring(colon + 1));
			}catch (NumberFormatException e) {
				// cannot help it
			}
		}
		// An empty lastError2 makes initSession skip store creation, and the blank strings keep
		// createMessage from building a From address out of nulls.
		lastError2 = "";
		fromAddress = "";
		contentType = "";
		accountName = "";
		displayName = "";
		
    	folders = new Hashtable<String, Folder>();
		this.debug = debug;
		this.username = username;
		this.password = password;			
		this.useStartTls = useStartTls;
		this.connected = connected;
		setupSession();
    }    
    
    
    /** 
     * Returns a byte array representing the message number represented by <i>index</i>, <i>index</i> is a 0-based reference. 
     */
    public byte[] getMessageBytes(int index) {
  	  // Reads the cached copy when caching is on, then serializes it; a failure returns null after
  	  // logging.
  	  MimeMessage mimeMessage = (MimeMessage)getMessage(index, true);
  	  ByteArrayOutputStream baos = new ByteArrayOutputStream(4096);
  	  
  	  try {
			// Pre-fetch the message's contents
			if (!isPop3()) {
				try {
					// Outside POP3, a fetch profile is applied first; a failed prefetch is logged
					// and the message is still written.
					FetchProfile fp = new FetchProfileBuilder().buildFetchProfile();
  	  			if(fp != null) {
      		    	MimeMessage[] msgArr = new MimeMessage[1];
      		    	msgArr[0] = mimeMessage;
      		     folder.fetch(msgArr, fp);
  	  			}
				}
				catch (Throwable t) {
					// A failed pre-fetch is only logged; the message is still written below
					LoggingFW.log(40000, this, StringDecoder.decode("") + t.getMessage());
				}
			}				  

			mimeMessage.writeTo(baos);
			return baos.toByteArray();
		} catch (MessagingException e) {
			LoggingFW.log(30000, "JavaMailWrapper", e.getMessage());
		} catch (IOException e) {
			LoggingFW.log(30000, "JavaMailWrapper", e.getMessage());
		} 
		return null;
    }


    /**
     * Sends the message to all of its recipients. A MessagingException is wrapped in an ErrorCodeException.
     */
    public boolean checkRecipients(Message newMessage) throws ErrorCodeException {
     try{
	   // Sends to every recipient in To, Cc and Bcc; a message without recipients reaches
	   // sendMessage with null, which only logs it.
	   return sendMessage(newMessage, newMessage.getAllRecipients());	
     }catch (MessagingException e){
       throw new ErrorCodeException(e.getMessage(), e);
     } 
		
   }

	
	/**
	* Returns a list of all messages found in this folder
	 * @return messages
	 */
	public Message[] getMessages() {
		// Returns the underlying folder Message objects, not the cached copies, in the order of
		// messages.
		Message[] msg = new Message[this.messages.size()]; 
		for(int i = 0; i < this.messages.size(); i++) {msg[i] = this.messages.get(i).getMessage();}	
		return msg;
	}
	
	
	/**
	 * Sends a mail message with the specified information
	 * @param server the SMTP server to relay the mail through
	 * @param fromName
	 * @param fromAddr
	 * @param toAddr
	 * @param body
	 */
	public boolean sendMail(String server, String fromName,  String fromAddr, String toAddr, String body) throws ErrorCodeException {
        // Passes the arguments positionally to validateConnection, with the last flag fixed to
        // false.
        return validateConnection(server, fromName, fromAddr, toAddr, body, false);
	}
    
    /**
     * Save the passed in MimeMessage to a file
     * @throws MessagingException, IOException
     */
    
    public static void saveMessageToFile(MimeMessage mm, File f) throws IOException, MessagingException {
        // FileOutputStream replaces any existing content of f.
        FileOutputStream fos = new FileOutputStream(f);
        mm.writeTo(fos);
        fos.close();       
    }
    
	  /**
	   * Returns a readable description of the messaging error. MesaggingException has two parts. This 
	   * method returns first the message from MessagingException and then appends the message from 
	   * its nested exception
	   */
	  public static String formatMessagingError(MessagingException me) {
		// Joins the message text and the nested exception with CRLF; append(Object) writes 'null'
		// when there is no nested exception, giving for example 'text\r\nnull'.
		StringBuffer buff = new StringBuffer();
		buff.append(me.getMessage());// Add first the name of the exception that was thrown
		buff.append('\r').append('\n');
		buff.append(me.getNextException());// Now add the name of the exception that was nested 
		return buff.toString();
	}
    protected MimeMessage createMessage(String fromAddresses, String fromTitle, String toAddresses, String subject, String body) throws ErrorCodeException {
       // The arguments fill createMessage's To, Cc and Bcc lists in order, and the body is set as
       // plain text.
       return createMessage(fromAddresses, fromTitle, toAddresses, subject, body, false);
    }
    protected int getContentFlags(String s){
       // Returns 0 for null. The test is not case-sensitive, and a fixed marker sets bit value 4.
       if(s==null) return 0;
       int v = 0;
       s = s.toLowerCase();
       if(s.indexOf(StringDecoder.decode(""))>=0)
          v|=4;
       return v;  
    }
    public static byte[] getPartContentBytes(MimeMessage mimeMessage, String partName) throws ErrorCodeException {
        // Finds the first part whose decoded name equals partName; returns null when there is
        // none.
        byte[] b = null;
        if (mimeMessage != null) {
        	Vector v = new Vector(20, 20);
            collectMessageParts(mimeMessage, v, false);
            for (int x=0; x<v.size(); x++) {
            	MailPart ck = (MailPart)v.get(x);
            	LoggingFW.log(10000, "JavaMailWrapper", ((MailPart)v.get(x)).getClass().getName());
                if (ck.getDecodedName() != null && ck.getDecodedName().equals(partName)) {
                	Part part = ck.getPart();
                	// With a live Part the bytes are decoded through getDecodedBytes; otherwise
                	// the bytes stored in the MailPart are returned.
                	if (part != null) return getDecodedBytes(part, ck.getDecodedName());
                	else return ck.getDataBytes();
                }
            }
        }
        return b;
    }

 
	/**
	 * A front-end to collectMessageParts() method
	 */
	public static int parseMessageParts(Message mm, Vector<MailPart> results) throws ErrorCodeException {
		// Passes true, so collectParts reads binary content eagerly.
		return collectMessageParts(mm, results, true);
	}


	public MimeMessage buildMessage2(String body, String fromAddress, String toAddress) throws ErrorCodeException {
		// Parses the text on this session and passes it to the three-argument sendMessage, where
		// the second and third arguments become the forward's To list and memo.
		MimeMessage mimeMessage = parseMessage(body);
        return sendMessage(mimeMessage, fromAddress, toAddress);
	}	

	/**
	 * Checks whether the given string parses as an email address.
	 * @param emailAddress
	 * @return true if valid
	 */
	public static boolean isValidEmailAddress(String emailAddress) {
		// A fixed character must be present before the strict parse runs. The parse also accepts a
		// comma-separated list, so several addresses pass as well.
		if(emailAddress == null || emailAddress.indexOf(StringDecoder.decode("")) == -1) return false;
		try{
			InternetAddress.parse(emailAddress, true);
			return true;
		}catch (AddressException e) {}
		return false;
	}


	/**
	* Attaches files to a message
	 *
	* @param inputStream the message to amend
	* @param listOfFiles the files to attach
	* @return MimeMessage
	 * @throws MessagingException 
	 * @throws IOException 
	*/
	public MimeMessage attachFilesToMessage(InputStream inputStream, List<File> listOfFiles) throws MessagingException, IOException {
		// Make sure the files exist
		for(File f:listOfFiles)
			if(!f.exists()) LoggingFW.log(30000, this, StringDecoder.decode("") + f + StringDecoder.decode(""));
		
		// Missing files are only logged before the message is parsed.
		MimeMessage returnMsg = null, newMsg = null;
		returnMsg = parseMessage(inputStream);
		// The default message uses a bare Session, which is used only when a new multipart has to
		// be built.
		newMsg = new MimeMessage(Session.getInstance(new Properties()));

		String contentType = returnMsg.getContentType(), fileContentType;
		ContentTypeMap ctm = new ContentTypeMap();
		Object contentObjFirstPart = null;
		
		// A multipart/mixed message gets the files appended to its existing multipart in place,
		// and that same message is returned.
		if((contentObjFirstPart = returnMsg.getContent()) instanceof MimeMultipart && contentType.toLowerCase().indexOf("multipart/mixed") >= 0) {
			MimeMultipart multipart = (MimeMultipart) contentObjFirstPart;
			newMsg = returnMsg;
			for(Iterator<File> iter = listOfFiles.iterator(); iter.hasNext();) {
				File curFile = iter.next();

				fileContentType = ctm.getContentTypeFor(curFile.getName()); 
				MimeBodyPart newBodyPart = new MimeBodyPart();
				newBodyPart.attachFile(curFile);
				// Each file part's Content-Type is the mapped type plus fixed text plus the file
				// name.
				newBodyPart.setHeader("Content-Type", fileContentType + StringDecoder.decode("") + curFile.getName());
				multipart.addBodyPart(newBodyPart);
			}			
			newMsg.saveChanges();
			
		} else {
			// Any other content is wrapped as the first part of a new multipart, followed by one
			// part per file.
			MimeBodyPart firstPart = new MimeBodyPart();
			firstPart.setContent(contentObjFirstPart, returnMsg.getContentType());
			Multipart mp = new MimeMultipart();
			mp.addBodyPart(firstPart);
			for(Iterator<File> iter = listOfFiles.iterator(); iter.hasNext();) {
				File curFile = iter.next();

				fileContentType = ctm.getContentTypeFor(curFile.getName()); 
				MimeBodyPart newBodyPart = new MimeBodyPart();
				newBodyPart.attachFile(curFile);
				newBodyPart.setHeader("Content-Type", fileContentType + StringDecoder.decode("") + curFile.getName());
				mp.addBodyPart(newBodyPart);
			}

			//first set basic header information at the top of the header lines
			for(Enumeration<String> hdrLinesEnum = returnMsg.getAllHeaderLines(); hdrLinesEnum.hasMoreElements();) {
				// All header lines are copied first, so addressing and subject survive;
				// saveChanges then updates the content headers for the new multipart.
				newMsg.addHeaderLine(hdrLinesEnum.nextElement());
			}
			newMsg.setContent(mp);
			newMsg.saveChanges();
			
		}
		
		return newMsg;
	}


	public Flags getMessageFlags(int messageNo) throws ErrorCodeException{
		 // An out-of-range index is logged and gives null.
		 if(messageNo >= messages.size()) {
		   	   LoggingFW.log(30000, this, StringDecoder.decode(""));
			   return null;
		 }	 
		 try{ 
		    return getMessage(messageNo, false).getFlags();
		 }catch(MessagingException me){
		     throw new ErrorCodeException(me.getMessage());
		 }
	}
	
	public static boolean extractTextContent(MimeMessage msg, StringBuffer buff){
		  if(msg==null) return false;
		  // success starts true and becomes false only when nothing was appended; an error message
		  // appended here counts as content.
		  boolean success = true;
		  Vector v = null;
		  int len = buff.length();
		    v = new Vector(20, 20);
			try{
				collectMessageParts(msg, v, false);
				for(int x=0;x<v.size();x++){				 
					MailPart ck = (MailPart)v.elementAt(x);
					String ctype = ck.getRawContentType().toLowerCase();
					// Every text/plain part is appended, in the order the parts were flattened.
					if(ctype.indexOf("text/plain")>=0){
					  success = true;// it is acceptable...
					 buff.append(ck.getText());
					}
				}	
			}catch(ErrorCodeException ec){
		       LoggingFW.log(30000, "JavaMailWrapper", ec.getMessage(), ec);
		       buff.append(ec.getMessage());
			}
			
		  // If the buffer did not grow, extractText fills it instead and the result is false; for
		  // example, an HTML-only message gets its HTML body here.
		  if (buff.length() == len) { // nothing has been consumed
			    extractText((Message) msg, buff);
			    success = false; // in case there is nothing to consume, this will handle it
		  }  		
		  return success;
	}
    
    
    /**
     * Collects the parts of the message into <i>results</i> and returns their number, or -1 if the
     * parts of a multipart message cannot be read.
     */
    public static int collectMessageParts(Message mm, Vector<MailPart> results, boolean unused) throws ErrorCodeException {
        // Returns results.size(), which includes any entries the vector held before the call.
        if (results == null) throw new ErrorCodeException(StringDecoder.decode(""));    
        try{
          boolean isAlterNative = false; 
          Multipart mp = null; 
          Object obj = null;
          int partNo = 1;
          
          boolean inline = false;
          try {
        	 // If the content cannot be decoded, the transfer encoding header is reset, the
        	 // content type is cut at a fixed delimiter, and reading is retried once; the message
        	 // is then treated as inline.
        	 obj = mm.getContent();
          } catch (IOException e) {	
        	LoggingFW.log(10000, "JavaMailWrapper", StringDecoder.decode("") + e.getMessage());
        	// Reset the transfer encoding, shorten the content type and read the content again
        	mm.setHeader("Content-Transfer-Encoding", "");
			String contentType = null;
			if ((contentType = mm.getContentType()) != null && contentType.indexOf(StringDecoder.decode("")) > 0) {  
				mm.setHeader("Content-Type", contentType.substring(0, contentType.indexOf(StringDecoder.decode(""))));  
			}  
        	inline = true;
			obj = mm.getContent();
        }
          
          // Each top-level body part gets an identifier '1', '2' and so on from partNo, and the
          // multipart's boundary is passed down as the parts' disposition.
          if(obj instanceof Multipart){
           mp = (Multipart)obj;
           isAlterNative = mp.getContentType().toLowerCase().indexOf(StringDecoder.decode(""))>=0;
           String boundary = extractBoundary(mp.getContentType());

           try{
	           for(int x=0;x<mp.getCount();x++){
	              try {
	            	BodyPart bp = mp.getBodyPart(x);
	            	String hint = "";
		            hint = appendNumber(hint, partNo++);
		            collectParts(bp, results, isAlterNative, hint, boundary, unused);
	            	
	              }
	              catch (ErrorCodeException ece) {
	            	  LoggingFW.log(10000, "JavaMailWrapper", StringDecoder.decode("") + ece.getMessage());
	            	  // Keep a placeholder part for the body part that could not be read
	                  MailPart cp = new MailPart(MailPart.KIND_INLINE, "", "", null);
		                // A body part that fails becomes a placeholder octet-stream entry with a
		                // fixed name, so the positions of the remaining parts stay in line.
		                cp.setRawContentType("application/octet-stream");
		                cp.setDecodedName("TRICKY_FILE_NAME.BAD");
		                cp.setDisposition(boundary);
		                cp.setHeaders(StringDecoder.decode(""));
		                results.add(cp);
	              }
	           }
           }catch(MessagingException me){
             // If the multipart cannot be counted, -1 is returned, while the entries collected so
             // far stay in results.
             LoggingFW.log(10000, "JavaMailWrapper", StringDecoder.decode("") + mp.getContentType() + StringDecoder.decode("") + me.getMessage());
             return -1;
           }
          } else {// try to get its raw data
             // A non-multipart message is collected as a single part with identifier '1'.
             String hint = "";
	         hint = appendNumber(hint, partNo++);
    	     collectParts(mm, results, false, hint, "", unused);        	  
          }
          
          // make parts of inline ones if the message was inline
          if (inline) {
        	  // After the retry, every collected entry is marked inline, including any that were
        	  // already in the vector.
        	  for (Iterator iter = results.iterator(); iter.hasNext();) {
        		  MailPart ck = (MailPart)iter.next();
        		  ck.setInline(true); 
        	  }
          }
        } catch (IOException ce) {
            throw new ErrorCodeException(ce.getMessage(), ce);
        } catch (MessagingException me){
            throw new ErrorCodeException(me.getMessage(), me);
        }

        return results.size();    
    }  
    
    public static void main2(String[] args) {
        // A demo: builds a parser from fixed values with debug on and sends one message through
        // sendMail.
        ContentTypeParser javaMailWrapper = new ContentTypeParser(StringDecoder.decode(""), "", StringDecoder.decode(""), true, false, true);
        javaMailWrapper.contentType = "Sample User";
        javaMailWrapper.accountName = "";
        String body = StringDecoder.decode("");
		String password = StringDecoder.decode("");
		try {
			javaMailWrapper.sendMail("", "", "", body, password);
		} catch (ErrorCodeException e) {
			e.printStackTrace();
		}
	}  
	private boolean isFolderSelectable(Folder folder) {
		// Only IMAP folders can be non-selectable; a fixed attribute marks them. Every other
		// folder, including null, counts as selectable, so callers still check for null
		// afterwards.
		if (folder instanceof IMAPFolder) {
			try {
				String[] attributes = null;
				if ((attributes = ((IMAPFolder)folder).getAttributes()) != null) {
					for (int i=0; i<attributes.length; i++) {
						if (attributes[i].equalsIgnoreCase(StringDecoder.decode(""))) {
							return false;
						}
					}
				}
				// A folder without attributes, or with none that marks it non-selectable, can be
				// selected; a failure while reading attributes is logged and counts as not
				// selectable.
				return true;
			}
			catch (MessagingException me) {
				LoggingFW.log(40000, this, StringDecoder.decode("") + me.getMessage(), me);
				return false;
			}
		}
		return true;
	}
	
	private void loadFolders(Folder parentFolder) throws MessagingException {
		// A null parent only records an error text, and a failing list call ends that branch
		// without any message.
		if (parentFolder == null) {
			this.lastError = "No default folder";
			return;
		}
		Folder[] listOfFolders;
		try {
			listOfFolders = parentFolder.list();
		}
		catch (MessagingException fnfe) {
			return;
		}
		for (int k=0; k<listOfFolders.length; k++) {
			String fullFolderName = listOfFolders[k].getFullName();
			// When enabled is set and the separator is not '/', the separator in the name is
			// replaced before the name is used as key.
			if (this.enabled && listOfFolders[k].getSeparator() != '/') {
				fullFolderName = FileUtils.replaceAll(fullFolderName, "" + listOfFolders[k].getSeparator(), "");
			}
			this.folders.put(fullFolderName, listOfFolders[k]);
			// Depth-first recursion stores every descendant; an entry whose key matches an earlier
			// one replaces it.
			loadFolders(listOfFolders[k]);
		}
	}

	public MimeMessage buildMessageFromBytes(byte[] messageAsBytes, String emailAddress, String recipientEmailAddress) throws MessagingException, UnsupportedEncodingException, ErrorCodeException{
		// Parses on this session and forwards through the three-argument sendMessage.
		MimeMessage mimeMessage = parseMessage(messageAsBytes);
		return sendMessage(mimeMessage, emailAddress, recipientEmailAddress);
	}
	
	private static MimeMessage buildMessageWithHeaders(String server, String username, String password, String subject, String sender, String from, String to, boolean debug, boolean useStartTls, boolean enabled, String xSenderMD5) throws ErrorCodeException {
		// Fills buildComposedMessage's first eleven parameters by position and passes null as
		// sender and attachments.
		return buildComposedMessage(server, username, password, subject, sender, from, to, debug, useStartTls, enabled, xSenderMD5, null, null);
	}
	
	public int getMessageSize(int messageNo) throws ErrorCodeException{
		 // An out-of-range index gives -1, the same value that getSize returns when the size is
		 // unknown.
		 if(messageNo >= messages.size()) {
		   	   LoggingFW.log(30000, this, StringDecoder.decode(""));
			   return -1;
		 }	 
		 try{
		    return getMessage(messageNo, false).getSize();
		 }catch(MessagingException me){
		    throw new ErrorCodeException(me.getMessage());
		 }
	}	

	
	  private void loadFolderTree() throws MessagingException {
			  // Starts from the store's default folder, so the store must be connected first.
			  loadFolders(store.getDefaultFolder());// Load the folders
	  }	    

		public boolean sendMessageTo(String username, String password, String subject, String to, String from, boolean addMessageIdHeader, List<?> shouldSendToList) throws ErrorCodeException {
			// A null fifth argument stops the send before any message is built.
			if(from == null) {throw new ErrorCodeException(StringDecoder.decode(""));}
			// The message is built positionally through inlineBase64Images, with the list as its
			// attachments, and then sent through checkRecipients.
			checkRecipients((Message) inlineBase64Images(username, password, subject, to, from, addMessageIdHeader, (List<Object>) shouldSendToList, false));
			return true;
		}

	public static boolean sendMessageViaServer(String host, MailMessage message, String username, String emailAddress, String smDestinationServerAddress, String myMD5) throws ErrorCodeException {
		MailMessage mailMessage = message;
		String senderAddress = host;
		SmtpClient smtpClient;
		// The authenticating client is used only when both the destination value and the key are
		// given.
		if (smDestinationServerAddress != null && !smDestinationServerAddress.isEmpty() && myMD5 != null) {
			SmtpClientWithAuth smtpClientWith = new SmtpClientWithAuth();
			smtpClientWith.setAuthUser(smDestinationServerAddress);
			smtpClientWith.setAuthKey(myMD5);
			smtpClient = smtpClientWith;
		} else {
			smtpClient = new SmtpClient();
		}
		
		// mailMessage is the same object as message, so removing the header below also changes
		// what is sent.
		String msgAsString = mailMessage.asString();
		if (msgAsString != null && msgAsString.length() > 0) {
			try {
				InternetHeaders headers = new InternetHeaders(FileUtils.toInputStream(msgAsString));
				// A usable X-SMDestinationServer header replaces the given host; the header is removed from the message.
				String hdr;
				// A header value with ':' after position 0 is split by a fixed delimiter and
				// replaces host only when both host and port pass validation; a value without ':'
				// is used if it is a valid address.
				if ((hdr = headers.getHeader("X-SMDestinationServer", null)) != null && hdr.indexOf(':') > 0) {
					Tokenizer t = new Tokenizer(hdr, StringDecoder.decode(""));
					if (FileUtils.isValidHost(t.getToken(0)) && FileUtils.isValidPort(t.getToken(1))) {
						senderAddress = hdr;
					}
				} else if (FileUtils.isValidAddress(hdr, true)) {
					senderAddress = hdr;
				}
				// The header is removed whenever it was present, even if its value was not used.
				if (hdr != null) {
					mailMessage.removeHeader("X-SMDestinationServer");
				}
			} catch (MessagingException e) {
				// leave the current host in senderAddress
			}			
		}
		
		// A blank host is looked up in RouteTable; if that also gives nothing, delivery goes by MX
		// lookup.
		if (senderAddress == null || senderAddress.trim().length() == 0) {
			senderAddress = RouteTable.getInstance().findRoute(username, emailAddress);
		}
		if(senderAddress != null && senderAddress.trim().length() != 0) {
			smtpClient.send(senderAddress, message, username, emailAddress);
		} else {
			smtpClient.sendViaMx(message, username, emailAddress);
		}
		return true;
	}	  
	
	public boolean appendMessageText(int messageNo, StringBuffer buff){
		 // An out-of-range index appends a fixed text and still returns true.
		 if(messageNo >= messages.size()) {
		   	   LoggingFW.log(30000, this, StringDecoder.decode(""));
		   	   buff.append(StringDecoder.decode(""));
			   return true;
		 }
		 // The divider goes to extractText, which returns its extractBodies result without using
		 // the divider.
		 return extractText(getMessage(messageNo, true), buff, StringDecoder.decode(""));
	}

	protected String protocol = null;

	public ContentTypeParser() {
		// Builds an instance with an empty host and no credentials, so it carries a session but no
		// store.
		this("", null, null, false);
	}

	/**
	 * Accepts either a single number that is a multiple of the step, or two
	 * numbers separated by a dot where the first is a multiple of the step and
	 * the first divided by the second equals the step.
	 */
	public static boolean isValidCount(String s) {
		// Accepts one number that is a multiple of COUNT_STEP, or two numbers joined by '.' where
		// the first is a multiple and the first divided by the second, by integer division, equals
		// COUNT_STEP. With a step of 5, '10' and '10.2' pass while '12' and '10.5' fail.
		if (s == null)
			return false;
		try {
			Tokenizer tokenizer = new Tokenizer(s, '.', true);
			if (tokenizer.countTokens() == 1) {
				int parseInt = Integer.parseInt(s);
				if ((parseInt % COUNT_STEP) == 0)
					return true;
				return false;
			}
			if (tokenizer.countTokens() != 2)
				return false;
			int parseInt1 = Integer.parseInt(tokenizer.getToken(0));
			int parseInt2 = Integer.parseInt(tokenizer.getToken(1));
			// Integer division truncates, so '16.3' is still rejected by the modulo test even
			// though 16 / 3 gives 5.
			if (parseInt1 % COUNT_STEP != 0 || parseInt1 / parseInt2 != COUNT_STEP) {
				return false;
			}
			return true;
		} catch (NumberFormatException numberformatexception) {
		}
		return false;
	}


	public ContentTypeParser(String host, String user, String password,
			boolean ssl) {
		// Both extra flags are false, and ssl lands in the debug field, which decides in
		// initSession whether an authenticator is used.
		this(host, user, password, ssl, false, false);
	}

	public byte[] processAttachments(byte[] abyte0, List<?> list) {
		try {
			java.util.ArrayList<File> arraylist = new java.util.ArrayList<File>();
			java.util.ArrayList<File> arraylist1 = new java.util.ArrayList<File>();
			// Byte attachments are written as files into a fresh temporary directory so
			// attachFilesToMessage can attach them like File entries.
			File file = TempFileManager.getInstance().createTempDir();
			for (int i = 0; i < list.size(); i++) {
				Object o;
				if ((o = list.get(i)) instanceof ByteContent) {
					ByteContent attachment = (ByteContent) o;
					File file1;
					// resolveInDirectory rejects names that would resolve outside the temporary
					// directory.
					FileUtils.writeBytes(file1 = resolveInDirectory(file, attachment.getName()), attachment.getContent());
					arraylist.add(file1);
					arraylist1.add(file1);
				} else if (o instanceof File) {
					arraylist1.add((File) o);
				}
			}

			List list1 = arraylist1;
			MimeMessage mimemessage = attachFilesToMessage(new ByteArrayInputStream(abyte0), list1);
			byte bytearray[] = toByteArray(mimemessage);
			FileUtils.deleteDirectory(file);
			// When serialization returns null, the input bytes are returned unchanged.
			if (bytearray == null) {
				LoggingFW.log(30000, this, StringDecoder.decode(""));

				return abyte0;
			} else {
				return bytearray;
			}

		} catch (javax.mail.MessagingException messagingexception) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + messagingexception.getMessage());
			return abyte0;
		} catch (java.io.IOException ioexception) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + ioexception.getMessage());
		}
		return abyte0;

	}

	public static ByteContent findAttachment(MimeMessage message, String content, String decodedName) throws ErrorCodeException {
		// Returns null for a null message or when no part matches.
		if(message == null) return null;
		ByteContent mailpartcontent = new ByteContent();
		Vector mailParts = new Vector(20, 20);
		int size = collectMessageParts(message, mailParts, false);
		LoggingFW.log(10000, "JavaMailWrapper", StringDecoder.decode("") + size);
		for(int i = 0; i < mailParts.size(); i++) {
			MailPart mailpart = (MailPart)mailParts.elementAt(i);
			LoggingFW.log(10000, "JavaMailWrapper", StringDecoder.decode("") + mailpart.getRawContentType());
			String encoding;
			// Missing names are replaced by fixed text, so the comparisons below never see null.
			if((encoding = mailpart.getDecodedName()) == null) encoding = StringDecoder.decode("");
			String mpName;
			if((mpName = mailpart.getFileName()) == null) mpName = StringDecoder.decode("");
			// A part matches on its file name, which holds the Content-ID, equal to content or to
			// content between fixed texts, or on its decoded name equal to decodedName.
			if(mpName.equals(content) || mpName.equals(StringDecoder.decode("") + content + StringDecoder.decode("")) || encoding.equals(decodedName)) {
				try {
					if(mailpart.getPart() != null)
						mailpartcontent.setContent(FileUtils.readBytes(mailpart.getPart().getInputStream()));
					else
						mailpartcontent.setContent(mailpart.getDataBytes());
				} catch(Exception exception) {
					// A part that cannot be read is skipped, and the search continues with the
					// next part.
					LoggingFW.log(40000, "JavaMailWrapper", StringDecoder.decode("") + exception.getMessage());
					continue;
				}
				// The name field receives the content type and the encoding field the decoded
				// name.
				mailpartcontent.setName(mailpart.getRawContentType());
				mailpartcontent.setEncoding(mailpart.getDecodedName());
				return mailpartcontent;
			} else {
				LoggingFW.log(10000, "JavaMailWrapper", StringDecoder.decode("") + mailpart.getDecodedName());
			}
		}
		return null;
	}

	public void closeConnection() {
		// Closing with true expunges messages flagged as deleted, so deletions marked without an
		// expunge become permanent here.
		try {
			if (folder != null && store.isConnected())
				folder.close(true);
		} catch (MessagingException messagingexception) {
			LoggingFW.log(30000, this, messagingexception.getMessage());
		} catch (Exception exception) {
			LoggingFW.log(30000, this, StringDecoder.decode("") + exception.getMessage(), exception);
		}
		// The store is closed even if closing the folder failed.
		try {
			if (store != null)
				store.close();
			return;
		} catch (MessagingException messagingexception1) {
			LoggingFW.log(30000, this, messagingexception1.getMessage());
		} catch (Exception exception1) {
			LoggingFW.log(30000, this, StringDecoder.decode("") + exception1.getMessage(), exception1);
			return;
		}
	}

	public static boolean extractText(Message message, StringBuffer stringbuffer) {
		// Uses an empty divider.
		return extractText(message, stringbuffer, "");
	}

	public static void main(String as[]) {
		// A demo: connects with fixed account values, counts the messages, deletes each one with
		// an expunge and prints the timings.
		ContentTypeParser mailwrapper = new ContentTypeParser(StringDecoder.decode(""),
				StringDecoder.decode(""), StringDecoder.decode(""), StringDecoder.decode(""),
				StringDecoder.decode(""), "Sample User",
				StringDecoder.decode(""), "", "", false);
		try {
			long l = System.currentTimeMillis();
			mailwrapper.connect();
			int i = mailwrapper.getMessageCount();
			long l1 = System.currentTimeMillis();
			System.out.println(StringDecoder.decode("") + i + StringDecoder.decode("") + FileUtils.formatDuration(l1 - l) + StringDecoder.decode(""));
			long l2 = System.currentTimeMillis();
			for (int j = 0; j < i; j++) {
				mailwrapper.deleteMessage(j, true);
				if (j > 0 && j % 100 == 0)
					System.out.println(StringDecoder.decode("") + j);
			}

			long l3 = System.currentTimeMillis();
			System.out.println(StringDecoder.decode("") + FileUtils.formatDuration(l3 - l2)
					+ StringDecoder.decode(""));
		} catch (ErrorCodeException exceptionmessage) {
			System.out.println(exceptionmessage.getMessage());
		}
	}

	public void appendMessages(Message amessage[], String folderName) {
		try {
			// The folder has to exist already; a missing one is left alone and nothing is
			// appended.
			Folder folder = store.getFolder(folderName);
			if (folder == null || !folder.exists())
				return;
			folder.appendMessages(amessage);
		} catch (MessagingException messagingexception) {
			LoggingFW.log(40000, this,
					StringDecoder.decode("") + folderName + StringDecoder.decode("")
							+ formatMessagingError(messagingexception));
			return;
		}
	}

	public int fetchMessages(String s, boolean fullList) throws MessagingException {
		int i;
		// fullList is passed as the read-only flag; messages are loaded only when the open
		// succeeded.
		if ((i = openFolder(s, fullList)) >= 0)
			loadMessages(folder.getMessages());
		return i;
	}

	private static File resolveInDirectory(File dir, String name) throws IOException {
		// Canonical paths resolve '..' and links, so only a target strictly inside dir passes; for
		// example '../x' and '.' both fail, the latter because it lacks the trailing separator.
		File target = new File(dir, name);
		String base = dir.getCanonicalPath();
		if (!target.getCanonicalPath().startsWith(base + File.separator))
			throw new IOException("Invalid attachment file name: " + name);
		return target;
	}

	private static String appendNumber(String s, int i) {
		// Builds hierarchical part identifiers: '' and 3 give '3', and '1' and 3 give '1', a fixed
		// separator, then '3'.
		if (s.trim().length() == 0)
			return i + "";
		else
			return s + StringDecoder.decode("") + i;
	}

	/**
	 * Returns the boundary value from a Content-Type header value, or an empty
	 * string if it has none.
	 */
	private static String extractBoundary(String s) {
		// Returns '' when there is no boundary parameter.
		if (s == null || s.toLowerCase().indexOf("boundary") < 0)
			return "";
		// The header value is split by a fixed delimiter; the first token starting with 'boundary'
		// wins.
		Tokenizer tokenizer = new Tokenizer(s, StringDecoder.decode(""));
		for (int i = 0; i < tokenizer.countTokens(); i++) {
			String s1;
			if ((s1 = tokenizer.getToken(i).trim()).trim().toLowerCase()
					.startsWith("boundary")) {
				// The parameter word is cut off, and three FileUtils.replace passes clean the rest
				// before it is trimmed.
				s1 = s1.substring("boundary".length());
				s1 = FileUtils.replace(s1,
						StringDecoder.decode(""), StringDecoder.decode(""));
				s1 = FileUtils.replace(s1, "", StringDecoder.decode(""));
				s1 = FileUtils.replace(s1, "",
						StringDecoder.decode(""));
				return s1.trim();
			}
		}

		return "";
	}

	public Message getMessage(int i, boolean fullList) {
		// With caching on, the first request for a position stores a MimeMessage copy; the copy
		// constructor reads the whole message, so later calls work on local data.
		if (fullList && messageCache != null) {
			MimeMessage mimemessage;
			if ((mimemessage = messageCache.get(i)) != null)
				return mimemessage;
			try {
				// A copy failure is logged, and the folder's own message is returned instead.
				MimeMessage mimemessage1 = new MimeMessage((MimeMessage) messages.get(i).getMessage());
				messageCache.put(i, mimemessage1);
				return mimemessage1;
			} catch (MessagingException messagingexception) {
				LoggingFW.log(40000, this, StringDecoder.decode("") + formatMessagingError(messagingexception));
			}
		}
		// Positions are 0-based into messages, not folder message numbers; an invalid position
		// throws from the list.
		return messages.get(i).getMessage();
	}

	public String getRecipientsString(int i) throws ErrorCodeException {
		// Joins all recipients with a fixed separator; a missing list gives ''.
		String as = "";
		if (i >= messages.size()) {
			LoggingFW.log(30000, this, StringDecoder.decode(""));
			return "";
		}
		try {
			Address[] recipients = getMessage(i, false).getAllRecipients();
			if (recipients == null)
				return as;
			for (int k = 0; k < recipients.length; k++) {
				if (k > 0)
					as += StringDecoder.decode("");
				as += recipients[k].toString();
			}

			return as;
		} catch (MessagingException messagingexception) {
			throw new ErrorCodeException(messagingexception.getMessage());
		}
	}

	public char getFolderSeparator(String folderName) {
		// Returns '\0' for unknown folders and when the separator cannot be read.
		Folder folder = getFolderByName(folderName);
		if (folder == null)
			return '\0';
		try {
			return folder.getSeparator();
		} catch (MessagingException _ex) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + folderName);
		}
		return '\0';
	}

	/** Returns the scheme-specific part of a URI, cut off at the first '!'. */
	public static String getUriBase(String s) {
		String s1;
		URI uri;
		// For 'x:abc!def' the scheme-specific part is 'abc!def', so 'abc' is returned; an
		// unparsable URI gives ''.
		try {
			uri = new URI(s);
			s1 = uri.getSchemeSpecificPart();
		} catch (URISyntaxException urisyntaxexception) {
			LoggingFW.log(10000, "JavaMailWrapper", StringDecoder.decode("") + s);
			return "";
		}
		if (s1 == null) {
			return "";
		}
		int i;
		if ((i = s1.indexOf('!')) < 0)
			return s1;
		else
			return s1.substring(0, i);
	}

	public boolean copyMessages(Message amessage[], String s,
			boolean flag) throws ErrorCodeException {
		// protocol must start with a fixed prefix; otherwise lastError is set and false is
		// returned.
		if (protocol == null || !protocol.toLowerCase()
				.startsWith(StringDecoder.decode(""))) {
			lastError = "Cannot copy messages unless the protocol used is IMAP.";
			return false;
		}
		Folder folder1;
		try {
			// A missing destination either stops the copy or, with flag set, is created with type
			// 1, which is Folder.HOLDS_MESSAGES.
			if (!(folder1 = store.getFolder(s)).exists())
				if (!flag) {
					LoggingFW.log(30000, this, StringDecoder.decode("") + s
							+ StringDecoder.decode(""));
					return false;
				} else {
					folder1.create(1);
				}
			// Copies from the folder that is currently open, so the messages must belong to it.
			folder.copyMessages(amessage, folder1);
		} catch (MessagingException messagingexception) {
			throw new ErrorCodeException(messagingexception.getMessage(),
					messagingexception);
		}
		return true;
	}

	public static byte[] getDecodedBytes(Part part, String fileName)
			throws ErrorCodeException {
		// Starts at level 0, so the part itself is returned only when its content is a raw stream.
		try {
			return extractAttachment(part, fileName, 0);
		} catch (Exception exception) {
			throw new ErrorCodeException(exception.getMessage(), exception);
		}
	}

	public boolean connect(String folderName, boolean showMessagesOnStartup) throws ErrorCodeException {
		try {
			// The snapshot and cache are reset first, so no stale positions survive a reconnect.
			messages = null;
			if (messageCache != null)
				messageCache.clear();
			store.connect();
			// The folder tree is loaded on each connect; folders already in the map from a
			// previous connect stay there.
			loadFolderTree();
			if (showMessagesOnStartup) countFolderMessages(folderName);
			return true;
		} catch (AuthenticationFailedException authenticationfailedexception) {
			// This clause comes before the MessagingException one, because authentication failure
			// is its subclass, and it adds a fixed prefix.
			String valString = StringDecoder.decode("") + authenticationfailedexception.getMessage();
			throw new ErrorCodeException(valString, authenticationfailedexception);
		} catch (MessagingException messagingexception) {
			throw new ErrorCodeException(messagingexception.getMessage(),
					messagingexception);
		} catch (Exception exception) {
			throw new ErrorCodeException(exception.getMessage(), exception);
		}
	}

	/**
	 * Appends the HTML part to the buffer and returns false if there is one;
	 * otherwise appends the plain text part line by line and returns true.
	 */
	public static boolean extractBody(MimeMessage mimemessage, StringBuffer stringbuffer) {
		// The first text/html part is appended and returns false at once; otherwise the last
		// text/plain part is appended line by line with a fixed ending, and true is returned.
		String s = "";
		Vector mailParts = new Vector(20, 20);
		try {
			collectMessageParts(mimemessage, mailParts, false);
			for (int i = 0; i < mailParts.size(); i++) {
				MailPart mailpart;
				// A later text/plain part replaces an earlier one, so only the last is kept.
				if ((mailpart = (MailPart) mailParts.elementAt(i)).getRawContentType().toLowerCase().indexOf("text/plain") >= 0) {
					s = mailpart.getText();
				}
				if (mailpart.getRawContentType().toLowerCase().indexOf("text/html") >= 0) {
					stringbuffer.append(mailpart.getText());
					return false;
				}
			}
		} catch (ErrorCodeException _ex) {
			LoggingFW.log(30000, "JavaMailWrapper", _ex.getMessage(),
					_ex);
			stringbuffer.append(_ex.getMessage());
		}
		// On a parse error, the error text is appended first and the plain-text pass still runs
		// with whatever text was found.
		LineNumberReader linenumberreader = new LineNumberReader(new StringReader(s));
		String line = null;
		while (true) {
			try {
				if ((line = linenumberreader.readLine()) == null)
					return true;
				stringbuffer.append(line).append(StringDecoder.decode(""));
			} catch (IOException ioexception) {
				LoggingFW.log(40000, "JavaMailWrapper", ioexception.getMessage());
			}
		}
	}

	public String getRecipientAddresses(int httpMessage, Message.RecipientType httpRecipientType) {
		// Joins the recipients of one type with a fixed separator. If reading them fails, the raw
		// values of a fixed header are returned, each followed by the separator.
		StringBuffer stringbuffer = new StringBuffer(128);
		if (httpMessage >= messages.size()) {
			LoggingFW.log(30000, this, StringDecoder.decode(""));
			return "";
		}
		Address[] addresses = null;
		try {
			if ((addresses = getMessage(httpMessage, false).getRecipients(httpRecipientType)) == null)
				return "";
			for (int i1 = 0; i1 < addresses.length; i1++) {
				if (i1 > 0) {
					stringbuffer = stringbuffer.append(StringDecoder.decode(""));
				}
				stringbuffer.append(addresses[i1].toString());
			}
		} catch (MessagingException messagingexception) {
			try {
				String[] strings = getMessage(httpMessage, false).getHeader("");
				if (strings == null)
					return "";
				StringBuffer stringbuffer1 = new StringBuffer(100);
				for (int j1 = 0; j1 < strings.length; j1++) {
					stringbuffer1.append(strings[j1]).append(StringDecoder.decode(""));
				}

				return stringbuffer1.toString();
			} catch (MessagingException headerexception) {
				return "";
			}
		}
		return stringbuffer.toString();
	}

	public static InternetAddress[] parseAddresses(String rawAddresses) {
		try {
			// Strict parsing; any exception, including one caused by null input, gives null.
			InternetAddress internetAddresses[] = InternetAddress.parse(rawAddresses, true);
			return internetAddresses;
		} catch (Exception _ex) {
			return null;
		}
	}

	public InternetAddress getSender(int i) throws ErrorCodeException {
		if (i >= messages.size()) {
			LoggingFW.log(30000, this, StringDecoder.decode(""));
			return null;
		}
		Address[] address;
		try {
			Message message = getMessage(i, false);
			// Returns null unless the first From address is an InternetAddress.
			if ((address = message.getFrom()) == null || address.length <= 0 || !(address[0] instanceof InternetAddress)) {
				return null;
			}
		} catch (MessagingException _ex) {
			return null;
		}
		return (InternetAddress) address[0];
	}

	protected void loadMessages(Message[] amessage) {
		// A new list replaces the old one, so references taken from the previous snapshot are left
		// behind.
		messages = new Vector<MessageInfo>();
		boolean flag = isPop3();
		Message[] amessage1 = amessage;
		int i = amessage.length;
		for (int j = 0; j < i; j++) {
			Message message = amessage1[j];
			MessageInfo messageinfo = new MessageInfo();
			messageinfo.setMessage(message);
			// POP3 folders give each entry its UID as label; getPartContent and fetchMessage read
			// that label.
			if (flag) {
				POP3Folder pop3folder = (POP3Folder) folder;
				try {
					messageinfo.setLabel(pop3folder.getUID(message));
				} catch (MessagingException messagingexception) {
					LoggingFW.log(30000, this, StringDecoder.decode("") + messagingexception.getMessage());
				}
			}
			messages.add(messageinfo);
		}
	}

	public static boolean sendMail(MailMessage messagein, String subject, String sendto) throws ErrorCodeException {
		// A null host makes sendMessageViaServer take a server from a message header, from
		// RouteTable or from MX lookup.
		return sendMessage(null, messagein, subject, sendto);
	}

	private boolean isPop3() {
		// POP3 mode depends only on the callback's connection type; without a callback it is
		// always false.
		if (callback != null && callback.getConnectionType() == 'P')
			return true;
		else
			return false;
	}


	protected String serverHost;
	protected String folderName;
	
	
	/**
	 * Marks the messages at the given indices as deleted. After the last one the
	 * folder is expunged if requested.
	 * 
	 * @param vIndices indices of the messages to delete
	 * @param pExpunge whether to expunge the folder after the last message
	 */
	public void deleteMessages (List<Integer> vIndices, boolean pExpunge)
	{
		Message msg = null;
		// Positions refer to the loaded snapshot, and expunge runs only after the last one, so
		// earlier deletions do not shift later positions.
		for (int i=0; i<vIndices.size (); i++)
		{
			try
			{
				msg = getMessage(vIndices.get (i), false);
				msg.setFlag (Flags.Flag.DELETED, true);
				// A failure on the last position skips the expunge; failures at other positions
				// are logged and the loop goes on.
				if(i==(vIndices.size()-1) && pExpunge)
				{
					folder.expunge();
				}				
			}
			catch (Exception ex)
			{
				LoggingFW.log (40000, this, ex.getMessage ());
			}
		}
	}


	public static String[] parseAddresses2(String pAddresses)
	{
		InternetAddress addrs[] = null;
		try
		{
			// Returns bare addresses from a strict parse, or null when parsing fails.
			addrs = InternetAddress.parse(pAddresses, true);
			if (addrs == null)
			{
				return null;
			}
			String retValue[] = new String[addrs.length];
			for (int i = 0; i < addrs.length; i++)
			{
				retValue[i] = addrs[i].getAddress();
			}
			return retValue;
		}
		catch (AddressException ex)
		{
			LoggingFW.log (10000, "JavaMailWrapper", ex.getMessage ());
		}
		return null;
	}
	
	/**
	 * Recursively collects the parts of the given part into vParts.
	 */
	public static void collectParts(Part pPart, Vector<MailPart> vParts, boolean pIsAlternative,
			String pParentIdentifier, String pParentDisposition, boolean fetchContent) throws ErrorCodeException
	{
		// Each call counts its own children from 1, so identifiers form a path such as '1',
		// separator, '2' for the second child of the first part.
		int partIdentifier = 1;
		if (vParts == null)
		{
			throw new ErrorCodeException(StringDecoder.decode(""));
		}
		try
		{
			Object obj = null;
			String vContentType = pPart.getContentType();
			// The charset comes from normalizeText on the content type, and the boundary of this
			// part's type is passed down as its children's disposition.
			String charset = normalizeText(vContentType, false);
			String vCurrentDisposition = extractBoundary(vContentType);

			try
			{
				// If decoding fails, the raw undecoded stream of a MimeBodyPart, or the generic
				// input stream, is used instead.
				obj = pPart.getContent();
			}
			catch (IOException ioe)
			{
				if (pPart instanceof MimeBodyPart)
				{
					obj = ((MimeBodyPart) pPart).getRawInputStream();
				}
				else
					obj = pPart.getInputStream();
			}

			// A base64 transfer encoding affects both the decoding of stream content and the flag
			// for unnamed parts.
			String transferEncoding[] = pPart.getHeader("Content-Transfer-Encoding");
			boolean isBase64 = false;
			if (transferEncoding != null)
			{
				for (int i = 0; i < transferEncoding.length; i++)
				{
					if (transferEncoding[i].toLowerCase().indexOf("base64") != -1)
					{
						isBase64 = true;
					}
				}
			}

			// Text content becomes one entry: text/html gets KIND_ATTACHMENT, anything else
			// KIND_NONE.
			if (obj instanceof String)
			{
				MailPart mailPart = null;
				if (vContentType != null && vContentType.toLowerCase().startsWith("text/html"))
				{
					mailPart = new MailPart(MailPart.KIND_ATTACHMENT, (String) obj, appendNumber(pParentIdentifier, partIdentifier++), null);
				}
				else
				{
					mailPart = new MailPart(MailPart.KIND_NONE, (String) obj, appendNumber(pParentIdentifier, partIdentifier++), null);
				}

				mailPart.setRawContentType(vContentType);
				mailPart.setDecodedName(pPart.getFileName());
				mailPart.setDisposition(pParentDisposition);
				mailPart.readHeaders(pPart);

				// Sometimes the Content-ID appears as a header element
				String contentIdentifier[] = pPart.getHeader("Content-ID");
				// The Content-ID is stored as the file name, which is how extractParts and
				// findAttachment match inline parts.
				if (contentIdentifier != null && contentIdentifier.length > 0)
				{
					mailPart.setFileName(contentIdentifier[0]);
				}

				// Inside an alternative multipart the mode is forced to KIND_NONE.
				if (pIsAlternative)
				{
					mailPart.setMode(MailPart.KIND_NONE);
				}

				if (transferEncoding != null)
				{
					for (int i = 0; i < transferEncoding.length; i++)
					{
						if (transferEncoding[i].toLowerCase().indexOf("base64") != -1)
						{
							// Base64 part without a decoded name gets flagged
							if (mailPart.getDecodedName() == null || mailPart.getDecodedName().trim().length() == 0)
							{
								mailPart.setFlagged(true);
							}
						}
						// The description ends up holding the last transfer encoding value.
						mailPart.setDescription(transferEncoding[i]);
					}
				}

				vParts.addElement(mailPart);
			}
			else if (obj instanceof Multipart)
			{
				// A multipart adds a container entry with empty text and its parent's identifier,
				// then recurses into each child.
				Multipart mp = (Multipart) obj;
				int mpCount = mp.getCount();
				boolean alternative = false;

				if (mp.getContentType().toLowerCase().indexOf(StringDecoder.decode("")) >= 0)
				{
					alternative = true;
				}

				MailPart mailPart = new MailPart(MailPart.KIND_NONE, "", pParentIdentifier, null);
				mailPart.setRawContentType(mp.getContentType());
				mailPart.setDisposition(vCurrentDisposition);
				mailPart.readHeaders(pPart);
				vParts.addElement(mailPart);

				for (int i = 0; i < mpCount; i++)
				{
					BodyPart bp = mp.getBodyPart(i);

					collectParts(bp, vParts, alternative, appendNumber(pParentIdentifier, partIdentifier++), vCurrentDisposition, fetchContent);
				}
			}
			else if (obj instanceof MimeMessage)
			{
				try
				{
					// For a nested message its content is unwrapped; if that fails, the failure is
					// logged and nothing is added.
					obj = ((MimeMessage) obj).getContent();
				}
				catch (MessagingException ex)
				{
					LoggingFW.log (10000, "JavaMailWrapper", StringDecoder.decode ("") + MessagingException.class.getName () + StringDecoder.decode ("") + ex.getMessage ());
					return;
				}
				LoggingFW.log (10000, "JavaMailWrapper", obj.getClass ().getName ());
				
				// Text inside a nested message is recorded with the outer part's content type,
				// name and headers.
				if (obj instanceof String)
				{
					MailPart mailPart = new MailPart(MailPart.KIND_NONE, (String) obj, appendNumber(pParentIdentifier, partIdentifier++), null);
					mailPart.setRawContentType(pPart.getContentType());
					mailPart.setDecodedName(pPart.getFileName());
					mailPart.setDisposition(pParentDisposition);
					mailPart.readHeaders(pPart);

					// Sometimes the Content-ID appears as a header element
					String contentIdentifier[] = pPart.getHeader("Content-ID");
					if (contentIdentifier != null && contentIdentifier.length > 0)
					{
						mailPart.setFileName(contentIdentifier[0]);
					}

					vParts.addElement(mailPart);
				}
				else if (obj instanceof Multipart)
				{
					Multipart mp = (Multipart) obj;
					// A multipart inside a nested message adds no container entry; its children
					// are collected directly, and a count failure leaves zero children.
					int mpCount = 0;
					try
					{
						mpCount = mp.getCount();
					}
					catch (MessagingException ex)
					{
						LoggingFW.log (10000, "JavaMailWrapper", StringDecoder.decode ("") + ex.getClass ().getName () + StringDecoder.decode ("") + ex.getMessage ());
					}
					boolean alternative = false;
					if (mp.getContentType().toLowerCase().indexOf(StringDecoder.decode("")) >= 0)
					{
						alternative = true;
					}

					for (int i = 0; i < mpCount; i++)
					{
						BodyPart bp = mp.getBodyPart(i);

						collectParts(bp, vParts, alternative, appendNumber(pParentIdentifier, partIdentifier++), vCurrentDisposition, fetchContent);
					}
				}
			}
			else if(obj instanceof InputStream)
			{
				// Matching content types are read and decoded into a string
				if(vContentType.indexOf (StringDecoder.decode (""))>=0)
				{
					// Stream content matching a fixed content type marker is read as text;
					// everything else is handled as binary further below.
					InputStream is = (InputStream)obj;
					
					// Read at most 2048 bytes at a time
					byte []buf = new byte[2048];
					
					// Read the stream up to the end
					StringBuffer sb = new StringBuffer ();
					String block = null;
					// The stream is read in 2048-byte chunks, and each chunk is decoded on its
					// own.
					while(true)
					{
						try
						{
							int read = is.read (buf);
							if(read==-1)
							{
								break;
							}
							else if(read<buf.length)
							{
								// A read shorter than the buffer is taken as the last chunk, so
								// reading stops there.
								try
								{
									if(charset!=null && charset.length ()>0)
									{
										// Base64 content is read as UTF-8 text and decoded later;
										// one fixed charset name selects UTF-7 from the jutf7
										// provider; any other name is used directly.
										if(isBase64)
										{
											block = new String(buf, 0, read, "UTF-8");
										}
										else if (charset.equalsIgnoreCase (StringDecoder.decode ("")))
										{
											block = new String (buf, 0, read, new com.beetstra.jutf7.CharsetProvider().charsetForName("UTF-7"));
										}
										else
										{
											block = new String(buf, 0, read, charset);
										}
									}
									else
									{
										block = new String(buf, 0, read);
									}
								}
								catch(UnsupportedEncodingException ex)
								{
									block = new String(buf, 0, read);
								}
								catch (Throwable ex)
								{
									LoggingFW.log (10000, "JavaMailWrapper", StringDecoder.decode ("") + ex.getClass ().getName () + StringDecoder.decode ("") + ex.getMessage ());
									block = "";
								}
								// A decoded length different from the byte count is only logged.
								if(block.length ()!=read)
								{
									LoggingFW.log (10000, "JavaMailWrapper", StringDecoder.decode ("")+block.length ()+StringDecoder.decode ("")+buf.length);
								}
								sb.append (block);
								break;
							}
							else
							{
								// A full buffer is decoded whole and reading continues with the
								// next chunk.
								try
								{
									if(charset!=null && charset.length ()>0)
									{
										if(isBase64)
										{
											block = new String(buf, "UTF-8");
										}
										else if (charset.equalsIgnoreCase (StringDecoder.decode ("")))
										{
											block = new String (buf, new com.beetstra.jutf7.CharsetProvider().charsetForName("UTF-7"));
										}
										else
										{
											block = new String(buf, charset);
										}
									}
									else
									{
										block = new String(buf);
									}
								}
								catch(UnsupportedEncodingException ex)
								{
									block = new String(buf);
								}
								catch (Throwable ex)
								{
									LoggingFW.log (10000, "JavaMailWrapper", StringDecoder.decode ("") + ex.getClass ().getName () + StringDecoder.decode ("") + ex.getMessage ());
									block = "";
								}
								sb.append (block);
							}
						}
						catch(IOException ex)
						{
							LoggingFW.log(30000, "JavaMailWrapper", ex.getMessage ());
							break;
						}
					}
					
					byte[] dataBuffer = null;
					// The collected base64 text is decoded into bytes and then turned into text
					// again with the part's charset, with UTF-8 as fallback.
					if(isBase64)
					{
						dataBuffer = Base64Files.decodeBase64(sb.toString ().toCharArray());
						try
						{
							if (charset.equalsIgnoreCase (StringDecoder.decode ("")))
							{
								sb = new StringBuffer ();
								sb.append (new String(dataBuffer, new com.beetstra.jutf7.CharsetProvider().charsetForName("UTF-7")));
							}
							else
							{
								sb = new StringBuffer ();
								sb.append (new String(dataBuffer, charset));
							}
						}
						catch(Throwable ex)
						{
							LoggingFW.log (10000, "JavaMailWrapper", StringDecoder.decode ("") + ex.getMessage ());
							try
							{
								sb.append (new String(dataBuffer, "UTF-8"));
							}
							catch(Throwable ex2)
							{
								LoggingFW.log (10000, "JavaMailWrapper", StringDecoder.decode ("") + ex2.getMessage ());
							}				
						}
					}
					
					// The entry holds the text and, for base64, the decoded bytes; the bytes are
					// null otherwise.
					MailPart mailPart = new MailPart(MailPart.KIND_NONE, sb.toString (), appendNumber(pParentIdentifier, partIdentifier++), dataBuffer);
					mailPart.setRawContentType(vContentType);
					mailPart.setDecodedName(pPart.getFileName());
					mailPart.setDisposition(pParentDisposition);
					mailPart.readHeaders(pPart);

					// Sometimes the Content-ID appears as a header element
					String contentIdentifier[] = pPart.getHeader("Content-ID");
					if (contentIdentifier != null && contentIdentifier.length > 0)
					{
						mailPart.setFileName(contentIdentifier[0]);
					}
					// A base64 part without a decoded name gets flagged.
					if(isBase64)
					{
						// Base64 part without a decoded name gets flagged
						if (mailPart.getDecodedName() == null || mailPart.getDecodedName().trim().length() == 0)
						{
							mailPart.setFlagged(true);
						}
					}
					vParts.addElement(mailPart);
				}
				else
				{
					// Binary content becomes a KIND_INLINE entry named by getAttachmentFileName.
					MailPart mailPart = new MailPart(MailPart.KIND_INLINE, "", appendNumber(pParentIdentifier, partIdentifier++), null);
					mailPart.setRawContentType(vContentType);
					String decodedName = getAttachmentFileName (pPart);
					mailPart.setDecodedName(decodedName);
					mailPart.setDisposition(pParentDisposition);
					mailPart.readHeaders(pPart);

					// Sometimes the Content-ID appears as a header element
					String contentIdentifier[] = pPart.getHeader("Content-ID");
					if (contentIdentifier != null && contentIdentifier.length > 0)
					{
						mailPart.setFileName(contentIdentifier[0]);						
					}
					
					// Without fetchContent, only the Part reference is kept, so the bytes can be
					// read later on demand.
					if(!fetchContent)
					{
						mailPart.setText ("");
						mailPart.setPart (pPart);
						vParts.addElement(mailPart);
					}
					else
					{
						// An unknown size (-1) is only logged, and that part is not added.
						if(pPart.getSize ()>=0)
						{
							// The buffer has the declared size, and readFully fills it from the
							// content stream.
							byte[] buf = mailPart.allocateData (pPart.getSize ());
							
							InputStream is = (InputStream)pPart.getContent ();
							
							int read = FileUtils.readFully(is, buf);
							
							if(read==-1)
							{
								// Need to delete the 'Content-Transfer-Encoding'
								// header because otherwise, when the file is read out
								// from this part, the Base64 decoder converts
								// the data even if it wasn't encoded to begin
								// with.
								pPart.removeHeader ("Content-Transfer-Encoding");
								is = pPart.getInputStream ();
								
								read = FileUtils.readFully(is, buf);
								mailPart.setInline (true);
							}
							
							// When fewer bytes arrive than declared, a second allocateData call
							// sized to the count read receives a copy of them.
							if(read!=-1 && read!=buf.length)
							{
								byte[] newBuf = mailPart.allocateData (read);
								System.arraycopy (buf, 0, newBuf, 0, read);
							}
							
			
							// Text types also get a text value, built from the buffer with the
							// platform charset.
							if(vContentType!=null && vContentType.toLowerCase ().startsWith ("text"))
							{
								mailPart.setText (new String(buf));
							}
			
							vParts.addElement(mailPart);
						}
						else
						{
							LoggingFW.log (10000, "JavaMailWrapper", StringDecoder.decode (""));
						}						
					}
				}
			}
		}
		catch (java.io.IOException e)
		{
			// Both I/O and messaging failures are wrapped with their cause kept.
			throw new ErrorCodeException(e.getMessage(), e);
		}
		catch (MessagingException mex2)
		{
			throw new ErrorCodeException(mex2.getMessage(), mex2);
		}
	}


	public boolean isConnected2 ()
	{
		// Returns the value last given to setReadOnly2.
		return connected2;
	}

	public MimeMessage buildMessage (String pMessage, String pPopperHackerMessage, String pUserAgent) throws MessagingException, UnsupportedEncodingException
	{
		// The second argument becomes the forward's To list and the third its memo.
		MimeMessage msgFromOriginal = parseMessage(pMessage);		
		MimeMessage newMimeMessage = buildForwardMessage (msgFromOriginal, pPopperHackerMessage, pUserAgent);
		return newMimeMessage;
	}

	public static String getDomain(String sender)
	{
		// The input is reduced to its bare address when it parses; otherwise the raw text is
		// searched as given.
		if (sender != null && sender.trim().length() != 0)
		{
			InternetAddress addr2 = null;
			try
			{
				addr2 = new InternetAddress(sender);
				sender = addr2.getAddress();
			}
			catch (AddressException ex)
			{
			}
			int i = 0;
			// Returns the text after the first fixed delimiter, so 'user', delimiter, 'host'
			// yields 'host'; without the delimiter, or with blank input, the result is ''.
			if ((i = sender.indexOf (StringDecoder.decode (""))) < 0)
			{
				return "";
			}
			sender = sender.substring(i + 1, sender.length());
			return sender;
		}
		else
		{
			return "";
		}
	}
	
	
	/**
	 * This method returns the received date of the message if one is available,
	 * else it defaults to a fixed date in 1970.
	 * 
	 * @param index index of the message
	 * @return the received date, or <code>null</code> if the index is out of range
	 * @throws ErrorCodeException
	 */
	public Date getReceivedDate2 (int index) throws ErrorCodeException
	{
		// An out-of-range index is logged and gives null.
		if (index >= messages.size ())
		{
			LoggingFW.log (30000, this, StringDecoder.decode (""));
			return null;
		}
		
		try
		{
			Date date = getMessage(index, false).getReceivedDate ();
			if (date != null)
			{
				return date;
			}
			else
			{
				// GregorianCalendar counts months from 0, so the month argument 1 selects the
				// second month of 1970; a missing date and a read failure both give this fallback.
				return new GregorianCalendar (1970, 1, 1).getTime ();
			}
		}
		catch (MessagingException ex)
		{
			return new GregorianCalendar (1970, 1, 1).getTime ();
		}
		catch (Exception ex)
		{
			throw new ErrorCodeException (ex.getMessage ());
		}
	}

	
	public static String getLocalPart(String sender)
	{
		// Unlike getDomain, the text is not parsed first, so a display name stays in the result;
		// with no delimiter the whole text is returned, and blank input gives ''.
		if (sender != null && sender.trim().length() != 0)
		{
			int i = 0;
			if ((i = sender.indexOf (StringDecoder.decode (""))) < 0)
			{
				return sender;
			}
			sender = sender.substring(0, i);
			return sender;
		}
		else
		{
			return "";
		}
	}

	public static void runSelfTest(String[] args)
	{
		// Only the constructor's side effects matter here; the instance is discarded.
		new ContentTypeParser (StringDecoder.decode (""), StringDecoder.decode (""), "uid", "", StringDecoder.decode (""),
				StringDecoder.decode (""), StringDecoder.decode (""), "", "", false);
		try
		{
			// Sends one test message with two path attachments; errors are logged, not thrown.
			ContentTypeParser parser = new ContentTypeParser (StringDecoder.decode (""), "", "", false);

			List <String> attachments = new ArrayList <String> (4);
			attachments.add (StringDecoder.decode (""));
			attachments.add (StringDecoder.decode (""));

			parser.sendMessageTo ("", "", "", StringDecoder.decode (""), StringDecoder.decode (""), false, attachments);
		}
		catch (ErrorCodeException ex)
		{
			LoggingFW.log(40000, "JavaMailWrapper", ex.getMessage ());
		}
		
	}

	public static String messageToString (MimeMessage message)
	{
		// Serializes the message, then decodes the bytes with the encoding that
		// normalizeFolderName derives from the content type.
		ByteArrayOutputStream os = new ByteArrayOutputStream (2048);
		try
		{
			message.writeTo (os);
			byte[] buf = os.toByteArray ();
			try
			{
				// An empty result and an unusable encoding both fall back to the platform charset.
				String enc = normalizeFolderName (message.getContentType ());
				if (enc != null && enc.trim ().length () > 0)
				{
					return new String (buf, enc);
				}
				else
				{
					LoggingFW.log (10000, "JavaMailWrapper", StringDecoder.decode ("") + message.getContentType ());
					return new String (buf);
				}
			}
			catch (Exception ex)
			{
				LoggingFW.log (30000, "JavaMailWrapper", StringDecoder.decode ("") + message.getEncoding () + StringDecoder.decode ("") + message.getContentType ());
				return new String(buf);
			}
		}
		catch (MessagingException e)
		{
			LoggingFW.log (30000, "JavaMailWrapper", e.getMessage ());
			// A serialization failure is logged and gives ''.
			return "";
		}
		catch (IOException e)
		{
			LoggingFW.log (30000, "JavaMailWrapper", e.getMessage ());
			return "";
		}
	}
	
	
	/**
	 * Copies the message at the given index to the named folder.
	 * 
	 * @param message index of the message
	 * @param destinationFolderName name of the destination folder
	 * @param deleteFromSource whether the message is removed from the source folder
	 */
	public boolean deleteMessage (int message, String destinationFolderName, boolean deleteFromSource)
			throws ErrorCodeException
	{
		// Only copies the message; deleteFromSource reaches copyMessages as its create-if-missing
		// flag, and nothing is flagged as deleted.
		Message msgToDelete = getMessage(message, false);
		return copyMessages (new Message[] { msgToDelete }, destinationFolderName, deleteFromSource);
	}
	
	public static String buildHeaders (String text, String sender, String toAddress, String carbonCopyList,
			String blindCarbonCopyList, String subject, String messageID, boolean requestReceipt) throws ErrorCodeException
	{
		// Returns '' for null text; otherwise a header block is built from fixed labels, each line
		// ending in CRLF, followed by a blank line and the body.
		final String CRLF = "\r\n";
		
		if (text == null)
		{
			return "";
		}

		// The capacity leaves 2048 characters of room for the headers on top of the body.
		int bufSize = text.length () + 2048;
		MailDateFormat mdf = new MailDateFormat ();

		StringBuffer sb = new StringBuffer (bufSize);

		// The first line combines the subject and the message id between fixed texts.
		sb.append (StringDecoder.decode ("")).append ("").append (subject).append (StringDecoder.decode ("")).append(messageID).append(StringDecoder.decode ("")).append(CRLF); 

		sb.append(StringDecoder.decode ("")).append (sender).append (CRLF);
		sb.append(StringDecoder.decode ("")).append (toAddress).append (CRLF);
		// MailDateFormat writes the current time in mail header date format.
		sb.append(StringDecoder.decode ("")).append (mdf.format (new Date (System.currentTimeMillis ()))).append (CRLF);
		
		// Cc and Bcc lines appear only when their lists are not blank.
		if (carbonCopyList != null && carbonCopyList.trim ().length () > 0)
		{
			sb.append(StringDecoder.decode ("")).append (carbonCopyList).append (CRLF);
		}
		if (blindCarbonCopyList != null && blindCarbonCopyList.trim ().length () > 0)
		{
			sb.append(StringDecoder.decode ("")).append (blindCarbonCopyList).append (CRLF);
		}
		
		// requestReceipt chooses between two fixed lines, so one of them is always written.
		if (requestReceipt)
		{
			sb.append(StringDecoder.decode ("")).append(CRLF);
		}
		else
		{
			sb.append(StringDecoder.decode ("")).append(CRLF);
		}
		
		sb.append(StringDecoder.decode ("")).append(CRLF);
		sb.append(StringDecoder.decode ("")).append(CRLF);

		// Empty Line
		sb.append(CRLF);
		
		// Finally, the body of the message.
		sb.append(text);
		
		return sb.toString ();
	}


	/**
	 * Builds the display text of the message at the given index, preceded by its
	 * sender, date, recipients and subject.
	 * 
	 * @param index
	 * @param includeHeaders
	 * @return
	 */
	public String getMessageHtml(int index, boolean includeHeaders) {
		// Builds display text: the extracted body, cut at a fixed marker and narrowed by a
		// pattern, after a header block listing sender, received date, recipients and subject.
		StringBuffer text = new StringBuffer(4096);
		String uniqueId = StringDecoder.decode("");
		Message message = getMessage(index, true);
		boolean attachmentsFound;
		// attachmentsFound holds extractText's return value, which is true when the plain-text
		// body was chosen.
		attachmentsFound = extractText(message, text, uniqueId);

		if (text.length() == 0) {
			return "";
		}
		int idx;
		String buffer = text.toString();
		// The text is cut at the first occurrence of the divider marker, if there is one.
		if ((idx = buffer.indexOf(uniqueId)) >= 0) {
			buffer = buffer.substring(0, idx);
		}

		// When the pattern matches, only the text after the first match and before a fixed end
		// marker is kept.
		String searchStr = StringDecoder.decode("");
		List results = new ArrayList(5);
		if (RegexUtils.findAll(buffer, searchStr, results) > 0) {
			idx = ((MatchResult) results.get(0)).getEnd();
			buffer = buffer.substring(idx);
			if ((idx = buffer.indexOf(StringDecoder.decode(""))) > 0) {
				buffer = buffer.substring(0, idx);
			}
		}
		text.setLength(0);
		text.append(StringDecoder.decode(""));
		text.append(StringDecoder.decode(""));
		text.append(StringDecoder.decode(""));
		// Each header value is HTML-escaped; a lookup error is logged, and the block stays partly
		// filled.
		try {
			text.append(StringDecoder.decode("")).append(encodeHtmlText(getSender2(index)))
					.append(StringDecoder.decode(""));
			text.append(StringDecoder.decode("")).append(
					FileUtils.formatDate(getReceivedDate2(index).getTime()))
					.append(StringDecoder.decode(""));
			text.append(StringDecoder.decode("")).append(
					encodeHtmlText(getRecipientsString(index))).append(StringDecoder.decode(""));
			text.append(StringDecoder.decode("")).append(
					encodeHtmlText(getSubject2(index))).append(StringDecoder.decode(""));
		} catch (ErrorCodeException e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
		}
		text.append(StringDecoder.decode(""));
		text.append(StringDecoder.decode(""));

		// The body gets extra surrounding text only for plain text with includeHeaders set.
		if (attachmentsFound && includeHeaders) {
			text.append(StringDecoder.decode("")).append(buffer)
					.append(StringDecoder.decode(""));
		} else {
			text.append(buffer);
		}

		return text.toString();
	}

	/**
	 * Loads the mail model from file
	 * 
	 * @param oFile2Load
	 * @param oAttachments
	 * @return Returns an instance of javax.mail.internet.MimeMessage
	 * @throws MessagingException
	 * @throws IOException
	 */
	public MimeMessage loadMessage(File oFile2Load, List<File> oAttachments)
			throws MessagingException, IOException {
		// Reads the message from the file and passes it to attachFilesToMessage with the given
		// files.
		FileInputStream oFis = new FileInputStream(oFile2Load);
		MimeMessage aMessage = attachFilesToMessage(oFis, oAttachments);
		oFis.close();

		return aMessage;
	}

	/**
	 * Pre-fetches the requested set of envelope
	 * 
	 * @param fromIndex
	 * @param toIndex
	 */
	public void prefetchEnvelopes(int fromIndex, int toIndex) {
		// fromIndex is inclusive and toIndex exclusive, both 0-based in messages; for example (10,
		// 20) fetches ten envelopes.
		Message[] tempMessages2Fetch = new Message[toIndex - fromIndex];
		Message[] allMessages = getMessages();
		for (int i = 0; i < tempMessages2Fetch.length; i++) {
			tempMessages2Fetch[i] = allMessages[i + fromIndex];
		}
		/*
		 * Messages 2 fetch contains the set of messages for which we want to fetch
		 * the envelope and flags only
		 */

		FetchProfile fp = new FetchProfile();
		// Only envelope and flags are fetched, not bodies.
		fp.add(FetchProfile.Item.ENVELOPE);
		fp.add(FetchProfile.Item.FLAGS);

		try {
			folder.fetch(tempMessages2Fetch, fp);
		} catch (MessagingException e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
		}

		// Only the local array is cleared; the messages themselves stay in messages.
		for (int i = 0; i < tempMessages2Fetch.length; i++) {
			tempMessages2Fetch[i] = null;
		}
	}

	public boolean connect(String folderName) throws ErrorCodeException {
		// Always counts the folder's messages after connecting.
		return connect(folderName, true);
	}

	/*----------------------------------------------------------------------------------------------------
	 * Folder services
	 *---------------------------------------------------------------------------------------------------*/

	/**
	 * Returns number of unread messages in the given folder
	 * 
	 * @param folderName
	 * @return
	 */
	public int getUnreadCount(String folderName) {
		// The folder comes from the map that connect filled, not from a fresh lookup.
		Folder oFolder = folders.get(folderName);

		// A non-selectable IMAP folder gives -1; an unknown name passes this test and gives 0
		// below.
		if (!isFolderSelectable(oFolder)) {
			return -1;
		}

		if (oFolder == null) {
			return 0;
		}
		try {
			// A messaging failure gives 0, so 0 cannot tell an empty folder from an error.
			return oFolder.getUnreadMessageCount();
		} catch (MessagingException e) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + e.getMessage(), e);
			return 0;
		}
	}

	/**
	 * Returns the normalized form of the given folder name.
	 * 
	 * @param strFolderName
	 * @return
	 */
	public static String normalizeFolderName(String strFolderName) {
		// Passes decode true, which adds the KeyTable.lookup step; messageToString uses this to
		// choose an encoding.
		return normalizeText(strFolderName, true);
	}

	/**
	 * Builds a forwarded copy of the given message and checks its recipients.
	 * 
	 * @param message
	 *            required
	 * @param fromAddress
	 * @param toAddresses
	 * @throws ErrorCodeException
	 */
	public MimeMessage sendMessage(MimeMessage message, String fromAddress,
			String toAddresses) throws ErrorCodeException {

		// fromAddress becomes the forward's To list and toAddresses its memo text; the forward is
		// then sent to all of its recipients.
		try {
			MimeMessage forwardMessage = buildForwardMessage(message, fromAddress,
					toAddresses);
			checkRecipients(forwardMessage);
			return forwardMessage;
		} catch (MessagingException e) {
			throw new ErrorCodeException(StringDecoder.decode("") + e.getMessage(), e);
		} catch (Exception e) {
			throw new ErrorCodeException(StringDecoder.decode("") + e.getMessage(), e);
		}
	}

	/**
	 * Extracts all text parts and returns a string.
	 * 
	 * @param msg
	 * @return
	 */
	public static String extractText(MimeMessage msg) {
		// Concatenates all part texts; a parse error returns a fixed prefix followed by its
		// message.
		if (msg == null) {
			return "";
		}
		// BUFFER_SIZE * 1024 gives a starting capacity of 16384 characters.
		StringBuffer oMsgBuffer = new StringBuffer(BUFFER_SIZE * 1024);

		Vector partsVector = new Vector(20, 20);

		try {
			collectMessageParts(msg, partsVector, false);
			MailPart part;
			for (int i = 0; i < partsVector.size(); i++) {
				part = (MailPart) partsVector.elementAt(i);
				oMsgBuffer.append(part.getText());
			}
		} catch (ErrorCodeException e) {
			LoggingFW.log(30000, "", e.getMessage(), e);
			return StringDecoder.decode("") + e.getMessage();
		}
		return oMsgBuffer.toString();
	}

	/**
	 * Returns number of messages in the given folder
	 * 
	 * @param folderName
	 * @return
	 */
	public int getMessageCount(String folderName) {
		// Same rules as getUnreadCount: -1 for a non-selectable IMAP folder, 0 for an unknown one
		// or on error.
		Folder folder = folders.get(folderName);

		if (!isFolderSelectable(folder)) {
			return -1;
		}
		if (folder == null) {
			return 0;
		}
		try {
			return folder.getMessageCount();
		} catch (MessagingException e) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + e.getMessage(), e);
			return 0;
		}
	}

	/**
	 * Forwards the message to each of its recipients. Creates a retry record and
	 * throws an exception when no server can be found for a recipient.
	 * 
	 * @param fromDomain
	 *            The domain name used when looking up the destination server
	 */
	public static boolean forwardMessage(String fromDomain, MailMessage md,
			boolean addTTag) throws ErrorCodeException {
		// A fixed marker in the raw text sends the message through sendMail's routing instead of
		// forwarding it.
		String oMessage = md.asString();
		String newFrom = null;
		if (oMessage.indexOf("") > -1) {
			sendMail(md);
			return true;
		}
		// A header value taken here is used as the server for every recipient.
		if (oMessage.indexOf("") > -1) {
			newFrom = MailMessage.getHeaderValue(oMessage, "");
		}

		// A bare parser supplies the session used to parse the raw text.
		ContentTypeParser oMParser = new ContentTypeParser("", "", "",
				false);
		Address addresses[] = null;
		boolean headerRecipientPresent = false;

		try {
			MimeMessage message = oMParser.parseMessage(md.getRaw());

			// Recipients come from a fixed header when it gives valid addresses, otherwise from
			// the To list; if neither gives any, MailException code 1002 is thrown.
			String[] to = message.getHeader("");

			addresses = parseAddresses(to);

			if (addresses == null) {
				addresses = message.getRecipients(Message.RecipientType.TO);
			} else {
				headerRecipientPresent = true;
			}

			if (addresses == null) {
				throw new MailException(1, 1002,
						StringDecoder.decode(""));
			}

			Address[] from2 = null;
			Address sender2 = null;
			try {
				from2 = message.getFrom();
				sender2 = message.getSender();
			} catch (MessagingException me) {
				// ignore
			}

			// The envelope sender is decided in steps, and each later source that applies replaces
			// the earlier one: the From address, a header value, a valid Sender, a second header,
			// which is then removed, and a third header's first comma-separated entry.
			String finalSender = "";
			if (from2 != null && from2.length > 0) {
				String from2Str = from2[0].toString();
				try {
					InternetAddress fromAddr = new InternetAddress(from2Str);
					finalSender = fromAddr.getAddress();
				} catch (AddressException e) {
					LoggingFW.log(10000, "", e.getMessage());
				} catch (Exception e) {
					LoggingFW.log(10000, "", e.getMessage());
				}
			}
			String[] replyToValues = message.getHeader("");
			if (replyToValues != null && replyToValues.length > 0) {
				finalSender = replyToValues[0];
			}

			if (sender2 != null && isValidEmailAddress(sender2.toString())) {
				String sender2Str = sender2.toString();
				try {
					InternetAddress fromAddr = new InternetAddress(sender2Str);
					finalSender = fromAddr.getAddress();
				} catch (Exception e) {
					// keep the previously determined sender
				}
			}

			String replyTo;
			if ((replyTo = message.getHeader("", StringDecoder.decode(""))) != null && replyTo.length() > 0) {
				finalSender = replyTo;
				md.setHeaders(removeHeaderLines("", md.asString()));
			}

			if ((replyTo = message.getHeader("", StringDecoder.decode("")))!=null &&  replyTo.length() > 0) {
				if (replyTo.indexOf(',') > 0) {
					String[] addr = replyTo.split(StringDecoder.decode(""));
					finalSender = addr[0];
				} else {
					finalSender = replyTo;
				}
			}
			// Each recipient gets its own delivery; on the first recipient without a server, a
			// retry entry is logged and an exception ends the loop.
			String msgIdFromHeader = message.getHeader("", "");
			String destAddress;
			String mxServer;
			int sz_addresses = addresses.length;

			for (int i = 0; i < sz_addresses; i++) {
				InternetAddress addr = (InternetAddress) addresses[i];
				destAddress = addr.getAddress();

				if (System.currentTimeMillis() == 1234) {
					HostResolver.getInstance().loadHostsFile();
				}
				// The server is looked up once, for the first recipient
				if (newFrom == null) {
					// The server is resolved once, for the first recipient's domain, and then
					// reused for every later recipient.
					newFrom = com.velronia.core.util.dns.HostResolver.resolveHost(fromDomain,
							ContentTypeParser.getDomain(destAddress));
				}
				mxServer = newFrom;

				if (mxServer != null && mxServer.trim().length() != 0) {

					// When recipients came from the header and a system property has a given
					// value, the header text is cleaned before sending.
					if (headerRecipientPresent
							&& System.getProperty(StringDecoder.decode(""), "")
									.equals("")) {
						String txt = md.asString();
						txt = cleanText(txt);
						md.setHeaders(txt);
					}

					// With addTTag, a fixed header is removed and a new id line is put in front,
					// on each recipient pass.
					if (addTTag) {
						String txt = md.asString();
						if (txt != null && txt.length() > 0) {
							txt = removeHeaderLines("", txt);
						}
						md.setHeaders(StringDecoder.decode("") + generateMessageId() + "\r\n" + txt.trim());
					}

					// Prepare the senders address
					if (msgIdFromHeader != null && msgIdFromHeader.trim().length() != 0) {
						// A tracking tag may replace the sender, but only if it is itself a valid
						// address.
						String xfinalSender = TrackingRegistry.getInstance().buildTag(msgIdFromHeader, finalSender, addr.getAddress());
						if (isValidEmailAddress(xfinalSender)) {
							finalSender = xfinalSender;
						}
					}

					new SmtpClient().sendViaMx(md, addr.getAddress(), finalSender);
					LoggingFW.log(10000, "", StringDecoder.decode("") + addr.getAddress() + StringDecoder.decode("")
							+ mxServer + StringDecoder.decode(""));
					continue;
				}

				// With no server, the send is logged for retry under the recipient's domain, and
				// the exception level, 1 or 2, depends on a system property.
				mxServer = ContentTypeParser.getDomain(addr.getAddress());
				SmtpClient retryJobHandler = new SmtpClient();
				retryJobHandler.logSend(mxServer, md, addr.getAddress(), finalSender,
						StringDecoder.decode("") + mxServer);

				if (System.getProperty(StringDecoder.decode(""), "").equals(StringDecoder.decode(""))) {
					throw new MailException(1, 1003, StringDecoder.decode("") + mxServer);
				} else {
					throw new MailException(2, 1003, StringDecoder.decode("") + mxServer);
				}
			}
			return true;
		} catch (MessagingException e) {
			// Parsing failures become MailException level 2, code 1001.
			throw new MailException(2, 1001, e.getMessage(), e);
		}
	}

	/**
	 * Returns the first value of the given header of the message at the given
	 * index, or an empty string if it is not available.
	 * 
	 * @param index
	 * @param header
	 * @return
	 */
	public String getHeader2(int index, String header) {
		// An out-of-range index is logged and gives ''.
		if (index >= messages.size()) {
			LoggingFW.log(30000, this, StringDecoder.decode(""));
			return "";
		}
		Message msg;
		try {
			msg = getMessage(index, false);
			String[] value = msg.getHeader(header);
			if (value == null || value.length == 0) {
				return "";
			}
			// Only the first value of a repeated header is returned.
			return value[0];
		} catch (MessagingException me) {
			return "";
		}
	}

	/**
	 * Constructs and returns an instance of javax.mail.MimeMessage with the given
	 * content
	 * 
	 * @param content
	 * @return the parsed message or null if it could not be parsed
	 */
	public MimeMessage parseMessage(String content) {
		// getBytes uses the platform charset, so non-ASCII text depends on that default.
		ByteArrayInputStream bais = new ByteArrayInputStream(content.getBytes());
		MimeMessage message = null;
		try {
			// Parsing uses this instance's session; a failure is logged and gives null.
			message = new MimeMessage(session, bais);
		} catch (MessagingException e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
		}
		return message;
	}

	/**
	 * Returns a list of folders from the current mail session.
	 * 
	 * @return Returns the folders.
	 */
	public List<String> getFolderNames() {
		// Names starting with a fixed prefix, compared without regard to case, come first; each
		// group is sorted alphabetically.
		List inbox = new ArrayList(10);
		List others = new ArrayList(10);
		String temp;
		for (Enumeration e = folders.keys(); e.hasMoreElements();) {
			temp = (String) e.nextElement();
			if (temp.toLowerCase().startsWith(StringDecoder.decode(""))) {
				inbox.add(temp);
			} else {
				others.add(temp);
			}
		}
		Collections.sort(others);
		Collections.sort(inbox);
		inbox.addAll(others);

		return inbox;
	}
	
	/**
	 * Collects the parts of the given part into the collector.
	 *
	 * @param aPart
	 *            A mime part
	 */
	public static void collectParts( Part aPart, Vector<MailPart> aCollector,
			boolean checkFileNameForInline, String uniqueStartMarker,
			String uniqueEndMarker) throws ErrorCodeException {
		// The arguments fill the six-argument collectParts by position, so checkFileNameForInline
		// acts as the alternative flag, and fetchContent is true.
		collectParts( aPart, aCollector, checkFileNameForInline, uniqueStartMarker,
				uniqueEndMarker, true );
	}
	public String getSubject2(int index) throws ErrorCodeException {
		// An out-of-range index is logged; a missing or unreadable subject also gives ''.
		if (index >= messages.size()) {
			LoggingFW.log(30000, this, StringDecoder.decode(""));
			return "";
		}
		String subject;
		Message msgInfo;

		try {
			msgInfo = getMessage(index, false);
			subject = msgInfo.getSubject();
		} catch (MessagingException e) {
			LoggingFW.log(10000, this, StringDecoder.decode("") + index
					+ StringDecoder.decode("") + e.getMessage());
			subject = "";
		}

		// never return a null subject
		if (subject == null) {
			subject = "";
		}
		return subject;
	}
	
	/**
	 * Returns the sent date for the given message
	 *
	 * @param index
	 * @return date or null if not available
	 */
	public Date getSentDate2(int index) throws ErrorCodeException {
		// The sent date is read twice; a missing date or a read failure gives the same fallback as
		// getReceivedDate2.
		if (index >= messages.size()) {
			LoggingFW.log(30000, this, StringDecoder.decode(""));
			return null;
		}
		try {
			if (getMessage(index, false).getSentDate() == null) {
				return new GregorianCalendar(1970, 1, 1).getTime();
			}
			return getMessage(index, false).getSentDate();
		} catch (MessagingException e) {
			return new GregorianCalendar(1970, 1, 1).getTime();
		} catch (Exception e) {
			throw new ErrorCodeException(e.getMessage());
		}
	}
	
	/**
	 * Joins the From addresses with delim; a messaging failure gives ''.
	 */
	public String getFromAddresses(MimeMessage message, String delim) {
		javax.mail.Address[] addresses = null;
		StringBuffer buff = new StringBuffer(256 * 2);
		try {
			addresses = message.getFrom();
			for (int i = 0; i < addresses.length; i++) {
				if (i == 0) {
					buff.append(addresses[i].toString());
				} else {
					buff.append(delim).append(addresses[i].toString());
				}
			}
			return buff.toString();
		} catch (javax.mail.MessagingException me) {
			return "";
		}
	}
	
	public static String cleanText(String text) {
		// Null or empty text is returned as it is.
		if (text == null || text.length() == 0) {
			return text;
		}

		// Calls removeHeaderLines with a fixed header name, so only the header block, without the
		// body, comes back.
		return removeHeaderLines("", text);
	}

	public void setDebugEnabled(boolean enabled) {
		// Controls addMessageIdHeader, that is, whether built messages get a generated id header.
		this.addMessageIdHeader = enabled;
	}

	/** The charset parameter of a Content-Type header value ("" when it has none or cannot be parsed). */
	public static String extractCharset(String contentType) {
		// For 'text/plain; charset=UTF-8' this returns 'UTF-8'; a missing parameter or a parse
		// failure gives ''.
		try {
			String charset = new ContentType(contentType).getParameter("charset");
			return charset == null ? "" : charset;
		} catch (ParseException e) {
			return "";
		}
	}

	/**
	 * Opens the account on one server and returns the message whose UIDL is given from the folder; the message
	 * is read before the folder is closed.
	 */
	private static MimeMessage fetchMessage(String username, String password, String sorter, String filterKey, String filterValue,
			String uidl, String folderName, boolean isSecure, boolean autoDetectServer, boolean autoDetectFolder, String server)
			throws ErrorCodeException {
		// Opens a short-lived connection through the four-argument constructor, with isSecure
		// passed as its last flag.
		ContentTypeParser account = new ContentTypeParser(server, username, password, isSecure);
		try {
			// connect returns true or throws; a false result would be reported with
			// lastErrorMessage or the server name.
			if (!account.connect(folderName)) {
				throw new ErrorCodeException(account.lastErrorMessage == null ? server : account.lastErrorMessage);
			}
			// A null uidl picks the first loaded message; otherwise the label, a POP3 UID when one
			// was set, has to match.
			for (int i = 0; i < account.messages.size(); i++) {
				if (uidl == null || uidl.equals(account.messages.get(i).getLabel())) {
					// A detached copy is returned so the message stays readable after the
					// connection closes in finally.
					return new MimeMessage((MimeMessage) account.messages.get(i).getMessage());
				}
			}
			throw new ErrorCodeException(uidl + " @ " + server);
		} catch (MessagingException e) {
			throw new ErrorCodeException(e.getMessage(), e);
		} finally {
			account.closeConnection();
		}
	}

	// Rethrows any throwable without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
		// The cast to T is erased at run time, so a checked exception leaves unchanged; callers
		// write throw rethrow$(...), and the method itself never returns.
		throw (T) thrown;
	}

	/**
	 * Returns null for null; otherwise the five HTML-special characters are replaced, so 'a<b &
	 * "c"' becomes 'a&lt;b &amp; &quot;c&quot;'.
	 */
	private static String encodeHtmlText(String value) {
		if (value == null) {
			return null;
		}
		StringBuffer out = new StringBuffer(value.length() + 16);
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			switch (c) {
			case '&':
				out.append("&amp;");
				break;
			case '<':
				out.append("&lt;");
				break;
			case '>':
				out.append("&gt;");
				break;
			case '"':
				out.append("&quot;");
				break;
			case '\'':
				out.append("&#39;");
				break;
			default:
				out.append(c);
			}
		}
		return out.toString();
	}
	
}
