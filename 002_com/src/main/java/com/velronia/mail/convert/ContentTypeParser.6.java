package com.velronia.mail.convert;

import com.sun.mail.pop3.POP3Folder;
import com.velronia.crypto.ErrorCodeException;
import com.velronia.util.FileChecksum;
import com.velronia.util.FileUtils;
import com.velronia.util.TempFileManager;
import com.velronia.util.Tokenizer;
import com.velronia.util.log.Logger;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.LineNumberReader;
import java.io.StringReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;
import javax.mail.Address;
import javax.mail.AuthenticationFailedException;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Part;
import javax.mail.Store;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import unnamed.StringDecoder;

public class ContentTypeParser implements ConnectionValidator, MailHeaders {

	public static final int BUFFER_SIZE = 16;

	protected Hashtable<Integer, MimeMessage> messageCache;
	protected String lastError;
	protected String fromAddress;
	protected List<MessageInfo> messages;
	protected MailConfig callback;
	protected String displayName;
	protected String contentType;
	protected Store store;
	protected String protocol = null;
	protected String defaultFolderName;
	protected boolean useStartTls;
	protected Folder folder;
	protected int port2;

	public ContentTypeParser() {
		this("", null, null, false);
	}

	/**
	 * Accepts either a single number that is a multiple of the step, or two
	 * numbers separated by a dot where the first is a multiple of the step and
	 * the first divided by the second equals the step.
	 */
	public static boolean isValidCount(String s) {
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
		this(host, user, password, ssl, false, false);
	}

	public byte[] processAttachments(byte[] abyte0, List<?> list) {
		try {
			java.util.ArrayList<File> arraylist = new java.util.ArrayList<File>();
			java.util.ArrayList<File> arraylist1 = new java.util.ArrayList<File>();
			File file = TempFileManager.getInstance().createTempDir();
			for (int i = 0; i < list.size(); i++) {
				Object o;
				if ((o = list.get(i)) instanceof ByteContent) {
					ByteContent attachment = (ByteContent) o;
					File file1;
					FileUtils.writeBytes(file1 = resolveInDirectory(file, attachment.getFilename()), attachment.getData());
					arraylist.add(file1);
					arraylist1.add(file1);
				} else if (o instanceof File) {
					arraylist1.add((File) o);
				}
			}

			List list1 = arraylist1;
			MimeMessage mimemessage = attachFilesToMessage(new ByteArrayInputStream(abyte0), list1);
			byte bytearray[] = toByteArray(mimemessage);
			FileChecksum.deleteDirectory(file);
			if (bytearray == null) {
				Logger.log(30000, this, StringDecoder.decode(""));

				return abyte0;
			} else {
				return bytearray;
			}

		} catch (javax.mail.MessagingException messagingexception) {
			Logger.log(40000, this, StringDecoder.decode("") + messagingexception.getMessage());
			return abyte0;
		} catch (java.io.IOException ioexception) {
			Logger.log(40000, this, StringDecoder.decode("") + ioexception.getMessage());
		}
		return abyte0;

	}

	public static ByteContent findAttachment(MimeMessage message, String content, String decodedName) throws ErrorCodeException {
		if(message == null) return null;
		ByteContent mailpartcontent = new ByteContent();
		Vector mailParts = new Vector(20, 20);
		int size = collectMessageParts(message, mailParts, false);
		Logger.log(10000, "JavaMailWrapper", StringDecoder.decode("") + size);
		for(int i = 0; i < mailParts.size(); i++) {
			MailPart mailpart = (MailPart)mailParts.elementAt(i);
			Logger.log(10000, "JavaMailWrapper", StringDecoder.decode("") + mailpart.getRawContentType());
			String encoding;
			if((encoding = mailpart.getDecodedName()) == null) encoding = StringDecoder.decode("");
			String mpName;
			if((mpName = mailpart.getFileName()) == null) mpName = StringDecoder.decode("");
			if(mpName.equals(content) || mpName.equals(StringDecoder.decode("") + content + StringDecoder.decode("")) || encoding.equals(decodedName)) {
				try {
					if(mailpart.getPart() != null)
						mailpartcontent.setContent(FileUtils.readBytes(mailpart.getPart().getInputStream()));
					else
						mailpartcontent.setContent(mailpart.getDataBytes());
				} catch(Exception exception) {
					Logger.log(40000, "JavaMailWrapper", StringDecoder.decode("") + exception.getMessage());
					continue;
				}
				mailpartcontent.setName(mailpart.getRawContentType());
				mailpartcontent.setEncoding(mailpart.getDecodedName());
				return mailpartcontent;
			} else {
				Logger.log(10000, "JavaMailWrapper", StringDecoder.decode("") + mailpart.getDecodedName());
			}
		}
		return null;
	}

