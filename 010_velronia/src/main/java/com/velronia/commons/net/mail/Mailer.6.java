package com.velronia.commons.net.mail;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.Base64Codec;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.FileUtil;
import com.velronia.commons.util.net.DnsLookup;
import com.velronia.commons.util.net.HostsFileLookup;
import com.velronia.commons.util.net.smtp.SmtpClient2;
import com.velronia.commons.util.regex.RegexMatch;
import com.velronia.commons.util.regex.RegexUtils;
import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;
import javax.mail.Address;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

/**
 * Wrapper for Java Mail APIs making it easier to do basic tasks
 */
public class Mailer implements MailSender, MailHeaders {

	protected Store store;
	protected String authMethod;
	// Current message
	protected MimeMessage currentMessage;
	protected String userName;
	protected Session session;
	protected List<LabeledMessage> messageEntries;
	protected boolean verbose;
	protected boolean connected;
	protected Hashtable<String, Folder> folders;
	protected String folderName;
	protected boolean debug;
	protected boolean deleteAfterFetch;
	protected String url = null;
	protected String personalName;
	protected int pageSize;
	// Error
	protected String lastError;
	protected Folder folder;
	protected Hashtable<Integer, MimeMessage> messageCache;
	protected boolean addBypassHeader;
	protected String host;
	protected String host2;
	protected String password;
	protected boolean enabled;
	public static final int DEFAULT_BATCH = 8;
	protected int timeout;
	protected boolean connected2;
	protected String fromAddress;

