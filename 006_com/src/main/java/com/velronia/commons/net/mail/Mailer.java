/*
 * Wraps JavaMail to build outgoing MIME messages, read IMAP or POP3 mailboxes and hand raw
 * messages to SMTP clients for delivery. Most constructors end in setupSessionProperties or
 * initSession, which create the shared Session and, when connectionKey is non-empty, the Store.
 * connect then opens the store and, through fetchMessages, openFolder and loadMessages, fills the
 * entries list with the current folder's messages. Most index-based getters read entries through
 * getMessage2, which may return copies held in messageCache by position, so reloading entries goes
 * together with clearing that cache. collectMessage and the recursive collectParts flatten message
 * trees into MailMessage nodes whose ids come from appendIndex, while static helpers such as
 * deliverMessage and sendMessage route raw MailMessage2 payloads per recipient through DNS
 * lookups, routing tables or relay clients.
 */
package com.velronia.commons.net.mail;

import com.sun.mail.imap.IMAPFolder;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.Base64Codec;
import com.velronia.commons.util.FileUtils;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.TextLookup;
import com.velronia.commons.util.net.DnsResolver;
import com.velronia.commons.util.regex.RegexMatch;
import com.velronia.commons.util.regex.RegexMatcher;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;
import java.util.Vector;
import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.mail.FetchProfile;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.NoSuchProviderException;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.URLName;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;
import unnamed.DynForm;
import com.velronia.commons.util.ContentTypeFileNameMap;
import com.velronia.commons.util.Tokenizer;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.LineNumberReader;
import java.io.OutputStream;
import java.io.StringReader;
import java.util.Enumeration;
import javax.mail.Address;
import unnamed.StringDecoder;
import com.sun.mail.pop3.POP3Folder;
import com.velronia.commons.exception.InvalidInputException;
import java.io.FileNotFoundException;
import javax.mail.AuthenticationFailedException;
import javax.mail.Flags;
import javax.mail.MethodNotSupportedException;
import javax.mail.Transport;
import javax.mail.internet.InternetHeaders;
import javax.mail.internet.MailDateFormat;
import java.nio.charset.Charset;
import java.util.Iterator;
import java.util.StringTokenizer;
import javax.mail.BodyPart;
import java.io.FileInputStream;
import java.net.URLEncoder;
import javax.mail.UIDFolder;
import com.velronia.commons.util.net.smtp.RelaySmtpClient;
import com.velronia.commons.util.net.smtp.SmtpClient;
import com.velronia.commons.util.net.smtp.SmtpReplyCode;
import com.velronia.commons.util.DirectoryCleaner;
import com.velronia.commons.util.TempFileManager;
import com.velronia.commons.util.net.HostResolver;
import com.velronia.commons.util.net.ServerEntry;
import java.util.Collections;
import javax.mail.Header;
import javax.mail.internet.ContentDisposition;
import javax.mail.internet.ParseException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.GregorianCalendar;
/**
 * Wrapper class on the JavaMail API for building, fetching and forwarding
 * mail messages.
 */
@SuppressWarnings("unchecked")
public class Mailer implements MailService, MailListener, StrictHeaderFilter, MailHeaderNames, MailSender, MailReceiver {

	/*************************************************************************************
	 ** Constants
	 *************************************************************************************/
	private static final String LOG_TAG = "JavaMailWrapper";

	/**
	 * Protocol names
	 */
	public static final String PROTOCOL_IMAP = "imap";
	public static final String PROTOCOL_IMAPS = "imaps";
	public static final String PROTOCOL_POP3 = "pop3";
	public static final int PROTOCOL_NONE = 0;

	/**
	 * checkAccountType returns the literal values 1 and 2, which equal these two constants; it
	 * also returns 3, which has no constant here.
	 */
	public static final int STATUS_VALID = 1;
	public static final int STATUS_INVALID = 2;

	public static final int PAGE_SIZE = 4;

	public static final int FETCH_LIMIT = 8;

	public static final int FLAG_HEADER = 16;

	public static final int BUFFER_FLAG = 32;

	/**
	 * getFlags3 tests its flags argument with the masks 0x1 and 0x2, the same values as FLAG_BODY
	 * and FLAG_ATTACH, to decide whether to verify the account and the domain.
	 */
	public static final byte FLAG_BODY = 1;

	public static final byte FLAG_ATTACH = 2;

	/**
	 * The same literal name is used for the placeholder node that collectMessage adds when a body
	 * part cannot be processed, and as the starting value in getAttachmentFileName.
	 */
	public static final String TRICKY_FILE_NAME = "TRICKY_FILE_NAME.BAD";

	/**
	 * EMPTY_TEXT is what extractAddress returns on null input, on no match and on any exception;
	 * EMPTY_STRING turns the int index into a String in appendIndex.
	 */
	public static final String DEFAULT_TEXT = "";

	public static final String EMPTY_TEXT = "";

	public static final String EMPTY_STRING = "";

	/**
	 * Set by the ten-argument constructor for the secure IMAP protocol and by setFlag2;
	 * setupSessionProperties reads it to choose key prefixes and the ten-argument constructor to
	 * pick 993 or 995 as the store port, so changing it after construction only changes what
	 * isSecure reports.
	 */
	protected boolean secure = false;

	/**
	 * Read by setupSessionProperties while building properties and again by sendMessage at every
	 * send to pick the transport name; the settings constructor sets it when the encryption value
	 * is 2.
	 */
	protected boolean saveOnly = false;

	/**
	 * Copied from MailConnectionSettings in the settings constructor; session debugging itself is
	 * switched on by initSession from the logging framework, not from this field.
	 */
	protected boolean debug;

	/**
	 * Javamail Session object
	 */
	protected Session session;

	/**
	 * Address used in the From header of generated messages
	 */
	protected String charset;

	/**
	 * Personal name used in the From header of generated messages
	 */
	protected String domain;

	/**
	 * Stored from the extra argument by the ten-argument constructor and set to an empty string by
	 * the six-argument constructor.
	 */
	protected String bodyText;

	/**
	 * Used by saveToMailbox to form the delivery host, passed to the transport logger in
	 * sendMessage and returned by getDefaultFolderName.
	 */
	protected String hostName;
   /**
    * Defaults to 25; the six-argument constructor reads it from the text after the separator in
    * its connection key, and saveToMailbox appends it to the host only when it is positive and not
    * 25.
    */
   protected int smtpPort=25;
   /**
    * Store port. The ten-argument constructor derives 110, 995, 143 or 993 from the protocol and
    * the secure flag, then replaces it with a numeric suffix of the host when one is present.
    */
   protected int port=110;

	/**
	 * Account name
	 */
	protected String userName;
	/**
	 * In the ten-argument constructor this holds the URL-encoded form of the password, because the
	 * same value is spliced into connectionKey; initSession hands it to SimpleAuthenticator.
	 */
	protected String password;

	/**
	 * Written into the session properties by setupSessionProperties; the six-argument constructor
	 * sets it to the host part of its connection key and the ten-argument one to the account name.
	 */
	protected String folderName;

	/**
	 * buildMessage with useSignature appends it to a decoded prefix to form the content type
	 * passed to setContent; setMailbox and the seven-argument constructor set it.
	 */
	protected String contentFooter;

	protected String defaultPath;

	/**
	 * When true, sendMessage first keeps a string copy of the outgoing message in messageString;
	 * setFetchContent sets it.
	 */
	protected boolean connected;
   /**
    * When true, loadFolders replaces a folder's own separator in the map key whenever that
    * separator is not '/'; setFetchBodyOnly sets it.
    */
   protected boolean enabled=true;

	/**
	 * Store URL. initSession creates a store only when it is non-empty, copyMessages requires it
	 * to start with "imap", and createBaseMessage parses it with URLName for logging. The
	 * six-argument constructor leaves it empty, so instances built that way have no store and can
	 * only send.
	 */
	protected String connectionKey;
	/**
	 * Makes initSession pass a SimpleAuthenticator with userName and password, and makes
	 * setupSessionProperties add one more session property.
	 */
	protected boolean authenticate;
   /**
    * Filled by the recursive loadFolders(Folder) with every folder below the default one, keyed by
    * full name; getFolder, getUnreadCount, getMessageCount2 and getFolderNames read only from this
    * map.
    */
   protected Hashtable<String, Folder> folders=new Hashtable<String, Folder>();

	/**
	 * Local copy of the folder which is currently selected.
	 */
	protected Folder folder;

	/**
	 * Local copy of the Store object
	 */
	protected Store store;

	/**
	 * A protocol type of 'P' selects the POP3 paths in isPop3, openFolder and fetchMessageHeaders;
	 * any other value takes the IMAP paths.
	 */
	protected MailConnectionSettings settings = new MailConnectionSettings();

	/**
	 * When true, outgoing messages get an X-BYPSHEADER header.
	 */
	protected boolean addBypassHeader;

	/**
	 * Local cache of MimeMessage objects to minimize round trips to the server.
	 */
	protected Hashtable<Integer, MimeMessage> messageCache;

	/**
	 * List of MailMessageHolder objects.
	 */
	protected List<MailMessageHolder> entries;

	/**
	 * Set to "No default folder" by loadFolders and an empty string by the six-argument
	 * constructor; errors from openFolder, getMessageCount and copyMessages go to lastError2
	 * instead.
	 */
	protected String lastError;

	/**
	 * sendMessage stores the message here after saveChanges and before sending, so getLastMessage
	 * returns it even when sending then fails.
	 */
	protected MimeMessage currentMessage;

	/**
	 * Initializes the mail session and, if a connection key is set, the store.
	 */
	private void initSession(Properties prop) {
		// Session.getInstance builds a new session each time; without authenticate no
		// authenticator is attached and credentials must come from the properties or from connect
		// arguments. A missing store provider is only logged and leaves store unchanged.
		try {
			if (authenticate)
				session = Session.getInstance(prop, new SimpleAuthenticator(
						userName, password));
			else
				session = Session.getInstance(prop, null);

			// connectionKey must not be null here; an empty key skips store creation, which the
			// six-argument constructor relies on for send-only instances.
			if (connectionKey.length() > 0) {

				LoggingFW.log(10000, this,
						DynForm.decode("") + connectionKey);
				URLName urlName = new URLName(connectionKey);
				store = session.getStore(urlName);
			}

		} catch (NoSuchProviderException nspe) {
			LoggingFW.log(40000, this, nspe.getMessage(), nspe);
		}

		// Debug output follows the logging framework's level for LOG_TAG rather than the debug
		// field.
		if (LoggingFW.isDebugEnabled(LOG_TAG) && session != null) {
			session.setDebug(true);
		}
	}

	/**
	 * Returns message body in a byte array
	 */
	public byte[] getMessageBytes(int messageNumber) {

		// Takes the cached copy when the cache is on, so repeated calls for the same position do
		// not fetch the message again.
		MimeMessage message = (MimeMessage) getMessage2(messageNumber, true);
		ByteArrayOutputStream baos = new ByteArrayOutputStream(4096);

		try {

			// POP3 folders skip the prefetch; for other folders a failed fetch is logged and the
			// message is still written out.
			if (!isPop3()) {

				try {

					FetchProfile profile = new FetchProfiles()
							.createMessageProfile();
					if (profile != null) {
						MimeMessage msgs[] = { message };
						folder.fetch(msgs, profile);
					}

				} catch (Throwable t) {
					LoggingFW.log(40000, this, DynForm.decode("")
							+ t.getMessage());
				}
			}

			// writeTo emits headers and body in wire form; any write failure is logged and the
			// method returns null, so callers must check for null.
			message.writeTo(baos);
			return baos.toByteArray();

		} catch (MessagingException me) {
			LoggingFW.log(30000, LOG_TAG, me.getMessage());
		} catch (IOException e) {
			LoggingFW.log(30000, LOG_TAG, e.getMessage());
		}

		return null;
	}

	/**
	 * Extracts the email address from the given string. When resolveLocation
	 * is set the extracted address is passed through TextLookup.
	 * 
	 * @param rawEmail
	 * @param resolveLocation
	 * @return
	 */
	public static String extractAddress(String rawEmail, boolean resolveLocation) {

		// Null input yields an empty string instead of an exception, as do no match and any
		// failure in the regex helper.
		if (rawEmail == null) {
			return EMPTY_TEXT;
		}
		
		String rawAddress;
		try {
			// The arguments 1 and 2 are passed through to RegexMatcher.extract together with a
			// decoded pattern.
			rawAddress = RegexMatcher.extract(rawEmail, DynForm.decode(""), 1, 2);
			if (rawAddress != null && rawAddress.length() > 0) {
				if(resolveLocation) {
					// With resolveLocation the extracted text is replaced by whatever
					// TextLookup.lookupCode maps it to.
					return TextLookup.lookupCode(rawAddress);
				} else {
					return rawAddress;
				}
			} else {
				return EMPTY_TEXT;
			}

		} catch (Exception ex) {
			return EMPTY_TEXT;
		}

	}


	/**
	 * Returns a MimeMessage object of an email message. You can then use
	 * Transport object to send this message or store it in the mail box. When
	 * verifyAddress is set, the message is checked for its recipient.
	 * 
	 * @param rawMessage
	 * @param rawSubject
	 * @param toAddress
	 * @param ccAddress
	 * @param bccAddress
	 * @param emailAddress
	 * @return
	 */
	public static MimeMessage createMessage(String rawMessage,
			String rawSubject, String toAddress, String ccAddress,
			String bccAddress, String userPassword, String userName,
			boolean formatMessage, boolean verifyAddress,
			boolean addBypassHeader, String userEmail,
			String emailAddress, List<?> attachments) throws VelroniaException {

		// Verification needs a sender account, so a blank userEmail with verifyAddress fails
		// before any message is built; the error text includes the domain taken from toAddress.
		if ((userEmail == null || userEmail.trim().length() == 0)
				&& verifyAddress) {

			throw new VelroniaException(
					DynForm.decode("")
							+ getEmailDomain(toAddress) + DynForm.decode("")
							+ DynForm.decode(""));
		}

		// A throwaway Mailer is built through the four-argument constructor, so userEmail goes to
		// the six-argument constructor's connection key, is split into folderName and smtpPort,
		// and no store is created.
		Mailer wrapper = new Mailer(userEmail, "", "", false);
		wrapper.setPassword(userPassword);
		wrapper.setUserName(userName);
		// Set directly on the field so buildMessage sees it; it only affects messages built after
		// this line.
		wrapper.addBypassHeader = addBypassHeader;

		try {

			MimeMessage msg = wrapper.buildMessage(toAddress, ccAddress,
					bccAddress, rawSubject, rawMessage, formatMessage,
					attachments);

			// The Sender header is set only when emailAddress is non-null and passes isValidEmail;
			// otherwise it is left out without an error.
			if (emailAddress != null && isValidEmail(emailAddress)) {
				msg.setSender(new InternetAddress(emailAddress));
			}

			if (verifyAddress) {
				// Called for its checks; any value it returns is not used, and a
				// MessagingException it raises is wrapped below.
				wrapper.isAddressedTo((Message) msg);
			}

			return msg;

		} catch (MessagingException me) {
			// Every MessagingException from building or addressing becomes a VelroniaException
			// with the same text and cause.
			throw new VelroniaException(me.getMessage(), me);
		}

	}

	/**
	 * Same as the public form, with null for both the Sender address and the attachment list.
	 */
	private static MimeMessage createMessage(String rawMessage,
			String rawSubject, String toAddress, String ccAddress,
			String bccAddress, String userPassword, String userName,
			boolean formatMessage, boolean verifyAddress,
			boolean addBypassHeader, String userEmail)
			throws VelroniaException {
		return createMessage(rawMessage, rawSubject, toAddress, ccAddress,
				bccAddress, userPassword, userName, formatMessage,
				verifyAddress, addBypassHeader, userEmail, null, null);
	}

	
	/**
	 * Embedded inline data in the body is turned into InlineAttachment entries and the body text
	 * is rewritten to refer to them by a random label; if nothing is found, or any match is not
	 * base64, the body is passed to buildMessage unchanged.
	 */
	public MimeMessage createMessageWithAttachments(String toAddress, String ccAddress, String bccAddress,
			String subject, String messageBody, boolean formatMessage, List<Object> attachments, boolean replaceAttachments)
			throws VelroniaException {
		
		/*
		 * Scan the message body for embedded attachments, if any is found then
		 * convert them to individual attachments.
		 */
		List list = new ArrayList();
		// findAll returns how many matches of the decoded pattern it put into list; zero skips the
		// rewrite.
		int scanResult = RegexMatcher.findAll(messageBody,
				DynForm.decode(""), list);

		if (scanResult > 0) {

			StringBuffer buff = new StringBuffer();
			String value;
			// leftdex marks where the next copy of untouched body text starts; scanResult is also
			// reset but not read again.
			int leftdex = scanResult = 0;
			boolean error = false;
			byte[] content;
			int spos;
			int cpos;
			int ppos;

			for (int index = 0; index < list.size(); index++) {

				// Get from source string
				value = ((RegexMatch) list.get(index)).getValue();

				spos = value.indexOf(';');
				cpos = value.indexOf(':');
				ppos = value.indexOf(',');

				// A match is used only if ':' sits beyond index 7, ';' comes after it and ','
				// after that. For src="data:image/png;base64,QUJD" the ':' is at 9, so type is
				// image/png, encoding is base64, and the text between ',' and the final character,
				// which is dropped, is decoded.
				if (cpos > 7 && spos > cpos && ppos > spos) {

					String type = value.substring(cpos + 1, spos);
					String encoding = value.substring(spos + 1, ppos);

					// The first non-base64 match stops the loop and abandons the rewrite, but
					// attachments already added for earlier matches stay in the caller's list.
					if (!encoding.equalsIgnoreCase("base64")) {
						error = true;
						break;
					}

					String base64 = value.substring(ppos + 1, value.length() - 1);
					content = Base64Codec.decode(base64.toCharArray());

					InlineAttachment att = new InlineAttachment();
					// The same random 15-character label serves as Content-ID, as the name
					// appendMessages uses for the file, and as the reference placed in the
					// rewritten body.
					String label = FileUtils.randomString2(15);
					att.setLabel(label);
					att.setContent(content);
					att.setType(type);
					att.setEncoding(label); // this acts as file name
					
					// The list is created on demand, so a null attachment list from the caller
					// becomes a new list only when at least one match is converted.
					if (attachments == null) {
						attachments = new ArrayList<Object>();
					}
					attachments.add(att);

					// Copies the body between the previous match and this one, then writes a
					// decoded prefix plus the label in place of the matched data. Matches that
					// fail the index checks are not copied here, but their text survives because
					// leftdex is not moved past them.
					buff.append(messageBody.substring(leftdex, ((RegexMatch) list.get(index)).getStart()));
					buff.append(DynForm.decode("")).append(label).append("");
					leftdex = ((RegexMatch) list.get(index)).getEnd();

				}
			}

			// Appends the tail after the last converted match before building; when error is set
			// this block is skipped and the original body is used.
			if ( !error ) {
				buff.append(messageBody.substring(leftdex));
				messageBody = buff.toString();
				return buildMessage(toAddress, ccAddress, bccAddress, subject, messageBody, formatMessage, attachments);
			}

		}
		
		return buildMessage(toAddress, ccAddress, bccAddress, subject, messageBody, formatMessage, attachments);
	}
	
	/**
	 * Appends the given index to the parent ID, or returns the index alone
	 * when the parent ID is blank.
	 * 
	 * @param parentID
	 * @param index
	 * @return
	 */
	private static String appendIndex(String parentID, int index) {

		// A blank parent yields the bare number, e.g. appendIndex("", 3) is "3"; otherwise the
		// parent, a decoded separator and the number are joined, giving nested ids for nested
		// parts. parentID must not be null because trim is called on it.
		if (parentID.trim().length() == 0) { 
			return index + EMPTY_STRING;
		}

		return parentID + DynForm.decode("") + index;
	}

	/**
	 * Unit test
	 * 
	 * @param args
	 */
	public static void main(String args[]) {

		// Manual test: connects to an IMAPS account through connectToStore, times how long
		// counting the messages takes, then deletes messages one by one.
		Mailer wrapper = new Mailer(PROTOCOL_IMAPS, DynForm.decode(""),
				DynForm.decode(""), DynForm.decode(""), DynForm.decode(""),
				"Sample User", DynForm.decode(""), EMPTY_TEXT,
				EMPTY_TEXT, false);

		try {

			long start = System.currentTimeMillis();
			wrapper.connectToStore();
			int count2 = wrapper.getMessageCount();
			long end = System.currentTimeMillis();

			System.out
					.println(count2 + DynForm.decode("")
							+ FileUtils.formatDuration2((end - start)) + DynForm.decode(""));

			start = System.currentTimeMillis();
			// Each deleteMessage call also expunges; progress is printed after every 100
			// deletions.
			for (int index = 0; index < count2; index++) {
				wrapper.deleteMessage(index, true);
				if (index > 0 && index % 100 == 0)
					System.out.println(DynForm.decode("") + index);
			}

			end = System.currentTimeMillis();

			System.out.println(DynForm.decode("")
					+ FileUtils.formatDuration2((end - start))
					+ DynForm.decode(""));

		} catch (VelroniaException e) {
			System.out.println(e.getMessage());
		}

	}
  
	/**
	 * Sets the enabled flag, which decides in loadFolders whether non-'/' separators are replaced
	 * in folder keys.
	 */
	public void setFetchBodyOnly(boolean fetchBodyOnly) {
		this.enabled = fetchBodyOnly;
	}

	/**
	 * Loads the messages in the given range of the current folder, clears the
	 * message cache and returns the number of entries.
	 */
	public int loadMessages(int start, int end) throws MessagingException {

		// folder.getMessages takes 1-based message numbers with both ends included. The cache is
		// cleared because its keys are positions in entries, which now point at different
		// messages.
		loadMessages(folder.getMessages(start, end));
		if (messageCache != null) {
			messageCache.clear();
		}

		return entries.size();
	}

	/**
	 * Alias for verifyCredentials.
	 * 
	 * @return
	 * @throws VelroniaException
	 */
	public boolean connectToStore() throws VelroniaException {
		// verifyCredentials calls connect with fetching on, so the decoded name is the folder
		// whose messages are loaded after the store connects.
		return verifyCredentials(DynForm.decode(""));
	}

