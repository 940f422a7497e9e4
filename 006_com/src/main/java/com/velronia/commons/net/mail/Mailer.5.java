package com.velronia.commons.net.mail;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.FileUtils;
import com.velronia.commons.util.logging.LoggingFW;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.LineNumberReader;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;
import javax.mail.Address;
import javax.mail.FetchProfile;
import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.UIDFolder;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/**
 * Mail wrapper around JavaMail API that simplifies many useful operations.
 */
public class Mailer implements StrictHeaderFilter, MailListener {

	public static final String EMPTY = "";

	protected boolean addBypassHeader2 = true;

	protected boolean enabled = true;

	public static void main2(final String[] args) {
		new Mailer("pop3", unnamed.I.d(""), "uid", "", unnamed.I.d(""), unnamed.I.d(""), unnamed.I.d(""), "", "",
				false);
		try {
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
		return ID_BASE * ran + unnamed.I.d("") + ran;
	}

	protected String hostName = null;
	protected Hashtable<String, Folder> folders = new Hashtable<String, Folder>();

	protected boolean authenticate;
	protected boolean secure = false;

	protected String connectionKey = null;
	protected String password = null;
	protected String folderName = null;
	protected String displayName = null;
	protected boolean connected = false;

	protected Session session;
	protected Store store;
	protected Folder folder;

	protected MailConnectionSettings settings = new MailConnectionSettings();

	protected int port = 110;
	protected int smtpPort = 25;
	protected String userName = null;
	protected String charset;
	protected String domain;
	protected String lastError;
	protected String bodyText;
	protected String authToken;

	protected boolean addBypassHeader = false;
	protected MimeMessage currentMessage = null;
	protected List<MailItem> entries;

	public Mailer(String protocol, String host, String user, String pass, String accountName, String emailAddress,
			String authToken, String extra, String extra2, boolean authenticate) {

		this.settings.setDebug(authenticate);
		this.settings.setAuthToken(authToken);
		this.settings.setEmailAddress(emailAddress);
		this.settings.setHost(FileUtils.substringBefore(':', host));
		if (protocol != null && (protocol.equalsIgnoreCase("imaps") || protocol.equalsIgnoreCase(""))) {
			this.settings.setMode(2);
		} else {
			this.settings.setMode(1);
		}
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
		this.settings.setProtocolType(((protocol.equalsIgnoreCase("imap")
				|| protocol.equalsIgnoreCase("imaps")) ? 'I' : 'P'));
		this.settings.setPassword(pass);
		this.settings.setUserName(user);
		this.settings.setLoginName(FileUtils.substringBefore(':', accountName));
		this.settings.setEncryption(FileUtils.toInt(FileUtils.substringAfter(':', host), 25));
		if (authenticate) {
			this.settings.setSmtpPassword(pass);
			this.settings.setDisplayName(user);
		}

		try {
			pass = URLEncoder.encode(pass, "UTF-8");
			user = URLEncoder.encode(user, "UTF-8");
		} catch (final UnsupportedEncodingException e) {
			// Ignore
		}

		if (protocol.equals("") || protocol.equals("imaps")) {
			this.secure = true;
		}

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

		this.connectionKey = protocol + unnamed.I.d("") + user + unnamed.I.d("") + pass + unnamed.I.d("") + host;
		this.bodyText = extra;
		this.folderName = accountName;
		this.userName = user;
		this.password = pass;
		this.domain = emailAddress;
		this.authenticate = authenticate;
		this.authToken = authToken;
		this.charset = extra2;

		setupSessionProperties();
	}

	public String getMessageAsString(final int index) {
		try {
			final MimeMessage message = (MimeMessage) getMessage(index, true);
			return messageToString(message);
		} catch (final ClassCastException e) {
			LoggingFW.log(40000, this, unnamed.I.d(""), e);
			return "";
		}
	}

	public String[] getRecipients(final int index, final Message.RecipientType type) {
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
			if (partId.equals(contentId) || partId.equals(unnamed.I.d("") + contentId + unnamed.I.d(""))
					|| partName.equals(fileName)) {
				try {
					final byte[] data;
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
			return sendMessageTo(message, message.getAllRecipients());
		} catch (final MessagingException e) {
			throw new VelroniaException(e.getMessage(), e);
		}
	}

	public void disconnect() {
		try {
			if (folder != null && store.isConnected()) {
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
			return messages.length;
		} catch (final MessagingException e) {
			LoggingFW.log(40000, this, unnamed.I.d("") + getErrorText(e));
			return 0;
		}
	}

	public boolean isConnected() {
		try {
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
		final boolean ssl = mailAccount.getEmail() != null && mailAccount.getEmail().trim().length() > 0;
		String accountId = mailAccount.getName();
		final int su = mailAccount.getPort();
		if (su != 25) {
			accountId += unnamed.I.d("") + mailAccount.getPort();
		}
		final Mailer me = new Mailer(accountId, mailAccount.getEmail(), mailAccount.getServer(), ssl,
				mailAccount.isEnabled(), mailAccount.isSecure());
		boolean success = false;
		String logString = null;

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
}
