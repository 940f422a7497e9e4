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

/**
 * Wrapper class on the JavaMail API for building, fetching and forwarding
 * mail messages.
 */
@SuppressWarnings("unchecked")
public class Mailer implements MailService, MailListener {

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

	public static final int STATUS_VALID = 1;
	public static final int STATUS_INVALID = 2;

	public static final int PAGE_SIZE = 4;

	public static final int FETCH_LIMIT = 8;

	public static final int FLAG_HEADER = 16;

	public static final int BUFFER_FLAG = 32;

	public static final byte FLAG_BODY = 1;

	public static final byte FLAG_ATTACH = 2;

	public static final String TRICKY_FILE_NAME = "TRICKY_FILE_NAME.BAD";

	public static final String DEFAULT_TEXT = "";

	public static final String EMPTY_TEXT = "";

	public static final String EMPTY_STRING = "";

	protected boolean secure = false;

	protected boolean saveOnly = false;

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

	protected String bodyText;

	protected String hostName;

	protected int smtpPort;

	protected int port;

	/**
	 * Account name
	 */
	protected String userName;
	protected String password;

	protected String folderName;

	protected String contentFooter;

	protected String defaultPath;

	protected boolean connected;

	protected boolean enabled;

	protected String connectionKey;
	protected boolean authenticate;

	/**
	 * Keep track of opened folders
	 */
	protected Hashtable<String, Folder> folders;

	/**
	 * Local copy of the folder which is currently selected.
	 */
	protected Folder folder;

	/**
	 * Local copy of the Store object
	 */
	protected Store store;

	protected MailConnectionSettings settings;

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

	protected String lastError;

	protected MimeMessage currentMessage;

	/**
	 * Initializes the mail session and, if a connection key is set, the store.
	 */
	private void initSession(Properties prop) {
		try {
			if (authenticate)
				session = Session.getInstance(prop, new SimpleAuthenticator(
						userName, password));
			else
				session = Session.getInstance(prop, null);

			if (connectionKey.length() > 0) {

				LoggingFW.log(10000, this,
						DynForm.decode("") + connectionKey);
				URLName urlName = new URLName(connectionKey);
				store = session.getStore(urlName);
			}

		} catch (NoSuchProviderException nspe) {
			LoggingFW.log(40000, this, nspe.getMessage(), nspe);
		}

		if (LoggingFW.isDebugEnabled(LOG_TAG) && session != null) {
			session.setDebug(true);
		}
	}