	/**
	 * Helper method that wraps the current content of the given message in a
	 * multipart and adds the given attachments to it.
	 * 
	 * @param message
	 * @param messageText
	 *            Text to use; when null the message's own text content is used
	 * @param attachments
	 *            InlineAttachment, File or file path entries
	 * @param asHTML
	 * @param mixed
	 * @throws MessagingException
	 */
	private void appendMessages(MimeMessage message, String messageText, List<?> attachments,
			boolean asHTML, boolean mixed) throws MessagingException {

		// The message's current content is wrapped in a new multipart and the attachments are
		// added to that multipart.
		Object content = null;
		File attachFile;
		MimeMultipart multipart = new MimeMultipart();

		try {

			// String content becomes a single text body part; when messageText is null the
			// original text is reused and treated as HTML if the message's content type contains a
			// decoded marker.
			if ((content = message.getContent()) != null) {

				if (content instanceof String) {

					if (messageText == null) {

						messageText = (String) content;
						asHTML = message.getContentType() != null
								&& message.getContentType().toLowerCase().contains(DynForm.decode(""));
					}

					MimeBodyPart reference = new MimeBodyPart();

					if (asHTML) {
						reference.setText(messageText, "UTF-8",
								DynForm.decode(""));
					} else {
						reference.setText(messageText, "UTF-8");
					}

					// With mixed, the new multipart gets a decoded subtype instead of the default
					// one.
					if (mixed) {
						multipart.setSubType(DynForm.decode(""));
					}

					multipart.addBodyPart(reference);

					// The multipart is set on the message before the attachment loop; parts added
					// afterwards still reach the message because the same MimeMultipart object is
					// referenced.
					message.setContent(multipart);

				} else if (content instanceof MimeMultipart) {

					// Existing multipart content is nested whole as one body part of the new
					// multipart, so its own structure is kept.
					MimeMultipart mmp = (MimeMultipart) content;
					MimeBodyPart innerPart = new MimeBodyPart();
					innerPart.setContent(mmp);
					multipart.addBodyPart(innerPart);
					message.setContent(multipart);

				}

			} else {
				LoggingFW.log(20000, this, DynForm.decode(""));
			}

		} catch (IOException ioe) {
			LoggingFW.log(40000, this, DynForm.decode("")
					+ ioe.getMessage());
		}

		// attachments must be non-null. InlineAttachment entries become inline parts from their
		// bytes, File entries and String paths become file parts, and any other entry type is
		// ignored.
		for (int index = 0; index < attachments.size(); index++) {

			if (attachments.get(index) instanceof InlineAttachment) {

				InlineAttachment mail = (InlineAttachment) attachments.get(index);
				MimeBodyPart reference = new MimeBodyPart();
				reference.setDataHandler(new DataHandler(new ByteArrayDataSource(mail
						.getContent(), mail.getType())));
				// InlineAttachment keeps the file name in its encoding field, and the label
				// becomes the Content-ID that the rewritten body refers to.
				reference.setFileName(mail.getEncoding()); // This acts as the file
													// name
				reference.setContentID(mail.getLabel());
				reference.setDisposition("inline");
				multipart.addBodyPart(reference);

			} else {

				if (attachments.get(index) instanceof File) {
					attachFile = (File) attachments.get(index);
				} else {
					attachFile = null;
					if (attachments.get(index) instanceof String) {
						attachFile = new File(attachments.get(index).toString());
					}
				}

				// Files that do not exist are skipped without an error, so the message can end up
				// with fewer attachments than requested.
				if (attachFile != null && attachFile.exists()) {

					MimeBodyPart reference = new MimeBodyPart();
					FileDataSource source = new FileDataSource(attachFile);
					reference.setDataHandler(new DataHandler(source));
					reference.setFileName(source.getName());
					multipart.addBodyPart(reference);

				}
			}
		}

	}

	/**
	 * Returns 2 when the address is invalid, 1 when MX records are found for
	 * its domain and 3 otherwise.
	 * 
	 * @param emailAddress
	 * @return
	 */
	public static int checkAccountType(String emailAddress) {

		// Invalid address text returns 2 without a DNS query; otherwise a null or empty MX result
		// for the domain gives 3 and any MX record gives 1.
		if (!isValidEmail(emailAddress)) {
			return 2;
		}

		List queryResult = DnsResolver.lookupMxRecords(null,
				getEmailDomain(emailAddress));
		if( queryResult == null || queryResult.size() == 0) {
			return 3;
		} else {
			return 1;
		}

	}

	/**
	 * Builds a new message with the given recipients, subject and text. At
	 * least one recipient list must be present.
	 */
	protected MimeMessage createBaseMessage(String toAddress, String ccAddress, String bccAddress,
			String subject, String messageText, boolean asHTML) throws VelroniaException {

		// A session is required because the MimeMessage is tied to it; instances whose session
		// could not be created fail here.
		if (session == null) {
			throw new VelroniaException(DynForm.decode(""));
		}

		MimeMessage msg = new MimeMessage(session);

		// At least one of To, Cc or Bcc must be non-blank. Each non-null list is then parsed in
		// non-strict mode, so a blank but non-null list is still set and produces no recipients.
		if (toAddress != null && !toAddress.trim().equals("") || ccAddress != null && !ccAddress.trim().equals("")
				|| bccAddress != null && !bccAddress.trim().equals("")) {

			try {

				if (toAddress != null) {
					msg.setRecipients(Message.RecipientType.TO, InternetAddress.parse(toAddress, false));
				}
				if (ccAddress != null) {
					msg.setRecipients(Message.RecipientType.CC, InternetAddress.parse(ccAddress, false));
				}
				if (bccAddress != null) {
					msg.setRecipients(Message.RecipientType.BCC, InternetAddress.parse(bccAddress, false));
				}
				if (subject != null) {
					msg.setSubject(subject, "UTF-8");
				}

				// connectionKey is parsed only for the log line; it must be non-null or URLName
				// construction fails.
				URLName urlName = new URLName(connectionKey);
				LoggingFW.log(10000, this, DynForm.decode("") + urlName.getHost()
						+ DynForm.decode("") + urlName.getUsername());

				// From is built from the charset field as the address and the domain field as the
				// personal name; an unsupported personal-name encoding ends in the
				// UnsupportedEncodingException branch below.
				msg.setFrom(new InternetAddress(charset, domain));
				msg.setSentDate(new Date(System.currentTimeMillis()));

				if (messageText != null) {
					if (asHTML) {
						// HTML text uses UTF-8 with a decoded subtype; plain text uses UTF-8 with
						// the default subtype.
						msg.setText(messageText, "UTF-8", DynForm.decode(""));
					} else {
						msg.setText(messageText, "UTF-8");
					}
				}

				// Each built message gets a fresh value from generateUniqueId, so two messages
				// built in a row carry different headers.
				if (addBypassHeader) {
					msg.addHeader("X-BYPSHEADER", generateUniqueId());
				}

				return msg;

			} catch (UnsupportedEncodingException uee) {
				throw new VelroniaException(uee.getMessage(), uee);
			} catch (AddressException ae) {
				throw new VelroniaException(ae.getMessage());
			} catch (MessagingException me) {
				throw new VelroniaException(me.getMessage());
			}
		}

		// Reached only when all three recipient lists are null or blank.
		throw new VelroniaException(DynForm.decode(""));
	}

	/**
	 * Returns TRUE if the given folder is selectable
	 */
	private boolean isSelectable(Folder f) {

		// Only IMAP folders report attributes; a folder is unselectable if any attribute equals a
		// decoded marker, ignoring case, or if reading attributes fails. Non-IMAP folders, and a
		// null argument, count as selectable.
		if (f instanceof IMAPFolder) {
			try {
				String attribs[] = ((IMAPFolder) f).getAttributes();
				if (attribs != null) {
					for (int index = 0; index < attribs.length; index++) {
						if (attribs[index].equalsIgnoreCase(DynForm.decode(""))) {
							return false;
						}
					}
					return true;
				}
				return true;
			} catch (MessagingException e) {
				LoggingFW.log(40000, this, DynForm.decode("") + e.getMessage(), e);
			}
			return false;
		}

		return true;
	}

	public static void collectParts(Part part, Vector<PartHolder> v, boolean topLevel, String user, String password) throws VelroniaException {
		// Hands the two strings on as the message-id prefix and file name of the six-argument
		// collectParts and always loads part content fully.
		collectParts(part, v, topLevel, user, password, true);
	}

	/**
	 * Forwards a message to a new recipient. The new recipient must be
	 * validated by the calling routine.
	 * @throws UnsupportedEncodingException 
	 */
	public MimeMessage forwardMessage(MimeMessage orig, String newAddress, String desc) throws MessagingException, UnsupportedEncodingException {

		// The original is attached whole as a message/rfc822 part, so its headers and body travel
		// unchanged inside the forward.
		MimeBodyPart mbp1 = new MimeBodyPart();
		mbp1.setContent(orig, "message/rfc822");
		MimeMessage msg = new MimeMessage(session);
		Multipart mp = new MimeMultipart();

		// A non-empty description becomes a text/plain part placed before the attached original.
		if (desc != null && desc.length() > 0) {
			MimeMessage msg2 = new MimeMessage(session);
			msg2.setText(desc);
			MimeBodyPart mbp2 = new MimeBodyPart();
			mbp2.setContent(desc, "text/plain");
			mp.addBodyPart(mbp2);
		}

		mp.addBodyPart(mbp1);
		 // The subject is a decoded prefix followed by the original subject; the sender is built
		 // from the charset and domain fields as in createBaseMessage.
		 msg.setSubject(DynForm.decode("") + orig.getSubject());
		 msg.setFrom( new InternetAddress(charset, domain));
		 msg.setContent(mp);
		 // newAddress is parsed as an address list by setRecipients, so several comma-separated
		 // recipients are accepted.
		 msg.setRecipients(Message.RecipientType.TO, newAddress);

		if (addBypassHeader) {
			msg.addHeader("X-BYPSHEADER", generateUniqueId());
		}

		return msg;
	}
    protected String filterName;
    protected String lastError2;

    /**
     * Builds the session properties from the connection settings and the
     * system properties, then initializes the session with them.
     */
    protected void setupSessionProperties() {
        // Session properties are assembled from decoded key fragments; the prefixes depend on
        // saveOnly and secure, so the same fields produce different keys for different transports.
        Properties props = new Properties();
        
        String prefix = saveOnly ? "" : "";
        {
            props.put(StringDecoder.decode("") + prefix + StringDecoder.decode(""), folderName);
            props.put(StringDecoder.decode("") + prefix + StringDecoder.decode(""), "" + smtpPort);
            props.put(StringDecoder.decode("") + prefix + StringDecoder.decode(""), StringDecoder.decode(""));
            props.put(StringDecoder.decode("") + prefix + StringDecoder.decode(""), StringDecoder.decode(""));
            
            String securePrefix = secure ? "" : "";
            String prefix2 = secure ? "" : "";
            props.put(StringDecoder.decode("") + securePrefix + StringDecoder.decode(""), StringDecoder.decode(""));
            props.put(StringDecoder.decode("") + securePrefix + StringDecoder.decode(""), StringDecoder.decode(""));
            props.put(StringDecoder.decode("") + prefix2 + StringDecoder.decode(""), StringDecoder.decode(""));
            props.put(StringDecoder.decode("") + prefix2 + StringDecoder.decode(""), StringDecoder.decode(""));

            // The store port goes under two key variants so it applies whichever prefix the store
            // provider reads.
            props.put(StringDecoder.decode("") + prefix2 + StringDecoder.decode(""), "" + port);
            props.put(StringDecoder.decode("") + securePrefix + StringDecoder.decode(""), "" + port);

            props.put(StringDecoder.decode(""), StringDecoder.decode(""));
            props.put(StringDecoder.decode(""), StringDecoder.decode(""));
            
            // A system property is copied into the session only when it is set and non-blank.
            if (System.getProperty(StringDecoder.decode("")) != null && System.getProperty(StringDecoder.decode("")).trim().length() > 0)
                props.put(StringDecoder.decode(""), System.getProperty(StringDecoder.decode("")));
            
            // Extra entries are added only when addBypassHeader or saveOnly is set, and four of
            // them only when a system property with a decoded default compares equal, ignoring
            // case, to a decoded value.
            if (addBypassHeader || saveOnly) {
                if (System.getProperty(StringDecoder.decode(""), StringDecoder.decode("")).equalsIgnoreCase(StringDecoder.decode(""))) {
                    props.put(StringDecoder.decode(""), "");
                    props.put(StringDecoder.decode(""), StringDecoder.decode(""));
                    props.put(StringDecoder.decode(""), "");
                    props.put(StringDecoder.decode(""), StringDecoder.decode(""));
                }
                
                if (addBypassHeader)
                    props.put(StringDecoder.decode("") + prefix + StringDecoder.decode(""), StringDecoder.decode(""));

            }
            
            // The secure block runs when secure is set or a system property equals a decoded
            // value; it adds both prefixed keys either way and four key pairs only when another
            // system property matches.
            if (secure || System.getProperty(StringDecoder.decode(""), "").equals(StringDecoder.decode(""))) {
                if (System.getProperty(StringDecoder.decode(""), StringDecoder.decode("")).equalsIgnoreCase(StringDecoder.decode(""))) {
                    props.put(StringDecoder.decode(""), "");
                    props.put(StringDecoder.decode(""), StringDecoder.decode(""));
                    props.put(StringDecoder.decode(""), "");
                    props.put(StringDecoder.decode(""), StringDecoder.decode(""));
                    props.put(StringDecoder.decode(""), "");
                    props.put(StringDecoder.decode(""), StringDecoder.decode(""));
                    props.put(StringDecoder.decode(""), "");
                    props.put(StringDecoder.decode(""), StringDecoder.decode(""));
                }
                props.put(StringDecoder.decode("") + securePrefix + StringDecoder.decode(""), StringDecoder.decode(""));
                props.put(StringDecoder.decode("") + prefix2 + StringDecoder.decode(""), StringDecoder.decode(""));
            }
            
            // A non-empty system property overrides one of the prefixed session values.
            String toBeUsed = System.getProperty(StringDecoder.decode(""));
            if (toBeUsed != null && toBeUsed.length() > 0)
                props.put(StringDecoder.decode("") + prefix + StringDecoder.decode(""), toBeUsed);
            
            // Check if there is a need for authentication
            if (authenticate) {
                // Added only for authenticating instances, matching the authenticator chosen in
                // initSession.
                props.put(StringDecoder.decode("") + prefix + StringDecoder.decode(""), StringDecoder.decode(""));
            }
            // A non-empty proxy system property is passed on under a prefixed key.
            String proxy = System.getProperty(StringDecoder.decode(""));
            if (proxy != null && !proxy.isEmpty()) {
                props.put(StringDecoder.decode("") + prefix + StringDecoder.decode(""), proxy);
            }
        }
        
        // initSession runs last so every property is in place when Session.getInstance reads them.
        initSession(props);
    }

    /**
     * Returns the body text of the message with the given index.
     * 
     * @return the contents of the mail message
     * @param includeHtml if false, the body is converted to plain text and processed line by line
     */
    public String getMessageText(int n, boolean includeHtml) {
        // Reads the cached copy, so the text is extracted from a local copy rather than the folder
        // message.
        MimeMessage messages = (MimeMessage) getMessage2(n, true);
        StringBuffer sb = new StringBuffer(4096);

        if (!includeHtml) {
            String messageString;
            String strippedText;
            
            // appendPlainText returns true when it appended anything from its part walk, and that
            // text is wrapped at 100 columns; otherwise the buffer holds raw text, which is
            // converted from HTML to text.
            if (appendPlainText(messages, sb)) {
                strippedText = FileUtils.wrapText(sb.toString(), 100, "\r\n");
            } else {
                try {
                    strippedText = FileUtils.htmlToText(sb.toString());

                } catch (Exception e) {
                    LoggingFW.log(40000, this, StringDecoder.decode("") + e.getMessage(), e);
                    strippedText = StringDecoder.decode("");
                }
            }
            
            // Non-empty text is re-emitted line by line, each line prefixed with decoded text and
            // ended with CRLF, and the result starts with two CRLF pairs. Read errors from the
            // StringReader are ignored.
            if (strippedText != null && strippedText.length() > 0) {
                LineNumberReader lineReader = new LineNumberReader(new StringReader(strippedText));
                String line;
                sb.setLength(0);
                try {
                    while ((line = lineReader.readLine()) != null)
                        sb.append(StringDecoder.decode("")).append(line).append("\r\n");
                } catch (IOException ioe) {}
                strippedText = "\r\n\r\n" + sb.toString();
            }
            
            messageString = strippedText;
            return messageString;
        } else {
            // With includeHtml the full body goes through extractPlainText with updated set, so it
            // is cut and trimmed there, then wrapped in decoded text on both sides.
            appendMessageText(messages, sb);
            String messageString = extractPlainText(sb, true);
            return StringDecoder.decode("")+messageString+StringDecoder.decode("");
        }
    }

    /**
     * Parses a list of addresses in strict mode.
     * @param toAddresses the String object containing the addresses
     * @return the parsed addresses, or null if parsing fails
     */
    public static InternetAddress[] parseAddresses(String toAddresses) {
        // Strict parsing rejects malformed lists; any exception, including one for null input,
        // yields null rather than an empty array.
        try {
            InternetAddress address[] = InternetAddress.parse(toAddresses, true);
            return address;
        } catch (Exception ce) {
            return null;
        }

    }

    public MimeMessage parseMessage(byte[] bytes) {
        MimeMessage msg = null;
        // bytes must be non-null; a parse failure is logged and null is returned.
        ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(bytes);
        try {
            msg = new MimeMessage(session, byteArrayInputStream);
        } catch (MessagingException ex) {
            LoggingFW.log(40000, this, ex.getMessage(), ex);
        }
        return msg;
    }

    /**
     * Opens a folder.
     * @param folderName the folder to open
     * @param readOnly if true the folder is opened in READ_ONLY mode, otherwise in READ_WRITE mode
     * @return the number of messages in the folder, or -1 if the folder could not be found
     * @throws MessagingException
     */
    public int openFolder(String folderName, boolean readOnly) throws MessagingException {
        // POP3 exposes one folder: it is opened only if not already open, always read-write, and
        // readOnly is not used.
        if (settings != null && settings.getProtocolType() == 'P') {
            if (folder == null || !folder.isOpen()) {
                folder = store.getFolder(folderName);
                folder.open(Folder.READ_WRITE);
            }
        } else {
            // For IMAP any open folder is closed without expunge before the new one is resolved
            // under the default folder, so deletions flagged earlier are not removed here.
            if (folder != null && folder.isOpen())
                try {
                    folder.close(false); // Get rid of any previous folder settings etc.
                } catch (Throwable t) {
                    LoggingFW.log(10000, this, StringDecoder.decode(""));
                }
            folder = store.getDefaultFolder();
            // A missing default folder or subfolder returns -1 and leaves a description in
            // lastError2 instead of throwing.
            if (folder == null) {
                lastError2 = "";
                return -1;
            }
            folder = folder.getFolder(folderName);
            if (folder == null) {
                lastError2 = folderName + StringDecoder.decode("");
                return -1;
            }
            try {
                // The cache is cleared before opening because cached positions belong to the
                // previous folder.
                if (messageCache != null)
                    messageCache.clear();
                folder.open(readOnly ? Folder.READ_ONLY : Folder.READ_WRITE);
            } catch (MessagingException mex) {
                LoggingFW.log(20000, this, StringDecoder.decode("") + mex.getMessage());
                // If opening in the requested mode fails the folder is opened read-only; a second
                // failure propagates to the caller.
                folder.open(Folder.READ_ONLY);
            }
        }
        return folder.getMessageCount();
    }

    /**
     * Reads a message and attaches the given files to it. If the message is not
     * already a multipart message, a new message is created that holds the
     * original content, the files and the original headers.
     * 
     * @param original the stream to read the original message from
     * @param filesToAttach the list of files being attached
     * @return the message holding the attachments
     */
    public MimeMessage buildMessageWithAttachments(InputStream original, List<File> filesToAttach) throws MessagingException, IOException {
        // Check if the file names are valid
        for (File r : filesToAttach)
            if (!r.exists())
                LoggingFW.log(30000, this, StringDecoder.decode("") + r + StringDecoder.decode(""));
                
        // The original is parsed with readMessage, so no connection is needed; files that do not
        // exist are only logged above and are still passed to attachFile below.
        MimeMessage msg = readMessage(original);
        
        // The rebuilt message gets its own session with empty properties.
        Session s = Session.getInstance(new Properties());
        MimeMessage newMessage = new MimeMessage(s);
        
        // Step 1. Determine content type from the original message
        String orgContentType = msg.getContentType();
        
        // Step 2. Create Mime Multipart message
        ContentTypeFileNameMap fmap = new ContentTypeFileNameMap();
        
        // Step 3. Existing message may already be a Multipart, check this
        Object originalContent = msg.getContent();
        // When the original is already a multipart and its type contains a decoded marker, files
        // are appended to it in place and the original message is returned after saveChanges.
        if (originalContent instanceof MimeMultipart && orgContentType.toLowerCase().indexOf("") >= 0) {
            MimeMultipart p = (MimeMultipart) originalContent;
            for (File f : filesToAttach) {      // Add files to the original multipart message
                String contentType = fmap.getContentTypeFor(f.getName());
                MimeBodyPart mimeBodyPart = new MimeBodyPart();
                mimeBodyPart.attachFile(f);
                mimeBodyPart.setHeader("", contentType + StringDecoder.decode("") + f.getName());
                p.addBodyPart(mimeBodyPart);
            }
            // saveChanges updates the MIME headers so they describe the enlarged multipart.
            msg.saveChanges();
            
            // Note that we don't add headers to 'newMessage' here. 
            // This message already has all these headers, we are just modifying it.
            return msg;
        } else {
            MimeBodyPart mb = new MimeBodyPart();
            // Otherwise the whole original content becomes the first body part, keeping its
            // content type.
            mb.setContent(originalContent, msg.getContentType());
            
            // Step 4. Assemble the Multipart
            MimeMultipart mp = new MimeMultipart();
            mp.addBodyPart(mb);
            for (File f : filesToAttach) {      // Add files to the new multipart message
                String contentType = fmap.getContentTypeFor(f.getName());
                MimeBodyPart mimeBodyPart = new MimeBodyPart();
                mimeBodyPart.attachFile(f);
                mimeBodyPart.setHeader("", contentType + StringDecoder.decode("") + f.getName());
                mp.addBodyPart(mimeBodyPart);
            }

            // Copy over all original headers
            Enumeration en = msg.getAllHeaderLines();
            // All original header lines are copied first, so the copied Content-Type is then
            // replaced by the multipart's own when setContent and saveChanges run.
            for (; en.hasMoreElements();) {
                String header = (String)en.nextElement();
                newMessage.addHeaderLine(header);
            }
            
            newMessage.setContent(mp);
            newMessage.saveChanges();
            
            return newMessage;
        }
    }

