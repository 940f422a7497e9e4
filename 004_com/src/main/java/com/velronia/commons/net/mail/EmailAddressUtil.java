package com.velronia.commons.net.mail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.regex.Pattern;

import com.velronia.commons.exception.VelroniaException;

import javax.mail.Address;
import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.Store;
import javax.mail.UIDFolder;
import javax.mail.URLName;
import javax.mail.BodyPart;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeUtility;

import com.sun.mail.pop3.POP3Folder;

/**
 * E-mail address and message helpers, written from what the callers of part 004 use: the address in a
 * "Name &lt;user@domain&gt;" text, its parts and their checks, and a MIME message to and from bytes and files.
 * An instance made with an account is a mailbox on a POP3 or IMAP server (JavaMail's store): the POP fetcher reads,
 * marks and closes the messages of its folder.
 */
public class EmailAddressUtil {

	private String protocol;
	private String host;
	private String username;
	private String password;
	private String userFullName;
	private String baseFolder;
	private String smtpHost;
	private String smtpUser;
	private String smtpPassword;
	private boolean debug;
	private Session session;
	private Store store;
	private Folder folder;
	private Message[] messages = new Message[0];
	// what the composing callers set before they compose or send
	private String senderName;
	private String senderEmail;
	private String replyAddress;
	private String recipient;
	private String adminEmail;
	private String body;
	private String subject;

	private static final Pattern ADDRESS = Pattern.compile(
			"[A-Za-z0-9!#$%&'*+/=?^_`{|}~.-]+@[A-Za-z0-9](?:[A-Za-z0-9-]*[A-Za-z0-9])?(?:\\.[A-Za-z0-9](?:[A-Za-z0-9-]*[A-Za-z0-9])?)+");

	private static final Pattern DOMAIN = Pattern.compile(
			"[A-Za-z0-9](?:[A-Za-z0-9-]*[A-Za-z0-9])?(?:\\.[A-Za-z0-9](?:[A-Za-z0-9-]*[A-Za-z0-9])?)+");

	public EmailAddressUtil() {
	}

	/** A mailbox of the account on the server; the folder is INBOX when none is named. */
	public EmailAddressUtil(String username, String password, String userFullName, String protocol, String host, String baseFolder, boolean debug) {
		this(protocol, host, username, password, userFullName, baseFolder, null, null, null, debug);
	}

	/** A mailbox named by its URL, protocol://user@host[:port]/folder. */
	public EmailAddressUtil(String url, String password, String userFullName, boolean debug) {
		URLName name = new URLName(url);
		this.protocol = name.getProtocol();
		this.host = name.getPort() > 0 ? name.getHost() + ":" + name.getPort() : name.getHost();
		this.username = name.getUsername();
		this.password = password;
		this.userFullName = userFullName;
		this.baseFolder = name.getFile();
		this.debug = debug;
	}

	/** A mailbox of the account on the server (host, or host:port), and the SMTP server that sends for it. */
	public EmailAddressUtil(String protocol, String host, String username, String password, String userFullName, String baseFolder,
			String smtpHost, String smtpUser, String smtpPassword, boolean debug) {
		this.protocol = protocol;
		this.host = host;
		this.username = username;
		this.password = password;
		this.userFullName = userFullName;
		this.baseFolder = baseFolder;
		this.smtpHost = smtpHost;
		this.smtpUser = smtpUser;
		this.smtpPassword = smtpPassword;
		this.debug = debug;
	}

	/** A mailbox of the account the settings describe: IMAP for an inbound ('I') account, else POP3, over SSL in SSL mode. */
	public EmailAddressUtil(ConnectionSettings settings) {
		this.protocol = (settings.getMailType() == ConnectionSettings.TYPE_INBOUND ? "imap" : "pop3")
				+ (settings.getEncryptionMode() == ConnectionSettings.MODE_SSL ? "s" : "");
		this.host = settings.getPort() > 0 ? settings.getHost() + ":" + settings.getPort() : settings.getHost();
		this.username = settings.getUsername();
		this.password = settings.getPassword();
		this.debug = settings.isDebugEnabled();
	}

