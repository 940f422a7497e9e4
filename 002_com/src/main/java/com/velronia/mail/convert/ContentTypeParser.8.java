package com.velronia.mail.convert;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;
import javax.mail.Address;
import javax.mail.FetchProfile;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import com.velronia.crypto.ErrorCodeException;
import com.velronia.util.FileUtils;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.dns.DnsLookup2;
import com.velronia.dns.HostResolver;
import com.velronia.http.util.SmtpClient;
import com.velronia.text.regex.MatchResult;
import com.velronia.text.regex.RegexUtils;
import unnamed.StringDecoder;

public class ContentTypeParser implements ConnectionValidator, MailHeaders {

	protected Session									session;
	protected String									fromAddress;
	protected List<MessageInfo>				messages;
	protected Hashtable<String, Folder>	folders;
	protected String									lastError2								= null;
	protected String									contentType;
	protected boolean									useStartTls;
	protected boolean									addMessageIdHeader;
	protected Folder									folder;								// This is the mail folder used by this class
	protected int											port2;
	public static final int						BUFFER_SIZE								= 16;

	/**
	 * Builds the display text of the message at the given index, preceded by its
	 * sender, date, recipients and subject.
	 * 
	 * @param index
	 * @param includeHeaders
	 * @return
	 */
	public String getMessageHtml(int index, boolean includeHeaders) {
		StringBuffer text = new StringBuffer(4096);
		String uniqueId = StringDecoder.decode("");
		Message message = getMessage2(index, true);
		boolean attachmentsFound;
		attachmentsFound = extractText(message, text, uniqueId);

		if (text.length() == 0) {
			return "";
		}
		int idx;
		String buffer = text.toString();
		if ((idx = buffer.indexOf(uniqueId)) >= 0) {
			buffer = buffer.substring(0, idx);
		}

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
		fp.add(FetchProfile.Item.ENVELOPE);
		fp.add(FetchProfile.Item.FLAGS);

		try {
			folder.fetch(tempMessages2Fetch, fp);
		} catch (MessagingException e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
		}

		for (int i = 0; i < tempMessages2Fetch.length; i++) {
			tempMessages2Fetch[i] = null;
		}
	}

	public boolean connect(String folderName) throws ErrorCodeException {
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
		Folder oFolder = folders.get(folderName);

		if (!isFolderSelectable(oFolder)) {
			return -1;
		}

		if (oFolder == null) {
			return 0;
		}
		try {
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
		if (msg == null) {
			return "";
		}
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
		String oMessage = md.asString();
		String newFrom = null;
		if (oMessage.indexOf("") > -1) {
			sendMail(md);
			return true;
		}
		if (oMessage.indexOf("") > -1) {
			newFrom = MailMessage.getHeaderValue(oMessage, "");
		}

		ContentTypeParser oMParser = new ContentTypeParser("", "", "",
				false);
		Address addresses[] = null;
		boolean headerRecipientPresent = false;

		try {
			MimeMessage message = oMParser.readMessage(md.getRaw());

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
					newFrom = DnsLookup2.resolveHost(fromDomain,
							ContentTypeParser.getDomain(destAddress));
				}
				mxServer = newFrom;

				if (mxServer != null && mxServer.trim().length() != 0) {

					if (headerRecipientPresent
							&& System.getProperty(StringDecoder.decode(""), "")
									.equals("")) {
						String txt = md.asString();
						txt = cleanText(txt);
						md.setHeaders(txt);
					}

					if (addTTag) {
						String txt = md.asString();
						if (txt != null && txt.length() > 0) {
							txt = removeHeaderLines("", txt);
						}
						md.setHeaders(StringDecoder.decode("") + generateMessageId() + "\r\n" + txt.trim());
					}

					// Prepare the senders address
					if (msgIdFromHeader != null && msgIdFromHeader.trim().length() != 0) {
						String xfinalSender = TrackingRegistry.getInstance().buildTag(msgIdFromHeader, finalSender, addr.getAddress());
						if (isValidEmailAddress(xfinalSender)) {
							finalSender = xfinalSender;
						}
					}

					sendViaMx(md, addr.getAddress(), finalSender);
					LoggingFW.log(10000, "", StringDecoder.decode("") + addr.getAddress() + StringDecoder.decode("")
							+ mxServer + StringDecoder.decode(""));
					continue;
				}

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
		if (index >= messages.size()) {
			LoggingFW.log(30000, this, StringDecoder.decode(""));
			return "";
		}
		Message msg;
		try {
			msg = getMessage2(index, false);
			String[] value = msg.getHeader(header);
			if (value == null || value.length == 0) {
				return "";
			}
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
		ByteArrayInputStream bais = new ByteArrayInputStream(content.getBytes());
		MimeMessage message = null;
		try {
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
		collectParts( aPart, aCollector, checkFileNameForInline, uniqueStartMarker,
				uniqueEndMarker, true );
	}
	public String getSubject2(int index) throws ErrorCodeException {
		if (index >= messages.size()) {
			LoggingFW.log(30000, this, StringDecoder.decode(""));
			return "";
		}
		String subject;
		Message msgInfo;

		try {
			msgInfo = getMessage2(index, false);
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
		if (index >= messages.size()) {
			LoggingFW.log(30000, this, StringDecoder.decode(""));
			return null;
		}
		try {
			if (getMessage2(index, false).getSentDate() == null) {
				return new GregorianCalendar(1970, 1, 1).getTime();
			}
			return getMessage2(index, false).getSentDate();
		} catch (MessagingException e) {
			return new GregorianCalendar(1970, 1, 1).getTime();
		} catch (Exception e) {
			throw new ErrorCodeException(e.getMessage());
		}
	}
	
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
		if (text == null || text.length() == 0) {
			return text;
		}

		return removeHeaderLines("", text);
	}

	public void setDebugEnabled(boolean enabled) {
		this.addMessageIdHeader = enabled;
	}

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