    /**
     * Splits the content-type text with a decoded delimiter, takes the first token that passes the
     * prefix test, strips its leading part and applies three replacements; returns an empty string
     * when the input is null or nothing matches.
     */
    private static String extractHeaderValue(String headers) {
        if (headers != null && headers.toLowerCase().indexOf("") >= 0) {
            Tokenizer s = new Tokenizer(headers, StringDecoder.decode(""));
            for (int i = 0; i < s.getTokenCount(); i++) {
                String header = s.getToken(i).trim();
                if (header.trim().toLowerCase().startsWith("")) {
                    header = header.substring("".length());
                    header = FileUtils.replaceAll2(header, StringDecoder.decode(""), StringDecoder.decode(""));
                    header = FileUtils.replaceAll2(header, "", StringDecoder.decode(""));
                    header = FileUtils.replaceAll2(header, "", StringDecoder.decode(""));
                    return header.trim();
                }
            }
        }
        return "";
    }

    /**
     * Appends the body text of the mail message to the buffer.
     * @param part the message to append
     * @param sb a string buffer to append
     */
    public static boolean appendMessageText(Message part, StringBuffer sb) {
        // Delegates with an empty separator, so no text is added between parts.
        return appendMessageText(part, sb, "");
    }

    protected static byte[] findAttachmentBytes(Part p, String filterString, int alternativeCount) throws Exception {

        // Returns the first attachment found in a depth-first walk, or null; alternativeCount is
        // the nesting depth, which stays 0 only for the part passed in by the caller.
        String fileName = p.getFileName();

        if (p.getContent() instanceof InputStream) {

            // getSize is -1 when the size is unknown. Then a 5 MB buffer of 5,242,880 bytes is
            // read into and cut to the bytes actually read; e.g. 1,200 bytes read gives a
            // 1,200-byte array. With a known size the full allocation is returned.
            int allocationSize = p.getSize();
            boolean unknownLength = false;
            if (allocationSize == -1) {
                unknownLength = true;
                allocationSize = 1024 * 1024 * 5;
            }
            byte content[] = new byte[allocationSize];
            int bytesRead = FileUtils.readBytes((InputStream) p.getContent(), content);
            
            if (unknownLength) {
                byte content2[] = new byte[bytesRead];
                System.arraycopy(content, 0, content2, 0, bytesRead);
                return content2;
            } else
                return content;
            
            
        } else if (p.isMimeType(StringDecoder.decode(""))) {
            // Multipart content raises the depth for its children and returns the first non-null
            // result from them.
            alternativeCount++;
            Multipart mp = (Multipart) p.getContent();
            int count = mp.getCount();

            for (int i = 0; i < count; i++) {
                // Stop as soon as the first attachment is found
                byte[] temp = findAttachmentBytes(mp.getBodyPart(i), filterString, alternativeCount);
                if (temp != null)
                    return temp;
            }
            alternativeCount--;
            
        } else if (p.isMimeType("")) {
            // An embedded message is searched one level deeper.
            byte[] temp = findAttachmentBytes((Part) p.getContent(), filterString, ++alternativeCount);
            if (temp != null)
                return temp;
        }

        // No attachment was found
        if (fileName == null)
            return null;

        // Does the file name match the filter string
        if (filterString != null)
            if (!fileName.equalsIgnoreCase(filterString))
                return null;

        // Only nested parts that are not of a decoded type, and whose disposition is null or
        // matches one of two decoded values, have their decoded bytes copied out one byte at a
        // time.
        if (alternativeCount != 0 && !p.isMimeType(StringDecoder.decode(""))) {

            String disposition = p.getDisposition();
            if (disposition == null || disposition.equalsIgnoreCase("") || disposition.equalsIgnoreCase("")) {
                
                {
                    ByteArrayOutputStream   bos = null;
                    OutputStream            os = null;
                    bos = new ByteArrayOutputStream();
                    os = new BufferedOutputStream(bos);
                    // extract octets
                    int c;
                    InputStream is1 = p.getInputStream();
                    while( (c = is1.read()) != -1) {
                       os.write( c );
                    }
                    os.close();
                    return bos.toByteArray();
                }
            }
        }
        return null;
    }

    /**
     * Writes the MimeMessage to the specified file
     * @param msg the message to save
     * @param outFileName the file name
     * @throws IOException
     */
    public static void saveToFile(MimeMessage msg, File outFileName) throws IOException, MessagingException {
        // Writes the full message in wire form, replacing any existing file of that name.
        FileOutputStream fos = new FileOutputStream(outFileName);
        msg.writeTo(fos);
        fos.close();
    }

    /**
     * Copies a specific message from the current folder to the destination
     * @param n the message index from the current folder
     * @param destinationFolderName the destination folder name
     * @return the success of the operation
     * @throws com.velronia.commons.exception.VelroniaException
     */
    public boolean copyMessage(int n, String destinationFolderName, boolean deleteLocal) throws VelroniaException {
        // The uncached message is used because folder.copyMessages works on the folder's own
        // messages, not on cached copies.
        Message msg[] = new Message[]{getMessage2(n, false)};
        
        // deleteLocal is handed on as copyMessages' create flag.
        return copyMessages(msg, destinationFolderName, deleteLocal);
    }

    /**
     * Parses the given bytes into a message and forwards it.
     * @param mime the raw message
     * @return the forwarded message
     */
    public MimeMessage createMessage(byte[] mime, String from, String to) throws MessagingException, UnsupportedEncodingException {
        // The parsed message is forwarded with from as the new recipient list and to as the
        // description text.
        MimeMessage msg = parseMessage(mime);
        return forwardMessage(msg, from, to);
    }

    public void setFolderName(String fName) {
        // Writes the domain field, which createBaseMessage and forwardMessage use as the personal
        // name in From.
        this.domain = fName;
    }

    public String getToRecipients(int index) {
        return getRecipients(index, Message.RecipientType.TO);
    }
    
    public String getFromAddresses(MimeMessage msg, String delim) {
        StringBuffer sb = new StringBuffer(512);
        Address[] froms = null;
        try {
            froms = msg.getFrom();
            // Addresses are joined with delim and none before the first; a MessagingException
            // yields an empty string.
            for (int i = 0; i < froms.length; i++) {
                if (i == 0)
                    sb.append(froms[i].toString());
                else
                    sb.append(delim).append(froms[i].toString());
            }
            return sb.toString();
        } catch (MessagingException me) {
            return "";
        }
    }
    
    /**
     * 
     * @param message the mime message to read
     * @return the names of the attachments found in the message
     * @throws VelroniaException
     */
    public static List<String> getAttachmentNames(MimeMessage message) throws VelroniaException {
        // Parts are collected without loading content; any node with a non-empty decoded subject
        // counts as an attachment name.
        List<String> attachmentNames = new ArrayList(5);
        if (message != null) {
            Vector<MailMessage> nodeList = new Vector(20, 20);
            int totalAttachments = collectMessage(message, nodeList, false);
            LoggingFW.log(10000, "", StringDecoder.decode("") + totalAttachments);
            for (int i = 0; i < nodeList.size(); i++) {
                MailMessage ea = nodeList.elementAt(i);
                LoggingFW.log(10000, "", StringDecoder.decode("") + ea.getContentType());
                if (ea.getDecodedSubject() != null && ea.getDecodedSubject().length() > 0) {
                    attachmentNames.add(ea.getDecodedSubject());
                    LoggingFW.log(10000, "", StringDecoder.decode("") + ea.getDecodedSubject());
                }
            }
        }
        return attachmentNames;
    }

    public int fetchParts(int n, Vector<MailMessage> mailMessageNodeList) throws VelroniaException {
        // Uses the cached copy and loads every part fully, so attachment bytes end up in the
        // nodes.
        Message messages = getMessage2(n, true);
        int totalParts = applyFilters(messages, mailMessageNodeList);
        return totalParts;
    }

   /**
    * Holds the string form of the last message sent while connected is true.
    */
   protected String messageString=null;
   /**
    * Set from the settings' email address and passed to the transport logger in sendMessage and to
    * deliverMessage in saveToMailbox.
    */
   protected String sender=null;
   /**
    * Controls the bypass header only in createNotification; setBypassHeader changes it, while
    * other builders read addBypassHeader.
    */
   protected boolean addBypassHeader2=true;
   /**
    * Recipient of the test message sent by saveToMailbox.
    */
   protected String testRecipient; // last message sent

   public static String buildRawMessage(String body, String trackerId, String subject, String cc, String bcc, String from, String recipient, boolean addDate) throws VelroniaException {
      String CRLF = "\r\n";
      // A null body returns an empty string; otherwise the header block is written with CRLF line
      // ends, a blank line separates it from the body, and cc and bcc lines appear only when
      // non-blank.
      if(body == null){return "";}
      MailDateFormat sdf = new MailDateFormat();
      StringBuffer msg = new StringBuffer(body.length()+2048);
      msg.append(StringDecoder.decode("")).append("").append(from).append(StringDecoder.decode("")).append(recipient).append(StringDecoder.decode("")).append(CRLF);
      msg.append(StringDecoder.decode("")).append(trackerId).append(CRLF);
      msg.append(StringDecoder.decode("")).append(subject).append(CRLF);
      // MailDateFormat writes the current time in the RFC 822 date format used by mail headers.
      msg.append(StringDecoder.decode("")).append(sdf.format(new Date(System.currentTimeMillis()))).append(CRLF);
      if (cc != null && cc.trim().length() > 0){       msg.append(StringDecoder.decode("")).append(cc).append(CRLF);}
      if (bcc != null && bcc.trim().length() > 0){     msg.append(StringDecoder.decode("")).append(bcc).append(CRLF);}
      // addDate chooses which of two decoded header lines is written.
      if(addDate){    msg.append(StringDecoder.decode("")).append(CRLF);}
      else{           msg.append(StringDecoder.decode("")).append(CRLF);}
      msg.append(StringDecoder.decode("")).append(CRLF);
      msg.append(StringDecoder.decode("")).append(CRLF);
      msg.append(CRLF);
      msg.append(body);
      return msg.toString();
   }

   public static boolean deliverRaw(MailMessage2 toSend, String subject, String recipient) throws VelroniaException {
      // No host is passed, so sendMessage routes by the X-SMDestinationServer header, the routing
      // table or the fallback; subject and recipient go into the from and to positions.
      return sendMessageTo(null, toSend, subject, recipient);
   }

  /**
   * Returns the subject of the message at the specified position, or an empty string
   * when the position is out of range or the subject cannot be read.
   */
  public String getSubject2(int position) throws VelroniaException {
    // Only the upper bound is checked, so callers must pass a non-negative position; a null
    // subject or a read failure also gives an empty string.
    if (position >= entries.size()) {
      LoggingFW.log(30000, this, StringDecoder.decode(""));
      return "";
    }
    String subject;
    try {
      subject = this.getMessage2(position, false).getSubject();
    } catch (MessagingException e) {
      LoggingFW.log(10000, this, StringDecoder.decode("") + position + StringDecoder.decode("") + e.getMessage());
      subject = "";
    }
    if (subject == null) {
      subject = "";
    }
    return subject;
  }

   public Mailer(String host, String loginName, String password, boolean listenForResponse){
     // The bypass header and saveOnly flags both start false.
     this(host, loginName, password, listenForResponse, false, false);
   }

  // 'P' marks a POP3 connection
  private boolean isPop3() {
    return this.settings != null && this.settings.getProtocolType() == 'P';
  }

   public void fetchEnvelopes(int start, int end){
      // Positions are 0-based with end exclusive; e.g. start 10 and end 15 prefetch entries 10 to
      // 14 in one fetch call.
      Message[] messages = new Message[end-start];
      Message[] msgs = getMessages();
      for (int i=0; i<messages.length; i++){
         messages[i] = msgs[start+i];
      }
      FetchProfile fp = new FetchProfile();
      // Envelope and flags are fetched for the whole batch so later header reads do not hit the
      // server one message at a time.
      fp.add(FetchProfile.Item.ENVELOPE);
      fp.add(FetchProfile.Item.FLAGS);
      try {
         folder.fetch(messages, fp);
      } catch (MessagingException e1) {
         LoggingFW.log(40000, this, e1.getMessage(), e1);
      }
      for (int i=0; i<messages.length; i++){
         messages[i] = null;
      }
   }

   public boolean isEnabled(){return enabled;}

   public static String cleanText(String text) {
      return convertText(text, true);
   }

   /**
    * Returns the given raw header lines without the named header, one trimmed line per row.
    * The input is returned unchanged if it cannot be parsed.
    */
   public static String removeHeader(String headerName, String rawHeaders) {
      // Parses the headers, removes every occurrence of the name and rejoins the remaining lines
      // trimmed and ended with CRLF; blank lines are dropped. A null argument returns null and a
      // parse failure returns the input unchanged.
      if (headerName != null && rawHeaders != null) {
         StringBuffer buffer = new StringBuffer(rawHeaders.length());
         try {
            InternetHeaders headers = new InternetHeaders(FileUtils.toInputStream(rawHeaders));
            headers.removeHeader(headerName);
            Enumeration lines = headers.getAllHeaderLines();
            while (lines.hasMoreElements()) {
               String line = (String) lines.nextElement();
               if (line != null && line.trim().length() > 0) {
                  buffer.append(line.trim()).append("\r\n");
               }
            }
         } catch (MessagingException e) {
            LoggingFW.log(40000, "", e.getMessage(), e);
            return rawHeaders;
         }
         return buffer.toString();
      }
      return null;
   }

   /**
    * Flags a message on the server as deleted and, if requested, expunges the folder.
    */
   public void deleteMessage(int position, boolean expunge) throws VelroniaException {
     // Uses the uncached message so the flag is set on the server copy.
     Message message = this.getMessage2(position, false);
     try {
       message.setFlag(Flags.Flag.DELETED, true);
       // Expunge removes every message flagged deleted, which renumbers the messages still in the
       // folder.
       if (expunge) {
         this.folder.expunge();
       }
     } catch (MethodNotSupportedException e) {
       LoggingFW.log(40000, this, e.getMessage());
     } catch (MessagingException e) {
       LoggingFW.log(40000, this, e.getMessage());
       throw new VelroniaException(e.getMessage());
     } catch (Exception e) {
       LoggingFW.log(40000, this, e.getMessage());
       return;
     }
   }

   protected void loadMessages(Message[] msgs){
      // Each call replaces entries with a new Vector, so positions always refer to the latest
      // loaded batch.
      entries = new Vector<MailMessageHolder>();
      boolean isPop = isPop3();
      for (Message msg : msgs) {
        MailMessageHolder entry = new MailMessageHolder();
        entry.setMessage(msg);
        if (isPop) {
          // For POP3 the folder must be a POP3Folder; a failed UID lookup is logged and the entry
          // is kept without a UID.
          POP3Folder pop3Folder = (POP3Folder) folder;
          try {
            entry.setUid(pop3Folder.getUID(msg));
          } catch (MessagingException e) {
            LoggingFW.log(30000, this, StringDecoder.decode("") + e.getMessage());
          }
        }
        entries.add(entry);
      }
   }

   /**
    * Gets the sender's address as found in the 'From:' header
    * @param position
    * @return
    * @throws VelroniaException
    */
   public InternetAddress getFromAddress(int position) throws VelroniaException {
      // Only the upper bound is checked; returns null when there is no From header, when the first
      // address is not an InternetAddress or when reading fails.
      if (position >= entries.size()) {
         LoggingFW.log(30000, this, StringDecoder.decode(""));
         return null;
      }
      try {
         Message m = getMessage2(position, false);
         Address[] from = m.getFrom();
         if (from == null || from.length <= 0 || !(from[0] instanceof InternetAddress)) {
            return null;
         }
         return (InternetAddress) from[0];
      } catch (MessagingException e) {
         return null;
      }
   }

   /**
    * Collects the top-level text parts of a message into the two buffers.
    * Returns true when the text went into the first buffer, false when it went into the second.
    */
   public static boolean extractBody(Message message, StringBuffer primary, StringBuffer secondary) {
      // Top-level parts whose type contains one decoded marker go to secondary and set the result
      // false; those matching a second marker go to primary and set it true; deeper or other parts
      // may only serve as fallback text.
      if (message == null) {
         return false;
      }
      String fallback = null;
      boolean result = true;
      Vector parts = new Vector(20, 20);
      try {
         collectParts(message, parts, false);
         for (int i = 0; i < parts.size(); i++) {
            MailMessage part = (MailMessage) parts.elementAt(i);
            String text = part.getText();
            int level = part.getLevel();
            String type = part.getContentType();
            // The result reflects the last top-level part appended, so a message with both kinds
            // reports the kind of its later part.
            if (level == 0 && type.toLowerCase().indexOf("") >= 0) {
               result = false;
               secondary.append(text);
            } else if (part.getLevel() == 0 && part.getContentType().toLowerCase().indexOf("") >= 0) {
               result = true;
               primary.append(text);
            } else {
               if (type.toLowerCase().indexOf("") >= 0) {
                  // When several parts match the fallback marker, the last one wins.
                  fallback = text;
               }
               LoggingFW.log(10000, "", StringDecoder.decode("") + type);
            }
         }
      } catch (VelroniaException e) {
         LoggingFW.log(30000, "", e.getMessage(), e);
         // On failure the error text goes into primary, so callers receive it as body text.
         primary.append(e.getMessage());
      }
      // The fallback is used only when neither buffer received any text.
      if (fallback != null && primary.length() == 0 && secondary.length() == 0) {
         result = false;
         secondary.append(fallback);
      }
      return result;
   }

   /**
    * Returns the message at the given position. With useCache set, a cached copy of the
    * message is returned and created on first access.
    */
   public Message getMessage2(int position, boolean useCache){
      // The cache exists only when the settings constructor enabled it. The first access builds a
      // copy with the MimeMessage copy constructor, which reads the whole source message, and
      // later calls with the same position reuse it.
      if (useCache && messageCache != null){
         MimeMessage cached = messageCache.get(position);
         if (cached != null){
            return cached;
         }
         try {
            MimeMessage copy = new MimeMessage((MimeMessage) entries.get(position).getMessage());
            messageCache.put(position, copy);
            return copy;
         } catch (MessagingException e) {
            // If copying fails the error is logged and the folder's own message is returned below.
            LoggingFW.log(40000, this, StringDecoder.decode("") + formatError(e));
         }
      }
      // No bounds check here: position must be within entries, which must already be loaded.
      return entries.get(position).getMessage();
   }

   /**
    * Sends the message to the given recipients.
    * @param toSend
    * @param recipients
    * @return
    * @throws VelroniaException
    */
   public boolean sendMessage(Message toSend, Address[] recipients) throws VelroniaException {
      // With connected set, the string form is kept in messageString; a failure here does not stop
      // the send.
      if (connected){
         try {
            messageString = messageToString((MimeMessage) toSend);
         } catch (Exception e) {
            LoggingFW.log(40000, this, StringDecoder.decode("") + e.getMessage());
         }
      }

      try {
         // The transport name depends on saveOnly as it stands at send time.
         Transport transport = session.getTransport(saveOnly?"":"");
         if(!transport.isConnected()){
            try {
               transport.connect();
            } catch (MessagingException e) {
               // The code 1 passed with the exception marks a failure to connect, as opposed to a
               // failure while sending.
               throw new VelroniaException(StringDecoder.decode("") + e.getMessage(), 1);
            }
         }
         // saveChanges updates Message-ID and MIME headers before sending.
         toSend.saveChanges();
         currentMessage = (MimeMessage)toSend;
         // Null recipients only log the message, yet the method still returns true.
         if(recipients == null){
           LoggingFW.log(30000, this, StringDecoder.decode("") + toSend.toString());
         } else {
            SmtpTransportLogger transportListener = new SmtpTransportLogger();
            transportListener.logMessage(hostName, sender);
            transport.addTransportListener(transportListener);
            transport.addConnectionListener(transportListener);
            transport.sendMessage(toSend, recipients);
         }
         // The transport is closed only on the success path; a MessagingException goes straight to
         // the catch below.
         transport.close();
         return true;
      } catch (MessagingException e) {
         StringBuffer buff = new StringBuffer();
         buff.append(e.getMessage());
         // The nested exception often carries the server's reply, so its text is appended to the
         // error.
         if(e.getNextException() != null){
            buff.append(StringDecoder.decode("")).append(e.getNextException().getMessage());
         }
         throw new VelroniaException(buff.toString(), e);
      }
   }

  /**
   * Tries to connect to a mail transport. Returns 1 on success, 2 when authentication
   * fails, 3 when the connection fails and 4 on any other error.
   */
  public static int testConnection(String hostAddress, int port, String loginName, String password, int useSSL, StringBuffer infoBuff) {
     // Example: a wrong password gives 2 and puts the server text, or a decoded default when it
     // has none, into infoBuff; an unreachable host gives 3 with formatError's text.
     Properties props = new Properties();
     props.setProperty(StringDecoder.decode(""), StringDecoder.decode(""));
     // useSSL 1 adds one session property; useSSL 2 selects a different transport name.
     if(useSSL == 1){
        props.setProperty(StringDecoder.decode(""), StringDecoder.decode(""));
     }
     Transport transport=null;
     try {
        Session session = Session.getInstance(props, null);
        transport = (useSSL == 2)?session.getTransport(""):session.getTransport("");
        transport.connect(hostAddress, port, loginName, password);
     } catch (AuthenticationFailedException e) {
        infoBuff.append((e.getMessage()==null)?StringDecoder.decode(""):e.getMessage());
        return 2;
     } catch (MessagingException e) {
        infoBuff.append(formatError(e));
        return 3;
     } catch (Exception e) {
        infoBuff.append(e.getMessage());
        return 4;
     } finally {
        // The transport is closed on every path and close failures are ignored, so the return code
        // reflects only the connect attempt.
        if (transport != null) {
           try {
              transport.close();
           } catch (MessagingException e) {
              // closing failures are ignored
           }
        }
     }
     return 1;
  }

   public Mailer(){
     // Nulls become empty strings in the six-argument constructor, so this builds a send-only
     // instance with no store.
     this("", null, null, false);
   }

   public void setBypassHeader(boolean tf){addBypassHeader2=tf;}