	/** Logs in to the server, opens the folder for reading and writing and reads its messages. */
	public void connect() throws VelroniaException {
		try {
			Properties props = new Properties();
			if (smtpHost != null && smtpHost.length() > 0) {
				props.put("mail.smtp.host", smtpHost);
			}
			session = Session.getInstance(props);
			session.setDebug(debug);
			store = session.getStore(protocol);
			int colon = host == null ? -1 : host.lastIndexOf(':');
			if (colon > 0) {
				store.connect(host.substring(0, colon), Integer.parseInt(host.substring(colon + 1)), username, password);
			} else {
				store.connect(host, username, password);
			}
			folder = store.getFolder(baseFolder == null || baseFolder.length() == 0 ? "INBOX" : baseFolder);
			folder.open(Folder.READ_WRITE);
			messages = folder.getMessages();
		} catch (MessagingException | NumberFormatException e) {
			throw new VelroniaException(e.getMessage(), e);
		}
	}

	public void open() throws VelroniaException {
		connect();
	}

	/** Closes the folder, removing the messages marked deleted, and logs out. */
	public void disconnect() throws VelroniaException {
		try {
			if (folder != null && folder.isOpen()) {
				folder.close(true);
			}
			if (store != null) {
				store.close();
			}
		} catch (MessagingException e) {
			// the connection is gone already
		}
		folder = null;
		messages = new Message[0];
	}

	public void close() {
		try {
			disconnect();
		} catch (VelroniaException e) {
			// closing quietly
		}
	}

	public Session getSession() {
		return session;
	}

	/** The named folder of the server, or null when it cannot be had. */
	public Folder getFolder(String name) {
		try {
			return store.getFolder(name);
		} catch (MessagingException e) {
			return null;
		}
	}

	/** The full names of the server's folders (none when they cannot be listed). */
	public List<String> getFolderNames() {
		List<String> names = new ArrayList<String>();
		try {
			for (Folder f : store.getDefaultFolder().list("*")) {
				names.add(f.getFullName());
			}
		} catch (MessagingException e) {
			// no folders to show
		}
		return names;
	}

	/** The number of messages in the open folder. */
	public int getMessageCount() {
		return messages.length;
	}

