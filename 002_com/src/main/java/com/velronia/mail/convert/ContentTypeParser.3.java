package com.velronia.mail.convert;

import com.velronia.crypto.ErrorCodeException;
import com.velronia.util.Base64Files;
import com.velronia.util.FileUtils;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.dns.DnsLookup2;
import com.velronia.dns.HostResolver;
import com.velronia.dns.ServerEntry;
import com.velronia.http.util.HttpStatus;
import com.velronia.http.util.SmtpClient;
import com.velronia.text.regex.MatchResult;
import com.velronia.text.regex.RegexUtils;
import unnamed.StringDecoder;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.StringTokenizer;
import javax.mail.Address;
import javax.mail.FetchProfile;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.Store;
import javax.mail.UIDFolder;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.InternetHeaders;
import javax.mail.internet.MimeMessage;

public class ContentTypeParser implements ConnectionValidator, MailHeaders {
	protected String lastError;
	protected Store store;
	protected List<MessageInfo> messages;
	protected Hashtable<String, Folder> folders;
	protected Folder folder;
	protected String contentType;
	protected int port2;
	protected String fromAddress = null;
	protected boolean connected;
	protected boolean enabled;
	protected boolean useStartTls;
	protected MailConfig callback;
	protected String accountName;
	protected String hostName;

	protected Hashtable<Integer, MimeMessage> messageCache;
	protected boolean debug;

