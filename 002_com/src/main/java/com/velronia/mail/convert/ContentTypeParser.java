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

/**
 * {@link ContentTypeParser} reads messages from a POP3/IMAP account and
 * sends messages over SMTP.
 */
@SuppressWarnings("unchecked")
public class ContentTypeParser implements ConnectionValidator, MailHeaders {
	public static final int FLAG_NONE = 0;
	public static final int FLAG_BIT0 = 1;
	public static final int FLAG_BIT1 = 2;
	public static final int FLAG_BIT2 = 4;
	public static final int FLAG_BIT3 = 8;
	public static final int FLAG_BIT4 = 16;
	public static final int FLAG_BIT5 = 32;
	public static final String NO_VALUE = "";

	protected String host;
	protected int port;
	protected String username;
	protected String password;
	protected boolean enabled;
	protected boolean addMessageIdHeader;
	protected boolean keepMessageBody;
	protected String lastMessageBody;
	protected MimeMessage currentMessage;	
	protected boolean useStartTls;
	protected boolean useSsl;
	protected boolean useSmtpSsl;
	protected String defaultFolderName;
	protected int incomingPort;
	protected Hashtable <String, Folder> folders;
	protected Hashtable <Integer, MimeMessage> messageCache;
	
	protected Session session;
	protected Store store;
	protected Folder folder;
	protected List <ParsedMessage> messages;
		
	protected String  fromAddress;
	protected String accountName;
	protected String displayName;
	protected String contentType;
	protected String storeUrl = null;
	protected String lastErrorMessage;
	protected MessageCallback callback;
	protected boolean debug;  

	private static final String EMPTY = "";
		
	public static MimeMessage parseMessage (InputStream inputStream) throws MessagingException {
		Properties props = new Properties ();
		props.putAll (System.getProperties ());
		props.put (StringDecoder.decode(""), "");
		props.put (StringDecoder.decode(""), StringDecoder.decode(""));

		Session session = Session.getInstance (props);
		MimeMessage imm = new MimeMessage (session, inputStream);
		return imm;
	}