	/**
	 * Returns message body in a byte array
	 */
	public byte[] getMessageBytes(int messageNumber) {

		MimeMessage message = (MimeMessage) getMessage2(messageNumber, true);
		ByteArrayOutputStream baos = new ByteArrayOutputStream(4096);

		try {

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

		if (rawEmail == null) {
			return EMPTY_TEXT;
		}
		
		String rawAddress;
		try {
			rawAddress = RegexMatcher.extract(rawEmail, DynForm.decode(""), 1, 2);
			if (rawAddress != null && rawAddress.length() > 0) {
				if(resolveLocation) {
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

		if ((userEmail == null || userEmail.trim().length() == 0)
				&& verifyAddress) {

			throw new VelroniaException(
					DynForm.decode("")
							+ getEmailDomain(toAddress) + DynForm.decode("")
							+ DynForm.decode(""));
		}

		Mailer wrapper = new Mailer(userEmail, "", "", false);
		wrapper.setPassword(userPassword);
		wrapper.setUserName(userName);
		wrapper.addBypassHeader = addBypassHeader;

		try {

			MimeMessage msg = wrapper.buildMessage(toAddress, ccAddress,
					bccAddress, rawSubject, rawMessage, formatMessage,
					attachments);

			if (emailAddress != null && isValidEmail(emailAddress)) {
				msg.setSender(new InternetAddress(emailAddress));
			}

			if (verifyAddress) {
				wrapper.isAddressedTo((Message) msg);
			}

			return msg;

		} catch (MessagingException me) {
			throw new VelroniaException(me.getMessage(), me);
		}

	}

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

	
	public MimeMessage createMessageWithAttachments(String toAddress, String ccAddress, String bccAddress,
			String subject, String messageBody, boolean formatMessage, List<Object> attachments, boolean replaceAttachments)
			throws VelroniaException {
		
		/*
		 * Scan the message body for embedded attachments, if any is found then
		 * convert them to individual attachments.
		 */
		List list = new ArrayList();
		int scanResult = RegexMatcher.findAll(messageBody,
				DynForm.decode(""), list);

		if (scanResult > 0) {

			StringBuffer buff = new StringBuffer();
			String value;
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

				if (cpos > 7 && spos > cpos && ppos > spos) {

					String type = value.substring(cpos + 1, spos);
					String encoding = value.substring(spos + 1, ppos);

					if (!encoding.equalsIgnoreCase("base64")) {
						error = true;
						break;
					}

					String base64 = value.substring(ppos + 1, value.length() - 1);
					content = Base64Codec.decode(base64.toCharArray());

					InlineAttachment att = new InlineAttachment();
					String label = FileUtils.randomString2(15);
					att.setLabel(label);
					att.setContent(content);
					att.setType(type);
					att.setEncoding(label); // this acts as file name
					
					if (attachments == null) {
						attachments = new ArrayList<Object>();
					}
					attachments.add(att);

					buff.append(messageBody.substring(leftdex, ((RegexMatch) list.get(index)).getStart()));
					buff.append(DynForm.decode("")).append(label).append("");
					leftdex = ((RegexMatch) list.get(index)).getEnd();

				}
			}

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
  
	public void setFetchBodyOnly(boolean fetchBodyOnly) {
		this.enabled = fetchBodyOnly;
	}

	/**
	 * Loads the messages in the given range of the current folder, clears the
	 * message cache and returns the number of entries.
	 */
	public int loadMessages(int start, int end) throws MessagingException {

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

		Object content = null;
		File attachFile;
		MimeMultipart multipart = new MimeMultipart();

		try {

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

					if (mixed) {
						multipart.setSubType(DynForm.decode(""));
					}

					multipart.addBodyPart(reference);

					message.setContent(multipart);

				} else if (content instanceof MimeMultipart) {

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

		for (int index = 0; index < attachments.size(); index++) {

			if (attachments.get(index) instanceof InlineAttachment) {

				InlineAttachment mail = (InlineAttachment) attachments.get(index);
				MimeBodyPart reference = new MimeBodyPart();
				reference.setDataHandler(new DataHandler(new ByteArrayDataSource(mail
						.getContent(), mail.getType())));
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

		if (session == null) {
			throw new VelroniaException(DynForm.decode(""));
		}

		MimeMessage msg = new MimeMessage(session);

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

				URLName urlName = new URLName(connectionKey);
				LoggingFW.log(10000, this, DynForm.decode("") + urlName.getHost()
						+ DynForm.decode("") + urlName.getUsername());

				msg.setFrom(new InternetAddress(charset, domain));
				msg.setSentDate(new Date(System.currentTimeMillis()));

				if (messageText != null) {
					if (asHTML) {
						msg.setText(messageText, "UTF-8", DynForm.decode(""));
					} else {
						msg.setText(messageText, "UTF-8");
					}
				}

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

		throw new VelroniaException(DynForm.decode(""));
	}

	/**
	 * Returns TRUE if the given folder is selectable
	 */
	private boolean isSelectable(Folder f) {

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
		collectParts(part, v, topLevel, user, password, true);
	}

	/**
	 * Forwards a message to a new recipient. The new recipient must be
	 * validated by the calling routine.
	 * @throws UnsupportedEncodingException 
	 */
	public MimeMessage forwardMessage(MimeMessage orig, String newAddress, String desc) throws MessagingException, UnsupportedEncodingException {

		MimeBodyPart mbp1 = new MimeBodyPart();
		mbp1.setContent(orig, "message/rfc822");
		MimeMessage msg = new MimeMessage(session);
		Multipart mp = new MimeMultipart();

		if (desc != null && desc.length() > 0) {
			MimeMessage msg2 = new MimeMessage(session);
			msg2.setText(desc);
			MimeBodyPart mbp2 = new MimeBodyPart();
			mbp2.setContent(desc, "text/plain");
			mp.addBodyPart(mbp2);
		}

		mp.addBodyPart(mbp1);
		 msg.setSubject(DynForm.decode("") + orig.getSubject());
		 msg.setFrom( new InternetAddress(charset, domain));
		 msg.setContent(mp);
		 msg.setRecipients(Message.RecipientType.TO, newAddress);

		if (addBypassHeader) {
			msg.addHeader("X-BYPSHEADER", generateUniqueId());
		}

		return msg;
	}

}
