package com.velronia.mail.convert;

import com.velronia.crypto.ErrorCodeException;
import com.velronia.util.FileUtils;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.util.Tokenizer;
import com.velronia.text.regex.RegexUtils;
import com.velronia.xml.KeyTable;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;
import java.util.Vector;
import javax.mail.Address;
import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Header;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.MethodNotSupportedException;
import javax.mail.NoSuchProviderException;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.URLName;
import javax.mail.internet.ContentDisposition;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.InternetHeaders;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.ParseException;
import unnamed.StringDecoder;

/**
 * A wrapper for JavaMail API. Provides convenience methods to build, read and
 * delete messages.
 */

public class ContentTypeParser implements ConnectionValidator, MailHeaders {

	public static final int BUFFER_SIZE								=	16;


	protected String host											=	null;
	protected int port												=	25;
	protected String username										=	null;
	protected String password										=	null;
	protected boolean enabled										=	true;
	protected boolean addMessageIdHeader							=	true;

	protected Folder folder;
	protected Store store;

	protected List<MessageInfo> messages;
	protected String fromAddress;
	protected String lastError;
	protected String accountName;
	protected String displayName;


	protected boolean debug;
	protected Session session;

	protected boolean connected3 = false;
	protected String contentType;
	protected String lastMessageBody = null;
	protected String lastError2 = null;

	protected MimeMessage currentMessage = null;

	protected boolean useStartTls = false;
	protected boolean connected2 = false;
	protected boolean connected = false;
	
	protected String defaultFolderName = null;

	protected MailConfig callback;

	protected Hashtable<Integer, MimeMessage> messageCache;

	protected int port2 = 110;
	
	protected Hashtable<String, Folder> folders 					=	new Hashtable<String, Folder>();

	