  /**
   * Returns the bytes of the attachment with the given file name, or null
   * if no such attachment is found.
   */
   public static byte[] getAttachmentBytes(MimeMessage mimeMessage, String attachmentFileName) throws VelroniaException {
     // The first node whose file name equals attachmentFileName exactly, case-sensitive, is used;
     // null is returned when the message is null or no name matches.
     if (mimeMessage != null) {
       Vector parts = new Vector(20, 20);
       collectParts(mimeMessage, parts, false);

       for (int i = 0; i < parts.size(); ++i) {
         MailMessage attachment = (MailMessage) parts.get(i);
         LoggingFW.log(10000, "", parts.get(i).getClass().getName());
         if (attachment.getFileName() != null && attachment.getFileName().equals(attachmentFileName)) {
           Part part;
           // Nodes kept without content hold the part, whose content is a stream, so
           // findAttachmentBytes reads it through its stream branch; otherwise the bytes loaded
           // during collection are returned.
           if ((part = attachment.getPart()) != null) {
             return getPartBytes(part, attachment.getFileName());
           }

           return attachment.getContentBytes();
         }
       }

       return null;
     } else {
       return null;
     }
   }

  public int getMessageCount(){
      try {
        // No open folder yields 0. Entries are loaded once from the whole folder and reused until
        // connect resets them; a failure returns -1 and records the text in lastError2.
        if (folder == null){
          LoggingFW.log(10000, this, StringDecoder.decode(""));
          return 0;
        }
        if (entries == null){
           // load the folder's messages once and reuse them
           loadMessages(folder.getMessages());
           if (messageCache != null){
              messageCache.clear(); // reset cache
           }
         }

      } catch (MessagingException e1) {
        LoggingFW.log(40000, this, e1.getMessage());
        lastError2 = e1.getMessage();
        return -1;
      }
      return entries.size();
   }

   public Mailer(MailConnectionSettings settings){
     this.settings = settings;

     // The session is built from the settings' own properties, not from setupSessionProperties,
     // and connectionKey comes from buildUrl, so a store exists whenever that URL is non-empty.
     Properties props = settings.toProperties();
     this.connectionKey = settings.buildUrl();

     // Only this constructor creates messageCache, so getMessage2 caches only for instances built
     // from settings with isEnabled true.
     if (this.settings.isEnabled()) {
       this.messageCache = new Hashtable<Integer, MimeMessage>();
     }

     this.hostName = settings.getHostName();
     this.smtpPort = settings.getPort();
     this.debug = settings.isDebug();
     this.sender = settings.getEmailAddress();
     this.password = settings.getPassword();
     // Encryption value 1 turns on the bypass header and value 2 turns on saveOnly.
     this.addBypassHeader = settings.getEncryption() == 1;
     this.saveOnly = (settings.getEncryption() == 2);
     // setFolderName writes the domain field, so the settings' folder name becomes the personal
     // name in From.
     setFolderName(settings.getFolderName());
     setUserName(settings.getAuthToken());
     initSession(props);
   }

   public static String cleanHeaders(String rawHeaders) {
      // Null or empty headers are returned unchanged; otherwise one header name is removed through
      // removeHeader.
      if (rawHeaders != null && rawHeaders.length() != 0) {
         return removeHeader("", rawHeaders);
      }
      return rawHeaders;
   }

   public static void runSample(String[] args) {
      try {
         byte[] bytes = FileUtils.readFile(StringDecoder.decode(""));
         MimeMessage message = new Mailer().parseMessageBytes(bytes);
         StringBuffer buffer = new StringBuffer(1024);
         if (extractBodyText((Message) message, buffer)) {
            System.out.println(buffer.toString());
            return;
         }
         System.out.println(StringDecoder.decode("") + buffer.toString() + StringDecoder.decode(""));
      } catch (FileNotFoundException e) {
         e.printStackTrace();
      } catch (IOException e) {
         e.printStackTrace();
      }
   }

    /**
     * Returns true if the string passes the marker check and parses as an address list
     * in strict mode.
     * @param addr The string to be tested
     */
   public static boolean isValidEmail(String addr){
      // The address must contain a decoded marker and pass strict parsing; since parse accepts
      // lists, several comma-separated valid addresses also pass.
      if( addr == null ||  addr.indexOf(StringDecoder.decode("")) == -1){ return false;}
      try {
         // strict parsing
         InternetAddress.parse(addr, true);
      } catch (AddressException e) {
        return false;
      }
      return true;
   }

   public static MimeMessage createMessage(String body, String subject, String from, String recipients, String cc, String bcc,
                 String replyTo, String trackerId, boolean isHtml, boolean addTracker, MessageOptions options) throws VelroniaException {
      return composeMessage(body, subject, from, recipients, cc, bcc, replyTo, trackerId, isHtml, addTracker, true, options);
   }

  protected boolean saveToMailbox(List<String> errors) throws InvalidInputException {
    // Fails fast when no login is configured, before building anything.
    if (!this.settings.isLoginConfigured()) {
      throw new InvalidInputException(StringDecoder.decode(""));
    }
    try {
      // Sender and recipient of the built message both come from a system property with a decoded
      // default.
      String mailFrom = System.getProperty(StringDecoder.decode(""), StringDecoder.decode(""));
      byte[] myBytes = toByteArray(buildMessage(mailFrom, "", "", StringDecoder.decode(""), StringDecoder.decode(""), false, null));
      MailMessage2 payload = new MailMessage2(myBytes);
      String hostName1;
      // A port that is positive and not 25 is joined to the host with a decoded separator;
      // otherwise the bare host is used.
      if (this.smtpPort != 25 && this.smtpPort > 0) {
        hostName1 = this.hostName + StringDecoder.decode("") + this.smtpPort;
      } else {
        hostName1 = this.hostName;
      }

      deliverMessage(hostName1, payload, mailFrom, this.testRecipient, this.sender, this.password);
      return true;
    } catch (VelroniaException e) {
      // On failure the error text is added to errors when a list is given, and false is returned.
      if (errors != null) {
        errors.add(e.getMessage());
      }

      return false;
    }
  }

   public MimeMessage forwardRawMessage(String toSend, String recipient, String trackerID) throws MessagingException, UnsupportedEncodingException{
      MimeMessage message = parseMessage(toSend);
      return forwardMessage(message, recipient, trackerID);
   }

   /*
    * Returns the recipients of the given type. If they cannot be parsed, the raw
    * header values are returned instead.
    */
   public String getRecipientList(int position, Message.RecipientType type){
      StringBuffer buffer = new StringBuffer(128);
      // Only the upper bound is checked; on a parse failure the raw values of a header are
      // returned instead, each followed by decoded text.
      if (position >= entries.size()) {
         LoggingFW.log(30000, this, StringDecoder.decode(""));
         return "";
      }
      try {
         Address[] addresses = getMessage2(position, false).getRecipients(type);
         if(addresses == null){return "";}
         for (int i=0; i<addresses.length; i++){
            if (i > 0){
               buffer = buffer.append("");
            }
            buffer.append(addresses[i].toString());
         }
      } catch (MessagingException e) {
         try {
            String[] headers = getMessage2(position, false).getHeader("");
            if(headers == null){return "";}
            StringBuffer tmp = new StringBuffer(100);
            for (int i=0; i<headers.length; i++) {
              tmp.append(headers[i]).append(StringDecoder.decode(""));
            }
            return tmp.toString();
         } catch (MessagingException f) {
            return "";
         }
      }
      return buffer.toString();
   }

   /*
    * Decodes the message represented by the raw String.
    */
   public MimeMessage parseMessage(String msg){
      // getBytes uses the platform default charset, so non-ASCII raw text may change bytes on the
      // way in; a parse failure returns null.
      ByteArrayInputStream in = new ByteArrayInputStream(msg.getBytes());
      MimeMessage message=null;
      try {
         message = new MimeMessage(session, in);
      } catch (MessagingException e) {
         LoggingFW.log(40000, this, e.getMessage(), e);
      }
      return message;
   }

  /**
   * Writes the message to a byte array. Returns <code>null</code> if the
   * message cannot be written.
   */
  public static byte[] messageToBytes(MimeMessage message)
  {
    // Same as toByteArray but logs under the literal tag.
    ByteArrayOutputStream bout = new ByteArrayOutputStream(4096);
    try {
      message.writeTo(bout);
      return bout.toByteArray();
    } catch (MessagingException mexc) {
      LoggingFW.log(30000, "JavaMailWrapper", mexc.getMessage());
      return null;
    } catch (IOException ioe) {
      LoggingFW.log(30000, "JavaMailWrapper", ioe.getMessage());
      return null;
    }
  }

  /**
   * Converts the text representation of email addresses to
   * <code>Address</code> objects. Entries holding several addresses are split
   * into single addresses; invalid addresses are skipped. Returns
   * <code>null</code> if no address could be converted.
   */
  public static Address[] toAddresses(String[] aAddresses)
  {
    if (aAddresses == null) {
      return null;
    }
    List<Address> list = new ArrayList<>(aAddresses.length);
    for (int i = 0; i < aAddresses.length; i++) {
      try {
        String address = aAddresses[i];
        if (address != null) {
          // An entry holding a decoded separator beyond its first character is split with
          // StringTokenizer and each trimmed token parsed. The try covers the whole entry, so one
          // invalid token drops the tokens after it in that entry.
          if (address.indexOf(StringDecoder.decode("")) > 0) {
            StringTokenizer tokenizer = new StringTokenizer(address, StringDecoder.decode(""));
            while (tokenizer.hasMoreTokens()) {
              String token = tokenizer.nextToken();
              if (token != null) {
                list.add(new InternetAddress(token.trim()));
              }
            }
          } else {
            list.add(new InternetAddress(aAddresses[i]));
          }
        }
      } catch (AddressException e) {
        // Invalid addresses are skipped
      }
    }
    // Null instead of an empty array when nothing could be converted.
    if (list.size() == 0) {
      return null;
    }
    return list.toArray(new Address[1]);
  }

  /**
   * Recursively collects the parts of the given part into the vector.
   */
  public static void collectParts(Part aPart, Vector<MailMessage> aEmailMessages, boolean aAddRawTag,
      String aMessageId, String aFileName, boolean aLoadFull) throws VelroniaException
  {
    boolean addRawTag = aAddRawTag;

    if (aEmailMessages == null) {
      throw new VelroniaException(StringDecoder.decode(""));
    }
    try {
      String fileName = null;
      int base64 = 0;
      int counter = 1;

      String tempContentType = aPart.getContentType();
      String contentType = tempContentType;
      // The charset is taken from the content type with the regex helper extractAddress; the
      // content type itself is reduced by extractHeaderValue to the name children receive as file
      // name.
      String charset = extractAddress(tempContentType, false);
      tempContentType = extractHeaderValue(tempContentType);

      Object content;
      try {
        // If decoding the content fails, the raw stream is used instead, so the stream branch
        // below sees undecoded data.
        content = aPart.getContent();
      } catch (IOException e) {
        // Fall back to the undecoded stream
        if (aPart instanceof MimeBodyPart) {
          content = ((MimeBodyPart) aPart).getRawInputStream();
        } else {
          content = aPart.getInputStream();
        }
      }

      // base64 records whether any Content-Transfer-Encoding value mentions base64; it steers
      // decoding in the stream branch.
      String[] contentEncoded = aPart.getHeader("Content-Transfer-Encoding");
      if (contentEncoded != null) {
        for (int i = 0; i < contentEncoded.length; i++) {
          if (contentEncoded[i].toLowerCase().indexOf("base64") != -1) {
            base64 = 1;
          }
        }
      }

      // Text content becomes one node, HTML in MODE_DEFAULT and anything else in MODE_PLAIN;
      // counter starts at 1 in every call, so a leaf gets its parent's id plus 1.
      if (content instanceof String) {
        MailMessage message = null;
        String text = (String) content;

        if (contentType != null && contentType.toLowerCase().startsWith("text/html")) {
          message = new MailMessage(MailMessage.MODE_DEFAULT, text, appendIndex(aMessageId, counter++), null);
        } else {
          message = new MailMessage(MailMessage.MODE_PLAIN, text, appendIndex(aMessageId, counter++), null);
        }
        message.setContentType(contentType);
        fileName = aPart.getFileName();
        message.setContentName(fileName);
        message.setFileName(aFileName);
        message.loadHeaders(aPart);

        // Content-ID header, if present
        String[] values;
        // The Content-ID value is stored through setSender, which later code reads to match inline
        // references.
        if ((values = aPart.getHeader("Content-ID")) != null && values.length > 0) {
          message.setSender(values[0]);
        }
        // addRawTag is true when the parent multipart's type contains a decoded marker; such
        // children get MODE_PARTIAL status.
        if (addRawTag) {
          message.setStatus(MailMessage.MODE_PARTIAL);
        }

        // Message is complete if encoded, and no subject
        if (contentEncoded != null) {
          // A base64 part whose decoded subject is blank is marked complete, and the message id is
          // set to each encoding value in turn, so the last one stays.
          for (int i = 0; i < contentEncoded.length; i++) {
            if (contentEncoded[i].toLowerCase().indexOf("base64") != -1) {
              if (message.getDecodedSubject() == null || message.getDecodedSubject().trim().length() == 0) {
                message.setComplete(true);
              }
            }
            message.setMessageId(contentEncoded[i]);
          }
        }

        aEmailMessages.addElement(message);
      } else if (content instanceof Multipart) {
        Multipart multipart = (Multipart) content;
        int totalParts = multipart.getCount();
        boolean init = multipart.getContentType().toLowerCase().indexOf(StringDecoder.decode("")) >= 0;
        MailMessage message = new MailMessage(MailMessage.MODE_PLAIN, "", aMessageId, null);
        message.setContentType(multipart.getContentType());
        message.setFileName(tempContentType);
        message.loadHeaders(aPart);
        aEmailMessages.addElement(message);

        for (int i = 0; i < totalParts; i++) {
          BodyPart bodyPart = multipart.getBodyPart(i);
          collectParts(bodyPart, aEmailMessages, init, appendIndex(aMessageId, counter++), tempContentType, aLoadFull);
        }
      } else if (content instanceof MimeMessage) {
        MimeMessage message = (MimeMessage) content;
        Object o = null;
        try {
          o = message.getContent();
        } catch (MessagingException mime) {
          LoggingFW.log(10000, "JavaMailWrapper",
              StringDecoder.decode("") + MessagingException.class.getName() + ", " + mime.getMessage());
          return;
        }
        LoggingFW.log(10000, "JavaMailWrapper", o.getClass().getName());
        if (o instanceof String) {
          MailMessage mt = new MailMessage(MailMessage.MODE_PLAIN, (String) o, appendIndex(aMessageId, counter++), null);
          mt.setContentType(aPart.getContentType());
          mt.setContentName(aPart.getFileName());
          mt.setFileName(aFileName);
          mt.loadHeaders(aPart);
          String[] values;
          if ((values = aPart.getHeader("Content-ID")) != null && values.length > 0) {
            mt.setSender(values[0]);
          }
          aEmailMessages.addElement(mt);
        } else if (o instanceof Multipart) {
          Multipart multipart = (Multipart) o;
          int totalParts = 0;
          try {
            // If the part count cannot be read it stays 0 and no children are walked.
            totalParts = multipart.getCount();
          } catch (MessagingException mime) {
            LoggingFW.log(10000, "JavaMailWrapper", StringDecoder.decode("") + mime.getClass().getName()
                + StringDecoder.decode("") + mime.getMessage());
          }
          boolean init = multipart.getContentType().toLowerCase().indexOf(StringDecoder.decode("")) >= 0;
          for (int i = 0; i < totalParts; i++) {
            BodyPart bodyPart = multipart.getBodyPart(i);
            String subId = appendIndex(aMessageId, counter++);
            collectParts(bodyPart, aEmailMessages, init, subId, tempContentType, aLoadFull);
          }
        }
      } else if (content instanceof InputStream) {
        // Streams whose type contains a decoded marker are read as text in 2048-byte chunks; the
        // first chunk shorter than the buffer is decoded, appended and ends the loop. With 5,000
        // bytes delivered as 2048, 2048 and 904, the third read ends it.
        if (contentType.indexOf(StringDecoder.decode("")) >= 0) {
          InputStream is = (InputStream) content;

          byte[] buffer = new byte[2048];
          StringBuffer sb = new StringBuffer();
          int len;
          try {
            while ((len = is.read(buffer)) != -1) {
              String text = "";
              String text1 = "";
              if (len < buffer.length) {
                if (charset != null && charset.length() > 0) {
                  try {
                    // Base64 data is read as UTF-8 text for now and decoded after the loop; a
                    // charset matching a decoded name is decoded as UTF-7 through
                    // ExtendedCharsetProvider.
                    if (base64 != 0) {
                      text = new String(buffer, 0, len, "UTF-8");
                      text1 = text;
                    } else if (charset.equalsIgnoreCase(StringDecoder.decode(""))) {
                      com.velronia.commons.charset.ExtendedCharsetProvider coder = new com.velronia.commons.charset.ExtendedCharsetProvider();
                      Charset cs = coder.charsetForName("UTF-7");
                      text = new String(buffer, 0, len, cs);
                      text1 = text;
                    } else {
                      text = new String(buffer, 0, len, charset);
                      text1 = text;
                    }
                  } catch (UnsupportedEncodingException e) {
                    text = new String(buffer, 0, len);
                    text1 = text;
                  } catch (Throwable t) {
                    LoggingFW.log(10000, "JavaMailWrapper", StringDecoder.decode("") + t.getClass().getName()
                        + StringDecoder.decode("") + t.getMessage());
                  }
                } else {
                  text = new String(buffer, 0, len);
                  text1 = text;
                }
                if (text.length() != len) {
                  LoggingFW.log(10000, "JavaMailWrapper",
                      StringDecoder.decode("") + text1.length() + StringDecoder.decode("") + buffer.length);
                }
                sb.append(text1);
                break;
              } else {
                // Full chunks are decoded with the same rules as the last chunk but over the whole
                // buffer.
                if (charset != null && charset.length() > 0) {
                  try {
                    if (base64 != 0) {
                      text = new String(buffer, "UTF-8");
                    } else if (charset.equalsIgnoreCase(StringDecoder.decode(""))) {
                      com.velronia.commons.charset.ExtendedCharsetProvider coder = new com.velronia.commons.charset.ExtendedCharsetProvider();
                      Charset cs = coder.charsetForName("UTF-7");
                      text = new String(buffer, cs);
                    } else {
                      text = new String(buffer, charset);
                    }
                  } catch (UnsupportedEncodingException e) {
                    text = new String(buffer);
                  } catch (Throwable t) {
                    LoggingFW.log(10000, "JavaMailWrapper", StringDecoder.decode("") + t.getClass().getName()
                        + StringDecoder.decode("") + t.getMessage());
                  }
                } else {
                  text = new String(buffer);
                }
                sb.append(text);
              }
            }
          } catch (IOException ioerr) {
            LoggingFW.log(30000, "JavaMailWrapper", ioerr.getMessage());
          }
          byte[] data = null;

          // Base64 content: decode the collected text and read it again in the
          // charset of the part
          if (base64 != 0) {
            data = Base64Codec.decode(sb.toString().toCharArray());
            try {
              if (charset.equalsIgnoreCase(StringDecoder.decode(""))) {
                sb = new StringBuffer();
                com.velronia.commons.charset.ExtendedCharsetProvider coder = new com.velronia.commons.charset.ExtendedCharsetProvider();
                Charset cs = coder.charsetForName("UTF-7");
                sb.append(new String(data, cs));
              } else {
                sb = new StringBuffer();
                sb.append(new String(data, charset));
              }
            } catch (Throwable t) {
              LoggingFW.log(10000, "JavaMailWrapper", StringDecoder.decode("") + t.getMessage());
              try {
                sb.append(new String(data, "UTF-8"));
              } catch (Throwable t1) {
                LoggingFW.log(10000, "JavaMailWrapper", StringDecoder.decode("") + t1.getMessage());
              }
            }
          }
          // The node keeps both the decoded text and, for base64, the raw decoded bytes.
          MailMessage mtemp = new MailMessage(MailMessage.MODE_PLAIN, sb.toString(), appendIndex(aMessageId, counter++),
              data);
          mtemp.setContentType(contentType);
          mtemp.setContentName(aPart.getFileName());
          mtemp.setFileName(aFileName);
          mtemp.loadHeaders(aPart);
          String[] values;
          if ((values = aPart.getHeader("Content-ID")) != null && values.length > 0) {
            mtemp.setSender(values[0]);
          }
          if (base64 != 0) {
            if (mtemp.getDecodedSubject() == null || mtemp.getDecodedSubject().trim().length() == 0) {
              mtemp.setComplete(true);
            }
          }
          aEmailMessages.addElement(mtemp);
        } else {
          // All other streams become MODE_FULL nodes whose name comes from getAttachmentFileName.
          MailMessage message = new MailMessage(MailMessage.MODE_FULL, "", appendIndex(aMessageId, counter++), null);
          message.setContentType(contentType);
          fileName = getAttachmentFileName(aPart);
          message.setContentName(fileName);
          message.setFileName(aFileName);
          message.loadHeaders(aPart);
          String[] values;
          if ((values = aPart.getHeader("Content-ID")) != null && values.length > 0) {
            message.setSender(values[0]);
          }

          // Content is not loaded: keep the part itself
          if (!aLoadFull) {
            message.setBody("");
            message.setPart(aPart);
            aEmailMessages.addElement(message);
            return;
          }

          // The buffer is sized from getSize. A read result of -1 causes the transfer-encoding
          // header to be removed and the raw stream reread, and the node is flagged.
          if (aPart.getSize() >= 0) {
            byte[] data = message.allocateContent(aPart.getSize());
            InputStream is = (InputStream) aPart.getContent();
            int len = FileUtils.readBytes(is, data);
            if (len == -1) {
              // Read the stream again without decoding it
              aPart.removeHeader("Content-Transfer-Encoding");
              is = aPart.getInputStream();
              len = FileUtils.readBytes(is, data);
              message.setFlagged(true);
            }
            // A shorter read reallocates the node's content to the number of bytes read and copies
            // them over.
            if (len != -1 && len != data.length) {
              System.arraycopy(data, 0, message.allocateContent(len), 0, len);
            }
            // Text types also get a body string, decoded with the platform default charset.
            if (contentType != null && contentType.toLowerCase().startsWith("text")) {
              message.setBody(new String(data));
            }
            aEmailMessages.addElement(message);
          } else {
            // Parts of unknown size are logged and skipped, so no node is added for them.
            LoggingFW.log(10000, "JavaMailWrapper", StringDecoder.decode(""));
          }
        }
      }
    } catch (IOException eio) {
      throw new VelroniaException(eio.getMessage(), eio);
    } catch (MessagingException mexc) {
      throw new VelroniaException(mexc.getMessage(), mexc);
    }
  }