	public void closeConnection() {
		try {
			if (folder != null && store.isConnected())
				folder.close(true);
		} catch (MessagingException messagingexception) {
			Logger.log(30000, this, messagingexception.getMessage());
		} catch (Exception exception) {
			Logger.logException(30000, this, StringDecoder.decode("") + exception.getMessage(), exception);
		}
		try {
			if (store != null)
				store.close();
			return;
		} catch (MessagingException messagingexception1) {
			Logger.log(30000, this, messagingexception1.getMessage());
		} catch (Exception exception1) {
			Logger.logException(30000, this, StringDecoder.decode("") + exception1.getMessage(), exception1);
			return;
		}
	}

	public static boolean extractText(Message message, StringBuffer stringbuffer) {
		return extractText(message, stringbuffer, "");
	}

	public static void main(String as[]) {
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
			Folder folder = store.getFolder(folderName);
			if (folder == null || !folder.exists())
				return;
			folder.appendMessages(amessage);
		} catch (MessagingException messagingexception) {
			Logger.log(40000, this,
					StringDecoder.decode("") + folderName + StringDecoder.decode("")
							+ formatMessagingError(messagingexception));
			return;
		}
	}

	public int fetchMessages(String s, boolean fullList) throws MessagingException {
		int i;
		if ((i = openFolder(s, fullList)) >= 0)
			loadMessages(folder.getMessages());
		return i;
	}

	private static File resolveInDirectory(File dir, String name) throws IOException {
		File target = new File(dir, name);
		String base = dir.getCanonicalPath();
		if (!target.getCanonicalPath().startsWith(base + File.separator))
			throw new IOException("Invalid attachment file name: " + name);
		return target;
	}

	private static String appendNumber(String s, int i) {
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
		if (s == null || s.toLowerCase().indexOf("boundary") < 0)
			return "";
		Tokenizer tokenizer = new Tokenizer(s, StringDecoder.decode(""));
		for (int i = 0; i < tokenizer.countTokens(); i++) {
			String s1;
			if ((s1 = tokenizer.getToken(i).trim()).trim().toLowerCase()
					.startsWith("boundary")) {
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
		if (fullList && messageCache != null) {
			MimeMessage mimemessage;
			if ((mimemessage = messageCache.get(i)) != null)
				return mimemessage;
			try {
				MimeMessage mimemessage1 = new MimeMessage((MimeMessage) messages.get(i).getMessage());
				messageCache.put(i, mimemessage1);
				return mimemessage1;
			} catch (MessagingException messagingexception) {
				Logger.log(40000, this, StringDecoder.decode("") + formatMessagingError(messagingexception));
			}
		}
		return messages.get(i).getMessage();
	}

	public String getRecipientsString(int i) throws ErrorCodeException {
		String as = "";
		if (i >= messages.size()) {
			Logger.log(30000, this, StringDecoder.decode(""));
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
		Folder folder = getFolderByName(folderName);
		if (folder == null)
			return '\0';
		try {
			return folder.getSeparator();
		} catch (MessagingException _ex) {
			Logger.log(40000, this, StringDecoder.decode("") + folderName);
		}
		return '\0';
	}

	/** Returns the scheme-specific part of a URI, cut off at the first '!'. */
	public static String getUriBase(String s) {
		String s1;
		URI uri;
		try {
			uri = new URI(s);
			s1 = uri.getSchemeSpecificPart();
		} catch (URISyntaxException urisyntaxexception) {
			Logger.log(10000, "JavaMailWrapper", StringDecoder.decode("") + s);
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
		if (protocol == null || !protocol.toLowerCase()
				.startsWith(StringDecoder.decode(""))) {
			lastError = "Cannot copy messages unless the protocol used is IMAP.";
			return false;
		}
		Folder folder1;
		try {
			if (!(folder1 = store.getFolder(s)).exists())
				if (!flag) {
					Logger.log(30000, this, StringDecoder.decode("") + s
							+ StringDecoder.decode(""));
					return false;
				} else {
					folder1.create(1);
				}
			folder.copyMessages(amessage, folder1);
		} catch (MessagingException messagingexception) {
			throw new ErrorCodeException(messagingexception.getMessage(),
					messagingexception);
		}
		return true;
	}

	public static byte[] getDecodedBytes(Part part, String fileName)
			throws ErrorCodeException {
		try {
			return extractAttachment(part, fileName, 0);
		} catch (Exception exception) {
			throw new ErrorCodeException(exception.getMessage(), exception);
		}
	}

	public boolean connect(String folderName, boolean showMessagesOnStartup) throws ErrorCodeException {
		try {
			messages = null;
			if (messageCache != null)
				messageCache.clear();
			store.connect();
			loadFolderTree();
			if (showMessagesOnStartup) countFolderMessages(folderName);
			return true;
		} catch (AuthenticationFailedException authenticationfailedexception) {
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
		String s = "";
		Vector mailParts = new Vector(20, 20);
		try {
			collectMessageParts(mimemessage, mailParts, false);
			for (int i = 0; i < mailParts.size(); i++) {
				MailPart mailpart;
				if ((mailpart = (MailPart) mailParts.elementAt(i)).getRawContentType().toLowerCase().indexOf("text/plain") >= 0) {
					s = mailpart.getText();
				}
				if (mailpart.getRawContentType().toLowerCase().indexOf("text/html") >= 0) {
					stringbuffer.append(mailpart.getText());
					return false;
				}
			}
		} catch (ErrorCodeException _ex) {
			Logger.logException(30000, "JavaMailWrapper", _ex.getMessage(),
					_ex);
			stringbuffer.append(_ex.getMessage());
		}
		LineNumberReader linenumberreader = new LineNumberReader(new StringReader(s));
		String line = null;
		while (true) {
			try {
				if ((line = linenumberreader.readLine()) == null)
					return true;
				stringbuffer.append(line).append(StringDecoder.decode(""));
			} catch (IOException ioexception) {
				Logger.log(40000, "JavaMailWrapper", ioexception.getMessage());
			}
		}
	}

	public String getRecipientAddresses(int httpMessage, Message.RecipientType httpRecipientType) {
		StringBuffer stringbuffer = new StringBuffer(128);
		if (httpMessage >= messages.size()) {
			Logger.log(30000, this, StringDecoder.decode(""));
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
			InternetAddress internetAddresses[] = InternetAddress.parse(rawAddresses, true);
			return internetAddresses;
		} catch (Exception _ex) {
			return null;
		}
	}

	public InternetAddress getSender(int i) throws ErrorCodeException {
		if (i >= messages.size()) {
			Logger.log(30000, this, StringDecoder.decode(""));
			return null;
		}
		Address[] address;
		try {
			Message message = getMessage(i, false);
			if ((address = message.getFrom()) == null || address.length <= 0 || !(address[0] instanceof InternetAddress)) {
				return null;
			}
		} catch (MessagingException _ex) {
			return null;
		}
		return (InternetAddress) address[0];
	}

	protected void loadMessages(Message[] amessage) {
		messages = new Vector<MessageInfo>();
		boolean flag = isPop3();
		Message[] amessage1 = amessage;
		int i = amessage.length;
		for (int j = 0; j < i; j++) {
			Message message = amessage1[j];
			MessageInfo messageinfo = new MessageInfo();
			messageinfo.setMessage(message);
			if (flag) {
				POP3Folder pop3folder = (POP3Folder) folder;
				try {
					messageinfo.setLabel(pop3folder.getUID(message));
				} catch (MessagingException messagingexception) {
					Logger.log(30000, this, StringDecoder.decode("") + messagingexception.getMessage());
				}
			}
			messages.add(messageinfo);
		}
	}

	public static boolean sendMail(MailMessage messagein, String subject, String sendto) throws ErrorCodeException {
		return sendMessage(null, messagein, subject, sendto);
	}

	private boolean isPop3() {
		if (callback != null && callback.getConnectionType() == 'P')
			return true;
		else
			return false;
	}

}