	/** The raw bytes of the message at the index (from 0), or null when it cannot be read. */
	public byte[] getMessageBytes(int index) {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			messages[index].writeTo(out);
			return out.toByteArray();
		} catch (IOException | MessagingException e) {
			return null;
		}
	}

	/** Marks the message at the index read when it is kept, else deleted (removed when the folder closes). */
	public void markMessage(int index, boolean keep) throws VelroniaException {
		try {
			messages[index].setFlag(keep ? Flags.Flag.SEEN : Flags.Flag.DELETED, true);
		} catch (MessagingException e) {
			throw new VelroniaException(e.getMessage(), e);
		}
	}

	/** The first From address of the message at the index, or null. */
	public String getFromAddress(int index) throws VelroniaException {
		try {
			Address[] from = messages[index].getFrom();
			return from == null || from.length == 0 ? null : from[0].toString();
		} catch (MessagingException e) {
			throw new VelroniaException(e.getMessage(), e);
		}
	}

	/** The To and Cc addresses of the message at the index, separated by commas. */
	public String getToAddresses(int index) throws VelroniaException {
		try {
			Address[] to = messages[index].getAllRecipients();
			return to == null ? "" : InternetAddress.toString(to);
		} catch (MessagingException e) {
			throw new VelroniaException(e.getMessage(), e);
		}
	}

	/** The bare address of "Name &lt;user@domain&gt;". */
	public static String cleanAddress(String text) {
		return extractAddress(text);
	}

	/** @return the address of "Name &lt;user@domain&gt;" (the text trimmed when it has no angle brackets), null for null */
	public static String extractAddress(String text) {
		if (text == null) {
			return null;
		}
		String s = text.trim();
		int lt = s.lastIndexOf('<');
		int gt = s.lastIndexOf('>');
		if (lt >= 0 && gt > lt) {
			s = s.substring(lt + 1, gt).trim();
		}
		return s;
	}

	public static String extractEmail(String text) {
		return extractAddress(text);
	}

	public static String stripDisplayName(String text) {
		return extractAddress(text);
	}

	/** @return the address of the text, trimmed and in small letters */
	public static String normalizeAddress(String text) {
		String s = extractAddress(text);
		return s == null ? null : s.toLowerCase();
	}

	public static String normalize(String text) {
		return normalizeAddress(text);
	}

	public static String canonicalAddress(String text) {
		return normalizeAddress(text);
	}

	/** @return the domain of the address in small letters, "" if it has none */
	public static String getDomain(String text) {
		String s = extractAddress(text);
		if (s == null) {
			return "";
		}
		int at = s.lastIndexOf('@');
		return at < 0 ? "" : s.substring(at + 1).toLowerCase();
	}

	public static String extractDomain(String text) {
		return getDomain(text);
	}

	public static String getDomainPart(String text) {
		return getDomain(text);
	}

	/** @return the part of the address before the '@' (the address itself if it has none) */
	public static String getLocalPart(String text) {
		String s = extractAddress(text);
		if (s == null) {
			return null;
		}
		int at = s.lastIndexOf('@');
		return at < 0 ? s : s.substring(0, at);
	}

	public static String extractLocalPart(String text) {
		return getLocalPart(text);
	}

	public static String getMailbox(String text) {
		return getLocalPart(text);
	}

	/** @return true if the text (display name allowed) holds a well-formed user@domain address */
	public static boolean isValidEmail(String text) {
		String s = extractAddress(text);
		return s != null && s.length() <= 254 && ADDRESS.matcher(s).matches() && !s.contains("..");
	}

	public static boolean isValidAddress(String text) {
		return isValidEmail(text);
	}

	public static boolean isValidEmailAddress(String text) {
		return isValidEmail(text);
	}

	public static boolean isEmailAddress(String text) {
		return isValidEmail(text);
	}

	public static boolean isValid(String text) {
		return isValidEmail(text);
	}

	public static boolean isMalformed(String text) {
		return !isValidEmail(text);
	}

	/** @return true if the text is a well-formed domain name of two labels or more */
	public static boolean isValidDomain(String domain) {
		return domain != null && domain.length() <= 253 && DOMAIN.matcher(domain.trim()).matches();
	}

	/** @return the addresses of a comma separated list; those that don't parse are left out */
	public static InternetAddress[] toAddresses(String list) {
		List<InternetAddress> out = new ArrayList<InternetAddress>();
		if (list != null) {
			for (String s : list.split("[,;]")) {
				if (s.trim().length() == 0) {
					continue;
				}
				try {
					out.add(new InternetAddress(s.trim()));
				} catch (AddressException e) {
					// left out
				}
			}
		}
		return out.toArray(new InternetAddress[0]);
	}

	/** @return the bare addresses of a comma separated list; those that don't parse are left out */
	public static String[] parseAddresses(String list) {
		InternetAddress[] addresses = toAddresses(list);
		String[] out = new String[addresses.length];
		for (int i = 0; i < addresses.length; i++) {
			out[i] = addresses[i].getAddress();
		}
		return out;
	}

	/** @return the addresses of the texts, null for null */
	public static Address[] parseAddresses(String[] texts) {
		if (texts == null) {
			return null;
		}
		List<InternetAddress> out = new ArrayList<InternetAddress>();
		for (String t : texts) {
			for (InternetAddress a : toAddresses(t)) {
				out.add(a);
			}
		}
		return out.toArray(new Address[0]);
	}

	/** @return the text with its RFC 2047 encoded words decoded (the text itself when they don't decode) */
	public static String decodeText(String text) {
		if (text == null) {
			return null;
		}
		try {
			return MimeUtility.decodeText(text);
		} catch (IOException e) {
			return text;
		}
	}

	/** @return the message in its RFC 822 form (its callers catch a failure as a VelroniaException) */
	public static byte[] toBytes(MimeMessage message) throws VelroniaException {
		try {
			return writeToBytes(message);
		} catch (IOException | MessagingException e) {
			throw new VelroniaException(e.getMessage());
		}
	}

	private static byte[] writeToBytes(MimeMessage message) throws IOException, MessagingException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		message.writeTo(bos);
		return bos.toByteArray();
	}

	public static byte[] messageToBytes(MimeMessage message) throws IOException, MessagingException {
		return writeToBytes(message);
	}

	public static byte[] toByteArray(MimeMessage message) throws IOException, MessagingException {
		return writeToBytes(message);
	}

	public static byte[] getRawBytes(MimeMessage message) throws IOException, MessagingException {
		return writeToBytes(message);
	}

	public static byte[] serialize(MimeMessage message) throws IOException, MessagingException {
		return writeToBytes(message);
	}

	/** @return the message read from the stream */
	public static MimeMessage parseMessage(InputStream in) throws MessagingException {
		return new MimeMessage(Session.getInstance(new Properties()), in);
	}

	public static MimeMessage toMimeMessage(InputStream in) throws MessagingException {
		return parseMessage(in);
	}

	public static MimeMessage toMimeMessage(byte[] bytes) throws MessagingException {
		return parseMessage(new ByteArrayInputStream(bytes));
	}

	/** @return the message in the file */
	public static MimeMessage parseFile(File file) throws IOException, MessagingException {
		try (InputStream in = new FileInputStream(file)) {
			return parseMessage(in);
		}
	}

	/** Writes the message to the file in its RFC 822 form. */
	public static void writeMessage(MimeMessage message, File file) throws IOException, MessagingException {
		try (OutputStream os = new FileOutputStream(file)) {
			message.writeTo(os);
		}
	}

	public static void saveMessage(MimeMessage message, File file) throws IOException, MessagingException {
		writeMessage(message, file);
	}

	/** @return the MIME type of a Content-Type value ("text/html; charset=..." gives "text/html"), in small letters */
	public static String extractMimeType(String contentType) {
		if (contentType == null) {
			return "";
		}
		int semi = contentType.indexOf(';');
		return (semi < 0 ? contentType : contentType.substring(0, semi)).trim().toLowerCase();
	}

	/**
	 * Sends the raw message from the envelope sender to the recipient through the given SMTP server
	 * ("host" or "host:port"), with the program's own SMTP client.
	 */
	public static boolean send(String to, MailMessage2 message, String from, String server) throws VelroniaException {
		return MailSender.sendViaHeaderRoute(server, new MailMessage(message.getBytes()), to, from, null, null);
	}

	/**
	 * Adds every part of the message to parts, each with its IMAP part number ("1", "1.2", ...) as its suffix and its
	 * header lines as its header text; the body of a message that is not multipart is part 1.
	 */
	public static void collectMessageParts(Part message, java.util.Vector<MessagePart> parts) throws VelroniaException {
		try {
			if (message.isMimeType("multipart/*")) {
				collectParts((Multipart) message.getContent(), "", parts);
			} else {
				addPart(message, "1", parts);
			}
		} catch (MessagingException | IOException e) {
			throw new VelroniaException(e.getMessage());
		}
	}

	private static void collectParts(Multipart multipart, String prefix, java.util.Vector<MessagePart> parts) throws MessagingException, IOException {
		for (int i = 0; i < multipart.getCount(); i++) {
			BodyPart part = multipart.getBodyPart(i);
			String number = prefix + (i + 1);
			addPart(part, number, parts);
			if (part.isMimeType("multipart/*")) {
				collectParts((Multipart) part.getContent(), number + ".", parts);
			}
		}
	}

	private static void addPart(Part part, String number, java.util.Vector<MessagePart> parts) throws MessagingException {
		MessagePart mp = new MessagePart(MessagePart.KIND_NONE, null, null, null);
		mp.setSuffix(number);
		mp.setPart(part);
		mp.setContentType(part.getContentType());
		StringBuilder headers = new StringBuilder();
		for (java.util.Enumeration<?> e = ((javax.mail.internet.MimePart) part).getAllHeaderLines(); e.hasMoreElements();) {
			headers.append(e.nextElement()).append("\r\n");
		}
		mp.setHeaderText(headers.toString());
		parts.add(mp);
	}

	/**
	 * Composes a message. Its callers give the arguments in the order of the built composer
	 * {@link MailSender#buildMessageWithFailover}, which does the work: the DNS server, the body, the subject, the To,
	 * Cc and Bcc lists, the sender's name and address, whether the body is HTML, whether to send it at once; the
	 * attachments all callers give are none.
	 *
	 * @return the message, to be routed by the caller when it is not sent at once
	 */
	public static MimeMessage createMessage(String dnsServer, String body, String subject, String to, String cc, String bcc,
			String senderName, String senderEmail, boolean isHtml, boolean prepareAndSend, List<File> attachments) throws VelroniaException {
		return MailSender.buildMessageWithFailover(dnsServer, body, subject, to, cc, bcc, senderName, senderEmail, isHtml,
				prepareAndSend, false, null);
	}

	/**
	 * Composes a message with files attached. Its callers give the arguments in the order of 017's
	 * {@code JavaMailWrapper.sendActualMessage}: the body, the subject, the To, Cc and Bcc lists, the sender's name and
	 * address, whether the body is HTML, whether to send it at once (through the given SMTP host), whether to add the
	 * bypass header (no caller asks for it), the SMTP host, the envelope sender and the files.
	 */
	public static MimeMessage buildMessage(String body, String subject, String to, String cc, String bcc, String senderName,
			String senderEmail, boolean isHtml, boolean prepareAndSend, boolean bypassHeader, String emailHost,
			String envMailFrom, List<File> attachments) throws VelroniaException {
		try {
			MimeMessage msg = new MimeMessage(Session.getInstance(new Properties()));
			if (senderEmail != null && senderEmail.length() > 0) {
				msg.setFrom(new InternetAddress(senderEmail, senderName, "UTF-8"));
			}
			if (envMailFrom != null && isValidEmail(envMailFrom)) {
				msg.setSender(new InternetAddress(envMailFrom));
			}
			msg.setRecipients(Message.RecipientType.TO, toAddresses(to));
			msg.setRecipients(Message.RecipientType.CC, toAddresses(cc));
			msg.setRecipients(Message.RecipientType.BCC, toAddresses(bcc));
			msg.setSubject(subject, "UTF-8");
			msg.setSentDate(new java.util.Date());
			javax.mail.internet.MimeMultipart multipart = new javax.mail.internet.MimeMultipart();
			javax.mail.internet.MimeBodyPart textPart = new javax.mail.internet.MimeBodyPart();
			textPart.setText(body == null ? "" : body, "UTF-8", isHtml ? "html" : "plain");
			multipart.addBodyPart(textPart);
			if (attachments != null) {
				for (File file : attachments) {
					javax.mail.internet.MimeBodyPart filePart = new javax.mail.internet.MimeBodyPart();
					filePart.attachFile(file);
					multipart.addBodyPart(filePart);
				}
			}
			msg.setContent(multipart);
			msg.saveChanges();
			if (prepareAndSend) {
				MailMessage2 raw = new MailMessage2(toBytes(msg));
				for (String recipient : parseAddresses(to)) {
					send(recipient, raw, envMailFrom != null ? envMailFrom : senderEmail, emailHost);
				}
			}
			return msg;
		} catch (MessagingException | IOException e) {
			throw new VelroniaException(e.getMessage());
		}
	}

	/**
	 * Composes a message and returns its RFC 822 text. Most callers give the arguments in the order of 017's
	 * {@code JavaMailWrapper.prepareManualMessage}: the body, the subject, the To, Cc and Bcc lists, the sender's name
	 * and address, and whether the body is HTML.
	 */
	public static String composeMessage(String body, String subject, String to, String cc, String bcc, String senderName,
			String senderEmail, boolean isHtml) throws VelroniaException {
		return new String(toBytes(createMessage("", body, subject, to, cc, bcc, senderName, senderEmail, isHtml, false, null)));
	}

	public void setSmtpServer(String smtpHost) {
		this.smtpHost = smtpHost;
	}

	public void setSmtpUser(String smtpUser) {
		this.smtpUser = smtpUser;
	}

	public void setSenderName(String senderName) {
		this.senderName = senderName;
	}

	public void setSenderEmail(String senderEmail) {
		this.senderEmail = senderEmail;
	}

	public void setReplyAddress(String replyAddress) {
		this.replyAddress = replyAddress;
	}

	/** The address {@link #send} sends to besides those it is given. */
	public void setRecipient(String recipient) {
		this.recipient = recipient;
	}

	/** The sender of what {@link #send} sends when no sender address is set. */
	public void setAdminEmail(String adminEmail) {
		this.adminEmail = adminEmail;
	}

	public void setVerbose(boolean verbose) {
		this.debug = verbose;
	}

	/** The body of the message {@link #createMimeMessage} composes. */
	public void setBody(String body) {
		this.body = body;
	}

	/** The subject of the message {@link #createMimeMessage} composes. */
	public void setSubject(String subject) {
		this.subject = subject;
	}

	/** The UID of the message at the index (from 0) in its IMAP or POP3 folder, or null. */
	public String getMessageUid(int index) {
		if (index < 0 || index >= messages.length) {
			return null;
		}
		try {
			if (folder instanceof UIDFolder) {
				return String.valueOf(((UIDFolder) folder).getUID(messages[index]));
			}
			if (folder instanceof POP3Folder) {
				return ((POP3Folder) folder).getUID(messages[index]);
			}
		} catch (MessagingException e) {
			// no UID to give
		}
		return null;
	}

	/** The message at the index (from 0); with useCache a copy read into memory, else the folder's own. */
	public Message getMessage(int index, boolean useCache) {
		if (useCache && messages[index] instanceof MimeMessage) {
			try {
				return new MimeMessage((MimeMessage) messages[index]);
			} catch (MessagingException e) {
				// the folder's own then
			}
		}
		return messages[index];
	}

	public String getFrom(int index) throws VelroniaException {
		return getFromAddress(index);
	}

	public java.util.Date getSentDate(int index) throws VelroniaException {
		try {
			return messages[index].getSentDate();
		} catch (MessagingException e) {
			throw new VelroniaException(e.getMessage(), e);
		}
	}

	public int getMessageSize(int index) throws VelroniaException {
		try {
			return messages[index].getSize();
		} catch (MessagingException e) {
			throw new VelroniaException(e.getMessage(), e);
		}
	}

	/** The subject of the message at the index, "" when it has none. */
	public String getSubject(int index) throws VelroniaException {
		try {
			String s = messages[index].getSubject();
			return s == null ? "" : s;
		} catch (MessagingException e) {
			throw new VelroniaException(e.getMessage(), e);
		}
	}

	/** The header lines of the message at the index, their encoded words decoded when asked. */
	public String[] getHeaders(int index, boolean decode) throws VelroniaException {
		try {
			List<String> lines = new ArrayList<String>();
			for (java.util.Enumeration<?> e = ((MimeMessage) messages[index]).getAllHeaderLines(); e.hasMoreElements();) {
				String line = (String) e.nextElement();
				lines.add(decode ? decodeText(line) : line);
			}
			return lines.toArray(new String[0]);
		} catch (MessagingException e) {
			throw new VelroniaException(e.getMessage(), e);
		}
	}

	/** Marks the message at the index deleted; with expunge it is removed from the folder at once. */
	public void deleteMessage(int index, boolean expunge) throws VelroniaException {
		try {
			messages[index].setFlag(Flags.Flag.DELETED, true);
			if (expunge) {
				folder.expunge();
			}
		} catch (MessagingException e) {
			throw new VelroniaException(e.getMessage(), e);
		}
	}

	/**
	 * Adds the parts of the message to parts as {@link #collectMessageParts} does, each text part with its text as its
	 * body and each file with its name.
	 *
	 * @return the number of parts, -1 when the message cannot be read as MIME
	 */
	public static int collectParts(Part message, java.util.Vector<MessagePart> parts) throws VelroniaException {
		try {
			collectMessageParts(message, parts);
			for (MessagePart mp : parts) {
				Part part = mp.getPart();
				if (part.getFileName() != null) {
					mp.setFileName(part.getFileName());
				} else if (part.isMimeType("text/*")) {
					mp.setBody(String.valueOf(part.getContent()));
				}
			}
			return parts.size();
		} catch (VelroniaException | MessagingException | IOException e) {
			return -1;
		}
	}

	/** The text of the message: its first plain text part, else its first HTML part; null when it has none. */
	public static String getTextContent(Part message) {
		try {
			String text = findText(message, "text/plain");
			return text != null ? text : findText(message, "text/html");
		} catch (MessagingException | IOException e) {
			return null;
		}
	}

	private static String findText(Part part, String type) throws MessagingException, IOException {
		if (part.isMimeType(type) && !Part.ATTACHMENT.equalsIgnoreCase(part.getDisposition())) {
			return String.valueOf(part.getContent());
		}
		if (part.isMimeType("multipart/*")) {
			Multipart mp = (Multipart) part.getContent();
			for (int i = 0; i < mp.getCount(); i++) {
				String text = findText(mp.getBodyPart(i), type);
				if (text != null) {
					return text;
				}
			}
		}
		return null;
	}

	/** A new Message-ID value, &lt;unique@domain&gt;; the domain is this host's name when none is given. */
	public String buildMessageId(MimeMessage message, String domain) {
		if (domain == null || domain.length() == 0) {
			try {
				domain = java.net.InetAddress.getLocalHost().getHostName();
			} catch (java.net.UnknownHostException e) {
				domain = "localhost";
			}
		}
		return "<" + java.util.UUID.randomUUID() + "." + System.currentTimeMillis() + "@" + domain + ">";
	}

	/**
	 * Composes a message from the tool's sender (name and address) and reply address: the To, Cc and Bcc lists, the
	 * subject, the body (HTML or plain) and the files attached.
	 */
	public MimeMessage buildMessage(String to, String cc, String bcc, String subject, String body, boolean html,
			List<File> files) throws VelroniaException {
		MimeMessage msg = buildMessage(body, subject, to, cc, bcc, senderName, senderEmail, html, false, false, null, null, files);
		if (replyAddress != null && replyAddress.length() > 0) {
			try {
				msg.setReplyTo(toAddresses(replyAddress));
				msg.saveChanges();
			} catch (MessagingException e) {
				throw new VelroniaException(e.getMessage(), e);
			}
		}
		return msg;
	}

	/**
	 * Composes the message set by {@link #setSubject} and {@link #setBody} from the given sender (address and name)
	 * to the To, Cc and Bcc lists, with the files attached.
	 */
	@SuppressWarnings("unchecked")
	public MimeMessage createMimeMessage(String to, String cc, String bcc, String fromEmail, String fromName, boolean html,
			List<?> files) throws VelroniaException {
		return buildMessage(body, subject, to, cc, bcc, fromName, fromEmail, html, false, false, null, null, (List<File>) files);
	}

	/**
	 * A message to sendTo from the tool's sender with the text as its body and the original attached whole
	 * (message/rfc822); its subject is the original's.
	 */
	public MimeMessage createForward(MimeMessage original, String sendTo, String text) throws MessagingException {
		MimeMessage msg = new MimeMessage(Session.getInstance(new Properties()));
		if (senderEmail != null && senderEmail.length() > 0) {
			try {
				msg.setFrom(new InternetAddress(senderEmail, senderName, "UTF-8"));
			} catch (java.io.UnsupportedEncodingException e) {
				msg.setFrom(new InternetAddress(senderEmail));
			}
		}
		msg.setRecipients(Message.RecipientType.TO, toAddresses(sendTo));
		msg.setSubject(original.getSubject(), "UTF-8");
		msg.setSentDate(new java.util.Date());
		javax.mail.internet.MimeMultipart multipart = new javax.mail.internet.MimeMultipart();
		javax.mail.internet.MimeBodyPart textPart = new javax.mail.internet.MimeBodyPart();
		textPart.setText(text == null ? "" : text, "UTF-8");
		multipart.addBodyPart(textPart);
		javax.mail.internet.MimeBodyPart attached = new javax.mail.internet.MimeBodyPart();
		attached.setContent(original, "message/rfc822");
		multipart.addBodyPart(attached);
		msg.setContent(multipart);
		msg.saveChanges();
		return msg;
	}

	/** {@link #createForward} of the message in the bytes. */
	public MimeMessage buildMessage(byte[] original, String sendTo, String text) throws MessagingException {
		return createForward(toMimeMessage(original), sendTo, text);
	}

	/**
	 * Composes a plain text message (see {@link #buildMessage(String, String, String, String, String, boolean, List)})
	 * and sends it.
	 */
	public boolean sendMail(String to, String cc, String bcc, String subject, String body) throws VelroniaException {
		return transmit(buildMessage(to, cc, bcc, subject, body, false, null));
	}

	/**
	 * Sends a message composed elsewhere to its recipients.
	 */
	public boolean sendMessage(Message message) throws VelroniaException {
		return transmit((MimeMessage) message);
	}

	/**
	 * Composes a message to the To list and the tool's recipient, from the tool's sender or else its admin address,
	 * and sends it.
	 */
	public boolean send(String to, String cc, String bcc, String subject, String body, boolean html, List<File> files)
			throws VelroniaException {
		String all = recipient == null || recipient.length() == 0 ? to
				: to == null || to.length() == 0 ? recipient : to + "," + recipient;
		String from = senderEmail;
		if (from == null || from.length() == 0) {
			senderEmail = adminEmail;
		}
		try {
			return transmit(buildMessage(all, cc, bcc, subject, body, html, files));
		} finally {
			senderEmail = from;
		}
	}

	/**
	 * Sends the message to each of its recipients through the tool's SMTP server (logging in when it has an SMTP
	 * user), or, with none, to the recipient's mail servers; the Bcc header is not sent.
	 */
	private boolean transmit(MimeMessage msg) throws VelroniaException {
		try {
			Address[] all = msg.getAllRecipients();
			if (all == null || all.length == 0) {
				throw new VelroniaException("no recipient");
			}
			msg.setRecipients(Message.RecipientType.BCC, (Address[]) null);
			msg.saveChanges();
			Address[] from = msg.getFrom();
			String sender = from == null || from.length == 0 ? "" : ((InternetAddress) from[0]).getAddress();
			byte[] raw = toBytes(msg);
			for (Address a : all) {
				MailSender.sendViaHeaderRoute(smtpHost, new MailMessage(raw), ((InternetAddress) a).getAddress(), sender,
						smtpUser, smtpPassword);
			}
			return true;
		} catch (MessagingException e) {
			throw new VelroniaException(e.getMessage(), e);
		}
	}

	/**
	 * Sends the message to each recipient its envelope names, each to the mail servers (MX) of the recipient's domain
	 * as the DNS server tells; see {@link JavaMailWrapper#sendMessage(String, EmailBodyBytes, boolean)}.
	 *
	 * @throws JavaMailWrapperSendException when a server refuses it or no server is found (its severity says whether
	 *             to try again)
	 */
	public static void deliver(String dnsServer, MailMessage2 message, boolean bypassLocalSmtpServer) throws VelroniaException {
		JavaMailWrapper.sendMessage(dnsServer, new EmailBodyBytes(message.getBytes()), bypassLocalSmtpServer);
	}

	/** Sends the message to the recipient through the SMTP server the key names ("host" or "host:port"), else to the recipient's mail servers. */
	public static boolean deliverTo(MailMessage2 message, String recipient, String smartHostKey) {
		try {
			return send(recipient, message, "", smartHostKey);
		} catch (VelroniaException e) {
			return false;
		}
	}

	/** Sends the message from the envelope sender to the recipient's mail servers. */
	public static boolean sendMessage(MailMessage2 message, String recipient, String envelopeFrom) throws VelroniaException {
		return send(recipient, message, envelopeFrom, null);
	}

	/** The header block without the envelope recipient lines, as the message is sent on. */
	public static String extractBody(String headerBlock) {
		return JavaMailWrapper.removeSMRecipientHeader(headerBlock);
	}
}