  public boolean connect(String aFolderName, boolean aFetch) throws VelroniaException
  {
    boolean loggedon = true;
    try {
      // entries and the cache are reset before connecting so no stale position survives a
      // reconnect.
      entries = null;
      if (messageCache != null) {
        messageCache.clear();
      }
      // connect takes its credentials from the store URL or the session's authenticator.
      store.connect();
      loadDefaultFolder();
      if (aFetch) {
        fetchMessages(aFolderName);
      }
    } catch (AuthenticationFailedException uox) {
      String err = StringDecoder.decode("") + uox.getMessage();
      throw new VelroniaException(err, uox);
    } catch (MessagingException mex) {
      throw new VelroniaException(mex.getMessage(), mex);
    } catch (Exception mex) {
      throw new VelroniaException(mex.getMessage(), mex);
    }
    // Always true when no exception was raised; failures are reported only by exception.
    return loggedon;
  }

  /**
   * Parses a list of email addresses and returns the plain addresses.
   */
  public static String[] parseAddressList(String aEmailAddress)
  {
    InternetAddress[] args;
    String[] addresses;
    try {
      if ((args = InternetAddress.parse(aEmailAddress, true)) == null) {
        return null;
      }
      addresses = new String[args.length];
      for (int i = 0; i < args.length; i++) {
        addresses[i] = args[i].getAddress();
      }
    } catch (AddressException mexc) {
      LoggingFW.log(10000, "JavaMailWrapper", mexc.getMessage());
      return null;
    }
    return addresses;
  }

  /**
   * This method converts the email message to a <code>String</code>
   * representation.
   */
  public static String messageToString(MimeMessage message)
  {
    ByteArrayOutputStream bout = new ByteArrayOutputStream(2048);
    try {
      message.writeTo(bout);
      byte[] bytes = bout.toByteArray();
      String contentType = "";
      try {
        // Bytes are decoded in the charset taken from the content type, or the platform default
        // when none is found or decoding with it fails; a write failure returns an empty string.
        if ((contentType = extractCharset(message.getContentType())) == null || contentType.trim().length() == 0) {
          LoggingFW
              .log(10000, "JavaMailWrapper", StringDecoder.decode("") + message.getContentType());
          return new String(bytes);
        } else {
          return new String(bytes, contentType);
        }
      } catch (Exception uee) {
        // The charset is not supported
        LoggingFW.log(30000, "JavaMailWrapper", StringDecoder.decode("") + message.getEncoding()
            + StringDecoder.decode("") + message.getContentType());
        return new String(bytes);
      }
    } catch (MessagingException mexc) {
      LoggingFW.log(30000, "JavaMailWrapper", mexc.getMessage());
    } catch (IOException ioe) {
      LoggingFW.log(30000, "JavaMailWrapper", ioe.getMessage());
    }
    return "";
  }

  public void setFetchContent(boolean aFetchOnToggle)
  {
    // Sets connected, which only decides whether sendMessage keeps a string copy of what it sends.
    this.connected = aFetchOnToggle;
  }

  /**
   * This method builds email object representation from a
   * <code>Message</code> object. Returns the number of collected parts, or -1
   * if the parts of a multipart message cannot be read.
   */
  public static int collectMessage(Message aMessage, Vector<MailMessage> aEmailMessages, boolean aFetchComplete)
      throws VelroniaException
  {
    boolean forcedContentReload = false;
    int count = 1;

    if (aEmailMessages == null) {
      throw new VelroniaException(StringDecoder.decode(""));
    }
    try {
      Object content = null;
      try {
        // If the content cannot be decoded, the transfer-encoding header is replaced, the content
        // type is cut at a decoded separator, the content is loaded again and every node is later
        // flagged.
        content = aMessage.getContent();
      } catch (IOException ioe) {
        LoggingFW.log(10000, "JavaMailWrapper", StringDecoder.decode("") + ioe.getMessage());
        aMessage.setHeader("Content-Transfer-Encoding", "");
        String contentType = aMessage.getContentType();
        if (contentType != null && contentType.indexOf(StringDecoder.decode("")) > 0) {
          aMessage.setHeader("Content-Type", contentType.substring(0, contentType.indexOf(StringDecoder.decode(""))));
        }
        forcedContentReload = true;
        content = aMessage.getContent();
      }

      if (content instanceof Multipart) {
        Multipart mp = (Multipart) content;
        // The init flag tells collectParts to mark children as partial when the multipart's type
        // contains a decoded marker.
        boolean init = mp.getContentType().toLowerCase().indexOf(StringDecoder.decode("")) >= 0;
        String contentType = extractHeaderValue(mp.getContentType());
        try {
          for (int i = 0; i < mp.getCount(); i++) {
            try {
              BodyPart bodyPart = mp.getBodyPart(i);
              // Top-level parts are numbered from 1, e.g. "1", "2", "3".
              String subId = appendIndex("", count++);
              collectParts(bodyPart, aEmailMessages, init, subId, contentType, aFetchComplete);
            } catch (VelroniaException sme) {
              LoggingFW.log(10000, "JavaMailWrapper", StringDecoder.decode("") + sme.getMessage());

              // Placeholder for the part that could not be processed
              MailMessage mt = new MailMessage(MailMessage.MODE_FULL, "", "", null);
              mt.setContentType("application/octet-stream");
              mt.setContentName("TRICKY_FILE_NAME.BAD");
              mt.setFileName(contentType);
              mt.setRawHeaders(StringDecoder.decode(""));
              aEmailMessages.add(mt);
            }
          }
        } catch (MessagingException mex) {
          LoggingFW.log(10000, "JavaMailWrapper", StringDecoder.decode("") + mp.getContentType()
              + StringDecoder.decode("") + mex.getMessage());
          // A failure to count or fetch the body parts returns -1 instead of throwing.
          return -1;
        }
      } else {
        String subId = appendIndex("", count++);
        // Non-multipart messages are walked as a single part with id "1" and no parent file name.
        collectParts(aMessage, aEmailMessages, false, subId, "", aFetchComplete);
      }

      // Flag all parts if the content had to be reloaded
      if (forcedContentReload) {
        // Flags every node in the Vector, including any the caller put there before this call.
        Iterator<MailMessage> it = aEmailMessages.iterator();
        MailMessage mt;
        while (it.hasNext()) {
          mt = (MailMessage) it.next();
          mt.setFlagged(true);
        }
      }
    } catch (IOException eio) {
      throw new VelroniaException(eio.getMessage(), eio);
    } catch (MessagingException mexc) {
      throw new VelroniaException(mexc.getMessage(), mexc);
    }
    // Returns the Vector's size, which also counts nodes already present on entry.
    return aEmailMessages.size();
  }

	public static final String EMPTY = "";

	public static void main2(final String[] args) {
		new Mailer("pop3", unnamed.I.d(""), "uid", "", unnamed.I.d(""), unnamed.I.d(""), unnamed.I.d(""), "", "",
				false);
		try {
			// Demo: sends a message with two attachments through a send-only instance and logs any
			// failure.
			final Mailer mailer = new Mailer(unnamed.I.d(""), "", "", false);
			final List<String> attachments = new ArrayList<>(4);
			attachments.add(unnamed.I.d(""));
			attachments.add(unnamed.I.d(""));
			mailer.sendMail("", "", "", unnamed.I.d(""), unnamed.I.d(""), false, attachments);
		} catch (final VelroniaException e) {
			LoggingFW.log(40000, "JavaMailWrapper", e.getMessage());
		}
	}

	public static String generateUniqueId() {
		final int ran = FileUtils.randomInt(1000, 10000);
		// The product of ID_BASE and a number from randomInt(1000, 10000), then a decoded
		// separator and the same number; the random part keeps consecutive ids apart.
		return ID_BASE * ran + unnamed.I.d("") + ran;
	}
	protected String displayName = null;
	protected String authToken;

	public Mailer(String protocol, String host, String user, String pass, String accountName, String emailAddress,
			String authToken, String extra, String extra2, boolean authenticate) {

		// The settings object is filled first; the authenticate argument is stored as its debug
		// value.
		this.settings.setDebug(authenticate);
		this.settings.setAuthToken(authToken);
		this.settings.setEmailAddress(emailAddress);
		this.settings.setHost(FileUtils.substringBefore(':', host));
		// Secure IMAP sets mode 2 and every other protocol mode 1.
		if (protocol != null && (protocol.equalsIgnoreCase("imaps") || protocol.equalsIgnoreCase(""))) {
			this.settings.setMode(2);
		} else {
			this.settings.setMode(1);
		}
		// A numeric suffix after ':' in host is the port; without one the protocol's default is
		// used, e.g. "imaps" with no suffix gives 993.
		int iPort = FileUtils.toInt(FileUtils.substringAfter(':', host), 0);
		if (iPort == 0) {
			if (protocol.equalsIgnoreCase("imap")) {
				iPort = 143;
			}
			if (protocol.equalsIgnoreCase("imaps")) {
				iPort = 993;
			}
			if (protocol.equalsIgnoreCase("pop3")) {
				iPort = 110;
			}
			if (protocol.equalsIgnoreCase("")) {
				iPort = 995;
			}
		}
		this.settings.setPort(iPort);
		// Only imap and imaps count as IMAP ('I'); any other protocol is treated as POP3 ('P').
		this.settings.setProtocolType(((protocol.equalsIgnoreCase("imap")
				|| protocol.equalsIgnoreCase("imaps")) ? 'I' : 'P'));
		this.settings.setPassword(pass);
		this.settings.setUserName(user);
		this.settings.setLoginName(FileUtils.substringBefore(':', accountName));
		// Encryption is read from the host suffix as well, defaulting to 25 when there is none.
		this.settings.setEncryption(FileUtils.toInt(FileUtils.substringAfter(':', host), 25));
		if (authenticate) {
			this.settings.setSmtpPassword(pass);
			this.settings.setDisplayName(user);
		}

		try {
			// User and password are URL-encoded because they are spliced into the store URL below;
			// the encoded forms are also what the fields keep.
			pass = URLEncoder.encode(pass, "UTF-8");
			user = URLEncoder.encode(user, "UTF-8");
		} catch (final UnsupportedEncodingException e) {
			// Ignore
		}

		if (protocol.equals("") || protocol.equals("imaps")) {
			this.secure = true;
		}

		// The store port comes from the protocol and the secure flag, then a numeric host suffix
		// overrides it. For "mail.example.com:1993" the port is 1993 and host becomes
		// "mail.example.com"; a non-numeric suffix is logged and the default kept.
		if (protocol.toLowerCase().startsWith("pop3")) {
			if (this.secure) {
				this.port = 995;
			} else {
				this.port = 110;
			}
		} else {
			if (this.secure) {
				this.port = 993;
			} else {
				this.port = 143;
			}
		}

		final int x = host.indexOf(':');
		if (x > 0) {
			try {
				this.port = Integer.parseInt(host.substring(x + 1));
			} catch (final NumberFormatException numberformatexception) {
				LoggingFW.log(40000, this, unnamed.I.d("") + protocol + unnamed.I.d(""));
			}
			host = host.substring(0, x);
		}

		// The store URL joins protocol, encoded user, encoded password and host with decoded
		// separators.
		this.connectionKey = protocol + unnamed.I.d("") + user + unnamed.I.d("") + pass + unnamed.I.d("") + host;
		this.bodyText = extra;
		this.folderName = accountName;
		this.userName = user;
		this.password = pass;
		this.domain = emailAddress;
		this.authenticate = authenticate;
		this.authToken = authToken;
		// extra2 goes into charset, which createBaseMessage uses as the From address, and
		// emailAddress into domain, used as the personal name.
		this.charset = extra2;

		// Builds the session, and with a non-empty key the store, from the fields just set.
		setupSessionProperties();
	}

	public String getMessageAsString(final int index) {
		try {
			// A message that is not a MimeMessage is logged and yields an empty string.
			final MimeMessage message = (MimeMessage) getMessage(index, true);
			return messageToString(message);
		} catch (final ClassCastException e) {
			LoggingFW.log(40000, this, unnamed.I.d(""), e);
			return "";
		}
	}

	public String[] getRecipients(final int index, final Message.RecipientType type) {
		// Returns an array holding one empty string rather than an empty array when there is
		// nothing to return.
		final String[] empty = { "" };
		if (index >= entries.size()) {
			LoggingFW.log(30000, this, unnamed.I.d(""));
			return empty;
		}
		try {
			final Address[] recipients = getMessage(index, false).getRecipients(type);
			if (recipients == null) {
				return empty;
			}
			final String[] result = new String[recipients.length];
			for (int j = 0; j < recipients.length; j++) {
				result[j] = recipients[j].toString();
			}
			return result;
		} catch (final MessagingException e) {
			try {
				// On a parse failure the raw values of a header are returned.
				final String[] header = getMessage(index, false).getHeader("");
				if (header != null) {
					return header;
				}
				return empty;
			} catch (final MessagingException e2) {
				return empty;
			}
		}
	}

	public static MimeMessage loadMessageFile(final File file) throws IOException, MessagingException {
		// Checks existence first so a missing file fails before a stream is opened.
		if (!file.exists()) {
			throw new FileNotFoundException();
		}
		final InputStream stream = new FileInputStream(file);
		final MimeMessage message = readMessage(stream);
		stream.close();
		return message;
	}

	protected int computeSearchFlags(String SearchExpression) {
		int flags = 0;
		if (SearchExpression != null) {
			SearchExpression = SearchExpression.toLowerCase();
			// Example: an expression containing the decoded marker, in any case, returns 4; null
			// or no match returns 0.
			if (SearchExpression.indexOf(unnamed.I.d("")) >= 0) {
				flags = flags | 4;
			}
		}
		return flags;
	}

	public String getDefaultFolderName() {
		if (hostName == null) {
			return "";
		}
		return hostName;
	}

	public String getFileName(final int mailId) {
		// Out-of-range ids in both directions return null instead of throwing.
		if (mailId >= 0 && mailId < entries.size()) {
			return entries.get(mailId).getFileName();
		}
		return null;
	}

	public String getLastError() {
		return lastError;
	}

	public Session getSession() {
		return this.session;
	}

	public boolean isSecure() {
		return secure;
	}

	public void setAuthToken(final String token) {
		authToken = token;
	}

	/**
	 * Appends the text/plain parts of the message. Falls back to the raw text when
	 * nothing was appended.
	 */
	public static boolean appendPlainText(final MimeMessage message, final StringBuffer buffer) {
		if (message == null) {
			return false;
		}
		// found never becomes false, so the result is true exactly when the part walk appended
		// something; error text counts too.
		boolean found = true;
		final int length = buffer.length();
		final Vector<MessagePart> parts = new Vector<>(20, 20);
		try {
			collectParts(message, parts, false);
			for (int j = 0; j < parts.size(); j++) {
				final MessagePart part = parts.elementAt(j);
				if (part.getContentType().toLowerCase().indexOf("text/plain") >= 0) {
					found = true;
					buffer.append(part.getText());
				}
			}
		} catch (final VelroniaException e) {
			LoggingFW.log(30000, "JavaMailWrapper", e.getMessage(), e);
			buffer.append(e.getMessage());
		}
		// If nothing was appended, appendRawText supplies the text and false is returned, which
		// getMessageText takes as a sign to convert from HTML.
		if (buffer.length() == length) {
			appendRawText(message, buffer);
			return false;
		}
		return found;
	}

	/**
	 * Appends the HTML part if there is one and returns false; otherwise appends
	 * the plain text line by line and returns true.
	 */
	public static boolean appendBodyText(final MimeMessage message, final StringBuffer buffer) {
		String plainText = "";
		final Vector<MessagePart> parts = new Vector<>(20, 20);
		try {
			collectParts(message, parts, false);
			for (int j = 0; j < parts.size(); j++) {
				final MessagePart part = parts.elementAt(j);
				// Of the text/plain parts only the last one seen is kept, and the first HTML part
				// ends the walk.
				if (part.getContentType().toLowerCase().indexOf("text/plain") >= 0) {
					plainText = part.getText();
				}
				if (part.getContentType().toLowerCase().indexOf("text/html") >= 0) {
					buffer.append(part.getText());
					return false;
				}
			}
		} catch (final VelroniaException e) {
			LoggingFW.log(30000, "JavaMailWrapper", e.getMessage(), e);
			buffer.append(e.getMessage());
		}
		// Plain text is re-emitted line by line, each line followed by decoded text, and true is
		// returned.
		final LineNumberReader reader = new LineNumberReader(new StringReader(plainText));
		while (true) {
			try {
				final String line = reader.readLine();
				if (line == null) {
					return true;
				}
				buffer.append(line).append(unnamed.I.d(""));
			} catch (final IOException e) {
				LoggingFW.log(40000, "JavaMailWrapper", e.getMessage());
			}
		}
	}

	public static String getAllText(final MimeMessage message) {
		if (message == null) {
			return "";
		}
		final StringBuffer buffer = new StringBuffer(16384);
		final Vector<MessagePart> parts = new Vector<>(20, 20);
		try {
			collectParts(message, parts, false);
			for (int j = 0; j < parts.size(); j++) {
				// Every collected node's text is appended in walk order, containers included; a
				// failure returns a decoded prefix plus the error text.
				buffer.append(parts.elementAt(j).getText());
			}
		} catch (final VelroniaException e) {
			LoggingFW.log(30000, "JavaMailWrapper", e.getMessage(), e);
			return unnamed.I.d("") + e.getMessage();
		}
		return buffer.toString();
	}

	public void deleteMessages(final List<Integer> indexes, final boolean expunge) {
		for (int j = 0; j < indexes.size(); j++) {
			try {
				getMessage(indexes.get(j).intValue(), false).setFlag(Flags.Flag.DELETED, true);
				// Expunge runs once, after the last index; if that last index fails, the expunge
				// is skipped with it. Failures are logged and the loop moves on.
				if (j == indexes.size() - 1 && expunge) {
					folder.expunge();
				}
			} catch (final Exception e) {
				LoggingFW.log(40000, this, e.getMessage());
			}
		}
	}

	public MimeMessage loadAndPrepareMessage(final String source, final String first, final String second)
			throws VelroniaException {
		return prepareMessage(loadMessage(source), first, second);
	}

	/**
	 * Returns the part whose content id or file name matches, or null.
	 */
	public static MailAttachment findAttachment(final MimeMessage message, final String contentId,
			final String fileName) throws VelroniaException {
		if (message == null) {
			return null;
		}
		final MailAttachment attachment = new MailAttachment();
		final Vector<MessagePart> parts = new Vector<>(20, 20);
		final int count = collectParts(message, parts, false);
		LoggingFW.log(10000, "JavaMailWrapper", unnamed.I.d("") + count);
		for (int j = 0; j < parts.size(); j++) {
			final MessagePart part = parts.elementAt(j);
			LoggingFW.log(10000, "JavaMailWrapper", unnamed.I.d("") + part.getContentType());
			String partName = part.getFileName();
			if (partName == null) {
				partName = unnamed.I.d("");
			}
			String partId = part.getContentId();
			if (partId == null) {
				partId = unnamed.I.d("");
			}
			// A part matches by exact Content-ID, by the Content-ID wrapped in decoded text, or by
			// file name; the first match whose data can be read is returned.
			if (partId.equals(contentId) || partId.equals(unnamed.I.d("") + contentId + unnamed.I.d(""))
					|| partName.equals(fileName)) {
				try {
					final byte[] data;
					// Bytes come from the data handler's stream when there is one, otherwise from
					// the node's stored bytes; a read failure moves on to the next part.
					if (part.getDataHandler() != null) {
						data = FileUtils.readFully(part.getDataHandler().getInputStream());
					} else {
						data = part.getBytes();
					}
					attachment.setData(data);
				} catch (final Exception e) {
					LoggingFW.log(40000, "JavaMailWrapper", unnamed.I.d("") + e.getMessage());
					continue;
				}
				attachment.setContentType(part.getContentType());
				attachment.setFileName(part.getFileName());
				return attachment;
			}
			LoggingFW.log(10000, "JavaMailWrapper", unnamed.I.d("") + part.getFileName());
		}
		return null;
	}

	public static String extractAddress(final String address) {
		if (address != null && !address.isEmpty()) {
			try {
				// Returns the bare address of a single address; invalid input is logged and yields
				// an empty string.
				return new InternetAddress(address).getAddress();
			} catch (final AddressException e) {
				LoggingFW.log(10000, "JavaMailWrapper", unnamed.I.d("") + address);
				return "";
			}
		}
		return "";
	}

	public void fetchMessageHeaders() {
		final FetchProfile profile = new FetchProfile();
		// POP3 prefetches only UIDs, other protocols envelope and flags, for every loaded entry.
		if (settings != null && settings.getProtocolType() == 'P') {
			profile.add(UIDFolder.FetchProfileItem.UID);
		} else {
			profile.add(FetchProfile.Item.ENVELOPE);
			profile.add(FetchProfile.Item.FLAGS);
		}
		try {
			folder.fetch(getMessages(), profile);
		} catch (final MessagingException e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
		}
	}

	public boolean sendMessage(final Message message) throws VelroniaException {
		try {
			// Sends to every To, Cc and Bcc recipient; a MessagingException while reading them is
			// wrapped.
			return sendMessageTo(message, message.getAllRecipients());
		} catch (final MessagingException e) {
			throw new VelroniaException(e.getMessage(), e);
		}
	}

	public void disconnect() {
		try {
			if (folder != null && store.isConnected()) {
				// close(true) expunges, so messages flagged deleted are removed when
				// disconnecting; the folder is closed only while the store is connected.
				folder.close(true);
			}
		} catch (final MessagingException e) {
			LoggingFW.log(30000, this, e.getMessage());
		} catch (final Exception e) {
			LoggingFW.log(30000, this, unnamed.I.d("") + e.getMessage(), e);
		}
		if (store != null) {
			try {
				store.close();
			} catch (final MessagingException e) {
				LoggingFW.log(30000, this, e.getMessage());
			} catch (final Exception e) {
				LoggingFW.log(30000, this, unnamed.I.d("") + e.getMessage(), e);
			}
		}
	}

	private void loadFolders() throws MessagingException {
		addFolders(store.getDefaultFolder());
	}

	public int expunge() {
		try {
			final Message[] messages = folder.expunge();
			// Returns how many messages were removed; a failure is logged and gives 0.
			return messages.length;
		} catch (final MessagingException e) {
			LoggingFW.log(40000, this, unnamed.I.d("") + getErrorText(e));
			return 0;
		}
	}