	/**
	 * Return the recipients of the message at the index, leaving out the sender and the own address
	 * @param index
	 * @return
	 * @throws VelroniaException
	 */
	public String getOtherRecipients(int index) throws VelroniaException {
		String recipients = "";
		if (index >= messageEntries.size()) {
			LoggingFW.log(30000, this, unnamed.Strings.decode(""));
			return "";
		}
		try {
			InternetAddress address = getFromAddress(index);
			Address[] allRecipients = getMessage3(index, false).getAllRecipients();
			if (allRecipients == null) {
				return recipients;
			}
			for (int i = 0; i < allRecipients.length; i++) {
				if (!allRecipients[i].equals(address) && (fromAddress == null || allRecipients[i].toString().indexOf(fromAddress) < 0)) {
					if (recipients.length() > 0) {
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
			Message message = getMessage3(index, true);
			collectParts(message, parts, false);
			for (int i = 0; i < parts.size(); i++) {
				MailPart part = parts.elementAt(i);
				buffer.append(part.getText());
			}
		} catch (VelroniaException e) {
			LoggingFW.log(30000, this, e.getMessage(), e);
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
		if (headers.indexOf("X-SMCustomAuth") > -1) {
			sendFromStream(mailMessage);
			return true;
		}

		/*
		 *  Determine the destination SMTP server (which may also be the MX server) by
		 *  checking the presence of the custom header, X-SMDestinationServer
		 */
		if (headers.indexOf("X-SMDestinationServer") > -1) {
			destSmtpServer = MailMessage.getHeaderValue(headers, "X-SMDestinationServer");
		}

		// Parse the message
		MimeMessage mimeMessage = new Mailer("", "", "", false).parseMessage(mailMessage.getContent());

		Address[] recipients 		= null; // This is SMTP recipient. It is not be the same as the recipient(s) in the actual message
		boolean customRecipientFound = false;	// Was X-SMRecipient found?
		try {
			// If X-SMRecipient header is present, it should be considered instead of the TO header
			String[] values = mimeMessage.getHeader("X-SMRecipient");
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
				mailMessage.setHeaders(removeHeader("X-SMDesiredEnvSender", mailMessage.getHeaderString()));
			}

			/*
			 * X-SM_MAILING_LIST, when present, takes priority for the envelope sender
			 */
			String mailingList = mimeMessage.getHeader("X-SM_MAILING_LIST", unnamed.Strings.decode(""));
			if (mailingList != null && mailingList.length() > 0) {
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

				if (destSmtpServer == null) {
					destSmtpServer = DnsLookup.resolveHost(sourceHost, getDomain(address.getAddress()));
				}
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
				if (customRecipientFound && System.getProperty(unnamed.Strings.decode(""), "false").equals("false")) {
					String headers2 = recipientHeader(mailMessage.getHeaderString());	// Remove the X-SMRecipient header
					mailMessage.setHeaders(headers2);
				}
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
				if (trackingLabel != null && trackingLabel.trim().length() != 0) {
					prospect = TrackingManager.getInstance().buildTrackingHeader(trackingLabel, fromAuthority, address.getAddress());
					if (isValidAddress(prospect)) {
						fromAuthority = prospect;
					}
				}
				verify(mailMessage, address.getAddress(), fromAuthority);
				LoggingFW.log(10000, "JavaMailWrapper", unnamed.Strings.decode("") + address.getAddress() + unnamed.Strings.decode("") + destSmtpServer + unnamed.Strings.decode(""));
			}
			return true;
		}catch (MessagingException e) {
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
		if (RegexUtils.findAll(body, unnamed.Strings.decode(""), matches) > 0) {
			StringBuffer buffer = new StringBuffer();
			int lastEnd = 0;
			boolean unsupportedEncoding = false;
			for (int i = 0; i < matches.size(); i++) {
				String text = ((RegexMatch) matches.get(i)).getText();
				int indexOfSemicolon = text.indexOf(';');
				int indexOfColon = text.indexOf(':');
				int indexOfComma = text.indexOf(',');
				if (indexOfColon > 7 && indexOfSemicolon > indexOfColon && indexOfComma > indexOfSemicolon) {
					String contentType = text.substring(indexOfColon + 1, indexOfSemicolon);
					if (!text.substring(indexOfSemicolon + 1, indexOfComma).equalsIgnoreCase("base64")) {
						unsupportedEncoding = true;
						break;
					}
					byte[] data = Base64Codec.decode(text.substring(indexOfComma + 1, text.length() - 1).toCharArray());
					InlineAttachment attachment = new InlineAttachment();
					String contentId = FileUtil.randomString(15);
					attachment.setContentId(contentId);
					attachment.setData(data);
					attachment.setContentType(contentType);
					attachment.setFileName(contentId);
					if (attachments == null) {
						attachments = new ArrayList<>();
					}
					attachments.add(attachment);
					buffer.append(body.substring(lastEnd, ((RegexMatch) matches.get(i)).getStart()));
					buffer.append(unnamed.Strings.decode("")).append(contentId).append("");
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
		return openFolder(name, false);
	}

	/**
	 * Build a MIME message from its raw text
	 * @param content
	 * @return null if the text can not be parsed
	 */
	public MimeMessage toMimeMessage(String content) {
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
		if (cached && messageCache != null) {
			MimeMessage message = messageCache.get(index);
			if (message != null) {
				return message;
			}
			try {
				MimeMessage copy = new MimeMessage((MimeMessage) messageEntries.get(index).getMessage());
				messageCache.put(index, copy);
				return copy;
			} catch (MessagingException e) {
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
			if (from == null || from.length <= 0 || !(from[0] instanceof InternetAddress)) {
				return null;
			}
			return (InternetAddress) from[0];
		} catch (MessagingException e) {
			return null;
		}
	}

	public static void main(String[] args) {
		Mailer mailer = new Mailer(unnamed.Strings.decode(""), unnamed.Strings.decode(""),
				unnamed.Strings.decode(""), unnamed.Strings.decode(""),
				unnamed.Strings.decode(""), "Sample User",
				unnamed.Strings.decode(""), "", "", false);
		try {
			long start = System.currentTimeMillis();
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
		part.setContent(original, "message/rfc822");
		MimeMessage message = new MimeMessage(session);
		Multipart multipart = new MimeMultipart();
		if (note != null && note.length() > 0) {
			new MimeMessage(session).setText(note);
			MimeBodyPart textPart = new MimeBodyPart();
			textPart.setContent(note, "text/plain");
			multipart.addBodyPart(textPart);
		}
		multipart.addBodyPart(part);
		message.setSubject(unnamed.Strings.decode("") + original.getSubject());
		message.setFrom(new InternetAddress(fromAddress, personalName));
		message.setContent(multipart);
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
			if (folder != null && store.isConnected()) {
				folder.close(true);
			}
		} catch (MessagingException e) {
			LoggingFW.log(30000, this, e.getMessage());
		} catch (Exception e) {
			LoggingFW.log(30000, this, unnamed.Strings.decode("") + e.getMessage(), e);
		}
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
}