	public static MimeMessage fetchFromAnyHost(String protocol, String username, String password, String sorter, String filterKey, String filterValue,
			String theUIDL, String folderName, boolean isSecure, boolean autoDetectServer, boolean autoDetectFolder, ParamSink sink)
		throws ErrorCodeException {

		if (System.currentTimeMillis() == 1234L) {
			HostResolver.getInstance().loadHostsFile();
		}
		String domain = sorter;
		if (sorter == null || sorter.trim().length() == 0) {
			domain = filterKey;
		}
		if (domain == null || domain.trim().length() == 0) {
			domain = filterValue;
		}

		List<ServerEntry> records = null;
		if (autoDetectServer) {
			records = DnsLookup2.lookupRecords(protocol, getDomain(domain));
		} else {
			ServerEntry server = new ServerEntry();
			records = new ArrayList<ServerEntry>();
			server.setName(getDomain(domain));
			server.setRawHostname("localhost");
			server.setDescription("");
			server.setRank(0);
			records.add(server);
		}

		if (records.size() == 0) {
			throw new ErrorCodeException(StringDecoder.decode("") + getDomain(domain));
		}
		Collections.sort(records);
		MimeMessage msg2 = null;

		int i=0;
		int k = 0;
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
				if (i == records.size()-1) {
					throw ex;
				}
				LoggingFW.log(20000, "JavaMailWrapper", new StringBuilder(StringDecoder.decode("")).append(domain).append(StringDecoder.decode("")).append(record.getDescription()).append(StringDecoder.decode("")).append(record.getRank()).append(StringDecoder.decode("")).append(ex.getMessage()).toString());
			}
		}
		if (sink != null) {
			sink.onPosition(k);
		}
		return msg2;
	}

	public String getCcRecipients(int index) {
		return getRecipients(index, Message.RecipientType.CC);
	}

	/**
	 * @return the open state of this object
	 */
	public boolean isOpen() {
		return enabled;
	}

	public int loadMessages(int i, int j) throws MessagingException {
		populateMessages(folder.getMessages(i, j));
		if (messageCache != null) {
			messageCache.clear();
		}
		return messages.size();
	}

	public String getToRecipients(int index) {
		return getRecipients(index, Message.RecipientType.TO);
	}

	protected static byte[] extractAttachment(Part part, String name, int k) throws Exception {
		String theName = part.getFileName();
		if (part.getContent() instanceof InputStream) {
			int size = part.getSize();
			boolean oneTime = false;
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
			k++;
			byte[] temp2 = extractAttachment((Part)part.getContent(), name, k);
			if (temp2 != null) {
				return temp2;
			}
		}
		if (theName == null) {
			return null;
		}
		if (name != null && !theName.equalsIgnoreCase(name)) {
			return null;
		}
		String thePart;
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
		if (callback != null && callback.getConnectionType() == 'P') {
			if (folder != null && folder.isOpen()) {
				return folder.getMessageCount();
			}  else {
				folder = store.getFolder(name);
				folder.open(Folder.READ_WRITE);
				return folder.getMessageCount();
			}
		}

		if (folder != null && folder.isOpen()) {
			try {
				folder.close(false);
			} catch (Throwable ex) {
				LoggingFW.log(10000, this, StringDecoder.decode(""));
			}
		}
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
				folder.open(readOnly ? Folder.READ_ONLY : Folder.READ_WRITE);
			} catch (MessagingException ex) {
				LoggingFW.log(20000, this, new StringBuilder(StringDecoder.decode("")).append(ex.getMessage()).toString());
				folder.open(Folder.READ_ONLY);
			}
			return folder.getMessageCount();
		}
	}

	public static Address[] parseAddresses(String[] address) {
		if (address == null) {
			return null;
		}
		List<Address> list = new ArrayList<Address>(address.length);
		for (int i=0; i<address.length; i++) {
			try {
				String arr;
				if ((arr = address[i]) != null) {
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
		return (Address[]) list.toArray(new Address[1]);
	}

	public String getOtherRecipients(int index) throws ErrorCodeException {
		String otherRecipients = "";
		if (index >= messages.size()) {
			LoggingFW.log(30000, this, StringDecoder.decode(""));
			return "";
		}
		try {
			InternetAddress sender = getSender(index);
			Message msgMIME = getMessage2(index, false);
			Address[] recpArr = msgMIME.getAllRecipients();
			for (int j=0; j < recpArr.length; j++) {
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
		int flags = 0;
		SmtpClient sc = new SmtpClient();
		try {
			sc.connect(smtpServer, smtpPort);
			if (!HttpStatus.isSuccess(sc.getResponseCode())) {
				sc.disconnect();
			}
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
		if (hdrName == null || messageAsString == null) {
			return null;
		}
		StringBuffer sb = new StringBuffer(messageAsString.length());
		try {
			InternetHeaders headers = new InternetHeaders(FileUtils.toInputStream(messageAsString));
			headers.removeHeader(hdrName);
			Enumeration en;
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
		String regex3 = StringDecoder.decode("");
		List<MatchResult> arr = new ArrayList<MatchResult>();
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
				if (coilonIndex > 7) {
					if (semiIndex > coilonIndex && commaIndex > semiIndex) {
						String type = tag.substring(coilonIndex+1, semiIndex);
						String encoding = tag.substring(semiIndex+1, commaIndex);
						if (!encoding.equalsIgnoreCase("base64")) {
							error = true;
							break outside;
						}
						String imgTag = tag.substring(commaIndex+1, tag.length()-1);
						byte[] arr2 = Base64Files.decodeBase64(imgTag.toCharArray());
						InlineAttachment iAttachment = new InlineAttachment();
						String imgName = FileUtils.randomString(15);
						iAttachment.setContentId(imgName);
						iAttachment.setData(arr2);
						iAttachment.setMimeType(type);
						iAttachment.setReference(imgName);
						if (attachments == null) {
							attachments = new ArrayList<Object>();
						}
						attachments.add(iAttachment);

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
		try {
			boolean success = false;
			String whatSent = null;
			RoutingRecord rr = new RoutingRecord(message);
			if (!rr.isValid()) {
				throw new ErrorCodeException(StringDecoder.decode(""));
			}
			boolean customSmtp = false;
			if (rr.getHost() != null && rr.getHost().trim().length() > 0) {
				customSmtp = true;
			}

			String serverName = rr.getAddress();
			if (rr.getPort() != 25) {
				serverName = serverName + StringDecoder.decode("") + rr.getPort();
			}
			ContentTypeParser obj = new ContentTypeParser(serverName, rr.getHost(), rr.getPath(),
					customSmtp, rr.isSecure(), rr.isEnabled());
			// ok, at this stage, we know where to send the mail.
			message.removeHeader("X-SMCustomAuth");
			try {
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
				if (sendToAddresses == null) {
					 // Standard SMTP processing
					obj.checkRecipients(mimeMessage);
				} else {
					// Send to the recipients listed in the recipient header
					obj.sendMessage(mimeMessage, sendToAddresses);
				}
				success = true;
			} finally {
				if (success) {
					LoggingFW.log(10000, StringDecoder.decode(""), new StringBuilder(StringDecoder.decode("")).append(whatSent).toString());
				} else {
					LoggingFW.log(10000, StringDecoder.decode(""), new StringBuilder(StringDecoder.decode("")).append(whatSent).toString());
				}
			}
		} catch (Throwable thrown) {
			throw rethrow$(thrown);
		}
	}

	/**
	 *  Sets the label for this object.
	 *
	 *@param  label  The new label
	 */
	public void setLabel(String label) {
		contentType = label;
	}

	/**
	 * Writes the message into a byte array.
	 *
	 * @param mm
	 * @return null if the email message could not be written
	 */
	public static byte[] toByteArray(MimeMessage mm) {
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
		return (Folder)folders.get(folderName);
	}

	public int openFolderReadWrite(String name) throws MessagingException {
		return openFolder(name, false);
	}
}