	public boolean isConnected() {
		try {
			// If querying the store throws, as with a null store, the answer falls back to whether
			// the current folder is open.
			return store.isConnected();
		} catch (final Exception e) {
			LoggingFW.log(40000, this, unnamed.I.d("") + e.getMessage());
			if (folder == null) {
				return false;
			}
			return folder.isOpen();
		}
	}

	public static void sendCustomAuthMessage(final MailMessage2 customMailMessage) throws VelroniaException {
		final MailAccount mailAccount = new MailAccount(customMailMessage);
		if (!mailAccount.isValid()) {
			throw new VelroniaException(unnamed.I.d(""));
		}
		// ssl is true when the account's email is non-blank, and a port other than 25 is added to
		// the account id with a decoded separator.
		final boolean ssl = mailAccount.getEmail() != null && mailAccount.getEmail().trim().length() > 0;
		String accountId = mailAccount.getName();
		final int su = mailAccount.getPort();
		if (su != 25) {
			accountId += unnamed.I.d("") + mailAccount.getPort();
		}
		// The account id, parsed into host and port, becomes the connection key of the
		// six-argument constructor, followed by the email and server values in the user and
		// password positions.
		final Mailer me = new Mailer(accountId, mailAccount.getEmail(), mailAccount.getServer(), ssl,
				mailAccount.isEnabled(), mailAccount.isSecure());
		boolean success = false;
		String logString = null;

		// The header is removed before parsing so it does not travel with the message.
		customMailMessage.removeHeader("X-SMCustomAuth");
		InternetAddress[] targetRecipients = null;
		try {
			final Message msg = me.parseMessage(customMailMessage.getBytes());
			if (msg == null) {
				throw new VelroniaException(unnamed.I.d(""));
			}
			String from;
			String subj;
			try {
				from = (msg.getFrom() != null && msg.getFrom().length > 0) ? msg.getFrom()[0].toString()
						: unnamed.I.d("");
				subj = msg.getSubject();
				// X-SMRecipient headers replace the message's own recipients when present.
				final String[] s = msg.getHeader("X-SMRecipient");
				if (s != null) {
					targetRecipients = new InternetAddress[s.length];
					for (int j = 0; j < s.length; j++) {
						targetRecipients[j] = new InternetAddress(s[j]);
					}
				}
			} catch (final MessagingException e) {
				from = unnamed.I.d("");
				subj = unnamed.I.d("");
			}
			logString = accountId + "" + from + "" + subj;
			try {
				if (targetRecipients == null) {
					me.sendMessage(msg);
				} else {
					me.sendMessageTo(msg, targetRecipients);
				}
			} catch (final VelroniaException e) {
				logString += unnamed.I.d("") + e.getMessage();
				throw e;
			}
			success = true;
		} finally {
			if (success) {
				LoggingFW.log(10000, unnamed.I.d(""), unnamed.I.d("") + logString);
			} else {
				LoggingFW.log(10000, unnamed.I.d(""), unnamed.I.d("") + logString);
			}
		}
	}

	protected String serverName;
	protected boolean leaveMessagesOnServer = true;
	protected int popPort = 110;

	public static boolean sendMessage(String smtpHost, MailMessage2 msg, String from, String to, String commRelayHost, String commRelayUser) throws VelroniaException{

		// Use the relay client when a relay host and user are given
		SmtpClient smtpClient;
		// The relay client is used only when a relay host is non-empty and a relay user is given.
		if(commRelayHost != null && ! commRelayHost.isEmpty() && commRelayUser != null){
			smtpClient = new RelaySmtpClient();
			((RelaySmtpClient)smtpClient).setRelayHost(commRelayHost);
			((RelaySmtpClient)smtpClient).setRelayUser(commRelayUser);
		} else {
			smtpClient = new SmtpClient();
		}

		// Find if the message is destined to be sent to a specific destination server
		String bodyText = msg.getText();
		if(bodyText != null && bodyText.length() > 0){
			try {
				InternetHeaders ih = new InternetHeaders(FileUtils.stringToStream(bodyText));
				bodyText = ih.getHeader("X-SMDestinationServer", null );
				if(bodyText != null && bodyText.indexOf(':')>0){
					Tokenizer t = new Tokenizer(bodyText, StringDecoder.decode(""));
					if(FileUtils.isEnabled(t.getToken(0)) && FileUtils.isSmallInteger(t.getToken(1))){
						smtpHost = bodyText;
					}
				} else if(FileUtils.isValidHost(bodyText, true)){
					smtpHost = bodyText;
				}
				// Remove X-SMDestinationServer header whenever found
				if(bodyText != null)
					msg.removeHeader("X-SMDestinationServer");
			} catch (MessagingException e) {
				// continue.
			}
		}

		// route the message
		// -----------------
		if(smtpHost == null || smtpHost.trim().length() == 0){
			// Without a host from the argument or the header, the routing table is asked for a
			// route for the sender and recipient pair.
			smtpHost = RoutingConfig.getInstance().findRoute(from, to);
		}
		// With no route either, the client's fallback send is used; the method returns true
		// whenever nothing throws.
		if(smtpHost == null || smtpHost.trim().length() == 0){
			smtpClient.sendWithFallback(msg, from, to);
		} else {
			smtpClient.sendMessage(smtpHost, msg, from, to);
		}

		return true;
	}


	public Mailer(String connectionKey, String userName, String password, boolean _authenticate, boolean addBypassHeader, boolean saveOnly2) {

		// Null credentials become empty strings so later code does not need null checks.
		if(userName == null){ userName = "";}
		if(password == null){ password = "";}

		int cp = -1;
		// The text before the decoded separator becomes folderName and the text after it smtpPort;
		// e.g. a host, the separator and 2525 give that host and port 2525.
		if(connectionKey != null && (cp=connectionKey.indexOf(StringDecoder.decode(""))) > 0) {
			this.folderName = connectionKey.substring(0, cp);
			try{
				this.smtpPort = Integer.parseInt(connectionKey.substring(cp+1));
			} catch(NumberFormatException nfe){ /* Continue with default port 25 */ }
		} else
			this.folderName = connectionKey;

		this.settings = new MailConnectionSettings();
		// connectionKey is set to an empty string, so initSession creates no store and this
		// instance can only send.
		this.connectionKey = "";
		this.bodyText = "";
		this.domain = "";
		this.charset = "";
		this.lastError = "";

		this.authenticate = _authenticate;
		this.userName = userName;
		this.password = password;
		this.addBypassHeader = addBypassHeader;

		this.saveOnly = saveOnly2;
		this.setupSessionProperties();
	}


	public boolean verifyCredentials(String errMsg) throws VelroniaException{
		// errMsg is used as the name of the folder fetched after connecting.
		return connect(errMsg, true);
	}

	/**
	 * Construct a string from the list of recipients
	 *
	 * @param executed  the message for which the list of recipients are being constructed
	 * @param separator the text string being used to separate the names of recipients
	 * @return the list of recipeients as a string
	 */
	@SuppressWarnings("unused")
	public String getRecipientsString(MimeMessage executed, String separator) {
		String recipientList = null;
		StringBuffer names = new StringBuffer(512);
		int i;
		try {
			// All recipients are joined with separator; a MessagingException gives an empty
			// string.
			Address[] r = executed.getAllRecipients();
			for (i = 0; i < r.length; i++) {
				if (i == 0)
					names.append(r[i].toString());
				else
					names.append(separator).append(r[i].toString());
			}
			recipientList = names.toString();
		} catch (MessagingException e) {
			recipientList = "";
		}
		return recipientList;
	}


	protected boolean verifyAccount(List<String> errList) throws InvalidInputException {
		// Invalid settings throw before any connection is tried.
		if(! settings.isValid()){
			throw new InvalidInputException(StringDecoder.decode(""));
		}

		try {
		    String errMsg=StringDecoder.decode(""); 
			// Connects without fetching messages and closes the connection again on success;
			// errors are added to errList when given and false is returned.
			boolean status = connect(errMsg, false);
			if(status){
				closeConnection();
			}
			return status;
		} catch (VelroniaException e) {
			if(errList != null){
				errList.add(e.getMessage());
			}
		}
		return false;
	}

	public MimeMessage buildMessage(String sender, String receipient, String subject, String date, String body, boolean useSignature, List<?> attachmentsList ) throws VelroniaException {

		MimeMessage msg;
		// Returns null when the base message cannot be built.
		if((msg = createMessage(sender, receipient, subject, date, body)) == null)
			return null;

		if (useSignature) {
			try {
				if(this.contentFooter != null){
					// With a footer, the body is set with a content type of a decoded prefix plus
					// the footer; without one, as UTF-8 text with a decoded subtype. A failure
					// here is logged and the message kept.
					msg.setContent(body, StringDecoder.decode("") + this.contentFooter);
				} else {
					msg.setText(body, "UTF-8", StringDecoder.decode(""));
				}
			} catch (MessagingException me) {
				LoggingFW.log(40000, this, me.getMessage(), me);
			}
		}

		// Attachments are added only when a list is given; a failure is rethrown as
		// VelroniaException.
		if (attachmentsList != null) {
			try {
				attachFiles(msg, body, attachmentsList, useSignature, false);
			} catch (MessagingException e) {
				throw new VelroniaException(e.getMessage(), e);
			}
		}

		return msg;
	}

	public static String formatError(MessagingException me ){

		Exception nestedException;
		StringBuffer s = new StringBuffer();
		s.append(me.getMessage());

		nestedException = me.getNextException();
		// The nested exception is always appended after CRLF, so without one the text ends in
		// "null", e.g. "Connection refused\r\nnull".
		s.append("\r\n").append(nestedException);

		return(s.toString());
	}

	/**
	 * Reads a mime message from the given stream using a session bound to localhost.
	 * @param is the stream holding the raw message
	 * @return the parsed message
	 */
	public static MimeMessage readMessage(InputStream is ) throws MessagingException{
		// System properties are copied and two decoded keys set, one to localhost, so parsing
		// needs no configured server.
		Properties props = new Properties();
		props.putAll(System.getProperties());
		props.put(StringDecoder.decode(""), "localhost");
		props.put(StringDecoder.decode(""), "");
		Session session = Session.getInstance(props);

		MimeMessage msg = new MimeMessage(session, is);
		return msg;
	}


	public static boolean sendMessageTo(String smtpHost, MailMessage2 msg, String from, String to) throws VelroniaException {
		// No relay host or user is passed, so the direct SMTP client is used.
		return sendMessage(smtpHost, msg, from, to, null, null);
	}

	public String getCcRecipients(int i) {
		return getRecipients(i, Message.RecipientType.CC);
	}

	public MimeMessage deliverMessage(MimeMessage executed, String recipient, String responseExp) throws VelroniaException {
		try {
			// The forward goes to recipient with responseExp as its description, then passes
			// isAddressedTo; any failure is wrapped with a decoded prefix.
			MimeMessage replCopy = forwardMessage(executed, recipient, responseExp);
			isAddressedTo(replCopy);
			return replCopy;
		} catch (MessagingException e) {
			throw new VelroniaException(StringDecoder.decode("") + e.getMessage(), e);
		} catch (Exception e){
			throw new VelroniaException(StringDecoder.decode("") + e.getMessage(), e);
		}
	}


	public void setFlag2(boolean v){
		// setupSessionProperties already ran in the constructor, so this changes isSecure's answer
		// and nothing else shown here.
		this.secure = v;
	}



	public boolean appendMessageText(int msgNum, StringBuffer sb) {
		// Only the upper bound is checked; an out-of-range number appends decoded text and returns
		// true.
		if(msgNum >= entries.size()){
			LoggingFW.log(30000, this, StringDecoder.decode(""));
			sb.append(StringDecoder.decode(""));
			return true;
		}
		Message msg = getMessage2(msgNum, true);
		// Reads the cached copy and separates parts with two CRLF pairs.
		return appendMessageContent(msg, sb, "\r\n\r\n");
	}


	public static void runDemo(String args[]) {

		Mailer mailerobj = new Mailer(StringDecoder.decode(""),
				"", StringDecoder.decode(""), true, false, true);
        mailerobj.domain = "Alex Sample";
		mailerobj.charset = "";

		String from = StringDecoder.decode("");
		String to = StringDecoder.decode("");
		try { mailerobj.sendSimpleMessage("", "", "", from, to); } 
		catch (VelroniaException e) { e.printStackTrace(); }
	}

	public MimeMessage getLastMessage() {
		return currentMessage;
	}

	public Folder getFolder(String folderName) {
		// Only folders found by loadFolders are known; any other name returns null.
		return(Folder)folders.get(folderName);
	}

	public void setSaveOnly(boolean bypassQueueFlag) {
		// sendMessage reads saveOnly at each send, so this changes the transport name of the next
		// send; the session properties stay as built.
		this.saveOnly = bypassQueueFlag;
	}

	public String[] getReplyParts(int msgNum, boolean replyAll) throws VelroniaException {


		String[] replyQuoted = new String[3];
		try {
			// Builds a reply from the cached copy; slots stay null if reply returns null or a
			// value is missing.
			Message msg = getMessage2(msgNum, true);
			msg = msg.reply(replyAll);
			if (msg == null)
				return replyQuoted;

			// Slot 0 holds the bare addresses of the reply's recipients, with separator text
			// between them.
			if (msg.getAllRecipients() != null) {
				int i;
				Address[] adds = msg.getAllRecipients();
				StringBuffer sb = new StringBuffer();
				for (i = 0; i < adds.length; i++)
					if (adds[i] instanceof InternetAddress) { if (i > 0)
							sb.append(""); sb.append(((InternetAddress) adds[i]).getAddress()); }
				replyQuoted[0] = sb.toString();
			}

			// Slot 1 holds the reply subject or decoded default text.
			if (msg.getSubject() != null) replyQuoted[1] = msg.getSubject();
			else replyQuoted[1] = StringDecoder.decode("");
			// Slot 2 quotes the original: the text gets a decoded prefix and each "\n" is replaced
			// with decoded text; for multipart content only the first text/plain part is quoted.
			Object msgOrigional = getMessage2(msgNum, true).getContent();
			if (msgOrigional instanceof String) {
				String str1 = (String) msgOrigional;

				replyQuoted[2] = FileUtils.replaceAll2((StringDecoder.decode("") + str1), "\n", StringDecoder.decode(""));
			} else if (msgOrigional instanceof MimeMultipart) {
				replyQuoted[2] = "";
				Multipart replyMultiPart = (Multipart) msgOrigional;
				for (int i = 0; i < replyMultiPart.getCount(); i++) {
					Part replyBodyPart = replyMultiPart.getBodyPart(i);
					String partType = replyBodyPart.getContentType();
					Object replyBodyPartObject = replyBodyPart.getContent();
					if (partType != null && partType.toLowerCase().startsWith("text/plain")) {
						String bptxt = (String) replyBodyPartObject;
						replyQuoted[2] = FileUtils.replaceAll2((StringDecoder.decode("") + bptxt),
								"\n", StringDecoder.decode(""));
						break;
					}
				}

			} else
				replyQuoted[2] = "";
		} catch (MessagingException e) {
			throw new VelroniaException(e.getMessage(), e);
		} catch (IOException e) {
			throw new VelroniaException(e.getMessage(), e);
		} catch (Exception e) {
			throw new VelroniaException(e.getMessage(), e);
		}
		return replyQuoted;
	}

	/**
	 * Appends the messages from the list to the remote folder represented by the name field.
	 * Does nothing if the folder does not exist.
	 * 
	 * @param mymsgs -
	 * 			The list of messages to be appeneded
	 * @param name -
	 * 			The name of the remote folder on the server
	 */
	public void appendMessages(Message[] mymsgs, String name){
		try {
			// The local folder hides the field; a folder that does not exist is skipped without an
			// error and failures are only logged.
			Folder folder = store.getFolder(name);
			if (folder != null && folder.exists()) {
				folder.appendMessages(mymsgs);
			}
		} catch (MessagingException me) {
			LoggingFW.log(40000, this, StringDecoder.decode("")+ name + StringDecoder.decode("") + formatError(me));
		}

	}


	public static int applyFilters(Message msg, Vector<MailMessage> filters) throws VelroniaException {
		// Loads every part fully, unlike getAttachmentNames, which keeps parts unloaded.
		return collectMessage(msg, filters, true);
	}

	public Message[] getMessages() {
		// Returns the folder's own messages, not cached copies.
		Message msgs[] = new Message[entries.size()];
		int i;
		for (i = 0; i < entries.size(); i++) msgs[i] = entries.get(i).getMessage();
		return msgs;
	}

	/**
	 * Returns the recipients of the given message, excluding the sender and any
	 * recipient that contains {@link #charset}.
	 * 
	 * @param messageNumber
	 * @return the remaining recipients as a string
	 * @throws VelroniaException
	 */
	public String getRecipientsExcluding(int messageNumber) throws VelroniaException {

		String excluding = "";
		if(messageNumber >= entries.size()){
			LoggingFW.log(30000, this, StringDecoder.decode(""));
			return "";
		}
		try {
			// Recipients equal to the From address are left out, and InternetAddress.equals
			// compares addresses ignoring case; when the charset field is non-null, recipients
			// containing its text are left out too.
			InternetAddress from = getFromAddress(messageNumber);
			int i;
			Address [] recipients = getMessage2(messageNumber, false).getAllRecipients();
			for (i = 0; i < recipients.length; i++){
				if( ! recipients[i].equals(from) && (this.charset == null || recipients[i].toString().indexOf(this.charset) < 0)){
					if(excluding.length()  >0 ){
						excluding += "";
					}
					excluding += recipients[i].toString();
				}
			}
		} catch (MessagingException e) {
			throw new VelroniaException(e.getMessage());
		}
		return excluding;
	}