	/**
	 * Creates a wrapper from a connection string and account settings, then sets up the session.
	 */
	public	ContentTypeParser( String lastError, String login, String password, String address, String replyToAddress, String contentType, boolean debugging ) {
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
        String fileName = null;

        try {
            fileName = part.getFileName();
            if (fileName == null) {
                // Try scanning through the headers
                try {
                    Enumeration<Header> headers = (Enumeration<Header>) part.getAllHeaders();
                    while (headers.hasMoreElements()) {
                        Header header = headers.nextElement();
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
		MimeMessage msg = createMessage( from, to, cc, subject, textBody );
		if ( msg == null )
			return null;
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
		return fetchMessages( folderName, false );
	}

	/**
	 * Explicitly delete all messages with delete-mark in the current folder.
	 *
	 * @return the number of messages removed, 0 on error
	 */
	public int expunge() {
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
				if ( part.getKind() == MailPart.KIND_DEFAULT && part.getContentType().toLowerCase().indexOf("text/html") >= 0 ) {
					// If this is the message, copy it to reset the existing content and return it immediately
					body.setLength(0);
					body.append( part.getText() );
					return false;
				}
				if ( part.getContentType().toLowerCase().indexOf("text/html") >= 0 ) {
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
		Message msg = getMessage2( msgID, false );
		try {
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
			if (this.debug) {
				this.session = Session.getInstance(props,
						new CredentialsAuthenticator(this.username, this.password));
			} else {
				this.session = Session.getInstance(props, null);
			}

			if (this.lastError2.length() > 0) {
				LoggingFW.log(10000, this, StringDecoder.decode("") + this.lastError2);
				URLName connection = new URLName(this.lastError2);
				this.store = this.session.getStore(connection);
			}
		} catch (NoSuchProviderException e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
		}

		if (LoggingFW.isDebugEnabled("JavaMailWrapper")) {
			if (this.session != null) {
				this.session.setDebug(true);
			}
		}
	}
	
	public void setVerbose( boolean verbose ) {
		this.connected3 = verbose;
	}
	
	public int collectParts(int messageIndex, Vector<MailPart> parts) throws ErrorCodeException {
		Message msg = getMessage2(messageIndex, true );
		return parseMessageParts( msg, parts );
	}
	
	public String getMessageId() {
		if ( lastMessageBody == null )
			return "";
		return lastMessageBody;
	}
	
	public	void setReadOnly2( boolean isReadOnly ) {
		this.connected2 = isReadOnly;
	}
	
	public	String getMessageAsString( int messageNumber ) {
		try {
			MimeMessage mm	=	(MimeMessage) getMessage2( messageNumber, true );
			return ContentTypeParser.messageToString( mm );
		} catch ( ClassCastException cce ) {
			LoggingFW.log( 40000, this, StringDecoder.decode( "" ), cce);
		}
		return "";
	}
	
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
		this.callback		=	callback;

		Properties props	=	this.callback.buildMailProperties();
		this.lastError2		=	this.callback.buildConnectionString();

		if ( this.callback.isEnabled()) {
			messageCache = new Hashtable<Integer, MimeMessage>();
		}

		this.host			=	callback.getMailServer();
		this.port			=	callback.getPort();
		
		this.debug			=	callback.isAuthRequired();
		this.username		=	callback.getDisplayName();
		this.password		=	callback.getUserName();

		this.useStartTls	=	callback.getSecurityMode() == 1;
		this.connected		=	callback.getSecurityMode() == 2;
		
		setLabel( this.callback.getHostName());
		setSenderAddress(callback.getProxyHost());
		initSession(props);
		

	}

	public static List<MailPart>	extractParts( MimeMessage message, boolean enrichHeader, boolean buildContent ) throws ErrorCodeException {
		List<MailPart> attachments		=	new ArrayList<MailPart>( 5 );
		if ( message == null ) 	return attachments;
		
		Vector<MailPart> parts = new Vector<MailPart>(20, 20);
		int numberOfParts = collectMessageParts(message, parts, buildContent );
		LoggingFW.log(10000, "JavaMailWrapper", StringDecoder.decode("") + numberOfParts);

		for (int i = 0; i < parts.size(); i++) {
			MailPart part = parts.elementAt(i);
			LoggingFW.log(10000, "JavaMailWrapper", StringDecoder.decode("") + part.getContentType());
			if ( part.getFileName() != null && part.getFileName().length() > 0 ) {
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

						if ( buildContent ) {
							part.setLength( -1 );
							byte[] bytes = part.getBytes();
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
		MimeMessage msg = createMessage(envelload.getFrom(), envelload.getTo(), envelload.getCc(), envelload.getSubject(),
				envelload.getBody(), envelload.isText());
		if ((envelload.getAttachments() != null) && (envelload.getAttachments().size() > 0)) {
			addAttachments2(msg, envelload.getBody(), envelload.getAttachments(), envelload.isText(), false);
		}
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

			if ( servers == null || servers.trim().length() == 0 ) {
				if ( verifyRecipient ) {
					throw new ErrorCodeException(StringDecoder.decode( "" ) + getDomain( from ) + StringDecoder.decode( "" ) + StringDecoder.decode( "" ) );
				}
			}

			ContentTypeParser gw		=	new ContentTypeParser(	servers, "", "", false);
			gw.setLabel( label );
			gw.setSenderAddress( senderAddress );
			gw.addMessageIdHeader = addMessageId;
			try {
				MimeMessage mimeMessage		=	gw.buildMessage( from, to, cc, subject, textBody, isText, attachments);
				if ( sender != null && isValidEmailAddress( sender ))
					mimeMessage.setSender( new InternetAddress( sender ));
				if ( verifyRecipient ) gw.checkRecipients( (Message) mimeMessage );
				return mimeMessage;
			} catch ( MessagingException me ) {
				throw new ErrorCodeException( me.getMessage(), me );
			}

	}



	public String getPartContent(int index) {
		if (index < 0 || index >= this.messages.size()) {
			return null;
		}
		Object o = this.messages.get(index).getLabel();
		return (String) o;
	}

        public String[] getReplyHeaders(int messageNumber, boolean replyAll) throws ErrorCodeException
        {
                String[] headers = new String[3];
                Message m2;
                try
                {
                        m2 = getMessage2(messageNumber, true).reply(replyAll);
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
                        Object o = getMessage2(messageNumber, true).getContent();
                        String s;
                        if ((o instanceof String))
                        {
                                s = (String) o;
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
		StringBuffer body = new StringBuffer(1024);
		Vector<MailPart> parts;
		parts = new Vector<MailPart>(20, 20);
		try {
			Message message = getMessage2( messageNumber, true );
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
			String result =	 RegexUtils.extractGroup( text, StringDecoder.decode("") , 1, 2);
			if ( result == null || result.length() <= 0 ) {
				return "";
			}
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
		return this.lastError;
	}
	
	public static MimeMessage parseMessageFile( File file ) throws IOException, MessagingException {
		if ( !file.exists()) throw new FileNotFoundException();
		InputStream is = new FileInputStream( file );
		MimeMessage mimeMessage = ContentTypeParser.parseMessage( is );
		is.close();
		return mimeMessage;
	}
	
	public static void printMessageText( String[] args ) {
		try {
			byte[]  bytes					=	FileUtils.readFile( StringDecoder.decode("") );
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
		String[] results = { "" };
		if (messageNumber >= this.messages.size()) {
			LoggingFW.log(30000, this, StringDecoder.decode(""));
			return results;
		}
		try {
			Address[] addrs = getMessage2( messageNumber, false).getRecipients(recipientType);
			if (addrs == null) {
				return results;
			}
			results = new String[addrs.length];
			for (int j = 0; j < addrs.length; j++) {
				results[j] = addrs[j].toString();
			}
		} catch ( MessagingException e) {
			try {
				String[] header = getMessage2( messageNumber, false).getHeader("");
				if (header != null) {
					return header;
				}
			} catch (MessagingException ee) {
				return new String[] { "" };
			}

		}
		return results;
	}
}