	public ContentTypeParser (String protocol, String host, String account, String password, String smtpHost,
							  String contentType, String accountName, String displayName, String fromAddress, boolean debug) {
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
		try {
			password =  URLEncoder.encode(password, "");
			account  =  URLEncoder.encode (account, "");
		}catch (UnsupportedEncodingException ex) { ; } // IGNORE
		
		if (protocol.equals(StringDecoder.decode("")) || protocol.equals(StringDecoder.decode(""))) {
			useSsl = true;
		}
		if (protocol.toLowerCase().startsWith(StringDecoder.decode("")))
			incomingPort = useSsl ? 995 : 110;
		else
			incomingPort = useSsl ? 993 : 143;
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
		storeUrl = protocol + StringDecoder.decode("")+account+StringDecoder.decode("")+password+StringDecoder.decode("")+host;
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
    	MimeMessage mm = (MimeMessage) fetchMessage (msgId, true);
    	StringBuffer sb = new StringBuffer (4 * 1024);

		if (isPlainText) {
			extractBody (mm, sb);
	    	String body = formatBody (sb, true);
	    	body = (StringDecoder.decode("") + body + StringDecoder.decode(""));
	    	return body;
		}

    	String unwrappedText;
    	if (readBody (mm, sb))
			unwrappedText = FileUtils.wrapText (sb.toString (), 100, "\r\n");
		else {
			try {
				unwrappedText = FileUtils.unfold (sb.toString ());
			}catch (Exception ex) {
				LoggingFW.log (40000, this, StringDecoder.decode("")+ex.getMessage(), ex);
				unwrappedText = StringDecoder.decode("");
			}
		}
		if (unwrappedText != null && unwrappedText.length () > 0) {
			// Prefix every line of the body
			LineNumberReader lin = new LineNumberReader (new StringReader (unwrappedText));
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
    MimeMessage mimeMessage =
        fetchFromAnyHost (protocol, host, username, password, folderName, contentType, accountName, displayName, 
          useStartTls, editDraft, true, callback);
    return mimeMessage;
  }
  
	public static boolean extractBodies (Message message, StringBuffer plainText, StringBuffer htmlText) {
		if (message == null)
			return false;
		
		boolean foundHtml = true;
		String findAttachmentText = null;
		
		try {
			Vector <MailPart> parts = new Vector <MailPart> (20, 20);
			collectMessageParts (message, parts, false);
			MailPart mPart;
			String text;
			for (int i=0;i<parts.size();i++) {
				mPart = parts.elementAt(i);
				text = mPart.getText ();
				if (mPart.getKind () == 0 && (mPart.getRawContentType ().toLowerCase ().indexOf ("") >= 0)) {
					foundHtml = false;
					htmlText.append (text);
					continue;
				}
				if (mPart.getKind () == 0 && (mPart.getRawContentType ().toLowerCase ().indexOf ("") >= 0)) {
					foundHtml = true;
					plainText.append (text);
					continue;
				}
				if (mPart.getRawContentType ().toLowerCase ().indexOf ("") >= 0)
					findAttachmentText = text;
				
				LoggingFW.log (10000, "", StringDecoder.decode("")+mPart.getRawContentType ());
			}
			
		} catch (ErrorCodeException ex) {
			LoggingFW.log (30000, "", ex.getMessage (), ex);
			plainText.append (ex.getMessage ());
		}
		
		if (findAttachmentText != null && (plainText.length () == 0) && (htmlText.length () == 0)) {
			foundHtml = false;
			htmlText.append (findAttachmentText);
		}

		return foundHtml;
	}
	
	public boolean sendMessage (Message message, Address[] addresses) throws ErrorCodeException {
        try
        {
          /** Keep a copy of the message text when enabled **/
          if(this.keepMessageBody) 
          {
            try 
            {
              lastMessageBody = messageToString ((MimeMessage) message);
              
            }
            catch (Exception ex) 
            {
              LoggingFW.log (40000, this, StringDecoder.decode("") + ex.getMessage ());
            }
          }
          
          Transport tr = session.getTransport (useSmtpSsl ? StringDecoder.decode("") : StringDecoder.decode(""));
          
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
          message.saveChanges();
          currentMessage = (MimeMessage) message;
          if (addresses == null)
          {
              LoggingFW.log (30000, this, StringDecoder.decode("")+message.toString());
          }
          else 
          {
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
		Properties props = new Properties ();
		String prefix = useSmtpSsl ? StringDecoder.decode("") : StringDecoder.decode("");
			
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
	    props.put (StringDecoder.decode("")+imap+StringDecoder.decode(""), incomingPort+EMPTY);
	    props.put (StringDecoder.decode("")+pop+StringDecoder.decode(""), incomingPort+EMPTY);
	    props.put (StringDecoder.decode(""), StringDecoder.decode(""));
	    props.put (StringDecoder.decode(""), StringDecoder.decode(""));
	    if (System.getProperty (StringDecoder.decode("")) != null && System.getProperty (StringDecoder.decode("")).trim ().length () > 0) {
	    		props.put (StringDecoder.decode(""), System.getProperty (StringDecoder.decode("")));
	    }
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
		if ((prop = System.getProperty (StringDecoder.decode(""))) != null && prop.length () > 0)
			props.put (StringDecoder.decode("")+prefix+StringDecoder.decode(""), prop);
			
		if (this.debug)
			props.put(StringDecoder.decode("")+prefix+StringDecoder.decode(""), StringDecoder.decode(""));
		
        if ((prop = System.getProperty (StringDecoder.decode(""))) != null && !prop.isEmpty ())
            props.put (StringDecoder.decode("")+prefix+StringDecoder.decode(""), prop);
        
        initSession (props);
	}

	public String joinRecipients (MimeMessage mimeMessage, String separator) {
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
	    MimeMultipart mp = new MimeMultipart ();
	    try {
	        Object content = mMsg.getContent ();
	        if (content != null) {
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
		            if (doMultipart) {
			            mp.setSubType (StringDecoder.decode(""));
		            }
		            mp.addBodyPart (textPart);
		            mMsg.setContent (mp);
		        } else if (content instanceof MimeMultipart) {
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
		this.useStartTls = flag;	
	}
	
	/**
	 * @return Full name of the current folder
	 */
	public String getFolderName () {
		return folder.getFullName ();
	}
	
}