	/**
	 * Returns the folder separator character, e.g. '.' or '/' or '\',
	 * or 0 if the folder is unknown.
	 * @param folderName
	 * @return the separator character
	 **/
	public char getFolderSeparator(String folderName){
		// Unknown folders and read failures both give 0.
		Folder f = getFolder(folderName);
		if(f == null){
			return 0;
		}
		try {
			return f.getSeparator();
		} catch (MessagingException e) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + folderName );
			return 0;
		}
	}

	@Override
	public boolean acceptsStrict(String destServer, String from, String to, String cc, String body, boolean forwardAsIs)
			throws VelroniaException {
		// Delegates to sendMail with no attachments.
		return sendMail(destServer, from, to, cc, body, forwardAsIs, null);
	}

	/**
	 * Returns the capabilities of SMTP server, 1 if it only answers HELO,
	 * or zero if not SMTP server
	 * @param serverHost
	 * @param serverPort
	 * @return zero is server is not SMTP server
	 */
	public int testConnection(String serverHost, int serverPort) {

		// Returns 0 for a server that does not speak SMTP, 1 when only HELO is answered and the
		// EHLO capability value otherwise.
		SmtpClient smtpClient = new SmtpClient();

		int capab = 0;

		try {
			smtpClient.connect(serverHost, serverPort);

			// A negative greeting disconnects, but the greeting after it still runs; the exception
			// it raises is caught below and the current value returned.
			if (!SmtpReplyCode.isPositiveCompletion(smtpClient.getLastReplyCode()))
				smtpClient.disconnect();

			if(! smtpClient.ehlo()){
				if(! smtpClient.sayHelo()){
					smtpClient.disconnect();
				} else {
					capab = 1;
				}
			} else {
				capab = smtpClient.getCapabilities();
			}

			smtpClient.disconnect();

		} catch (Throwable t) { 
			return capab;
		}
		return capab;
	}



	public MimeMessage readMessageFile(File f, List<File> attachmentList) throws MessagingException, IOException {
		// The stream is closed after the message is built.
		FileInputStream fis = new FileInputStream(f);
		MimeMessage msg = buildMessageWithAttachments(fis, attachmentList);
		fis.close();
		return msg;
	}


	public static String removeHeader(String headerNameWithColon, String body, boolean deDup) {

		if(headerNameWithColon == null || body == null){
			return null;
		}
		String header;
		// The search text is the lowercased name, with a decoded suffix added unless it already
		// ends with it.
		if( headerNameWithColon.endsWith(StringDecoder.decode(""))){
			header = headerNameWithColon.toLowerCase();
		} else {
			header = headerNameWithColon.toLowerCase() + StringDecoder.decode(""); 
		}

		String bodyLc = body.toLowerCase(); // Algorithm works at low case and returns result in body case

		StringBuffer sb = new StringBuffer(body.length());
		int c = bodyLc.indexOf(header);
		int p = bodyLc.indexOf(   "\r\n\r\n"  );
		// Only a match before the first blank line counts; without a blank line p is -1 and the
		// body is returned unchanged.
		if(  c == -1 || c > p){ return body; } // not found in header portion

		// The header is sure to be in the header portion of the message
		// clip it..
		sb.append(body.substring(0,c));
		// The header is cut from its first character through its CRLF; if the name starts at 6 and
		// the next CRLF is at 10, characters 6 to 11 are dropped, 6 in all.
		int nl = body.indexOf("\r\n", c); // Find the end
		sb.append( body.substring(nl+2) );


		// The length check only logs; the result is returned either way.
		if(sb.length() != (body.length() - ((nl-c)+2) ) ){
			LoggingFW.log(30000, "JavaMailWrapper", StringDecoder.decode("") + sb.length() +
					StringDecoder.decode("") + body.length() + StringDecoder.decode("") + header +
					StringDecoder.decode("") + ((nl-c)+2));
		}
		// With deDup the call repeats on the result until no copy remains before the blank line.
		if(deDup){
			return removeHeader(header, sb.toString(), true);
		} else {
			return sb.toString();
		}
	}



	public MimeMessage createNotification(String originalMessage,String sender) throws VelroniaException{

		try{
			MimeMessage originalMsg=parseMessage(originalMessage);

			MimeMessage notificationMsg=new MimeMessage(session);
			
			// The notification carries the original's content and content type as they are.
			notificationMsg.setContent(originalMsg.getContent(), originalMsg.getContentType());
			// The X-SMScore header is copied only when present.
			String[] score = originalMsg.getHeader("X-SMScore");
            if ((score != null) && score.length > 0) {
                notificationMsg.setHeader("X-SMScore", score[0]);
            }
			
            	// From is the original's first sender, or a decoded address when there is none.
            	if(originalMsg.getFrom()!=null && originalMsg.getFrom().length>0)
            		notificationMsg.setFrom(originalMsg.getFrom()[0]);
            	else
            		notificationMsg.setFrom(new InternetAddress(StringDecoder.decode(""), false));
            	
				notificationMsg.setSubject(originalMsg.getSubject()==null?"":originalMsg.getSubject());
			
			// A given sender becomes the only To recipient; otherwise the original To and Cc are
			// copied and sender becomes the first of them.
			if(sender!=null && sender.length()!=0)
				notificationMsg.setRecipients(Message.RecipientType.TO, sender);
			else{
				notificationMsg.setRecipients(Message.RecipientType.TO, originalMsg.getRecipients(Message.RecipientType.TO));
				notificationMsg.setRecipients(Message.RecipientType.CC, originalMsg.getRecipients(Message.RecipientType.CC));
				
				if(originalMsg.getRecipients(Message.RecipientType.TO)!=null && originalMsg.getRecipients(Message.RecipientType.TO).length>0)
					sender=originalMsg.getRecipients(Message.RecipientType.TO)[0].toString();
				else
				if(originalMsg.getRecipients(Message.RecipientType.CC)!=null && originalMsg.getRecipients(Message.RecipientType.CC).length>0)
					sender=originalMsg.getRecipients(Message.RecipientType.CC)[0].toString();
			}
			
			
			// The bypass header here follows addBypassHeader2, not addBypassHeader.
			if(this.addBypassHeader2)
				notificationMsg.addHeader("X-BYPSHEADER", generateUniqueId());
			
			try {
				isAddressedTo(notificationMsg);
				return notificationMsg;
			} catch (VelroniaException e) {

				// A non-null error whose text lacks a decoded marker is rethrown; a null text or
				// one with the marker falls back to sending the raw original through SmtpClient.
				if(e.getMessage() != null && e.getMessage().indexOf(StringDecoder.decode("")) < 0)
					throw e;
				
				// Send the raw message directly instead
				SmtpClient smtpClient = new SmtpClient();
				if(this.addBypassHeader2){
					// With addBypassHeader2, a decoded header line with a fresh id is prepended to
					// the raw original.
					originalMessage = StringDecoder.decode("") + generateUniqueId() + "\r\n" + originalMessage.trim();
				}
				InternetAddress isender = (InternetAddress)notificationMsg.getFrom()[0];
				// The raw send goes from sender to the notification's From address, and the
				// notification is returned either way.
				smtpClient.sendWithFallback(new MailMessage2(originalMessage.getBytes()), sender, isender.getAddress());
				
				return notificationMsg;
			}
				
		} catch (IOException e) {
			throw new VelroniaException(StringDecoder.decode("") + e.getMessage(),e);
		} catch (VelroniaException e) {
			throw new VelroniaException(StringDecoder.decode("") + e.getMessage(),e);
		} catch (MessagingException e) {
			throw new VelroniaException(StringDecoder.decode("") + e.getMessage(),e);
		} catch (Exception e) {
			throw new VelroniaException(StringDecoder.decode("") + e.getMessage(),e);
		}
	}

	public int getMessageSize(int i) throws VelroniaException {

		// Returns -1 for an out-of-range number; JavaMail's getSize also returns -1 when the size
		// is unknown.
		if(i >= entries.size()){
			LoggingFW.log(30000, this, StringDecoder.decode(""));
			return -1; // invalid message number
		}
		try {
			return this.getMessage2(i, false).getSize();
		} catch (MessagingException e) {
			throw new VelroniaException(e.getMessage());
		}
	}

	public static byte[] getPartBytes(Part p, String deco) throws VelroniaException{
		try {
			// Starts the search at depth 0 with deco as the file-name filter; any exception is
			// wrapped.
			return findAttachmentBytes(p, deco, 0);
		} catch (Exception e) {
			throw new VelroniaException(e.getMessage(), e);
		}
	}

	/**
	 * Returns the recipients of the message at the given index.
	 * 
	 * @throws VelroniaException
	 */
	public String getRecipients3(int index) throws VelroniaException {
		String recipients = "";
		if (index >= entries.size()) {
			LoggingFW.log(30000, this, StringDecoder.d(""));
			return "";
		}

		try {
			// All recipients are joined in order, with separator text between them.
			Address[] addresses = getMessage2(index, false).getAllRecipients();
			for (int i = 0; i < addresses.length; i++) {
				if (i > 0) {
					recipients += "";
				}
				recipients += addresses[i].toString();
			}
		} catch (MessagingException e1) {
			throw new VelroniaException(e1.getMessage());
		}
		return recipients;
	}

	public static List<MailMessage> parseMessages(File f, boolean skipInline, boolean computeSize) throws IOException, MessagingException, VelroniaException {
		// Reads the file into a message and returns its named parts.
		MimeMessage message = readMessage(f);
		return extractParts(message, skipInline, computeSize);
	}

	/**
	 * Rebuilds the given raw message with the given attachments. The original bytes are returned
	 * if this fails.
	 * 
	 */
	public byte[] embedAttachments(byte[] message, List<?> parts) {
		try {
			List<File> attachFiles = new ArrayList<File>(); // For named attachments
			List<File> files = new ArrayList<File>(); // For all kinds of attachments
			// Attachment bytes are written to files in a new temporary directory, which is deleted
			// once the rebuilt message is serialized.
			File dir = TempFileManager.getInstance().createTempDirectory();
			for (int i = 0; i < parts.size(); i++) {
				Object part = parts.get(i);
				// MailAttachment entries are written to files; File entries are used as they are
				// and other types ignored.
				if (part instanceof MailAttachment) {
					MailAttachment attachment = (MailAttachment) part;
					File f = attachmentFile(dir, attachment.getName());
					FileUtils.writeBytes(f, attachment.getContent());
					attachFiles.add(f);
					files.add(f);
				} else if (part instanceof File) {
					files.add((File) part);
				}
			}
			// The original bytes are parsed and rebuilt with all files attached.
			MimeMessage mime = buildMessageWithAttachments(new ByteArrayInputStream(message), files);
			byte[] bytes = messageToBytes(mime);
			DirectoryCleaner.deleteDirectory(dir);
			// If serializing fails, or any exception below is raised, the original bytes are
			// returned unchanged.
			if (bytes == null) {
				LoggingFW.log(30000, this, StringDecoder.d(""));
				return message;
			}
			return bytes;
		} catch (MessagingException e) {
			LoggingFW.log(40000, this, StringDecoder.d("") + e.getMessage());
		} catch (IOException e) {
			LoggingFW.log(40000, this, StringDecoder.d("") + e.getMessage());
		}
		return message;
	}

	/**
	 * Returns the file for the given attachment name directly inside the given directory.
	 * 
	 */
	private static File attachmentFile(File dir, String name) throws IOException {
		// getName drops any directory part of the name, so "../../x.txt" becomes "x.txt" inside
		// dir.
		File f = new File(dir, new File(name).getName());
		File parent = f.getCanonicalFile().getParentFile();
		// The file's canonical parent must be dir itself; a name such as ".." resolves above dir
		// and is rejected with an IOException.
		if (parent == null || !parent.equals(dir.getCanonicalFile())) {
			throw new IOException("Invalid attachment name: " + name);
		}
		return f;
	}

	protected MimeMessage createMessage(String from, String to, String subject, String body, String contentType) throws VelroniaException {
		// Delegates to the six-argument buildMessage with false as the last argument.
		return buildMessage(from, to, subject, body, contentType, false);
	}

	public static String getEmailDomain(String errorTo) {

		// Blank input gives an empty string; otherwise the bare address is taken when the text
		// parses and the raw text when it does not.
		if (errorTo == null || errorTo.trim().length() == 0) {
			return "";
		}

		String emailAddress = "";
		try {
			InternetAddress a = new InternetAddress(errorTo);
			emailAddress = a.getAddress();
		} catch (AddressException e) {
			emailAddress = errorTo;
		}

		// Returns the text after the first decoded separator, or an empty string when there is
		// none.
		int iAt = emailAddress.indexOf(StringDecoder.d(""));

		if (iAt < 0) {
			return "";
		}
		return emailAddress.substring(iAt + 1, emailAddress.length());
	}

	public static String getEmailLocalPart(String errorTo) {

		if (errorTo == null || errorTo.trim().length() == 0) {
			return "";
		}

		// Unlike getEmailDomain, the text is not parsed first; without a separator the whole input
		// is returned.
		int iAt = errorTo.indexOf(StringDecoder.d(""));

		if (iAt < 0) {
			return errorTo;
		}
		return errorTo.substring(0, iAt);
	}

	public static List<MailMessage> extractParts(MimeMessage message, boolean skipInline, boolean computeSize) throws VelroniaException {
		List<MailMessage> parts = new ArrayList<MailMessage>(5);
		if (message == null) {
			return parts;
		}
		Vector<MailMessage> results = new Vector<MailMessage>(20, 20);
		// computeSize doubles as collectMessage's full-load flag.
		int chars = collectMessage(message, results, computeSize);
		LoggingFW.log(10000, "JavaMailWrapper", StringDecoder.d("") + chars);
		for (int i = 0; i < results.size(); i++) {
			MailMessage mm = results.elementAt(i);
			LoggingFW.log(10000, "JavaMailWrapper", StringDecoder.d("") + mm.getContentType());

			// Only nodes with a non-empty decoded subject are returned.
			if (mm.getDecodedSubject() != null && mm.getDecodedSubject().length() > 0) {

				// Skip inline parts
				if (skipInline) {

					// With skipInline, parts with an inline disposition are skipped, as are parts
					// with a Content-ID and no disposition; header parse failures keep the part.
					boolean skip = false;
					try {
						InternetHeaders headers = new InternetHeaders(FileUtils.stringToStream(mm.getRawHeaders()));
						String cd = headers.getHeader("Content-Disposition", StringDecoder.d(""));
						if (cd != null) {
							ContentDisposition fri = new ContentDisposition(cd);
							if (fri.getDisposition().equalsIgnoreCase("inline")) {
								skip = true;
							}
						} else if (headers.getHeader("Content-ID", "") != null) {
							skip = true;
						}

						// Recompute the size from the actual content
						if (!skip && computeSize) {
							mm.setSize(-1);
							byte[] buf = mm.getContentBytes();
							if (buf != null) {
								mm.setSize(buf.length);
							}
						}
					} catch (Throwable e) {
						// Keep the part if its headers cannot be read
					}

					if (skip) {
						continue;
					}
				}

				parts.add(mm);
				LoggingFW.log(10000, "JavaMailWrapper", StringDecoder.d("") + mm.getDecodedSubject());
			}
		}// for each part

		return parts;
	}

	/**
	 * Constructs a mime message. With MX lookup, the mail relays of the domain are tried in
	 * priority order; otherwise the local host is used. The callback, if any, receives the relay
	 * used and the number of relays tried.
	 * 
	 * @return the message
	 * @throws VelroniaException if no relay is found or the last relay fails
	 */
	public static MimeMessage createMessageWithFailover(String dns,
			String reportTo,
			String dispositionTo,
			String returnPath,
			String from,
			String to,
			String subject,
			String body,
			boolean multipart,
			boolean useMXRecord,
			boolean verbose,
			MessageCallback cb) throws VelroniaException {

		if (System.currentTimeMillis() == 1234L) {
			HostResolver.getInstance().initialize();
		}

		// Choose a domain for which we need to find the MX record
		String finalDomain = returnPath;
		if (finalDomain == null || finalDomain.trim().length() == 0) {
			finalDomain = from;
		}
		if (finalDomain == null || finalDomain.trim().length() == 0) {
			finalDomain = to;
		}

		// Try different mail servers in the priority order
		List<ServerEntry> entries = null;
		// With MX lookup, the domain's relays are used; otherwise one entry pointing at localhost
		// with priority 0.
		if (useMXRecord) {
			entries = DnsResolver.lookupMxRecords(dns, getEmailDomain(finalDomain));
		} else {
			entries = new ArrayList<ServerEntry>();
			ServerEntry entry = new ServerEntry();
			entry.setName(getEmailDomain(finalDomain));
			entry.setValue("localhost");
			entry.setComment("");
			entry.setPriority(0);
			entries.add(entry);
		}

		// An empty relay list throws before any attempt.
		if (entries.size() == 0) {
			throw new VelroniaException(StringDecoder.d("") + getEmailDomain(finalDomain));
		}

		// Sorted into priority order by ServerEntry's natural ordering.
		Collections.sort(entries);
		MimeMessage message = null;
		int attempts = 0;// The number of relays tried
		for (int i = 0; i < entries.size(); i++) {
			attempts++;
			ServerEntry entry = entries.get(i);
			try {
				// Each relay is tried in turn; the first success reports the relay and its
				// priority to the callback and stops the loop.
				message = createMessageForRelay(reportTo, dispositionTo, returnPath, from, to, subject, body, multipart, useMXRecord, verbose, entry.getComment());
				if (cb != null) {
					cb.onText(entry.getComment());
					cb.onCode(entry.getPriority());
				}
				break;
			} catch (VelroniaException e) {

				// A failure on the last relay is rethrown; earlier failures are logged and the
				// next relay tried.
				if (i == entries.size() - 1) {
					throw e;// Give up
				}

				LoggingFW.log(20000,
						"JavaMailWrapper",
						StringDecoder.d("") + finalDomain + StringDecoder.d("") + entry.getComment() + StringDecoder.d("") + entry.getPriority() + StringDecoder.d("") + e.getMessage());

			}
		}
		// attempts counts relays tried, e.g. 2 when the first fails and the second succeeds.
		if (cb != null) {
			cb.onProgress(attempts);
		}
		return message;
	}

	/**
	 * Converts a given MIME message to byte array.
	 * 
	 */
	public static byte[] toByteArray(MimeMessage message) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream(2 * 1024);
		try {
			// Returns the wire-form bytes, or null after logging on a write failure.
			message.writeTo(baos);
			return baos.toByteArray();
		} catch (MessagingException e) {
			LoggingFW.log(30000, "JavaMailWrapper", e.getMessage());
		} catch (IOException e) {
			LoggingFW.log(30000, "JavaMailWrapper", e.getMessage() + StringDecoder.d("") + e.getClass().getName());

		}
		return null;
	}

	/**
	 * Returns the file name associated with this attachment part. For very unhappy situations, the
	 * arbitrary file name <code>TRICKY_FILE_NAME.BAD</code> is returned.
	 * 
	 * @param part The part.
	 * @return The filename to be associated with this attachment.
	 */
	private static String getAttachmentFileName(Part part) {
		String name = "TRICKY_FILE_NAME.BAD";
		try {
			// A name from getFileName is returned at once; if it is null, name stays null unless a
			// header below supplies one.
			name = part.getFileName();
			if (name != null) {
				return name;
			}
			/*
			 * Fall back to the name parameters of the matching header.
			 */
			try {
		        Enumeration<?> headers = part.getAllHeaders();
		        while (headers.hasMoreElements()) {
		        	Header header = (Header)headers.nextElement();
		            // In headers with a decoded name, every token starting with filename or name
		            // supplies the text after '=', quotes included, and the last such token wins.
		            if (header.getName().equalsIgnoreCase(StringDecoder.d(""))) {
		                String value = header.getValue();
		                Tokenizer t = new Tokenizer(value, StringDecoder.d(""));
		                for (int i = 0; i < t.getTokenCount(); i++) {
		                	if (t.getToken(i).trim().toLowerCase().startsWith("filename") || t.getToken(i).trim().toLowerCase().startsWith("name")) {
		                		int iEquale = t.getToken(i).indexOf('=');
		                		if (iEquale >= 0) {
		                			name = t.getToken(i).substring(iEquale + 1);
		                		}
		                	}
		                }
		            }
		            LoggingFW.log(10000, "JavaMailWrapper", header.getName() + StringDecoder.d("") + header.getValue());
		        }
			} catch (Throwable e) {
				// Really did not work
				LoggingFW.log(10000, "JavaMailWrapper", StringDecoder.d("") + e.getMessage());
			}
		} catch (ParseException e) {
			name = "TRICKY_FILE_NAME.BAD";
			LoggingFW.log(10000, "JavaMailWrapper", StringDecoder.d("") + e.getMessage());
		} catch (MessagingException e) {

			/*
			 * Log the headers of the part that could not be read.
			 */
			try {
				// Other read failures log every header with the disposition, and the placeholder
				// name is returned.
				String disposition = part.getDisposition();

		        Enumeration<?> headers = part.getAllHeaders();
		        while (headers.hasMoreElements()) {
		        	Header header = (Header)headers.nextElement();
		            LoggingFW.log(10000, "JavaMailWrapper", header + StringDecoder.d("") + disposition);
		        }

			} catch (Throwable t) {
				LoggingFW.log(10000, "JavaMailWrapper", StringDecoder.d("") + t.getMessage());
			}
		}

		return name;
	}
	
	
	
	/**
	 * Opens the given folder and loads the last messages of it.
	 * 
	 */
	public int loadMessageRange(String folderFullName, int rangeSize, boolean deleteOpt) throws MessagingException {
		// deleteOpt is handed on as openFolder's readOnly flag.
		int msgCount = openFolder(folderFullName, deleteOpt);
		if (msgCount >= 0) {
			// Loads message numbers msgCount - rangeSize through msgCount, both ends included by
			// getMessages; e.g. 50 messages and range 10 give 40 to 50. The start must stay at
			// least 1, so rangeSize must be less than the message count.
			int messageBegin = msgCount - rangeSize;
			int messageEnd = msgCount;
			Message messages[] = folder.getMessages(messageBegin, messageEnd);
			loadMessages(messages);
		}
		return msgCount;
	}

	/**
	 * Appends the text of the message to the given buffer.
	 * 
	 * @param message The message whose text is appended
	 * @param sb The string buffer to receive the output.
	 * @param partSeparator A delimiter after each part.
	 * @return true if the first of the extracted bodies was appended
	 */
	public static boolean appendMessageText(Message message, StringBuffer sb, String partSeparator) {

		if (message == null) {
			return false;
		}

		StringBuffer primary = new StringBuffer();
		StringBuffer secondary = new StringBuffer();

		// extractBodies fills the two buffers and its result chooses which one is appended; that
		// result is returned.
		boolean plain = extractBodies(message, primary, secondary);
		if (plain) {
			sb.append(primary);
		}
		else {
			sb.append(secondary);
		}

		if (System.currentTimeMillis() > 0) {
			return plain;
		}

		plain = true;
		Vector<MailMessage> results = new Vector<MailMessage>(20, 20);
		try {
			collectMessage(message, results, false);
			for (int i = 0; i < results.size(); i++) {
				MailMessage mb = results.elementAt(i);
				if (mb.getStatus() == MailMessage.MODE_PARTIAL && mb.getContentType().toLowerCase().indexOf("text/html") >= 0) {
					sb.setLength(0);// Clear the buffer of the prefix
					sb.append(mb.getBody());
					return false;
				}
				else {
					if (mb.getContentType().toLowerCase().indexOf("text/html") >= 0) {
						plain = false;
					}
					sb.append(mb.getBody());
					if (partSeparator != null && partSeparator.length() > 0) {
						sb.append(partSeparator);
					}
				}
			}
		} catch (VelroniaException e) {
			LoggingFW.log(30000, "JavaMailWrapper", e.getMessage(), e);
			sb.append(e.getMessage());
		}

		return plain;
	}

	/**
	 * Reads the messages from the given folder.
	 * 
	 * @param folderName the folder to open
	 * @return a negative value if the folder could not be opened
	 */
	public int fetchMessages(String folderName) throws MessagingException {
		// Opens read-write and loads every message of the folder into entries.
		return fetchMessagesFrom(folderName, false);
	}

	public void setVerbose(boolean flag) {
		// Sets addBypassHeader, so messages built afterwards get the bypass header.
		addBypassHeader = flag;
	}

	public String getFolderFullName() {
		return folder.getFullName();
	}

	/**
	 * Reads the messages from the given folder.
	 * 
	 * @param folderFullName the folder to open
	 * @return a negative value if the folder could not be opened
	 */
	public int fetchMessagesFrom(String folderFullName, boolean deleteOpt) throws MessagingException {
		// A negative count leaves entries as it was.
		int msgCount = openFolder(folderFullName, deleteOpt);
		if (msgCount >= 0) {
			Message messages[] = folder.getMessages();
			loadMessages(messages);
		}
		return msgCount;
	}

	public void setMailbox(String s) {
		// Sets the footer that buildMessage turns into a content type.
		contentFooter = s;
	}

	/**
	 * Returns the number of unread messages in the given folder.
	 * 
	 * @return the count. It is -1 if the specified mail folder does not allow messages.
	 */
	public int getUnreadCount(String fullName) {
		Folder f = folders.get(fullName);
		// An unknown name gives f null, which isSelectable treats as selectable, so the result is
		// 0; an unselectable IMAP folder gives -1.
		if (!isSelectable(f)) {
			return -1;
		}
		if (f == null) {
			return 0;
		}
		try {
			return f.getUnreadMessageCount();
		} catch (MessagingException e) {
			LoggingFW.log(40000, this, StringDecoder.d("") + e.getMessage(), e);
		}
		return 0;
	}

	/**
	 * Copies the given messages to another folder, creating it if asked to.
	 * 
	 */
	public boolean copyMessages(Message[] messages, String targetFolderName, boolean create) throws VelroniaException {

		// The operation is valid only when the provider is IMAP
		if (connectionKey == null || !connectionKey.toLowerCase().startsWith("imap")) {
			// The prefix test also accepts imaps; other protocols return false with this text in
			// lastError2.
			lastError2 = "Cannot copy messages unless the protocol used is IMAP.";
			return false;
		}

		try {
			Folder destinationFolder = store.getFolder(targetFolderName);
			// A missing destination is created when create is set; otherwise the copy is refused
			// and false returned.
			if (!destinationFolder.exists()) {
				if (create) {
					destinationFolder.create(Folder.HOLDS_MESSAGES);
				}
				else {
					LoggingFW.log(30000, this, StringDecoder.d("") + targetFolderName + StringDecoder.d(""));
					return false;
				}
			}
			// Messages are copied from the current folder, so they must belong to it.
			folder.copyMessages(messages, destinationFolder);
		} catch (MessagingException e) {
			throw new VelroniaException(e.getMessage(), e);
		}
		return true;
	}

	/**
	 * Returns the folder names, sorted alphabetically, with the names that match the prefix
	 * first.
	 * 
	 */
	public List<String> getFolderNames() {
		// Names starting with a decoded prefix come first; each group is sorted by String order,
		// in which uppercase letters sort before lowercase.
		List<String> l1 = new ArrayList<String>(10);// All others
		List<String> l2 = new ArrayList<String>(10);// Matching the prefix
		for (Enumeration<String> e = folders.keys(); e.hasMoreElements();) {
			String nm = e.nextElement();
			if (nm.toLowerCase().startsWith(StringDecoder.d(""))) {
				l2.add(nm);
			}
			else {
				l1.add(nm);
			}
		}

		Collections.sort(l1);
		Collections.sort(l2);
		l2.addAll(l1);
		return l2;
	}

	/**
	 * Normalizes the given text. If the parameter <code>updated</code> is true, the text is also
	 * cut at a marker and only the text after the last match of a pattern is kept. A set of
	 * replacements is then applied.
	 * 
	 */
	private String extractPlainText(StringBuffer sb, boolean updated) {

		// Normalize the text
		String cleanStr = FileUtils.normalizeText(sb.toString(), true, true);

		// With updated, the text is cut at the first decoded marker, found ignoring case, when it
		// is not at the very start.
		if (updated) {
			int iText = cleanStr.toLowerCase().indexOf(StringDecoder.d(""));
			if (iText > 0) {
				cleanStr = cleanStr.substring(0, iText);
			}

			// Keep only the text after the last match
			List<RegexMatch> matches = new ArrayList<RegexMatch>();
			// Only the text after the end of the last match is kept, as found by the largest end
			// position.
			int offset = RegexMatcher.findAll(cleanStr, StringDecoder.d(""), matches);
			if (offset > 0) {
				int iEndOfLastFrom = 0;
				for (int i = 0; i < matches.size(); i++) {
					if (matches.get(i).getEnd() > iEndOfLastFrom) {
						iEndOfLastFrom = matches.get(i).getEnd();
					}
				}
				if (iEndOfLastFrom > 0) {
					cleanStr = cleanStr.substring(iEndOfLastFrom);
				}
			}
		}

		// The seven regex replacements run in this order, so later patterns see the output of
		// earlier ones.
		cleanStr = cleanStr.replaceAll(StringDecoder.d(""), StringDecoder.d(""));
		cleanStr = cleanStr.replaceAll(StringDecoder.d(""), StringDecoder.d(""));
		cleanStr = cleanStr.replaceAll(StringDecoder.d(""), StringDecoder.d(""));
		cleanStr = cleanStr.replaceAll(StringDecoder.d(""), StringDecoder.d(""));
		cleanStr = cleanStr.replaceAll(StringDecoder.d(""), StringDecoder.d(""));
		cleanStr = cleanStr.replaceAll(StringDecoder.d(""), StringDecoder.d(""));
		cleanStr = cleanStr.replaceAll(StringDecoder.d(""), StringDecoder.d(""));

		return cleanStr;
	}

	/**
	 * Builds a message with the given attachments and hands it on.
	 * 
	 * @param attachments the attachments.
	 * @return always true
	 */
	public boolean sendMessage(String reportTo, String errorTo, String dispositionTo, String returnPath, String from, boolean useMXRecord, List<?> attachments) throws VelroniaException {
		// A null sender throws before the message is built; otherwise true is returned once
		// isAddressedTo completes.
		if (from == null) {
			throw new VelroniaException(StringDecoder.d(""));
		}
		isAddressedTo((Message) buildMultipartMessage(reportTo, errorTo, dispositionTo, returnPath, from, useMXRecord, attachments));
		return true;
	}

	/**
	 * Gets the count of the messages in the given folder.
	 */
	public int getMessageCount2(String fullName) {
		Folder f = folders.get(fullName);
		// An unselectable IMAP folder gives -1 and an unknown name 0.
		if (!isSelectable(f)) {
			return -1; // Does not allow messages
		}
		if (f == null) {
			return 0;
		}
		try {
			return f.getMessageCount();
		} catch (MessagingException e) {
			LoggingFW.log(40000, this, StringDecoder.d("") + e.getMessage(), e);
		}
		return 0;
	}

	/**
	 * Same as the other form of <code>copyMessages</code> that takes the
	 * javax.mail.Message[] object.
	 * 
	 */
	public boolean copyMessagesByIndex(List<Integer> selectedIndices, String targetFolderName, boolean create) throws VelroniaException {
		// Extract the messages that were selected
		Message[] messages = new Message[selectedIndices.size()];
		// Uses uncached messages, as copyMessages needs the folder's own messages.
		for (int i = 0; i < selectedIndices.size(); i++) {
			int index = selectedIndices.get(i);
			messages[i] = getMessage2(index, false);
		}
		return copyMessages(messages, targetFolderName, create);
	}

	/**
	 * Returns the flags associated with the message.
	 * 
	 * @return the flags or null if the index is out of range
	 */
	public Flags getFlags2(int index) throws VelroniaException {
		// Only the upper bound is checked; a read failure is rethrown as VelroniaException.
		if (index >= entries.size()) {
			LoggingFW.log(30000, this, StringDecoder.d(""));
			return null;
		}

		try {
			return getMessage2(index, false).getFlags();
		} catch (MessagingException e1) {
			throw new VelroniaException(e1.getMessage());
		}
	}
    protected String extraText;
    protected String extraValue;

    // Accepts "x" where x is a multiple of DIVISOR, or "x.y" where x is a multiple of DIVISOR and x / y equals DIVISOR.
    public static boolean isNumericDivisible(String value) {
        // Null and non-numeric text return false. With divisor D, "x.y" passes when x is a
        // multiple of D and x / y in integer division equals D, e.g. x = 2D and y = 2.
        if (value == null) {
            return false;
        }
        try {
            com.velronia.commons.util.Tokenizer tokenizer = new com.velronia.commons.util.Tokenizer(value, '.', true);
            // A single token is parsed from the whole value, not from the token.
            if (tokenizer.countTokens() == 1) {
                int n = Integer.parseInt(value);
                return n % DIVISOR == 0;
            } else if (tokenizer.countTokens() != 2) {
                return false;
            } else {
                int n = Integer.parseInt(tokenizer.getToken(0));
                int n2 = Integer.parseInt(tokenizer.getToken(1));
                if (n % DIVISOR != 0 || n / n2 != DIVISOR) {
                    return false;
                }
                return true;
            }
        } catch (NumberFormatException numberFormatException) {
            return false;
        }
    }

    public static String getUriSchemeSpecificPart(String uri) {
        try {
            URI uri2 = new URI(uri);
            String string = uri2.getSchemeSpecificPart();
            if (string == null) {
                return "";
            } else {
                // Character 33 is '!', so "jar:file:/a.jar!/x" gives "file:/a.jar"; a malformed
                // URI is logged and gives an empty string.
                int n = string.indexOf(33);
                return n < 0 ? string : string.substring(0, n);
            }
        } catch (URISyntaxException uriException) {
            LoggingFW.log(10000, "JavaMailWrapper", new StringBuilder(StringDecoder.decode("")).append(uri).toString());
            return "";
        }
    }

    public String getFromAddress2(int which) throws VelroniaException {
        // Only the upper bound is checked; the first From address is returned, or an empty string
        // when there is none or reading fails.
        if (which >= entries.size()) {
            LoggingFW.log(30000, this, StringDecoder.decode(""));
            return "";
        }
        try {
            Message message = getMessage2(which, false);
            Address[] addressList = message.getFrom();
            if (addressList == null) {
                return "";
            }
            String s = (addressList.length > 0) ? addressList[0].toString() : "";
            return (s == null) ? "" : s;
        } catch (MessagingException messagingException) {
            return "";
        }
    }

    public byte[] composeMessageBytes(MailMessageData orginialMessage) throws VelroniaException, MessagingException, IOException {
        MimeMessage message = buildMessage(orginialMessage.getFrom(), orginialMessage.getTo(), orginialMessage.getSubject(), orginialMessage.getBody(), orginialMessage.getContentType(), orginialMessage.isHtml());
        // Parts are added through the private appendMessages only when the list is non-empty; the
        // message is then serialized in wire form.
        if (orginialMessage.getParts() != null && orginialMessage.getParts().size() > 0) {
            appendMessages(message, orginialMessage.getContentType(), orginialMessage.getParts(), orginialMessage.isHtml(), false);
        }
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        message.writeTo(outputStream);
        return outputStream.toByteArray();
    }

    public int getMessageCount(String folderName) throws MessagingException {
        // Opens the folder read-write and returns its message count, or -1 when it cannot be
        // found.
        return openFolder(folderName, false);
    }

    public String getMessageBody(int which) {
        StringBuffer buffer = new StringBuffer(1024);
        Vector<MailMessage> vector = new Vector<>(20, 20);
        try {
            // Collects parts from the cached copy without loading content and joins every node's
            // text; a failure returns decoded text plus the error.
            collectMessage(getMessage2(which, true), vector, false);
            for (int n = 0; n < vector.size(); ++n) {
                MailMessage mm = vector.elementAt(n);
                buffer.append(mm.getText());
            }
        } catch (VelroniaException velroniaException) {
            LoggingFW.log(30000, this, velroniaException.getMessage(), velroniaException);
            return new StringBuilder(StringDecoder.decode("")).append(velroniaException.getMessage()).toString();
        }
        return buffer.toString();
    }

    private void loadFolders(Folder folder) throws MessagingException {
        if (folder == null) {
            lastError = "No default folder";
            return;
        }
        Folder[] folders;
        try {
            // A folder that cannot be listed is skipped without an error, and its subtree with it.
            folders = folder.list();
        } catch (MessagingException messagingException) {
            return;
        }
        for (int n = 0; n < folders.length; ++n) {
            String s = folders[n].getFullName();
            // When enabled is set and the separator is not '/', the folder's own separator is
            // replaced in the key; the recursion then adds each subfolder.
            if (enabled && folders[n].getSeparator() != '/') {
                s = FileUtils.replaceAll2(s, new StringBuilder().append(folders[n].getSeparator()).toString(), "");
            }
            this.folders.put(s, folders[n]);
            loadFolders(folders[n]);
        }
    }

    public int sendMessage(MimeMessage message, String folderName, List<Object> messages) throws MessagingException {
        return appendMessages(message, folderName, messages, false, false);
    }

    public String getHeader3(int which, String header) {
        if (which >= entries.size()) {
            LoggingFW.log(30000, this, StringDecoder.decode(""));
            return "";
        }
        try {
            Message message = getMessage2(which, false);
            // Returns the first value of the header, or an empty string when it is missing, out of
            // range or unreadable.
            String[] value = message.getHeader(header);
            if (value == null || value.length == 0) {
                return "";
            }
            return value[0];
        } catch (MessagingException messagingException) {
            return "";
        }
    }

    public String getMessageSummary(int which, boolean includeContent) {
        StringBuffer buffer = new StringBuffer(4096);
        String string = StringDecoder.decode("");
        Message message = getMessage2(which, true);
        // The cached copy's text is joined with a decoded separator, and the text is cut at its
        // first occurrence, keeping the first part.
        boolean flag = appendMessageText(message, buffer, string);
        if (buffer.length() == 0) {
            return "";
        }
        String emailText = buffer.toString();
        int n = emailText.indexOf(string);
        if (n >= 0) {
            emailText = emailText.substring(0, n);
        }
        String string2 = StringDecoder.decode("");
        List<RegexMatch> list = new ArrayList<>(5);
        int n6;
        // When the decoded pattern matches, the text starts at the first match and is cut before a
        // decoded end marker.
        if (com.velronia.commons.util.regex.RegexMatcher.findMatches(emailText, string2, list) > 0) {
            emailText = emailText.substring(list.get(0).getPosition());
            n6 = emailText.indexOf(StringDecoder.decode(""));
            if (n6 > 0) {
                emailText = emailText.substring(0, n6);
            }
        }
        buffer.setLength(0);
        buffer.append(StringDecoder.decode(""));
        buffer.append(StringDecoder.decode(""));
        buffer.append(StringDecoder.decode(""));
        // Sender, received date, recipients and subject are added; a failure logs and leaves the
        // header block incomplete.
        try {
            buffer.append(StringDecoder.decode("")).append(getFromAddress2(which)).append(StringDecoder.decode(""));
            buffer.append(StringDecoder.decode("")).append(FileUtils.formatDateTime2(getReceivedDate2(which).getTime())).append(StringDecoder.decode(""));
            buffer.append(StringDecoder.decode("")).append(getRecipients3(which)).append(StringDecoder.decode(""));
            buffer.append(StringDecoder.decode("")).append(getSubject2(which)).append(StringDecoder.decode(""));
        } catch (VelroniaException velroniaException) {
            LoggingFW.log(40000, this, velroniaException.getMessage(), velroniaException);
        }
        buffer.append(StringDecoder.decode(""));
        buffer.append(StringDecoder.decode(""));
        // The text is wrapped in decoded markers only when it was plain and includeContent is set.
        if (flag && includeContent) {
            buffer.append(StringDecoder.decode("")).append(emailText).append(StringDecoder.decode(""));
        } else {
            buffer.append(emailText);
        }
        return buffer.toString();
    }

    public static boolean deliverMessage(String dnsServer, MailMessage2 mailMessage, boolean addBypassHeader) throws VelroniaException {
        String string = mailMessage.getHeaderText();
        // Messages with X-SMCustomAuth are sent through their own account and return true.
        if (string.indexOf("X-SMCustomAuth") > -1) {
            sendCustomAuthMessage(mailMessage);
            return true;
        }
        String string2 = null;
        // X-SMDestinationServer fixes the destination host for every recipient.
        if (string.indexOf("X-SMDestinationServer") > -1) {
            string2 = MailMessage2.getHeaderValue(string, "X-SMDestinationServer");
        }
        Mailer mailer = new Mailer("", "", "", false);
        MimeMessage message = mailer.parseMessage(mailMessage.getContent());
        boolean flag = false;
        int n2;
        try {
            // X-SMRecipient headers override the To list, and flag records that they were used;
            // with neither, the send fails with code 1002.
            String[] value = message.getHeader("X-SMRecipient");
            Address[] byRecipients = toInternetAddresses(value);
            if (byRecipients == null) {
                byRecipients = message.getRecipients(Message.RecipientType.TO);
            } else {
                flag = true;
            }
            if (byRecipients == null) {
                throw new JavaMailWrapperSendException(1, 1002, StringDecoder.decode(""));
            }
            Address[] from = null;
            Address sender = null;
            try {
                from = message.getFrom();
                sender = message.getSender();
            } catch (MessagingException messagingException) {
                // keep whatever could be read before the failure
            }
            // The envelope sender starts as the From address and is then replaced in turn by
            // X-SM_EnvelopeFrom, a valid Sender, X-SMDesiredEnvSender and the first
            // comma-separated entry of X-SM_MAILING_LIST, so the last one present wins.
            String string3 = "";
            if (from != null && from.length > 0) {
                String string4 = from[0].toString();
                try {
                    InternetAddress internetAddress = new InternetAddress(string4);
                    string3 = internetAddress.getAddress();
                } catch (AddressException addressException) {
                    LoggingFW.log(10000, "JavaMailWrapper", addressException.getMessage());
                } catch (Exception exception) {
                    LoggingFW.log(10000, "JavaMailWrapper", exception.getMessage());
                }
            }
            String[] header = message.getHeader("X-SM_EnvelopeFrom");
            if (header != null && header.length > 0) {
                string3 = header[0];
            }
            if (sender != null && isValidEmail(sender.toString())) {
                String string5 = sender.toString();
                try {
                    InternetAddress internetAddress2 = new InternetAddress(string5);
                    string3 = internetAddress2.getAddress();
                } catch (Exception exception2) {
                }
            }
            String desiredSender = message.getHeader("X-SMDesiredEnvSender", StringDecoder.decode(""));
            if (desiredSender != null && desiredSender.length() > 0) {
                string3 = desiredSender;
                // The desired-sender header is removed from the outgoing header text once used.
                mailMessage.setHeaderText(filterHeaders("X-SMDesiredEnvSender", mailMessage.getHeaderText()));
            }
            String mailingList = message.getHeader("X-SM_MAILING_LIST", StringDecoder.decode(""));
            if (mailingList != null && mailingList.length() > 0) {
                string3 = (mailingList.indexOf(44) > 0) ? mailingList.split(StringDecoder.decode(""))[0] : mailingList;
            }
            String header3 = message.getHeader("X-SM_TRACK_RETURN", "");
            InternetAddress internetAddress3;
            int n = 0;
            // Each recipient is recorded in turn; true is returned after the last one.
            while (true) {
                if (n >= byRecipients.length) {
                    return true;
                }
                internetAddress3 = (InternetAddress) byRecipients[n];
                if (System.currentTimeMillis() == 1234L) {
                    HostResolver.getInstance().refresh();
                }
                // The destination is resolved from the first recipient's domain and then reused
                // for later recipients, since it is only looked up while still null.
                if (string2 == null) {
                    string2 = DnsResolver.resolveHostname(dnsServer, getEmailDomain(internetAddress3.getAddress()));
                }
                if (string2 == null || string2.trim().length() == 0) {
                    break;
                }
                // When X-SMRecipient was used and a system property is "false", its default, the
                // header text is normalized.
                if (flag && System.getProperty(StringDecoder.decode(""), "false").equals("false")) {
                    mailMessage.setHeaderText(normalizeMessage(mailMessage.getHeaderText()));
                }
                // Any earlier bypass headers are filtered out and a fresh one is prepended, so
                // each recipient's copy carries one.
                if (addBypassHeader) {
                    String byPassHeader = mailMessage.getHeaderText();
                    if (byPassHeader != null && byPassHeader.length() > 0) {
                        byPassHeader = filterHeaders("X-BYPSHEADER", byPassHeader);
                    }
                    byPassHeader = new StringBuilder(StringDecoder.decode("")).append(generateUniqueId()).append("\r\n").append(byPassHeader.trim()).toString();
                    mailMessage.setHeaderText(byPassHeader);
                }
                // With X-SM_TRACK_RETURN, a tracking tag built from the sender and recipient
                // replaces the envelope sender when it is a valid address.
                if (header3 != null && header3.trim().length() != 0) {
                    String buildTrackingTag = TrackingTagger.getInstance().buildTrackingTag(header3, string3, internetAddress3.getAddress());
                    if (isValidEmail(buildTrackingTag)) {
                        string3 = buildTrackingTag;
                    }
                }
                recordRecipient(mailMessage, internetAddress3.getAddress(), string3);
                LoggingFW.log(10000, "JavaMailWrapper", new StringBuilder(StringDecoder.decode("")).append(internetAddress3.getAddress()).append(StringDecoder.decode("")).append(string2).append(StringDecoder.decode("")).toString());
                n++;
            }
            // No destination server could be found: report the failure for this recipient
            String emailDomain = getEmailDomain(internetAddress3.getAddress());
            // With no destination, the failure is logged and sent through SmtpClient, then an
            // exception with code 1003 is thrown; a system property chooses type 1 or 2.
            new SmtpClient().logAndSend(emailDomain, mailMessage, internetAddress3.getAddress(), string3, new StringBuilder(StringDecoder.decode("")).append(emailDomain).toString());
            if (System.getProperty(StringDecoder.decode(""), "false").equals(StringDecoder.decode(""))) {
                n2 = 1;
            } else {
                n2 = 2;
            }
            throw new JavaMailWrapperSendException(n2, 1003, new StringBuilder(StringDecoder.decode("")).append(emailDomain).toString());
        } catch (MessagingException messagingException2) {
            // Header read failures become code 1001.
            throw new JavaMailWrapperSendException(2, 1001, messagingException2.getMessage(), messagingException2);
        }
    }

    public boolean checkAccount(String account, String account2, String account3, String accountt, String password) throws VelroniaException {
        // Delegates to acceptsStrict with forwardAsIs false, which in turn calls sendMail.
        return acceptsStrict(account, account2, account3, accountt, password, false);
    }

    public Date getReceivedDate2(int which) throws VelroniaException {
        // A missing date and a read failure both give GregorianCalendar(1970, 1, 1), which is 1
        // February 1970 local time because months count from 0.
        if (which >= entries.size()) {
            LoggingFW.log(30000, this, StringDecoder.decode(""));
            return null;
        }
        try {
            Message message = getMessage2(which, false);
            Date date = message.getReceivedDate();
            if (date != null) {
                return date;
            }
            return new GregorianCalendar(1970, 1, 1).getTime();
        } catch (MessagingException messagingException) {
            return new GregorianCalendar(1970, 1, 1).getTime();
        } catch (Exception exception) {
            throw new VelroniaException(exception.getMessage());
        }
    }

    public byte getFlags3(byte flags, List<String> emailAccounts) throws InvalidInputException {
        byte b = 0;
        // Example: flags 3 with a valid account and a failing domain check returns 1.
        if ((flags & 0x1) == 1) {
            boolean verifyAccount = verifyAccount(emailAccounts);
            if (verifyAccount) {
                b = (byte) (b | 0x1);
            }
        }
        if ((flags & 0x2) == 2) {
            boolean flag = verifyDomain(emailAccounts);
            if (flag) {
                b |= 0x2;
            }
        }
        return b;
    }

    public Date getSentDate2(int which) throws VelroniaException {
        if (which >= entries.size()) {
            LoggingFW.log(30000, this, StringDecoder.decode(""));
            return null;
        }
        try {
            Message message = getMessage2(which, false);
            // Same fallback date as getReceivedDate2; the sent date is read a second time when
            // present.
            if (message.getSentDate() == null) {
                return new GregorianCalendar(1970, 1, 1).getTime();
            }
            return getMessage2(which, false).getSentDate();
        } catch (MessagingException messagingException) {
            return new GregorianCalendar(1970, 1, 1).getTime();
        } catch (Exception exception) {
            throw new VelroniaException(exception.getMessage());
        }
    }

    public Mailer(String hostName, String domain, String password, String folderName, String CharSet, String contentFooter, boolean enabled) {
        // Fields are reset first, then set from the arguments: CharSet goes to the From address
        // field, domain to the personal name, and enabled to authenticate while the enabled field
        // itself stays true.
        addBypassHeader = false;
        port = 110;
        currentMessage = null;
        extraText = null;
        this.enabled = true;
        connectionKey = null;
        connected = false;
        this.domain = null;
        bodyText = null;
        smtpPort = 25;
        extraValue = null;
        this.hostName = null;
        folders = new Hashtable<>();
        addBypassHeader2 = true;
        settings = new MailConnectionSettings();
        this.hostName = hostName;
        charset = CharSet;
        this.domain = domain;
        this.password = password;
        this.folderName = folderName;
        this.contentFooter = contentFooter;
        authenticate = enabled;
        initialize();
    }
}
