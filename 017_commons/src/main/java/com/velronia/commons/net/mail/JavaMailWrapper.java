package com.velronia.commons.net.mail;

import com.sun.mail.imap.IMAPFolder;
import com.sun.mail.pop3.POP3Folder;
import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.exception.VelroniaException;
import com.beetstra.jutf7.CharsetProvider;
import com.velronia.commons.util.Base64;
import com.velronia.commons.util.DirectoryIO;
import com.velronia.commons.util.HostInfo;
import com.velronia.commons.util.MimeTypeMap;
import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.TempFileManager;
import com.velronia.commons.util.TokenHolder;
import com.velronia.commons.util.config.MIME2Java;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.net.DNSLookup;
import com.velronia.commons.util.net.LocalDNS;
import com.velronia.commons.util.net.MXRecord;
import com.velronia.commons.util.net.smtp.AuthenticatingSMTPClient;
import com.velronia.commons.util.net.smtp.SMTPClient;
import org.apache.commons.net.smtp.SMTPReply;
import com.velronia.commons.util.regex.MatchingEngine;
import com.velronia.commons.util.regex.RegexSearchResult;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.LineNumberReader;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.mail.Address;
import javax.mail.AuthenticationFailedException;
import javax.mail.FetchProfile;
import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Header;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.MethodNotSupportedException;
import javax.mail.Multipart;
import javax.mail.NoSuchProviderException;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.Transport;
import javax.mail.UIDFolder;
import javax.mail.URLName;
import javax.mail.internet.AddressException;
import javax.mail.internet.ContentDisposition;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.InternetHeaders;
import javax.mail.internet.MailDateFormat;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.ParseException;
import javax.mail.util.ByteArrayDataSource;

public class JavaMailWrapper implements MailUserAgent, SpecialEmailHeaders {

	public final static byte BT_INBOUND = 1; // for inbound settings
	public final static byte BT_OUTBOUND = 2; // or, it's for outbound settings

	public static final int CAPA_NO_CONNECTION = 0; // no conn = no capabilities
	public static final int CAPA_CONNECTED = 1; // connected to a host
	// SMTP greeting command accepted or EHLO command succeeded
	public static final int CAPA_ELHO_SUPPORTED = 2;
	// STARTTLS was listed in the EHLO response
	public static final int CAPA_STARTTLS_SUPPORTED = 4;
	public static final int CAPA_AUTH_LOGIN_SUPPORTED = 8;
	public static final int CAPA_AUTH_PLAIN_SUPPORTED = 16;
	public static final int CAPA_AUTH_CRAM_MD5_SUPPORTED = 32;

	private static final String LOG_STR = "JavaMailWrapper";

	public static final String PROT_IMAP = "imap";
	public static final String PROT_IMAP_SECURE = "imaps";

	public static final String PROT_POP3 = "pop3";
	public static final String PROT_POP3_SECURE = "pop3s";

	public static final String PROT_SMTP = "smtp";
	public final static String PROT_SMTP_SECURE = "smtps";

	public static final String TRICKY_FILE_NAME = "TRICKY_FILE_NAME.BAD";

	protected String actualName;
	protected String attachmentPath;
	protected Hashtable<Integer, MimeMessage> cachedMessages;
	protected MailConnectionParams connParams;
	protected String email;
	/** The Reply-To addresses of the messages this wrapper prepares, comma-separated; empty for none */
	private String replyTo = "";

	/**
	 * Tries to connect and authenticate against the given SMTP server.
	 * 
	 * @return 1 on success, 2 if authentication failed, 3 on a messaging
	 *         error, 4 on any other error
	 */
	public static int confirmSMTP(String host, int port, String userName, String password, int encType,
			StringBuffer failureReason) {
		Properties props = new Properties();
		props.setProperty("mail.smtp.auth", "true");
		if (encType == 1) {
			props.setProperty("mail.smtp.starttls.enable", "true");
		}

		Transport transport = null;
		try {
			Session session = Session.getInstance(props, null);
			if (encType == 2) {
				transport = session.getTransport("smtps");
			} else {
				transport = session.getTransport("smtp");
			}
			transport.connect(host, port, userName, password);
		} catch (AuthenticationFailedException e) {
			failureReason.append(e.getMessage() == null ? "Authentication failed" : e.getMessage());
			return 2;
		} catch (MessagingException me) {
			failureReason.append(getDeeperMessagesException(me));
			return 3;
		} catch (Exception ex) {
			failureReason.append(ex.getMessage());
			return 4;
		} finally {
			if (transport != null) {
				try {
					transport.close();
				} catch (MessagingException e) {
					// It's really not an error, if the connection cannot be
					// closed.
				}
			}
		}
		return 1;
	}

	/**
	 * Parses the given string into internet addresses (strict syntax). Returns
	 * null if the string cannot be parsed.
	 * 
	 * @param candidateEmail
	 * @return
	 */
	public static InternetAddress[] createEmailObject(String candidateEmail) {
		try {
			return InternetAddress.parse(candidateEmail, true);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Returns a MimeMessage object, which can be used to send an email. This
	 * operation should be preferred over new MimeMessage(session, streamToEml).
	 * 
	 * @param emlFile
	 * @return
	 */
	public static MimeMessage createMimeMessageFromFile(File emlFile) throws IOException, MessagingException {
		if (!emlFile.exists()) {
			throw new FileNotFoundException();
		}
		InputStream source = new FileInputStream(emlFile);
		MimeMessage answer = createMimeMessageFromStream(source);
		source.close();
		return answer;
	}

	public static MimeMessage createMimeMessageFromStream(InputStream source) throws MessagingException {
		Properties props = new Properties();
		props.putAll(System.getProperties());
		props.put("mail.host", "localhost");
		props.put("mail.transport.protocol", "smtp");

		Session tmpSession = Session.getInstance(props);
		MimeMessage answer = new MimeMessage(tmpSession, source);
		return answer;
	}

	/**
	 * Returns the domain name of the email address. If the argument passed is
	 * null or an empty string, the method will return a string of size zero.
	 * The domain name includes the top level domain also.
	 * 
	 * @param email
	 * @return
	 */
	public static String extractDomain(String email) {
		if (email == null || email.trim().length() == 0)
			return "";

		try {
			InternetAddress address = new InternetAddress(email);
			email = address.getAddress(); // ignore the name part
		} catch (AddressException ae) {
		}

		int pos = email.indexOf("@");
		if (pos < 0)
			return "";
		return email.substring(pos + 1, email.length());
	}

	/**
	 * Extracts the plain email address from a string that may also contain a
	 * display name.
	 * 
	 * @param email
	 * @return
	 */
	public static String extractEmail(String email) {
		if (null == email || email.isEmpty()) {
			return "";
		}
		try {
			InternetAddress address = new InternetAddress(email);
			return address.getAddress();
		} catch (AddressException e) {
			LoggingFW.log(10000, LOG_STR, "Unable to parse email address from: " + email);
			return "";
		}
	}

	public static String extractEmailFromUri(String uriString) {
		try {
			URI theUri = new URI(uriString);

			String schemeSpecificPart = theUri.getSchemeSpecificPart();
			if (null == schemeSpecificPart) {
				return "";
			}

			int exclaimationPointPos = schemeSpecificPart.indexOf('!');
			if (exclaimationPointPos < 0) {
				return schemeSpecificPart;
			}
			return schemeSpecificPart.substring(0, exclaimationPointPos);

		} catch (URISyntaxException e) {
			LoggingFW.log(10000, LOG_STR, "Unable to parse email from URI: " + uriString);
		}
		return "";
	}

	/**
	 * Given a mime message, and a filename, this method returns the binary
	 * content of the file specified.
	 * 
	 * @param aMimeMessage
	 * @param fileName
	 * @return
	 * @throws VelroniaException
	 */
	public static byte[] extractFileFromEmail(MimeMessage aMimeMessage, String fileName) throws VelroniaException {
		if (aMimeMessage == null) {
			return null;
		}

		Vector<MailBodyPart> parts = new Vector<MailBodyPart>(20, 20);
		getContents(aMimeMessage, parts, false);
		for (int total = 0; total < parts.size(); total++) {
			MailBodyPart mbp = parts.get(total);
			LoggingFW.log(10000, LOG_STR, parts.get(total).getClass().getName());
			if (null != mbp.getFileName() && mbp.getFileName().equals(fileName)) {
				Part candidatePart = mbp.getMimePart();
				if (null != candidatePart) {
					return extractFileFromEmail(candidatePart, mbp.getFileName());
				}

				return mbp.getRawBytes();
			}
		}
		return null;
	}

	public static byte[] extractFileFromEmail(Part p, String fileName) throws VelroniaException {
		try {
			return extractFileFromEmail(p, fileName, 0);
		} catch (Exception ex) {
			throw new VelroniaException(ex.getMessage(), ex);
		}

	}

	/**
	 * Searches the given part and its children for the attached file named
	 * 'fileName' and returns its content as bytes. Returns null if the file
	 * is not found.
	 * 
	 * @param p
	 * @param fileName
	 * @param level
	 *            Nesting depth of the part
	 */
	protected static byte[] extractFileFromEmail(Part p, String fileName, int level) throws Exception {
		String extractedFileName = p.getFileName();

		if (p.getContent() instanceof InputStream) {
			int size = (int) p.getSize();
			boolean estimated = false;
			if (size == -1) {
				estimated = true;
				size = 5 << 20;
			}
			byte[] output = new byte[size];
			int actualSize = TGlob.inputStreamToBytes((InputStream) p.getContent(), output);
			if (estimated) {
				byte[] actualOutput = new byte[actualSize];
				System.arraycopy(output, 0, actualOutput, 0, actualSize);
				return actualOutput;
			}
			return output;
		}
		if (p.isMimeType("multipart/*")) {
			Multipart mp = (Multipart) p.getContent();
			level++;
			int count = mp.getCount();
			for (int i = 0; i < count; i++) {
				byte[] candidate = extractFileFromEmail(mp.getBodyPart(i), fileName, level);
				if (candidate != null) {
					return candidate;
				}
			}
			level--;
		} else if (p.isMimeType("message/rfc822")) {
			level++;
			byte[] candidate = extractFileFromEmail((Part) p.getContent(), fileName, level);
			if (candidate != null) {
				return candidate;
			}
		}

		if (extractedFileName == null) {
			return null;
		}

		if (fileName != null && !(extractedFileName.equalsIgnoreCase(fileName))) {
			return null;
		}

		if (level == 0 || p.isMimeType("multipart/*")) {
			return null;
		}

		String disp = p.getDisposition();
		if (disp == null || disp.equalsIgnoreCase(Part.ATTACHMENT) || disp.equalsIgnoreCase(Part.INLINE)) {
			ByteArrayOutputStream result = new ByteArrayOutputStream();
			OutputStream os = new BufferedOutputStream(result);
			InputStream is = p.getInputStream();
			int c;

			while ((c = is.read()) != -1) {
				os.write(c);
			}

			os.close();

			return result.toByteArray();
		}

		return null;
	}

	/**
	 * Given a string, which may contain a boundary keyword, it returns the
	 * boundary value. An empty string is returned if 'boundary=' keyword is not
	 * present in the content type.
	 * 
	 * @return
	 */
	private static String extractPartBoundary(String contentType) {
		if (contentType == null || contentType.toLowerCase().indexOf("boundary") < 0) {
			return "";
		}

		TokenHolder tokens = new TokenHolder(contentType, ";");
		for (int i = 0; i < tokens.getTokenCount(); i++) {
			String oneToken = tokens.getTokenAt(i).trim();
			if (oneToken.trim().toLowerCase().startsWith("boundary")) {
				oneToken = oneToken.substring("boundary".length());
				oneToken = TGlob.replaceStr(oneToken, "=", " ");
				oneToken = TGlob.replaceStr(oneToken, "\"", " ");
				oneToken = TGlob.replaceStr(oneToken, "'", " ");

				return oneToken.trim();
			}
		}

		return "";
	}

	/**
	 * Returns the user name of the email address. If the argument passed is
	 * null or an empty string, the method will return a string of size zero.
	 * 
	 * @param email
	 * @return
	 */

	public static String extractUserName(String email) {
		if (email == null || email.trim().length() == 0)
			return "";
		int pos = email.indexOf("@");
		if (pos < 0)
			return email;
		return email.substring(0, pos);
	}

	public static String generateByPassNumber() {
		int random = TGlob.getARandomInt(1000, 10000);
		String answer = (BY_PASS_MAGIC_NUMBER * random) + "." + random;
		return answer;
	}

	/**
	 * Given a mime message, returns the attachment whose content id or file
	 * name matches the given values.
	 * 
	 * @param aMimeMessage
	 *            The source of which we are going to search the attachment
	 * @param cid
	 *            Content Id
	 * @param fileName
	 *            File name
	 * @return Returns the image or attached file, or null if not found.
	 * @throws VelroniaException
	 */
	public static AttachedImageHolder getAttachment(MimeMessage aMimeMessage, String cid, String fileName)
			throws VelroniaException {
		if (aMimeMessage == null) {
			return null;
		}

		AttachedImageHolder holder = new AttachedImageHolder();

		Vector<MailBodyPart> parts = new Vector<MailBodyPart>(20, 20);
		int totalParts = getContents(aMimeMessage, parts, false);
		LoggingFW.log(10000, LOG_STR, "Total parts = " + totalParts);

		for (int total = 0; total < parts.size(); total++) {
			MailBodyPart mbp = parts.elementAt(total);
			LoggingFW.log(10000, LOG_STR, "Content type: " + mbp.getContentType());

			String attachedFileName = mbp.getFileName();
			if (attachedFileName == null) {
				attachedFileName = "NotKnown";
			}

			String attachedCid = mbp.getContentID();
			if (attachedCid == null) {
				attachedCid = "NotKnown";
			}

			// the attached cid may or may not be enclosed between <>
			if (attachedCid.equals(cid) || attachedCid.equals("<" + cid + ">") || attachedFileName.equals(fileName)) {
				try {
					byte[] theBytes;

					if (mbp.getMimePart() != null) {
						InputStream imageInput = mbp.getMimePart().getInputStream();
						theBytes = TGlob.inputStreamToBytes(imageInput);
					} else {
						theBytes = mbp.getRawBytes();
					}
					holder.setImageData(theBytes);
				} catch (Exception e) {
					LoggingFW.log(40000, LOG_STR,
							"Unable to get input stream for the content. " + e.getMessage());
					continue;
				}

				holder.setContentType(mbp.getContentType());
				holder.setFileName(mbp.getFileName());
				return holder;
			} else {
				LoggingFW.log(10000, LOG_STR, "Found attached file: " + mbp.getFileName());
			}
		}

		return null;
	}

	/**
	 * Given a mime message, this method returns the list of attached file
	 * names.
	 * 
	 * @param aMimeMessage
	 *            Source of the search
	 * @return A list of file names of attached files
	 * @throws VelroniaException
	 */
	public static List<String> getAttachmentList(MimeMessage aMimeMessage) throws VelroniaException {
		List<String> attachments = new ArrayList<String>(5);

		if (aMimeMessage == null) {
			return attachments;
		}

		Vector<MailBodyPart> parts = new Vector<MailBodyPart>(20, 20);
		int totalParts = getContents(aMimeMessage, parts, false);
		LoggingFW.log(10000, LOG_STR, "Total parts = " + totalParts);

		for (int total = 0; total < parts.size(); total++) {
			MailBodyPart mbp = parts.elementAt(total);
			LoggingFW.log(10000, LOG_STR, "Content type: " + mbp.getContentType());
			if (mbp.getFileName() != null && mbp.getFileName().length() > 0) {
				attachments.add(mbp.getFileName());
				LoggingFW.log(10000, LOG_STR, "Found attached file: " + mbp.getFileName());
			}
		}

		return attachments;
	}

	/**
	 * Given a file, this method returns the list of attached parts.
	 * 
	 * @param theFile
	 *            The source of which we are going to search the attachment
	 * @return The list of parts, which were attached to the message
	 * @throws VelroniaException
	 */
	public static List<MailBodyPart> getAttachmentPart(File theFile, boolean excludeInline,
			boolean fetchAttachmentSize) throws IOException, MessagingException, VelroniaException {
		return getAttachmentPart(createMimeMessageFromFile(theFile), excludeInline, fetchAttachmentSize);
	}

	/**
	 * Given a mime message, this method returns the list of attached parts
	 * 
	 * @param aMimeMessage
	 *            The source of which we are going to search the attachment
	 * @param excludeInline
	 *            Skip the parts, which have been attached inline
	 * @param fetchAttachmentSize
	 *            Estimate the size of the attachment and populate the
	 *            MailBodyPart object accordingly.
	 * @return The list of parts, which were attached to the message
	 * @throws VelroniaException
	 */
	public static List<MailBodyPart> getAttachmentPart(MimeMessage aMimeMessage, boolean excludeInline,
			boolean fetchAttachmentSize) throws VelroniaException {
		List<MailBodyPart> attachments = new ArrayList<MailBodyPart>(5);

		if (aMimeMessage == null) {
			return attachments;
		}

		Vector<MailBodyPart> parts = new Vector<MailBodyPart>(20, 20);
		int totalParts = getContents(aMimeMessage, parts, fetchAttachmentSize);

		LoggingFW.log(10000, LOG_STR, "Total parts = " + totalParts);
		for (int total = 0; total < parts.size(); total++) {
			MailBodyPart mbp = parts.elementAt(total);
			LoggingFW.log(10000, LOG_STR, "Content type: " + mbp.getContentType());
			if (mbp.getFileName() != null && mbp.getFileName().length() > 0) {

				if (excludeInline) {
					try {
						InternetHeaders headers = new InternetHeaders(TGlob.strToInputStream(mbp.getHeaders()));
						String dispoHeader = headers.getHeader("Content-Disposition", ",");

						boolean isInline;
						if (dispoHeader != null) {
							ContentDisposition contentDisposition = new ContentDisposition(dispoHeader);
							isInline = contentDisposition.getDisposition().equalsIgnoreCase("inline");
						} else {
							isInline = headers.getHeader("Content-ID", "") != null;
						}
						if (isInline) {
							continue;
						} else if (fetchAttachmentSize) { // not inline attachment

							// try to fetch the size of the attachment
							mbp.setContentLength(-1);
							byte[] theBytes = mbp.getRawBytes();
							if (theBytes != null) {
								mbp.setContentLength(theBytes.length);
							}

						}
					} catch (Throwable e) {
						// intentionally left blank
					}
				}

				attachments.add(mbp);
				LoggingFW.log(10000, LOG_STR, "Found attached file: " + mbp.getFileName());
			}
		}

		return attachments;
	}

	/**
	 * If there's an HTML part in the Mime Message, then that's returned as is.
	 * Otherwise, the plain text part is converted to HTML by adding line
	 * breaks.
	 * 
	 * @param aMessage
	 *            The mail message to parse
	 * @param result
	 *            The resulting HTML
	 * @return true, if the message was converted from plain text, otherwise
	 *         false.
	 */
	public static boolean getBodyAsHtml(MimeMessage aMessage, StringBuffer result) {
		String inPlainText = "";

		Vector<MailBodyPart> parts = new Vector<MailBodyPart>(20, 20);
		try {
			getContents(aMessage, parts, false);
			for (int total = 0; total < parts.size(); total++) {
				MailBodyPart mbp = parts.elementAt(total);
				if (mbp.getContentType().toLowerCase().indexOf("text/plain") >= 0) {
					inPlainText = mbp.getBody();
				}
				if (mbp.getContentType().toLowerCase().indexOf("text/html") >= 0) {
					result.append(mbp.getBody());
					return false;
				}
			}
		} catch (VelroniaException ex) {
			LoggingFW.log(30000, LOG_STR, ex.getMessage(), ex);
			result.append(ex.getMessage());
		}

		LineNumberReader reader = new LineNumberReader(new StringReader(inPlainText));
		while (true) {
			try {
				String oneLine = reader.readLine();
				if (oneLine == null) {
					break;
				}
				result.append(oneLine).append("<br>");
			} catch (IOException e) {
				LoggingFW.log(40000, LOG_STR, e.getMessage());
			}
		}

		return true;
	}

	/**
	 * Returns the contents of all parts of the email concatenated as a string.
	 * 
	 * @param aMessage
	 * @return
	 */
	public static String getBodyAsText(MimeMessage aMessage) {
		if (aMessage == null) {
			return "";
		}
		StringBuffer result = new StringBuffer(16384);

		Vector<MailBodyPart> parts = new Vector<MailBodyPart>(20, 20);
		try {
			getContents(aMessage, parts, false);
			for (int total = 0; total < parts.size(); total++) {
				MailBodyPart mbp = parts.elementAt(total);
				result.append(mbp.getBody());
			}
		} catch (VelroniaException ex) {
			LoggingFW.log(30000, LOG_STR, ex.getMessage(), ex);
			return "Internal error occurred. " + ex.getMessage();
		}

		return result.toString();
	}

	public static boolean getBodyAsTextAndHtml(Message aMessage, StringBuffer plainResult, StringBuffer htmlResult) {
		if (aMessage == null) {
			return false;
		}

		// Some mails do not have an inline text part. In that case the HTML
		// part found elsewhere is used.
		String htmlWithContentId = null;
		boolean isText = true;

		Vector<MailBodyPart> parts = new Vector<MailBodyPart>(20, 20);
		try {
			getContents(aMessage, parts, false);
			for (int total = 0; total < parts.size(); total++) {
				MailBodyPart mbp = parts.elementAt(total);

				String onePartBody = mbp.getBody();

				int mbpAtt = mbp.isAttachment();
				String conType = mbp.getContentType();

				if (mbpAtt == 0 && conType.toLowerCase().indexOf("text/html") >= 0) {
					isText = false;
					htmlResult.append(onePartBody);
				} else if (mbp.isAttachment() == 0
						&& mbp.getContentType().toLowerCase().indexOf("text/plain") >= 0) {
					isText = true;
					plainResult.append(onePartBody);
				} else {
					if (conType.toLowerCase().indexOf("text/html") >= 0) {
						htmlWithContentId = onePartBody;
					}
					LoggingFW.log(10000, LOG_STR, "Skipping: " + conType);
				}
			}
		} catch (VelroniaException ex) {
			LoggingFW.log(30000, LOG_STR, ex.getMessage(), ex);
			plainResult.append(ex.getMessage());
		}

		if (htmlWithContentId != null && plainResult.length() == 0 && htmlResult.length() == 0) {
			isText = false;
			htmlResult.append(htmlWithContentId);
		}

		return isText;
	}

	/**
	 * Same as the three argument version with an empty part separator.
	 * 
	 * @param aMessage
	 * @param result
	 * @return
	 */
	public static boolean getBodyAsTextCleaned(Message aMessage, StringBuffer result) {
		return getBodyAsTextCleaned(aMessage, result, "");
	}

	/**
	 * Appends the body of the message to 'result': the plain text version if
	 * there is one, otherwise the HTML version.
	 * 
	 * @param aMessage
	 * @param result
	 * @param partSeparator
	 * @return true if the appended body is plain text
	 */
	public static boolean getBodyAsTextCleaned(Message aMessage, StringBuffer result, String partSeparator) {
		if (aMessage == null) {
			return false;
		}

		StringBuffer plainResult = new StringBuffer();
		StringBuffer htmlResult = new StringBuffer();

		boolean mType = getBodyAsTextAndHtml(aMessage, plainResult, htmlResult);
		if (mType) {
			result.append(plainResult);
		} else {
			result.append(htmlResult);
		}

		if (System.currentTimeMillis() > 0) {
			return mType;
		}

		boolean isText = true;

		Vector<MailBodyPart> parts = new Vector<MailBodyPart>(20, 20);
		try {
			getContents(aMessage, parts, false);
			for (int total = 0; total < parts.size(); total++) {
				MailBodyPart mbp = parts.elementAt(total);

				if (mbp.getMultipartAlternativeValue() == MailBodyPart.MA_CHILD
						&& mbp.getContentType().toLowerCase().indexOf("text/html") >= 0) {
					result.setLength(0);
					result.append(mbp.getBody());
					return false;
				} else if (mbp.getContentType().toLowerCase().indexOf("text/html") >= 0) {
					isText = false;
				}
				String onePartBody = mbp.getBody();
				result.append(onePartBody);
				if (null != partSeparator && partSeparator.length() > 0) {
					result.append(partSeparator);
				}
			}
			return isText;
		} catch (VelroniaException ex) {
			LoggingFW.log(30000, LOG_STR, ex.getMessage(), ex);
			result.append(ex.getMessage());
		}
		return isText;
	}

	/**
	 * First, the method tries to get the text formatted portion of the
	 * message. If that does not exist, it falls back to
	 * getBodyAsTextCleaned.
	 * 
	 * @param aMessage
	 * @param result
	 * @return
	 */
	public static boolean getBodyAsTextOnlyIfPossible(MimeMessage aMessage, StringBuffer result) {
		if (aMessage == null) {
			return false;
		}

		boolean isText = true;

		// remember the original length
		int orgResultLength = result.length();

		Vector<MailBodyPart> parts = new Vector<MailBodyPart>(20, 20);
		try {
			getContents(aMessage, parts, false);
			for (int total = 0; total < parts.size(); total++) {
				MailBodyPart mbp = parts.elementAt(total);
				if (mbp.getContentType().toLowerCase().indexOf("text/plain") >= 0) {
					isText = true;
					result.append(mbp.getBody());
				}
			}
		} catch (VelroniaException ex) {
			LoggingFW.log(30000, LOG_STR, ex.getMessage(), ex);
			result.append(ex.getMessage());
		}

		if (result.length() == orgResultLength) {
			getBodyAsTextCleaned(aMessage, result); // call the plain vanilla
													// version of the method
			return false;
		}

		return isText;
	}

	/**
	 * A Java Mail message is made up of one or more message parts. This method
	 * generates a list of body parts for a given Mime message. It does navigate
	 * through the child objects to extract all parts of the message.
	 * 
	 * @param message
	 * @param parts
	 * @param isMultipartAlternative
	 * @param hierarcyString
	 * @param parentBoundary
	 * @throws VelroniaException
	 */
	public static void getBodyParts(Part message, Vector<MailBodyPart> parts, boolean isMultipartAlternative,
			String hierarcyString, String parentBoundary) throws VelroniaException {
		getBodyParts(message, parts, isMultipartAlternative, hierarcyString, parentBoundary, true);
	}

	/**
	 * A Java Mail message is made up of one or more message parts. This method
	 * generates a list of body parts for a given Mime message. It does navigate
	 * through the child objects to extract all parts of the message.
	 * 
	 * @param message
	 * @param parts
	 * @param isMultipartAlternative
	 * @param hierarcyString
	 * @param parentBoundary
	 * @param fetchAttachments
	 * @throws VelroniaException
	 */
	public static void getBodyParts(Part message, Vector<MailBodyPart> parts, boolean isMultipartAlternative,
			String hierarcyString, String parentBoundary, boolean fetchAttachments) throws VelroniaException {

		if (parts == null) {
			throw new VelroniaException("Vector \"parts\" is null. Cannot continue.");
		}

		try {
			int partNo = 1;

			String contentType = message.getContentType();
			String charsetForText = getCharsetFromContentType(contentType, false);

			String boundary = extractPartBoundary(contentType);

			Object content;

			try {
				content = message.getContent();
			} catch (IOException e) {
				// fall back to the raw stream when the content cannot be
				// decoded
				if (message instanceof MimeBodyPart) {
					content = ((MimeBodyPart) message).getRawInputStream();
				} else {
					content = message.getInputStream();
				}
			}

			String[] encoding = message.getHeader("Content-Transfer-Encoding");
			boolean isBase64 = false;

			if (encoding != null) {
				for (int i = 0; i < encoding.length; i++) {
					if (encoding[i].toLowerCase().indexOf("base64") != -1) {
						isBase64 = true;
					}
				}
			}

			if (content instanceof String) {

				MailBodyPart mbPart;

				if (contentType != null && contentType.toLowerCase().startsWith("text/html")) {
					mbPart = new MailBodyPart(MailBodyPart.INLINEHTML, (String) content,
							getNextPartNumber(hierarcyString, partNo++), null);
				} else {
					mbPart = new MailBodyPart(MailBodyPart.INLINE, (String) content,
							getNextPartNumber(hierarcyString, partNo++), null);
				}
				mbPart.setContentType(contentType);
				mbPart.setFileName(message.getFileName());
				mbPart.setBoundaryValue(parentBoundary);
				mbPart.setHeaders(message);

				String[] contentID = message.getHeader("Content-ID");
				if (contentID != null && contentID.length > 0) {
					mbPart.setContentID(contentID[0]);
				}

				if (isMultipartAlternative) {
					mbPart.setMultipartAlternativeValue(MailBodyPart.MA_CHILD);
				}

				if (encoding != null) {
					for (int i = 0; i < encoding.length; i++) {
						if (encoding[i].toLowerCase().indexOf("base64") != -1) {
							if (mbPart.getFileName() == null || mbPart.getFileName().trim().length() == 0) {
								mbPart.setBase64Encoded(true);
							}
						}

						mbPart.setContentEncoding(encoding[i]);
					}
				}

				parts.addElement(mbPart);
			} else if (content instanceof Multipart) {
				Multipart mp = (Multipart) content;

				int count = mp.getCount();
				boolean isMA = (mp.getContentType().toLowerCase().indexOf("multipart/alternative") >= 0);

				MailBodyPart mbPart = new MailBodyPart(MailBodyPart.INLINE, "", hierarcyString, null);
				mbPart.setContentType(mp.getContentType());
				mbPart.setBoundaryValue(boundary);
				mbPart.setHeaders(message);
				parts.addElement(mbPart);

				for (int i = 0; i < count; i++) {
					getBodyParts(mp.getBodyPart(i), parts, isMA, getNextPartNumber(hierarcyString, partNo++), boundary,
							fetchAttachments);
				}
			} else if (content instanceof MimeMessage) {
				MimeMessage innerMessage = (MimeMessage) content;
				Object c;

				try {
					c = innerMessage.getContent();
				} catch (MessagingException me) {
					LoggingFW.log(10000, LOG_STR,
							"Unable to parse message content - " + MessagingException.class.getName() + ", "
									+ me.getMessage());
					return;
				}
				LoggingFW.log(10000, LOG_STR, c.getClass().getName());
				if (c instanceof String) {
					MailBodyPart mbPart = new MailBodyPart(MailBodyPart.INLINE, (String) c,
							getNextPartNumber(hierarcyString, partNo++), null);
					mbPart.setContentType(message.getContentType());
					mbPart.setFileName(message.getFileName());
					mbPart.setBoundaryValue(parentBoundary);
					mbPart.setHeaders(message);

					String[] contentID = message.getHeader("Content-ID");
					if (contentID != null && contentID.length > 0) {
						mbPart.setContentID(contentID[0]);
					}

					parts.addElement(mbPart);
				} else if (c instanceof Multipart) {
					Multipart mp = (Multipart) c;
					int count = 0;
					try {
						count = mp.getCount();
					} catch (MessagingException e) {
						LoggingFW.log(10000, LOG_STR,
								"Unable to parse a multipart object. Exception: " + e.getClass().getName() + ". Error: "
										+ e.getMessage());
					}
					boolean isMA = (mp.getContentType().toLowerCase().indexOf("multipart/alternative") >= 0);

					for (int i = 0; i < count; i++) {
						getBodyParts(mp.getBodyPart(i), parts, isMA, getNextPartNumber(hierarcyString, partNo++),
								boundary, fetchAttachments);
					}
				}
			} else if (content instanceof InputStream) {
				if (contentType.indexOf("text/") >= 0) {
					InputStream input = (InputStream) content;
					byte[] bytes = new byte[2048];
					StringBuffer answer = new StringBuffer();
					int totalRead;
					while (true) {
						try {
							totalRead = input.read(bytes);
						} catch (IOException e) {
							LoggingFW.log(30000, LOG_STR, e.getMessage());
							break;
						}
						if (totalRead == -1) {
							break;
						}

						String newBuffer;
						if (totalRead >= 2048) {

							if (charsetForText != null && charsetForText.length() > 0) {
								try {
									if (isBase64) {
										// the underlying data is still Base64
										// at this point, decoded further below
										newBuffer = new String(bytes, "UTF-8");
									} else if (charsetForText.equalsIgnoreCase("utf-7")) {
										newBuffer = new String(bytes, new CharsetProvider().charsetForName("UTF-7"));
									} else {
										newBuffer = new String(bytes, charsetForText);
									}
								} catch (UnsupportedEncodingException uee) {
									newBuffer = new String(bytes);
								} catch (Throwable t) {
									LoggingFW.log(10000, LOG_STR, "Unable to extract buffer. "
											+ t.getClass().getName() + " - " + t.getMessage());
									newBuffer = "";
								}
							} else {
								newBuffer = new String(bytes);
							}

							// a full buffer was read, keep reading
							answer.append(newBuffer);
							continue;
						} else {
							if (charsetForText != null && charsetForText.length() > 0) {
								try {
									if (isBase64) {
										newBuffer = new String(bytes, 0, totalRead, "UTF-8");
									} else if (charsetForText.equalsIgnoreCase("utf-7")) {
										newBuffer = new String(bytes, 0, totalRead,
												new CharsetProvider().charsetForName("UTF-7"));
									} else {
										newBuffer = new String(bytes, 0, totalRead, charsetForText);
									}
								} catch (UnsupportedEncodingException uee) {
									newBuffer = new String(bytes, 0, totalRead);
								} catch (Throwable t) {
									LoggingFW.log(10000, LOG_STR, "Unable to extract buffer. "
											+ t.getClass().getName() + " - " + t.getMessage());
									newBuffer = "";
								}
							} else {
								newBuffer = new String(bytes, 0, totalRead);
							}

							if (newBuffer.length() != totalRead) {
								LoggingFW.log(10000, LOG_STR, "NewBuffer length: " + newBuffer.length()
										+ ", bytes length: " + bytes.length);
							}
						}

						answer.append(newBuffer);
						break;
					}

					byte[] attBytes = null;

					if (isBase64) {
						attBytes = Base64.decode(answer.toString().toCharArray());

						// handle utf-7 encoding
						try {
							if (charsetForText.equalsIgnoreCase("utf-7")) {
								answer = new StringBuffer();
								answer.append(new String(attBytes, new CharsetProvider().charsetForName("UTF-7")));
							} else {
								answer = new StringBuffer();
								answer.append(new String(attBytes, charsetForText));
							}
						} catch (Throwable t) {
							LoggingFW.log(10000, LOG_STR,
									"Unable to convert a base64 string into appropropriate string. " + t.getMessage());
							try {
								answer.append(new String(attBytes, "UTF-8"));
							} catch (Throwable t2) {
								LoggingFW.log(10000, LOG_STR,
										"Second attempt failed as well. " + t2.getMessage());
							}
						}
					}

					MailBodyPart mbPart = new MailBodyPart(MailBodyPart.INLINE, answer.toString(),
							getNextPartNumber(hierarcyString, partNo++), attBytes);
					mbPart.setContentType(contentType);
					mbPart.setFileName(message.getFileName());
					mbPart.setBoundaryValue(parentBoundary);
					mbPart.setHeaders(message);

					String[] contentID = message.getHeader("Content-ID");
					if (contentID != null && contentID.length > 0) {
						mbPart.setContentID(contentID[0]);
					}

					if (isBase64) {
						if (mbPart.getFileName() == null || mbPart.getFileName().trim().length() == 0) {
							mbPart.setBase64Encoded(true);
						}
					}

					parts.addElement(mbPart);
				} else {
					MailBodyPart mbPart = new MailBodyPart(MailBodyPart.ATTACHEDFILE, "",
							getNextPartNumber(hierarcyString, partNo++), null);
					mbPart.setContentType(contentType);
					String attachedFileName = parseAttachedFileName(message);
					mbPart.setFileName(attachedFileName);
					mbPart.setBoundaryValue(parentBoundary);
					mbPart.setHeaders(message);

					String[] contentID = message.getHeader("Content-ID");
					if (contentID != null && contentID.length > 0) {
						mbPart.setContentID(contentID[0]);
					}

					if (!fetchAttachments) {
						mbPart.setBody("");
						mbPart.setMimePart(message);
						parts.addElement(mbPart);
						return;
					}

					// Fetch the attachments immediately
					int size = message.getSize();
					if (size >= 0) {
						byte[] bytes = mbPart.createRawByteHolder(message.getSize());
						int totalRead = TGlob.inputStreamToBytes((InputStream) message.getContent(), bytes);

						if (totalRead == -1) {
							// remove the transfer encoding and read the raw
							// bytes instead
							message.removeHeader("Content-Transfer-Encoding");
							totalRead = TGlob.inputStreamToBytes(message.getInputStream(), bytes);

							mbPart.setError(true);
						}

						// if fewer bytes were read, copy them into a holder of
						// the exact size
						if (totalRead != -1 && totalRead != bytes.length) {
							byte[] exactSize = mbPart.createRawByteHolder(totalRead);
							System.arraycopy(bytes, 0, exactSize, 0, totalRead);
						}

						// store the file as text in the body as well
						if (contentType != null && contentType.toLowerCase().startsWith("text")) {
							mbPart.setBody(new String(bytes));
						}

						parts.addElement(mbPart);
					} else {
						LoggingFW.log(10000, LOG_STR, "Unable to determine part size");
					}
				}
			}
		} catch (IOException ioe) {
			throw new VelroniaException(ioe.getMessage(), ioe);
		} catch (MessagingException me) {
			throw new VelroniaException(me.getMessage(), me);
		}
	}

	/**
	 * Returns the name of the char-set specified in the 'contentType',
	 * converted to the Java name. An empty string is returned if no charset is
	 * present.
	 * 
	 * @return
	 */
	public static String getCharsetFromContentType(String contentType) {
		return getCharsetFromContentType(contentType, true);
	}

	/**
	 * Extract the charset from content type. Now, content type can come in many
	 * different formats, for example:
	 * 
	 * charset="UTF-8" charset = 'UTF-8'
	 * 
	 * @param contentType
	 * @param convertToJava
	 *            Convert the MIME charset name to the Java charset name.
	 * @return
	 */
	public static String getCharsetFromContentType(String contentType, boolean convertToJava) {
		if (contentType == null) {
			return "";
		}

		try {
			String regex = "charset[\\s]?=[\\s]?['\"]?(([^\\s;'\"]*))";
			String charset = MatchingEngine.extract(contentType, regex, 1, 2);

			if (charset == null || charset.length() <= 0) {
				return "";
			}

			String answer;
			if (convertToJava) {
				answer = MIME2Java.convert(charset);
			} else {
				answer = charset;
			}

			return answer;
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * Given a message, this method adds its contents to 'parts'.
	 * 
	 * @param aMessage
	 * @param parts
	 * @throws VelroniaException
	 */
	public static int getContents(Message aMessage, Vector<MailBodyPart> parts) throws VelroniaException {
		return getContents(aMessage, parts, true);
	}

	/**
	 * Given a message, this method adds its contents to 'parts'.
	 * 
	 * @param aMessage
	 * @param parts
	 *            The parts of the message corresponding to aMessage are added
	 *            to this list
	 * @throws VelroniaException
	 */
	public static int getContents(Message aMessage, Vector<MailBodyPart> parts, boolean fetchAttachments)
			throws VelroniaException {

		if (parts == null) {
			throw new VelroniaException("Vector \"parts\" is null. Cannot continue.");
		}

		int partNo = 1;
		try {
			boolean garbageMessageFound = false;

			Object body;
			try {
				body = aMessage.getContent();
			} catch (IOException ioe) {
				// the transfer encoding could not be decoded; retry as 8bit
				LoggingFW.log(10000, LOG_STR,
						"Orginal transfer encoding was garbage. It was changed to 8bit. Error message: "
								+ ioe.getMessage());
				aMessage.setHeader("Content-Transfer-Encoding", "8bit");

				String orgCType = aMessage.getContentType();
				if (orgCType != null && orgCType.indexOf(";") > 0) {
					String newCType = orgCType.substring(0, orgCType.indexOf(";"));
					aMessage.setHeader("Content-Type", newCType);
				}

				garbageMessageFound = true;
				body = aMessage.getContent();
			}

			if (body instanceof Multipart) {
				Multipart mp = (Multipart) body;
				boolean isMA = (mp.getContentType().toLowerCase().indexOf("multipart/alternative") >= 0);
				String boundary = extractPartBoundary(mp.getContentType());

				try {
					for (int i = 0; i < mp.getCount(); i++) {
						try {
							getBodyParts(mp.getBodyPart(i), parts, isMA, getNextPartNumber("", partNo++), boundary,
									fetchAttachments);
						} catch (VelroniaException ie) {
							LoggingFW.log(10000, LOG_STR,
									"Unable to extract contents of an email" + ie.getMessage());
							MailBodyPart mbPart = new MailBodyPart(MailBodyPart.ATTACHEDFILE, "", "", null);
							mbPart.setContentType("application/octet-stream");
							mbPart.setFileName(TRICKY_FILE_NAME);
							mbPart.setBoundaryValue(boundary);
							mbPart.setHeaders("X-Garbage: true");

							// add a dummy part
							parts.add(mbPart);
						}
					}
				} catch (MessagingException me) {
					LoggingFW.log(10000, LOG_STR, "Unable to get body part - Content type is "
							+ mp.getContentType() + ". Message: " + me.getMessage());
					return -1;
				}
			} else {
				getBodyParts(aMessage, parts, false, getNextPartNumber("", partNo++), "", fetchAttachments);
			}

			if (garbageMessageFound) {
				for (MailBodyPart onePart : parts) {
					onePart.setError(true);
				}
			}

		} catch (IOException ioe) {
			throw new VelroniaException(ioe.getMessage(), ioe);
		} catch (MessagingException me) {
			throw new VelroniaException(me.getMessage(), me);
		}

		return parts.size();
	}

	/**
	 * Returns the message of the MessagingException together with its next
	 * exception.
	 * 
	 * @param e
	 * @return
	 */
	public static String getDeeperMessagesException(MessagingException e) {
		StringBuffer buffer = new StringBuffer();
		buffer.append(e.getMessage());
		buffer.append("\r\n").append(e.getNextException());

		return buffer.toString();
	}

	/**
	 * A part No. looks like 1.1.1 . If the hierarchy is blank, then the part
	 * number alone is returned. Otherwise it is appended after a (.)
	 * 
	 * @param hierarcyString
	 * @param partNo
	 * @return
	 */
	private static String getNextPartNumber(String hierarcyString, int partNo) {
		if (hierarcyString.trim().length() == 0) {
			return partNo + "";
		} else {
			return (hierarcyString + '.' + partNo);
		}
	}

	/**
	 * Return the array of bytes for the mime message, or null on error.
	 */
	public static byte[] getRawEmailBytes(MimeMessage aMessage) {
		ByteArrayOutputStream output = new ByteArrayOutputStream(4096);
		try {
			aMessage.writeTo(output);
			return output.toByteArray();
		} catch (MessagingException ex) {
			LoggingFW.log(30000, LOG_STR, ex.getMessage());
		} catch (IOException ex) {
			LoggingFW.log(30000, LOG_STR, ex.getMessage());
		}
		return null;
	}

	/**
	 * Returns the array of bytes for the mime message, or null on error.
	 */
	public static byte[] getRfc822Bytes(MimeMessage message) {
		ByteArrayOutputStream output = new ByteArrayOutputStream(2048);
		try {
			message.writeTo(output);
			byte[] messageBytes = output.toByteArray();
			return messageBytes;
		} catch (MessagingException ex) {
			LoggingFW.log(30000, LOG_STR, ex.getMessage());
		} catch (IOException ex) {
			LoggingFW.log(30000, LOG_STR, ex.getMessage() + ", rootClass: " + ex.getClass().getName());
		}

		return null;

	}

	/**
	 * Returns a String representation of the MimeMessage. The character set
	 * used to generate the string is the one used in the email.
	 * 
	 * @param message
	 * @return
	 */
	public static String getRfc822String(MimeMessage message) {
		ByteArrayOutputStream output = new ByteArrayOutputStream(2048);
		try {
			message.writeTo(output);
			byte[] messageBytes = output.toByteArray();
			try {
				String contentType = message.getContentType();
				String mimeType = getCharsetFromContentType(contentType);
				if (mimeType == null || mimeType.trim().length() == 0) {
					LoggingFW.log(10000, LOG_STR, "Charset could not be parsed. "
							+ message.getContentType());
					return new String(messageBytes);
				} else {
					return new String(messageBytes, mimeType);
				}
			} catch (Exception e) {
				LoggingFW.log(30000, LOG_STR, "No character encoding found for "
						+ message.getEncoding() + " will replace it will default encoding. Content type: "
						+ message.getContentType());
				return new String(messageBytes);
			}
		} catch (MessagingException ex) {
			LoggingFW.log(30000, LOG_STR, ex.getMessage());
			return "";
		} catch (IOException ex) {
			LoggingFW.log(30000, LOG_STR, ex.getMessage());
			return "";
		}
	}

	/**
	 * Given the SENDER field from a SMTP envelop, returns the email address of
	 * the sender. It returns an empty string if the email can't be parsed.
	 * 
	 * @param fromLine
	 *            From the SMTP envelop, the SENDER field
	 * @return The email address of the sender
	 */
	public static String getSendersEmail(String fromLine) {
		if (fromLine.length() == 0) {
			return "";
		}

		try {
			InternetAddress address = new InternetAddress(fromLine);
			String result = address.getAddress();
			return result;
		} catch (AddressException ex) {
			LoggingFW.log(30000, LOG_STR, fromLine + " is an invalid Sender name");
			return "";
		}
	}

	public static boolean isBypassNumberFromThisInstance(String headerValue) {
		if (headerValue == null) {
			return false;
		}
		try {

			TokenHolder tokens = new TokenHolder(headerValue, '.', true);
			if (tokens.getTokenCount() == 1) {
				int code = Integer.parseInt(headerValue);
				if (code % BY_PASS_MAGIC_NUMBER == 0) {
					return true;
				} else {
					return false;
				}
			} else if (tokens.getTokenCount() != 2){
				return false;
			}

			int code = Integer.parseInt(tokens.getTokenAt(0));
			int second = Integer.parseInt(tokens.getTokenAt(1));

			if (code % BY_PASS_MAGIC_NUMBER != 0) {
				return false;
			}

			if ((code / second) != BY_PASS_MAGIC_NUMBER) {
				return false;
			}

			return true;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	/**
	 * Return true if the email specified in 'candidateEmail' parameter is
	 * valid syntactically. At this point, the DNS records are not tested.
	 * 
	 * You must have @ in the email address along with Internet style address.
	 * 
	 * @param candidateEmail
	 * @return
	 */
	public static boolean isValidEmail(String candidateEmail) {

		if (null == candidateEmail || candidateEmail.indexOf("@") == -1) {
			return false;
		}

		try {
			InternetAddress.parse(candidateEmail, true);
		} catch (AddressException e) {
			return false;
		}

		return true;
	}

	/**
	 * Checks the syntax of the email and the MX records of its domain.
	 * 
	 * @param candidateEmail
	 * @return 1 -> Looks good, valid, no issues found 2 -> invalid email
	 *         syntax. 3 -> No MX record found for the domain name
	 */
	public static int isValidEmailDeep(String candidateEmail) {
		if (!isValidEmail(candidateEmail)) {
			// either it does not have @ or is not syntactically correct
			return 2;
		}

		String domain = extractDomain(candidateEmail);
		List<MXRecord> mxRecords = DNSLookup.getAllIpFromMXRecord(null, domain);
		if (mxRecords == null || mxRecords.size() == 0) {
			return 3;
		}
		return 1;
	}

	public static void main(String[] arg) {
		JavaMailWrapper sm = new JavaMailWrapper(PROT_IMAP_SECURE, "imap.gmail.com", "account@mail.example", "password",
				"192.168.1.1", "Sample User", "account@mail.example", "", "", false);
		try {

			long startTime = System.currentTimeMillis();
			sm.connect();
			int emailCount = sm.fetchAll();
			long endTime = System.currentTimeMillis();
			System.out.println("Total email: " + emailCount + " . [" + TGlob.formatTime(endTime - startTime) + "]");

			startTime = System.currentTimeMillis();
			for (int i = 0; i < emailCount; i++) {
				sm.deleteMsg(i, true);
				if (i > 0 && i % 100 == 0) { // report progress every 100
					System.out.println("Total deleted: " + i);
				}
			}
			endTime = System.currentTimeMillis();
			System.out.println("Deleted one hundred. [" + TGlob.formatTime(endTime - startTime) + "]");
		} catch (VelroniaException e) {
			System.out.println(e.getMessage());
		}
	}

	public static void main1(String[] arg) {
		JavaMailWrapper sm = new JavaMailWrapper(PROT_POP3, "pop.myserver.example", "uid", "pwd", "192.168.1.1",
				"Jack Bauer", "jack.bauer@mail.example", "", "", false);
		try {
			sm = new JavaMailWrapper("192.168.1.174", "", "", false);
			List<Object> attachedFiles = new ArrayList<Object>(4);
			attachedFiles.add("/emailLogs.txt");
			attachedFiles.add("/EmailQueries.sql");
			sm.sendMessage("recipient@mail.example", "", "", "Testing 123 with attachment", "This is a test", false,
					attachedFiles);
		} catch (VelroniaException ex) {
			LoggingFW.log(40000, LOG_STR, ex.getMessage());
		}

	}

	public static void main2(String[] arg) {
		try {
			byte[] rawEmail = TGlob.readFileToBytes("/rawEmail.txt");
			JavaMailWrapper jmw = new JavaMailWrapper();
			MimeMessage aMessage = jmw.createMimeMessage(rawEmail);

			StringBuffer buffer = new StringBuffer(1024);
			if (getBodyAsTextCleaned(aMessage, buffer)) {
				System.out.println(buffer.toString());
			} else {
				System.out.println("<pre>" + buffer.toString() + "</pre>");
			}
		} catch (FileNotFoundException ex) {
			ex.printStackTrace();
		} catch (IOException ex) {
			ex.printStackTrace();
		}
	}

	public static void main3(String[] arg) {
		// Outgoing Mail (SMTP) Server
		// requires TLS or SSL: smtp.mail.yahoo.com (use authentication)
		// Use Authentication: Yes
		// Port for SSL: 465
		JavaMailWrapper wrapper = new JavaMailWrapper("smtp.mail.yahoo.com:465", "sender@mail.example", "password", true,
				false, true);
		wrapper.setActualName("Sample User");
		wrapper.setEmail("sender@mail.example");
		String subject = "Testing SSL Now through Yahoo";
		String body = "This is a test";

		try {
			wrapper.sendMessage("recipient@mail.example", "", "", subject, body);
		} catch (VelroniaException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns the file name of an attached part. If the part has no file name,
	 * the name is looked up in the Content-Type header. If the name cannot be
	 * parsed, TRICKY_FILE_NAME is returned.
	 */
	private static String parseAttachedFileName(Part message) {
		String fileName = null;
		try {
			fileName = message.getFileName();

			if (fileName == null) {
				try {
					Enumeration<Header> everyHeader = message.getAllHeaders();
					while (everyHeader.hasMoreElements()) {
						Header oneHeader = everyHeader.nextElement();
						if (oneHeader.getName().equalsIgnoreCase("content-type")) {
							String ctValue = oneHeader.getValue();
							TokenHolder tokens = new TokenHolder(ctValue, ";");
							for (int i = 0; i < tokens.getTokenCount(); i++) {
								if (tokens.getTokenAt(i).trim().toLowerCase().startsWith("filename")
										|| tokens.getTokenAt(i).trim().toLowerCase().startsWith("name")) {
									int eqPos = tokens.getTokenAt(i).indexOf('=');
									if (eqPos >= 0) {
										fileName = tokens.getTokenAt(i).substring(eqPos + 1);
									}
								}
							}
						}
						LoggingFW.log(10000, LOG_STR, oneHeader.getName() + ": " + oneHeader.getValue());
					}
				} catch (Throwable t) {
					LoggingFW.log(10000, LOG_STR, "Unable to parse headers. " + t.getMessage());
				}
			}

		} catch (ParseException pe) {
			fileName = TRICKY_FILE_NAME;
			LoggingFW.log(10000, LOG_STR, "Unable to parse attached file name. " + pe.getMessage());
		} catch (MessagingException e) {
			fileName = TRICKY_FILE_NAME;
			try {
				String disposition = message.getDisposition();
				Enumeration<Header> everyHeader = message.getAllHeaders();
				while (everyHeader.hasMoreElements()) {
					Header oneHeader = everyHeader.nextElement();
					LoggingFW.log(10000, LOG_STR, oneHeader + ", disposition = " + disposition);
				}
			} catch (Throwable t) {
				LoggingFW.log(10000, LOG_STR, "Unable to parse headers. " + t.getMessage());
			}

		}
		return fileName;
	}

	public static String[] parseEmails(String recipients) {
		try {
			InternetAddress[] addresses = InternetAddress.parse(recipients, true);
			if (addresses == null) {
				return null;
			}

			String[] result = new String[addresses.length];
			for (int i = 0; i < addresses.length; i++) {
				result[i] = ((InternetAddress) addresses[i]).getAddress();
			}
			return result;
		} catch (AddressException ex) {
			LoggingFW.log(10000, LOG_STR, ex.getMessage());
			return null;
		}
	}

	/**
	 * Prepare a raw RFC 822 message, which can be sent as is.
	 */
	public static String prepareManualMessage(String body, String subject, String recipient, String cc, String bcc,
			String senderName, String senderEmail, boolean isHtml) throws VelroniaException {

		String NL = "\r\n";
		if (body == null) {
			return "";
		}

		MailDateFormat mdf = new MailDateFormat();
		StringBuffer answer = new StringBuffer(body.length() + 2048);
		answer.append("From: ").append("\"").append(senderName).append("\" <").append(senderEmail).append(">")
				.append(NL);
		answer.append("Subject: ").append(subject).append(NL);
		answer.append("To: ").append(recipient).append(NL);

		answer.append("Message-ID: ").append(System.currentTimeMillis()).append("-")
				.append(HostInfo.getLocalHostName()).append(NL);

		answer.append("Date: ").append(mdf.format(new Date(System.currentTimeMillis()))).append(NL);

		if (cc != null && cc.trim().length() > 0) {
			answer.append("Cc: ").append(cc).append(NL);
		}
		if (bcc != null && bcc.trim().length() > 0) {
			answer.append("Bcc: ").append(bcc).append(NL);
		}

		if (isHtml) {
			answer.append("Content-Type: text/html").append(NL);
		} else {
			answer.append("Content-Type: text/plain").append(NL);
		}
		answer.append("Content-Transfer-Encoding: 7bit").append(NL);
		answer.append("MIME-Version: 1.0").append(NL);
		answer.append(NL);

		answer.append(body);

		return answer.toString();
	}

	public static String removeEmailHeader(String aHeader, String originalMsgHeader) {

		if (aHeader == null || originalMsgHeader == null) {
			return null;
		}

		StringBuffer result = new StringBuffer(originalMsgHeader.length());
		try {
			InternetHeaders headers = new InternetHeaders(TGlob.strToInputStream(originalMsgHeader));
			headers.removeHeader(aHeader);
			Enumeration<String> headerLines = headers.getAllHeaderLines();

			while (headerLines.hasMoreElements()) {
				String nextElement = headerLines.nextElement();
				if (nextElement != null && nextElement.trim().length() > 0) {
					result.append(nextElement.trim()).append("\r\n");
				}
			}
		} catch (MessagingException ex) {
			LoggingFW.log(40000, LOG_STR, ex.getMessage(), ex);
			return originalMsgHeader;
		}

		return result.toString();
	}

	/**
	 * Given a string containing the header, this method removes the header
	 * mentioned in 'aHeader' parameter. If recursive is true, every
	 * occurrence of the header is removed.
	 * 
	 * @param aHeader
	 *            The value of this paramater should be just the header name,
	 *            with no preceding space; like X-FROM
	 */
	public static String removeEmailHeaderManual(String aHeader, String rawMsg, boolean recursive) {

		if (aHeader == null || rawMsg == null) {
			return null;
		}

		if (!aHeader.endsWith(":")) {
			aHeader = aHeader.toLowerCase() + ":";
		} else {
			aHeader = aHeader.toLowerCase();
		}

		String rawMsgLCase = rawMsg.toLowerCase();

		StringBuffer result = new StringBuffer(rawMsg.length());

		int headerStartPos = rawMsgLCase.indexOf(aHeader);
		int headerEndPoint = rawMsgLCase.indexOf("\r\n\r\n");
		if (headerStartPos == -1 || headerStartPos > headerEndPoint) {
			return rawMsg;
		}

		int headerEndPos = rawMsg.indexOf("\r\n", headerStartPos);
		result.append(rawMsg.substring(0, headerStartPos));
		result.append(rawMsg.substring(headerEndPos + 2));
		if (result.length() != rawMsg.length() - (headerEndPos - headerStartPos + 2)) {
			LoggingFW.log(30000, LOG_STR, "Expected lenght of final string after removal is not same. "
					+ "Final String length = " + result.length() + ", Original String Length = " + rawMsg.length()
					+ ", Header = " + aHeader + ", Header line length = " + (headerEndPos - headerStartPos + 2));
		}

		if (recursive) {
			return removeEmailHeaderManual(aHeader, result.toString(), true);
		}

		return result.toString();
	}

	/**
	 * Removes the X-SMRecipient header from the given message header.
	 * 
	 * @param rawMsg
	 * @return
	 */
	public static String removeSMRecipientHeader(String rawMsg) {
		if (rawMsg == null || rawMsg.length() == 0) {
			return rawMsg;
		}

		return removeEmailHeader("X-SMRecipient", rawMsg);
	}

	/**
	 * Creates a .eml file of the MimeMessage object.
	 * 
	 * @param aMessage
	 * @param outputFile
	 * @throws IOException
	 * @throws MessagingException
	 */
	public static void saveMimeMessageToFile(MimeMessage aMessage, File outputFile)
			throws IOException, MessagingException {
		FileOutputStream oStream = new FileOutputStream(outputFile);
		aMessage.writeTo(oStream);
		oStream.close();
	}

	private static MimeMessage sendActualMessage(String body, String subject, String recipient, String cc, String bcc,
			String senderName, String senderEmail, boolean isHtml, boolean prepareAndSend, boolean sendXByPassHeader,
			String emailHost) throws VelroniaException {
		return sendActualMessage(body, subject, recipient, cc, bcc, senderName, senderEmail, isHtml, prepareAndSend,
				sendXByPassHeader, emailHost, null, null);
	}

	public static MimeMessage sendActualMessage(String body, String subject, String recipient, String cc, String bcc,
			String senderName, String senderEmail, boolean isHtml, boolean prepareAndSend, boolean sendXByPassHeader,
			String emailHost, String envMailFrom, List<?> files) throws VelroniaException {

		if (emailHost == null || emailHost.trim().length() == 0) {
			if (prepareAndSend) {
				throw new VelroniaException("No MX record found for domain '" + extractDomain(recipient)
						+ "'. Most likely cause of this error is either an invalid domain name or a "
						+ "misconfiguration in DNS.");
			}
		}

		JavaMailWrapper smail = new JavaMailWrapper(emailHost, "", "", false);
		smail.setActualName(senderName);
		smail.setEmail(senderEmail);
		smail.xeamsHeader = sendXByPassHeader;

		try {

			MimeMessage msg = smail.createMimeMessage(recipient, cc, bcc, subject, body, isHtml, files);
			if (envMailFrom != null && isValidEmail(envMailFrom)) {
				msg.setSender(new InternetAddress(envMailFrom));
			}

			if (prepareAndSend) {
				smail.sendMessage(msg);
			}

			return msg;
		} catch (MessagingException me) {
			throw new VelroniaException(me.getMessage(), me);
		}

	}

	public static boolean sendMessage(String dnsServer, EmailBodyBytes rawEmailBytes, boolean includeXByPassHeader)
			throws VelroniaException {

		// the X-SMCustomAuth header contains credentials for a custom SMTP
		// server
		String originalHeader = rawEmailBytes.getMessageHeader();
		if (originalHeader.indexOf("X-SMCustomAuth") > -1) {
			sendMessageUsingCustomCredentials(rawEmailBytes);
			return true;
		}

		// the X-SMDestinationServer header contains the destination SMTP
		// server
		String smtpHost = null;
		if (originalHeader.indexOf("X-SMDestinationServer") > -1) {
			smtpHost = EmailBodyBytes.getOneHeaderValue(originalHeader, "X-SMDestinationServer");
		}

		JavaMailWrapper smail = new JavaMailWrapper("", "", "", false);
		MimeMessage orgMessage = smail.createMimeMessage(rawEmailBytes.getRawEmail());
		boolean haveToRemoveRecipientHeader = false;

		try {
			// use the X-SMRecipient header if present, otherwise the TO
			// recipients
			String[] restoreTo = orgMessage.getHeader("X-SMRecipient");
			Address[] addresses = strToAddress(restoreTo);
			if (addresses == null) {
				addresses = orgMessage.getRecipients(Message.RecipientType.TO);
			} else {
				haveToRemoveRecipientHeader = true;
			}
			if (addresses == null) {
				throw new JavaMailWrapperSendException(1, 1002, "No recipient specified for the email");
			}

			Address[] allFrom = null;
			Address sender = null;
			try {
				allFrom = orgMessage.getFrom();
				sender = orgMessage.getSender(); // may not always work
			} catch (MessagingException e) {
			}

			String from;
			if (allFrom != null && allFrom.length > 0) {
				from = allFrom[0].toString();
				try {
					InternetAddress anAddress = new InternetAddress(from);
					from = anAddress.getAddress();
				} catch (AddressException ae) {
					from = "";
					LoggingFW.log(10000, LOG_STR, ae.getMessage());
				} catch (Exception e) {
					from = "";
					LoggingFW.log(10000, LOG_STR, e.getMessage());
				}
			} else {
				from = "";
			}

			String[] envFrom = orgMessage.getHeader("X-SM_EnvelopeFrom");
			if (envFrom != null && envFrom.length > 0) {
				from = envFrom[0];
			}
			if (sender != null && isValidEmail(sender.toString())) {
				String senderStr = sender.toString();
				try {
					InternetAddress tempAddress = new InternetAddress(senderStr);
					from = tempAddress.getAddress();
				} catch (Exception e) {
				}
			}

			// this header forces the value used as the envelope sender
			String desiredMailFrom = orgMessage.getHeader("X-SMDesiredEnvSender", ",");
			if (desiredMailFrom != null && desiredMailFrom.length() > 0) {
				from = desiredMailFrom;

				String header = rawEmailBytes.getMessageHeader();
				header = removeEmailHeader("X-SMDesiredEnvSender", header);
				rawEmailBytes.alterMessageHeader(header);
			}

			// if we have a mailing list then the 'mail from' is set to the
			// first email address in the mailing list
			String mailingListFrom = orgMessage.getHeader("X-SM_MAILING_LIST", ",");
			if (mailingListFrom != null && mailingListFrom.length() > 0) {
				if (mailingListFrom.indexOf(',') > 0) {
					String[] lists = mailingListFrom.split(",");
					from = lists[0];
				} else {
					from = mailingListFrom;
				}
			}

			String trackingHeader = orgMessage.getHeader("X-SM_TRACK_RETURN", "_");
			for (int i = 0; i < addresses.length; i++) {
				InternetAddress anAddress = (InternetAddress) addresses[i];

				// only in a test case
				if (System.currentTimeMillis() == 1234) {
					LocalDNS.getInstance().refresh();
				}

				if (smtpHost == null) {
					smtpHost = DNSLookup.getIpFromMXRecord(dnsServer, extractDomain(anAddress.getAddress()));
				}

				String theDomain = extractDomain(anAddress.getAddress());
				if (smtpHost == null || smtpHost.trim().length() == 0) {
					new SMTPClient().logFailedAuditTrail(theDomain, rawEmailBytes, anAddress.getAddress(), from,
							"No MX record found for: " + theDomain);
					if (System.getProperty("smtp.mxfailure.fatal", "false").equals("true")) {
						throw new JavaMailWrapperSendException(1, 1003, "No MX record found for " + theDomain);
					}
					throw new JavaMailWrapperSendException(2, 1003, "No MX record found for " + theDomain);
				}

				if (haveToRemoveRecipientHeader) {
					if (System.getProperty("smtp.smheader.include", "false").equals("false")) {
						String header = rawEmailBytes.getMessageHeader();
						header = JavaMailWrapper.removeSMRecipientHeader(header);
						rawEmailBytes.alterMessageHeader(header);
					}
				}

				if (includeXByPassHeader) {
					String header = rawEmailBytes.getMessageHeader();
					// remove a preexisting header
					if (header != null && header.length() > 0) {
						header = JavaMailWrapper.removeEmailHeader("X-BYPSHEADER", header);
					}
					header = "X-BYPSHEADER: " + JavaMailWrapper.generateByPassNumber() + "\r\n" + header.trim();
					rawEmailBytes.alterMessageHeader(header);
				}

				if (trackingHeader != null && trackingHeader.trim().length() != 0) {
					String modifiedFrom = SmtpMessageTracker.getInstance().generateTrackingValue(trackingHeader, from,
							anAddress.getAddress());
					if (isValidEmail(modifiedFrom)) {
						from = modifiedFrom;
					}
				}

				// send with an empty envelope sender when requested
				if (originalHeader.indexOf("X-SM_OBNDR: true") >= 0) {
					from = "";
				}

				sendMessageDirect(rawEmailBytes, anAddress.getAddress(), from);
				LoggingFW.log(10000, LOG_STR,
						"Successfully sent an email to " + anAddress.getAddress() + " using " + smtpHost + " as SMTP server");
			}
			return true;
		} catch (MessagingException ex) {
			throw new JavaMailWrapperSendException(2, 1001, ex.getMessage(), ex);
		}
	}

	public static MimeMessage sendMessage(String dnsServer, String body, String subject, String to, String cc,
			String bcc, String senderName, String senderEmail, boolean isHtml, boolean prepareAndSend,
			boolean sendXByPassHeader, MessageSenderListener listener) throws VelroniaException {

		// only in a test case
		if (System.currentTimeMillis() == 1234) {
			LocalDNS.getInstance().refresh();
		}

		// go through the list of MX hosts until one of them accepts the email
		String recipient = to;
		if (recipient == null || recipient.trim().length() == 0) {
			recipient = cc;
		}
		if (recipient == null || recipient.trim().length() == 0) {
			recipient = bcc;
		}

		List<MXRecord> allHosts;

		// when the message is only prepared, a dummy local host is used
		if (prepareAndSend) {
			allHosts = DNSLookup.getAllIpFromMXRecord(dnsServer, extractDomain(recipient));
		} else {
			MXRecord dummyMXRecord = new MXRecord();

			allHosts = new ArrayList<MXRecord>();
			dummyMXRecord.setDomainName(extractDomain(recipient));
			dummyMXRecord.setHostName("localhost");
			dummyMXRecord.setIp("127.0.0.1");
			dummyMXRecord.setPriority(0);

			allHosts.add(dummyMXRecord);
		}

		if (allHosts.size() == 0) {
			throw new VelroniaException("No MX record found for " + extractDomain(recipient));
		}

		Collections.sort(allHosts); // sort by priority

		MimeMessage candidate = null;
		int attemptNumber = 0;

		for (int i = 0; i < allHosts.size(); i++) {
			MXRecord oneRecord = allHosts.get(i);
			try {
				attemptNumber++;

				candidate = sendActualMessage(body, subject, to, cc, bcc, senderName, senderEmail, isHtml,
						prepareAndSend, sendXByPassHeader, oneRecord.getIp());

				if (listener != null) {
					listener.setActualHost(oneRecord.getIp());
					listener.setMXPriority(oneRecord.getPriority());
				}
				break; // we've got a winner
			} catch (VelroniaException se) {
				if (i == allHosts.size() - 1) {
					throw se; // the last of possible attempts failed
				}
				LoggingFW.log(20000, LOG_STR,
						"Unable to send email to " + recipient + ", will try a different SMTP server. " + "Current server = "
								+ oneRecord.getIp() + ", priority = " + oneRecord.getPriority() + ". Errro = "
								+ se.getMessage());
			}
		}

		if (listener != null) {
			listener.setAttemptNumber(attemptNumber);
		}

		return candidate;
	}

	public static MimeMessage sendMessage(String dnsServer, String body, String subject, String recipient, String cc,
			String bcc, String senderName, String senderEmail, boolean isHtml, boolean prepareAndSend,
			MessageSenderListener listener) throws VelroniaException {
		return sendMessage(dnsServer, body, subject, recipient, cc, bcc, senderName, senderEmail, isHtml,
				prepareAndSend, true, listener);
	}

	public static boolean sendMessageDirect(EmailBodyBytes rawEmail, String to, String from)
			throws VelroniaException {
		return sendMessageDirect(null, rawEmail, to, from);
	}

	public static boolean sendMessageDirect(String server, EmailBodyBytes rawEmail, String to, String from)
			throws VelroniaException {
		return sendMessageDirect(server, rawEmail, to, from, null, null);
	}
	
	/**
	 * Sends the raw email directly using an SMTP client. The destination
	 * server may be overridden by the X-SMDestinationServer header or by
	 * custom SMTP routing.
	 * 
	 * @param to
	 * @param from
	 * @return true when the email was sent
	 * @throws VelroniaException
	 */
	public static boolean sendMessageDirect(String server, EmailBodyBytes rawEmail, String to, String from,
		String authUserId, String authPwd) throws VelroniaException {
		SMTPClient sClient;
		if (null == authUserId || authUserId.isEmpty() || authPwd == null) {
			sClient = new SMTPClient();
		} else {
			sClient = new AuthenticatingSMTPClient();
			((AuthenticatingSMTPClient) sClient).setUserId(authUserId);
			((AuthenticatingSMTPClient) sClient).setPassword(authPwd);
		}

		// If the X-SMDestinationServer header holds an IP (optionally with a
		// port), it overrides the server and is removed from the email
		String headerText = rawEmail.getMessageHeader();
		if (headerText != null && headerText.length() > 0) {
			InternetHeaders iHeaders = null;
			try {
				iHeaders = new InternetHeaders(TGlob.strToInputStream(headerText));
				String serverIP = iHeaders.getHeader("X-SMDestinationServer", null);
				
				if (serverIP != null && serverIP.indexOf(':') > 0) {
					TokenHolder tokens = new TokenHolder(serverIP,":");
					if (TGlob.isValidIP(tokens.getTokenAt(0)) && TGlob.isValidInteger(tokens.getTokenAt(1))) {
						server = serverIP;
					}
				} else if (TGlob.isValidIP(serverIP, true)) {
					server = serverIP;					
				}
				if (serverIP != null) {
					rawEmail.removeHeader("X-SMDestinationServer");
				}
			} catch (MessagingException e) {
				// It's OK. It just means that the header does not exist
			}
		}

		if (server == null || server.trim().length() == 0) {
			server = CustomSmtpRouting.getInstance().getSmtpServer(to, from);
		}

		if (server == null || server.trim().length() == 0) {
            sClient.sendRawEmail(rawEmail, to, from);
        } else {
            sClient.sendRawEmail(server, rawEmail, to, from);
        }

        return true;
	}

	/**
	 * Sends a message using the custom credentials present in the header named
	 * "X-SMCustomAuth".
	 * 
	 * @param rawByteHolder
	 * @throws VelroniaException 
	 */
	public static void sendMessageUsingCustomCredentials(EmailBodyBytes rawByteHolder) throws VelroniaException {
		CredentialHolder cHolder = new CredentialHolder(rawByteHolder);
        if (!cHolder.isValid()) {
            throw new VelroniaException("Credentials in the custom header are not valid");
        }

        boolean useAuthentication = cHolder.getUserId() != null && cHolder.getUserId().trim().length() > 0;
        String host = cHolder.getSmtpHost();
        if (cHolder.getPort() != 25) {
            host += ":" + cHolder.getPort();
        }
        JavaMailWrapper mailer = new JavaMailWrapper(host, cHolder.getUserId(), cHolder.getPassword(),
                useAuthentication, cHolder.isUseSTARTTLS(), cHolder.isUseSSL());

        // Remove header. We don't want credentials floating in the email.
        rawByteHolder.removeHeader("X-SMCustomAuth");
        
        boolean success = false;
        String logMessage = null;
        Address[] recipientAddresses = null;
        
        try {
			Message msg = mailer.createMimeMessage(rawByteHolder.getRawEmail());

			if (msg == null) {
				throw new VelroniaException("Unable to create MimeMessage from raw bytes");
			}

			String sender, subject;
			try {
				sender = (msg.getFrom() != null && msg.getFrom().length > 0) ? msg.getFrom()[0].toString() : "NO_SENDER";				
				subject = msg.getSubject();
				String[] recipients = msg.getHeader("X-SMRecipient");				
				if (recipients != null) {
					recipientAddresses = new InternetAddress[recipients.length];
					for (int i=0; i<recipients.length; i++) {
						recipientAddresses[i] = new InternetAddress(recipients[i]);
					}
				}
			} catch (MessagingException e) {
				sender = "Error";
				subject = "Error";
			}
			logMessage = host + ", " + sender + ", " + subject;					

			try {
				if (recipientAddresses == null) {
					mailer.sendMessage(msg);
				} else {
					mailer.sendMessage(msg, recipientAddresses);
				}
			} catch (VelroniaException se) {
				logMessage += ". Error: " + se.getMessage();
				throw se;
			}

			success = true;
		} finally {
			if (success) {
				LoggingFW.log(10000, "SMART_HOST", "[SUCCESS] " + logMessage);				
			} else {
				LoggingFW.log(10000, "SMART_HOST", "[FAILURE] " + logMessage);				
			}
		}
	}

	public static Address[] strToAddress(String[] input) {
		if (input == null) {
			return null;
		}

		List<InternetAddress> candidates = new ArrayList<InternetAddress>(input.length);
		for (int i = 0; i < input.length; i++) {
			try {
				String oneLine = input[i];
				if (oneLine == null) {
				} else if (oneLine.indexOf(",") > 0) {

					// multiple recipients in one single header line
					StringTokenizer st = new StringTokenizer(oneLine, ",");
					while (st.hasMoreTokens()) {
						String oneToken = st.nextToken();
						if (oneToken != null) {
							candidates.add(new InternetAddress(oneToken.trim()));
						}
					}
				} else {
					candidates.add(new InternetAddress(input[i]));
				}
			} catch (AddressException e) {
				// skip addresses that cannot be parsed
			}
		}

		if (candidates.size() == 0) {
			return null;
		}

		return candidates.toArray(new Address[1]);
	}

	protected boolean enableSSLForPopImap = false;

	protected boolean enableSSLForSmtp = false; // use SSL for sending emails
	protected boolean enableTLSForSmtp = false;
	protected String errMsg; // last error message
	protected int imapPop3Port = 110;
	// the last message handed to the transport
	protected MimeMessage lastSentMimeMessage = null;

	protected List<MimeMessageHolder> messageHolders; // inbound email messages

	protected String outboundMessageCharset = null;

	protected String profileName; // not used by this class

	protected boolean replaceFolderSeparatorWithSlash = true;

	protected boolean requiresSmtpAuth; // if smtp requires authentication

	// raw copy of the last message sent, kept only when
	// saveRFCStringAfterMessageIsSent is true
	protected String rfcStringAfterMessageIsSent = null;
	protected boolean saveRFCStringAfterMessageIsSent = false;

	protected Folder selectedFolder; // the currently opened folder

	protected Session session;

	protected String smtpHost = null;

	protected String smtpPassword = null;
	protected int smtpPort = 25;
	protected String smtpUser = null;

	protected Store store;
	protected String url = null; // URL of the incoming (imap/pop3) store

	protected Hashtable<String, Folder> userFolders = new Hashtable<String, Folder>();
	protected boolean xeamsHeader = true;

	public JavaMailWrapper() {
		this("", null, null, false);
	}

	public JavaMailWrapper(MailConnectionParams parameters) {
		connParams = parameters;
		Properties props = parameters.getConnectionProperties();
		url = parameters.getIncomingUrl();

		if (connParams.isCacheMessages()) {
			cachedMessages = new Hashtable<Integer, MimeMessage>();
		}

		smtpHost = parameters.getOutgoingHost();
		smtpPort = parameters.getOutgoingPort();
		requiresSmtpAuth = parameters.isAuthRequiredForOutgoing();
		smtpUser = parameters.getOutgoingUser();
		smtpPassword = parameters.getOutgoingPwd();

		enableTLSForSmtp = parameters.getOutgoingSecurity() == 1;
		enableSSLForSmtp = parameters.getOutgoingSecurity() == 2;

		setActualName(parameters.getFullName());
		setEmail(parameters.getEmail());
		createMailSession(props);
	}

	public JavaMailWrapper(String smtpHost, String smtpUser, String smtpPassword, boolean requiresSmtpAuth) {
		// smtpPassword can be blank too
		this(smtpHost, smtpUser, smtpPassword, requiresSmtpAuth, false, false);
	}

	/**
	 * This constructor is only used to send emails.
	 */
	public JavaMailWrapper(String smtpHost, String smtpUser, String smtpPassword, boolean requiresSmtpAuth,
			boolean useTLSForSmtp, boolean useSSLForSmtp) {

		if (smtpUser == null) {
			smtpUser = "";
		}

		if (smtpPassword == null) {
			smtpPassword = "";
		}

		// can specify port in the form of host:port
		int pos = -1;
		if (smtpHost != null && ((pos = smtpHost.indexOf(":")) > 0)) {
			this.smtpHost = smtpHost.substring(0, pos);
			try {
				smtpPort = Integer.parseInt(smtpHost.substring(pos + 1));
			} catch (NumberFormatException e) {
				// NOP
			}
		} else {
			this.smtpHost = smtpHost;
		}

		connParams = new MailConnectionParams();

		url = "";
		attachmentPath = "";
		actualName = "";
		email = "";
		profileName = "";

		this.requiresSmtpAuth = requiresSmtpAuth;
		this.smtpUser = smtpUser;
		this.smtpPassword = smtpPassword;

		enableTLSForSmtp = useTLSForSmtp;
		enableSSLForSmtp = useSSLForSmtp;
		init();
	}

	/**
	 * Constructs a mail object. It does not make any connections, just stores
	 * the parameters.
	 * 
	 * The user name and password must be part of the URL.
	 * 
	 * @param url
	 * @param attachmentPath
	 * @param actualName
	 * @param email
	 * @param profileName
	 */
	public JavaMailWrapper(String url, String smtpHost, String actualName, String email, String attachmentPath,
			String profileName, boolean requiresSmtpAuth) {
		connParams = new MailConnectionParams();

		this.url = url;
		this.attachmentPath = attachmentPath;
		this.smtpHost = smtpHost;
		this.actualName = actualName;
		this.email = email;
		this.profileName = profileName;
		this.requiresSmtpAuth = requiresSmtpAuth;

		init();
	}

	/**
	 * This constructor is used to carry out all the operations.
	 */
	public JavaMailWrapper(String protocol, String host, String user, String password, String smtpHost,
			String actualName, String email, String attachmentPath, String profileName, boolean requiresSmtpAuth) {
		connParams = new MailConnectionParams();
		connParams.setAuthRequiredForOutgoing(requiresSmtpAuth);
		connParams.setEmail(email);
		connParams.setFullName(actualName);
		connParams.setIncomingHost(TGlob.extractBefore(':', host));

		if (protocol != null && (protocol.equalsIgnoreCase(PROT_IMAP_SECURE) || protocol.equalsIgnoreCase("pop3s"))) {
			connParams.setIncomingSecurity(2);
		} else {
			connParams.setIncomingSecurity(1);
		}

		int incomingPort = TGlob.strToInt(TGlob.extractAfter(':', host), 0);
		if (incomingPort == 0) {
			// it wasn't specified. Assume some well known ports
			if (protocol.equalsIgnoreCase(PROT_IMAP))
				incomingPort = 143;
			if (protocol.equalsIgnoreCase(PROT_IMAP_SECURE))
				incomingPort = 993;
			if (protocol.equalsIgnoreCase("pop3"))
				incomingPort = 110;
			if (protocol.equalsIgnoreCase("pop3s"))
				incomingPort = 995;
		}

		connParams.setIncomingPort(incomingPort);
		connParams
				.setIncomingProtocol(protocol.equalsIgnoreCase(PROT_IMAP) || protocol.equalsIgnoreCase(PROT_IMAP_SECURE)
						? 'I' : 'P');
		connParams.setIncomingPwd(password);
		connParams.setIncomingUser(user);
		connParams.setOutgoingHost(TGlob.extractBefore(':', smtpHost));
		connParams.setOutgoingPort(TGlob.strToInt(TGlob.extractAfter(':', smtpHost), 25));
		if (requiresSmtpAuth) {
			connParams.setOutgoingPwd(password);
			connParams.setOutgoingUser(user);
		}

		try {
			password = URLEncoder.encode(password, "UTF-8");
			user = URLEncoder.encode(user, "UTF-8");
		} catch (UnsupportedEncodingException e) {
		}

		if (protocol.equals("pop3s") || protocol.equals(PROT_IMAP_SECURE)) {
			enableSSLForPopImap = true;
		}

		// determine the default port
		if (protocol.toLowerCase().startsWith("pop3")) {
			imapPop3Port = enableSSLForPopImap ? 995 : 110;
		} else {
			imapPop3Port = enableSSLForPopImap ? 993 : 143;
		}

		// default port gets updated only if one was specified.
		// the port must be stripped off the host
		int portPos = host.indexOf(':');
		if (portPos > 0) {
			try {
				imapPop3Port = Integer.parseInt(host.substring(portPos + 1));
			} catch (NumberFormatException nfe) {
				LoggingFW.log(40000, this,
						"Unable to parse port number for " + protocol + ". Will assume default.");
			}
			host = host.substring(0, portPos);
		}

		this.url = protocol + "://" + user + ":" + password + "@" + host;
		this.attachmentPath = attachmentPath;
		this.smtpHost = smtpHost;
		this.smtpUser = user;
		this.smtpPassword = password;
		this.actualName = actualName;
		this.requiresSmtpAuth = requiresSmtpAuth;
		this.email = email;
		this.profileName = profileName;

		init();
	}

	public void appendToFolder(Message[] theMessage, String folderName) {
		try {
			Folder aFolder = store.getFolder(folderName);
			if (aFolder != null && aFolder.exists()) {
				aFolder.appendMessages(theMessage);
			}
		} catch (MessagingException e) {
			LoggingFW.log(40000, this,
					"Unable to copy messages to " + folderName + ". Error: " + getDeeperMessagesException(e));
		}
	}

	public MimeMessage attachFiles(File originalEmail, List<File> filesToAttach)
			throws MessagingException, IOException {
		FileInputStream inStream = new FileInputStream(originalEmail);
		MimeMessage answer = attachFiles(inStream, filesToAttach);
		inStream.close();
		return answer;
	}

	/**
	 * Attaches a list of files to the email read from the given InputStream.
	 * @param inStream An InputStream object
	 * @param filesToAttach List of File objects, which need to be attach
	 * @return The final message in MimeMessage object
	 * @throws MessagingException
	 * @throws IOException 
	 */
	public MimeMessage attachFiles(InputStream inStream, List<File> filesToAttach)
			throws MessagingException, IOException {
		// check if each file to be attached exists
		for (File oneFile : filesToAttach) {
			if (!oneFile.exists()) {
				LoggingFW.log(30000, this,
						"Wanted to attach " + oneFile + " but it does not exist.");
			}
		}

		MimeMessage mimeMsg = createMimeMessageFromStream(inStream);
		MimeMessage finalMessage = new MimeMessage(Session.getInstance(new Properties()));
		
		String originalContentType = mimeMsg.getContentType();
		
		MimeTypeMap mapper = new MimeTypeMap();
		
		Object originalObj = mimeMsg.getContent();
		if (originalObj instanceof MimeMultipart && originalContentType.toLowerCase().indexOf("multipart/mixed") >= 0) {
			// already multipart/mixed: add the files to it directly
			MimeMultipart topMostPart = (MimeMultipart) originalObj;
			for (File fileToAttach : filesToAttach) {
				String mimeType = mapper.getContentTypeFor(fileToAttach.getName());

				MimeBodyPart attachmentPart = new MimeBodyPart();
				attachmentPart.attachFile(fileToAttach);
				attachmentPart.setHeader("Content-Type", mimeType + "; name=" + fileToAttach.getName());

				topMostPart.addBodyPart(attachmentPart);
			}
			
			mimeMsg.saveChanges();
			return mimeMsg;
		}

		// wrap the original content in a new multipart
		MimeBodyPart bodyPart = new MimeBodyPart();
		bodyPart.setContent(originalObj, mimeMsg.getContentType());

		Multipart mp = new MimeMultipart();
		mp.addBodyPart(bodyPart);
	
		// Add additional files
		for (File fileToAttach : filesToAttach) {
			String mimeType = mapper.getContentTypeFor(fileToAttach.getName());

			MimeBodyPart attachmentPart = new MimeBodyPart();
			attachmentPart.attachFile(fileToAttach);
			attachmentPart.setHeader("Content-Type", mimeType + "; name=" + fileToAttach.getName());

			mp.addBodyPart(attachmentPart);
		}

		// Copy the original headers
		Enumeration<String> headerLines = mimeMsg.getAllHeaderLines();
		while (headerLines.hasMoreElements()) {
			String oneLine = headerLines.nextElement();
			finalMessage.addHeaderLine(oneLine);
		}

		// set the multipart as the content
		finalMessage.setContent(mp);
		finalMessage.saveChanges();
		return finalMessage;
	}
	
	/**
	 * Attaches the resources to the message. Inline resources are added as a
	 * related part, the others as mixed.
	 * @param msg          The mime message
	 * @param originalBody The original content of the email.
	 * @param attachedResources The list of resources, which need to be attached to the message. Inline
	 *                     resources appear as InlineAttachmentData objects.
	 * @throws MessagingException
	 */
	public int attachFiles(MimeMessage msg, String originalBody, List<?> attachedResources, boolean isHtml, boolean isRelated) throws MessagingException {
		if (attachedResources == null || msg == null || attachedResources.size() == 0) {
			return 0;
		}

		// separate inline and mixed
		List<Object> attachedResourcesMixed = new ArrayList<Object>();
		List<Object> attachedResourcesRelated = new ArrayList<Object>();
		int attType = 0;
		for (int i=0; i<attachedResources.size(); i++) {
			if (attachedResources.get(i) instanceof InlineAttachmentData) {
				attType |= 1;
				attachedResourcesRelated.add( attachedResources.get(i));
			} else {
				attType |= 2;
				attachedResourcesMixed.add(attachedResources.get(i));
			}
		}

		if (attType == 3) { // inline and attached both 
			attachFilesNow(msg, originalBody, attachedResourcesRelated, isHtml, true);
			attachFilesNow(msg, originalBody, attachedResourcesMixed, isHtml, false);
			return attachedResources.size();
		} else if (attType == 1) {
			attachFilesNow(msg, originalBody, attachedResourcesRelated, isHtml, true);
			return attachedResources.size();
		} else {
			attachFilesNow(msg, originalBody, attachedResourcesMixed, isHtml, false);
			return attachedResources.size();
		}	
	}
	
	public int attachFiles(MimeMessage msg, String originalBody, List<Object> files) throws MessagingException {
		return attachFiles(msg, originalBody, files, false, false);
	}
	
	/**
	 * Wraps the existing content of the message in a new multipart and adds
	 * the given resources to it.
	 * @param msg
	 * @param originalBody Used as the body text; if null, the existing text content is used
	 * @param attachedResources
	 * @param isHtml
	 * @param isRelated Use "related" as the multipart subtype
	 * @throws MessagingException
	 */
	private void attachFilesNow(MimeMessage msg, String originalBody, List<?> attachedResources, boolean isHtml, boolean isRelated) throws MessagingException {				
		MimeMultipart mp = new MimeMultipart();
		
		Object existingContents;
		try {
			existingContents = msg.getContent();
			if (existingContents != null) {
				if (existingContents instanceof String) {
					if (originalBody == null) {
						originalBody = (String) existingContents;
						isHtml = msg.getContentType() != null && msg.getContentType().toLowerCase().contains("html");
					}
					MimeBodyPart bodyPart = new MimeBodyPart();
					if (isHtml) {
						bodyPart.setText(originalBody,"UTF-8", "html");
					} else {
						bodyPart.setText(originalBody,"UTF-8");
					}
					if (isRelated) mp.setSubType("related");
					mp.addBodyPart(bodyPart);
					msg.setContent(mp);
				} else if (existingContents instanceof MimeMultipart) {
					MimeMultipart existingPart = (MimeMultipart)existingContents;
					MimeBodyPart theNewPart = new MimeBodyPart();
					theNewPart.setContent(existingPart);
					mp.addBodyPart(theNewPart);
					msg.setContent(mp);
				}
			} else {
				LoggingFW.log(20000, this, "Existing content is null");
			}
		} catch (IOException e) {
			LoggingFW.log(40000, this, "Inside JavaMailWrapper.attachFiles. " + e.getMessage());
		}
		
		for (int i = 0; i < attachedResources.size(); i++) {
			File attachedFile = null;
			if (attachedResources.get(i) instanceof InlineAttachmentData) {
				InlineAttachmentData iad = (InlineAttachmentData) attachedResources.get(i);
				MimeBodyPart attachmentPart = new MimeBodyPart();
				
				ByteArrayDataSource fds = new ByteArrayDataSource(iad.getData(), iad.getMimeType());
				attachmentPart.setDataHandler(new DataHandler(fds));
				attachmentPart.setFileName(iad.getName());
				attachmentPart.setContentID(iad.getContentId());
				attachmentPart.setDisposition("inline");
				
				mp.addBodyPart(attachmentPart);
			} else {
				if (attachedResources.get(i) instanceof File) {
					attachedFile = (File) attachedResources.get(i);
				} else if (attachedResources.get(i) instanceof String) {
					attachedFile = new File(attachedResources.get(i).toString());
				}
	
				if (attachedFile != null && attachedFile.exists()) {
					MimeBodyPart attachmentPart = new MimeBodyPart();
					FileDataSource fds = new FileDataSource(attachedFile);
					attachmentPart.setDataHandler(new DataHandler(fds));
					attachmentPart.setFileName(fds.getName());
					
					mp.addBodyPart(attachmentPart);
				}
			}
		}
	}

	public byte[] attachFilesToBytes(byte[] original, List<?> files) {
		try {

			List<File> filesToDelete = new ArrayList<File>();
			List<File> finalAttachements = new ArrayList<File>();
			File tempFolder = TempFileManager.getInstance().createTempFolderWithRandomName();
			for (int i = 0; i < files.size(); i++) {
				Object aFile = files.get(i);
				if (aFile instanceof AttachedImageHolder) {
					AttachedImageHolder aih = (AttachedImageHolder) aFile;

					// Save the file to the temp folder and add it to the list
					File aTempFile = new File(tempFolder, aih.getFileName());
					TGlob.saveBytesToFile(aTempFile, aih.getImageData());
					filesToDelete.add(aTempFile);
					finalAttachements.add(aTempFile);
				} else if (aFile instanceof File) {
					finalAttachements.add((File) aFile);
				}
			}

			ByteArrayInputStream is = new ByteArrayInputStream(original);
			MimeMessage msg = attachFiles(is, finalAttachements);
			byte[] answer = getRawEmailBytes(msg);

			// delete all files created in the temp folder
			DirectoryIO.delete(tempFolder);

			if (answer == null) {
				LoggingFW.log(30000, this, "Unable to add attachments of a file");
				return original;
			} else {
				return answer;
			}
		} catch (MessagingException e) {
			LoggingFW.log(40000, this,
					"Unable to add attachments to existing email due to a MessagingException. Error: " + e.getMessage());
		} catch (IOException e) {
			LoggingFW.log(40000, this,
					"Unable to add attachments to existing email due to a IOException. Error: " + e.getMessage());
		}

		return original;
	}

	public int checkCapabilities(String smtpServer, int port) {
		int result = CAPA_NO_CONNECTION;
		SMTPClient theClient = new SMTPClient();

		try {
			theClient.connect(smtpServer, port);
			if (!SMTPReply.isPositiveCompletion(theClient.getReplyCode())) {
				theClient.disconnect();
			}

			// try to execute EHLO command
			if (!theClient.eLogin()) {
				// try again with HELO command
				if (!theClient.login()) {
					theClient.disconnect();
				} else {
					result |= CAPA_CONNECTED;
				}
			} else {
				result = theClient.getCapabilities();
			}
			theClient.disconnect();
		}
		catch (Throwable e) {
			return result;
		}
		return result;
	}

	/**
	 * Closes an open session. Expunge will be set to true.
	 */
	public void close() {
		try {
			if (selectedFolder != null && store.isConnected()) {
				selectedFolder.close(true);
			}
		} catch (MessagingException me) {
			LoggingFW.log(30000, this, me.getMessage());
		} catch (Exception e) {
			LoggingFW.log(30000, this,
					"Error occurred while closing JavaMailWrapper session. " + e.getMessage(), e);
		}

		if (null != store) {
			try {
				store.close();
			} catch (MessagingException me) {
				LoggingFW.log(30000, this, me.getMessage());
			} catch (Exception e) {
				LoggingFW.log(30000, this,
						"Error occurred while closing JavaMailWrapper session. " + e.getMessage(), e);
			}
		}

	}

	/**
	 * Opens the default folder, read-write.
	 * 
	 * @throws VelroniaException
	 * 
	 */
	public boolean connect() throws VelroniaException {
		return connect("INBOX");
	}

	/**
	 * Opens the folder, read-write
	 * 
	 * @throws VelroniaException
	 * 
	 */
	public boolean connect(String folderName) throws VelroniaException {
		return connect(folderName, true);
	}

	/**
	 * Connects to the store and fetches the folder list. The folder is opened
	 * only if 'openFolder' is true.
	 */
	public boolean connect(String folderName, boolean openFolder) throws VelroniaException {
		try {
			messageHolders = null;
			if (cachedMessages != null) {
				cachedMessages.clear();
			}

			store.connect();
			fetchFolders();

			if (openFolder) {
				openFolder(folderName);
			}

			return true;
		} catch (AuthenticationFailedException afe) {
			String msg = "Authentication failed. " + afe.getMessage();
			throw new VelroniaException(msg, afe);
		} catch (MessagingException me) {
			throw new VelroniaException(me.getMessage(), me);
		} catch (Exception e) {
			throw new VelroniaException(e.getMessage(), e);
		}
	}

	/**
	 * Copy the message corresponding to msgNum in this Folder to the specified
	 * destination Folder.
	 * 
	 * @param msgNum
	 *            The zero based index to the messages
	 * @param folderName
	 *            The folder specified by its full name
	 * @param createIfNecessary
	 *            Create the folder if necessary
	 * @return Returns true if the message was able to be copied over to the
	 *         specified folder
	 * @throws VelroniaException
	 */
	public boolean copyToFolder(int msgNum, String folderName, boolean createIfNecessary) throws VelroniaException {
		return copyToFolder(new Message[] { getMessage(msgNum, false) }, folderName, createIfNecessary);
	}

	/**
	 * Copy the messages whose indices are specified in the List.
	 * 
	 * @param idNumbers
	 *            A list of zero based index to the messages
	 * @param folderName
	 *            The folder specified by its full name
	 * @param createIfNecessary
	 *            Create the folder if necessary
	 * @return Returns true if the messages were able to be copied over to the
	 *         specified folder
	 * @throws VelroniaException
	 */
	public boolean copyToFolder(List<Integer> idNumbers, String folderName, boolean createIfNecessary) throws VelroniaException {
		Message[] candidates = new Message[idNumbers.size()];
		for (int i = 0; i < idNumbers.size(); i++) {
			candidates[i] = getMessage(idNumbers.get(i), false);
		}
		return copyToFolder(candidates, folderName, createIfNecessary);
	}

	/**
	 * Copy the messages specified in the parameter candidates. Only works
	 * with IMAP.
	 * 
	 * @param candidates
	 *            The messages to copy to another folder
	 * @param folderName
	 *            The folder specified by its full name
	 * @param createIfNecessary
	 *            Create the folder if necessary
	 * @return Returns true if the messages were able to be copied over to the
	 *         specified folder
	 * @throws VelroniaException
	 */
	public boolean copyToFolder(Message[] candidates, String folderName, boolean createIfNecessary)
			throws VelroniaException {
		if (url != null && url.toLowerCase().startsWith(PROT_IMAP)) {
			try {
				Folder targetFolder = store.getFolder(folderName);
				if (!targetFolder.exists()) {
					if (!createIfNecessary) {
						LoggingFW.log(30000, this, "Wanted to copy a message to " + folderName
								+ ", but that folder does not exist.");
						return false;
					} else {
						targetFolder.create(Folder.HOLDS_MESSAGES);
					}
				}

				selectedFolder.copyMessages(candidates, targetFolder);
				return true;
			} catch (MessagingException e) {
				throw new VelroniaException(e.getMessage(), e);
			}
		}

		errMsg = "Cannot copy messages unless the protocol used is IMAP.";
		return false;
	}

	/**
	 * Creates the mail session and, if a URL is set, the store.
	 * 
	 * @param props
	 */
	private void createMailSession(Properties props) {
		try {

			if (requiresSmtpAuth) {
				session = Session.getInstance(props, new MyPasswordAuthenticator(smtpUser, smtpPassword));
			} else {
				session = Session.getInstance(props, null);
			}

			if (url.length() > 0) {
				URLName urln = new URLName(url);
				// the password is left out of the log
				LoggingFW.log(10000, this, "Connecting using URL: " + urln.getProtocol() + "://"
						+ urln.getUsername() + "@" + urln.getHost());
				store = session.getStore(urln);
			}

		} catch (NoSuchProviderException nspe) {
			LoggingFW.log(40000, this, nspe.getMessage(), nspe);
		}

		if (LoggingFW.isDebugEnabled(LOG_STR)) {
			if (session != null) {
				session.setDebug(true);
			}
		}
	}

	/**
	 * Generates message holders for the given messages. For POP3, the UID of
	 * each message is stored as well.
	 * 
	 * @param messages
	 */
	protected void createMessageHolders(Message[] messages) {
		messageHolders = new Vector<MimeMessageHolder>();
		boolean isPop3 = isPop3();
		for (Message oneMessage : messages) {
			MimeMessageHolder oneHolder = new MimeMessageHolder();
			oneHolder.setTheMessage(oneMessage);
			if (isPop3) {
				POP3Folder popFolder = (POP3Folder) selectedFolder;
				try {
					String aUid = popFolder.getUID(oneMessage);
					oneHolder.setUid(aUid);
				} catch (MessagingException e) {
					LoggingFW.log(30000, this,
							"Unable to get UID for a POP3 message. " + e.getMessage());
				}
			}

			messageHolders.add(oneHolder);
		}
	}

	public MimeMessage createMimeMessage(byte[] rawByte) {
		ByteArrayInputStream input = new ByteArrayInputStream(rawByte);
		MimeMessage result = null;
		try {
			result = new MimeMessage(session, input);
		} catch (MessagingException ex) {
			LoggingFW.log(40000, this, ex.getMessage(), ex);
		}
		return result;
	}

	/**
	 * Creates a MimeMessage from a raw email.
	 * @param rawEmail The raw email in RFC 822 format
	 * @return The created mime message, or null on error
	 */
	public MimeMessage createMimeMessage(String rawEmail) {
		ByteArrayInputStream input = new ByteArrayInputStream(rawEmail.getBytes());
		MimeMessage result = null;
		try {
			result = new MimeMessage(session, input);
		} catch (MessagingException ex) {
			LoggingFW.log(40000, this, ex.getMessage(), ex);
		}
		return result;
	}

	/**
	 * Creates a message ready to be sent.
	 * 
	 * @param files List of String, File or InlineAttachmentData objects to attach
	 */
	public MimeMessage createMimeMessage(String to, String cc, String bcc, String subject, String body, boolean html,
			List<?> files) throws VelroniaException {
		MimeMessage msg = prepareSendMsg(to, cc, bcc, subject, body);
		if (msg == null) {
			return null;
		}

		if (html) {
			try {
				if (outboundMessageCharset != null) {
					msg.setContent(body, "text/html; charset=" + outboundMessageCharset);
				} else {
					msg.setText(body, "UTF-8", "html");
				}
			} catch (MessagingException ex) {
				LoggingFW.log(40000, this, ex.getMessage(), ex);
			}
		}

		// attach some files, if there are any
		if (files != null) {
			try {
				attachFiles(msg, body, files, html, false);
			} catch (MessagingException attachException) {
				throw new VelroniaException(attachException.getMessage(), attachException);
			}
		}

		return msg;
	}

	/**
	 * Same as the seven argument version, except that inline base64 images
	 * (src="data:image/...") in the body are replaced by "cid:" references
	 * and added to 'files' as InlineAttachmentData objects.
	 * 
	 * @param to
	 * @param cc
	 * @param bcc
	 * @param subject
	 * @param body
	 * @param html
	 * @param files List of attachments; created if null and inline images are found.
	 * @param replaceInlineImagesWithRelatedMimepart
	 * @return
	 */
	public MimeMessage createMimeMessage(String to, String cc, String bcc, String subject, String body, boolean html,
			List<Object> files, boolean replaceInlineImagesWithRelatedMimepart) throws VelroniaException {

		List<RegexSearchResult> results = new ArrayList<RegexSearchResult>();
		int numMatches = MatchingEngine.search(body, "src=[\"']data:image/[^\"']*['\"]", results);
		if (numMatches > 0) {
			StringBuffer modifiedBody = new StringBuffer();
			int lastCopiedPosition = 0;
			boolean foundErrors = false;
			for (int i = 0; i < results.size(); i++) {
				String imageData = results.get(i).getResultString();

				int firstSemicolon = imageData.indexOf(';');
				int firstcolon = imageData.indexOf(':');
				int firstComma = imageData.indexOf(',');

				if (firstcolon <= 7 || firstSemicolon <= firstcolon || firstComma <= firstSemicolon) {
					continue;
				}

				String contentType = imageData.substring(firstcolon + 1, firstSemicolon);
				String encoding = imageData.substring(firstSemicolon + 1, firstComma);

				if (!encoding.equalsIgnoreCase("base64")) {
					foundErrors = true;
					break;
				}

				String actualImage = imageData.substring(firstComma + 1, imageData.length() - 1);
				byte[] imgBytes = Base64.decode(actualImage.toCharArray());

				// Add to the list of attached objects
				InlineAttachmentData oneAttachedImage = new InlineAttachmentData();

				String contentId = TGlob.getARandomString(15);
				oneAttachedImage.setContentId(contentId);
				oneAttachedImage.setData(imgBytes);
				oneAttachedImage.setMimeType(contentType);
				oneAttachedImage.setName(contentId);
				if (files == null) {
					files = new ArrayList<Object>();
				}
				files.add(oneAttachedImage);

				// copy the body up to the match and reference the image by cid
				modifiedBody.append(body.substring(lastCopiedPosition, results.get(i).getStart()));
				modifiedBody.append("src=\"cid:").append(contentId).append("\"");
				lastCopiedPosition = results.get(i).getEnd();
			}

			if (!foundErrors) {
				modifiedBody.append(body.substring(lastCopiedPosition));
				return createMimeMessage(to, cc, bcc, subject, modifiedBody.toString(), html, files);
			}
		}

		return createMimeMessage(to, cc, bcc, subject, body, html, files);
	}

	/**
	 * Marks the given message as deleted.
	 * 
	 * @param msgNum
	 *            Message number
	 * @param expunge
	 *            If true, messages marked as deleted are removed permanently
	 * @throws VelroniaException
	 */
	public void deleteMsg(int msgNum, boolean expunge) throws VelroniaException {
		Message msg = getMessage(msgNum, false);

		try {
			msg.setFlag(Flags.Flag.DELETED, true);
			if (expunge) {
				selectedFolder.expunge();
			}
		} catch (MethodNotSupportedException mnse) {
			LoggingFW.log(40000, this, mnse.getMessage());
		} catch (MessagingException me) {
			LoggingFW.log(40000, this, me.getMessage());
			throw new VelroniaException(me.getMessage());
		} catch (Exception e) {
			LoggingFW.log(40000, this, e.getMessage());
		}
	}

	/**
	 * Marks the given messages as deleted. If 'expunge' is true, the folder is
	 * expunged after the last message.
	 * 
	 * @param idNumbers
	 * @param expunge
	 */
	public void deleteMsg(List<Integer> idNumbers, boolean expunge) {
		for (int i = 0; i < idNumbers.size(); i++) {
			try {
				Message msg = getMessage(idNumbers.get(i), false);
				msg.setFlag(Flags.Flag.DELETED, true);

				if (i == idNumbers.size() - 1) {
					if (expunge) {
						selectedFolder.expunge();
					}
				}
			} catch (Exception e) {
				LoggingFW.log(40000, this, e.getMessage());
			}
		}
	}

	/**
	 * Permanently removes the messages marked as deleted in the selected
	 * folder.
	 * 
	 * @return Returns the number of messages which were actually deleted
	 */
	public int expunge() {
		try {
			Message[] expungedMessages = selectedFolder.expunge();
			return expungedMessages.length;
		} catch (MessagingException e) {
			LoggingFW.log(40000, this,
					"Unable to uxpunge deleted messages. " + getDeeperMessagesException(e));
			return 0;
		}
	}

	/**
	 * Fetches all the messages of the selected folder. If the messages have
	 * already been fetched, they are not fetched again.
	 */
	public int fetchAll() {
		try {
			if (selectedFolder == null) {
				LoggingFW.log(10000, this, "folder is null");
				return 0;
			} else {
				if (messageHolders == null) {
					createMessageHolders(selectedFolder.getMessages());
					if (cachedMessages != null) {
						cachedMessages.clear();
					}
				}
			}
		} catch (MessagingException me) {
			LoggingFW.log(40000, this, me.getMessage());
			errMsg = me.getMessage();
			return -1;
		}

		return messageHolders.size();
	}

	/**
	 * Fetch the flags of the messages
	 */
	public void fetchFlags() {
		FetchProfile fp = new FetchProfile();
		if (connParams != null && connParams.getIncomingProtocol() == 'P') {
			fp.add(UIDFolder.FetchProfileItem.UID);
		} else {
			fp.add(FetchProfile.Item.ENVELOPE);
			fp.add(FetchProfile.Item.FLAGS);
		}

		try {
			selectedFolder.fetch(getMessages(), fp);
		} catch (MessagingException e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
		}
	}

	/**
	 * Fetch the envelope and flags of the messages from startingIndex
	 * (inclusive) to endingIndex (exclusive).
	 * 
	 * @param startingIndex
	 * @param endingIndex
	 */
	public void fetchFlags(int startingIndex, int endingIndex) {
		int total = endingIndex - startingIndex;
		Message[] tempArray = new Message[total];

		Message[] messages = getMessages();
		for (int i = 0; i < total; i++) {
			tempArray[i] = messages[startingIndex + i];
		}

		FetchProfile fp = new FetchProfile();
		fp.add(FetchProfile.Item.ENVELOPE);
		fp.add(FetchProfile.Item.FLAGS);

		try {
			selectedFolder.fetch(tempArray, fp);
		} catch (MessagingException e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
		}

		for (int i = 0; i < total; i++) {
			tempArray[i] = null;
		}
	}

	/**
	 * Caches all the folders of the store into the hash table.
	 * 
	 * @throws MessagingException
	 */
	private void fetchFolders() throws MessagingException {
		Folder parentFolder = store.getDefaultFolder();
		fetchFolders(parentFolder);
	}

	/**
	 * Fetches the folder tree recursively.
	 * 
	 * @param parentFolder
	 * @throws MessagingException
	 */
	private void fetchFolders(Folder parentFolder) throws MessagingException {

		if (parentFolder == null) {
			errMsg = "No default folder";
			return;
		}

		Folder[] childrenFolders;
		try {
			childrenFolders = parentFolder.list();
		} catch (MessagingException me) {
			return;
		}

		for (int i = 0; i < childrenFolders.length; i++) {
			String fullName = childrenFolders[i].getFullName();
			if (replaceFolderSeparatorWithSlash && childrenFolders[i].getSeparator() != '/') {
				fullName = TGlob.replaceStr(fullName, childrenFolders[i].getSeparator() + "", "/");
			}

			userFolders.put(fullName, childrenFolders[i]);
			fetchFolders(childrenFolders[i]);
		}
	}

	/**
	 * Creates holders for the messages numbered 'start' to 'end' of the
	 * selected folder.
	 * 
	 * @param start
	 * @param end
	 */
	public int fetchMessages(int start, int end) throws MessagingException {
		createMessageHolders(selectedFolder.getMessages(start, end));
		if (cachedMessages != null) {
			cachedMessages.clear();
		}
		return messageHolders.size();
	}

	/**
	 * Forwards the message to the destination. The forwarded text (if any) is
	 * the first part, and the original message is attached as a
	 * message/rfc822 part.
	 * 
	 * @throws VelroniaException
	 */
	public MimeMessage forwardMessage(MimeMessage orgMessage, String sendTo, String forwardedText)
			throws VelroniaException {
		try {
			MimeMessage newMessage = prepareForward(orgMessage, sendTo, forwardedText);

			sendMessage(newMessage);
			return newMessage;
		} catch (MessagingException me) {
			throw new VelroniaException("Could not send email. " + me.getMessage(), me);
		} catch (Exception me) {
			throw new VelroniaException("Could not send email. " + me.getMessage(), me);
		}
	}

	/**
	 * Forwards the message given in RFC-822 format to the destination.
	 * 
	 * @param rawEmail
	 *            Original email in RFC-822 format
	 * @throws VelroniaException
	 */
	public MimeMessage forwardMessage(String rawEmail, String sendTo, String forwardedText)
			throws VelroniaException {
		return forwardMessage(createMimeMessage(rawEmail), sendTo, forwardedText);
	}

	/**
	 * Generate the reply to an existing message. In HTML, the original body
	 * is quoted in a blockquote. In text, the lines are wrapped at 100
	 * characters and prefixed with "> ".
	 * 
	 * @param msgNum
	 * @param inHtml
	 * @return
	 */
	public String generateReplyMessage(int msgNum, boolean inHtml) {
		MimeMessage aMimeMessage = (MimeMessage) getMessage(msgNum, true);
		StringBuffer replyBody = new StringBuffer(4096);

		if (inHtml) {
			getBodyAsHtml(aMimeMessage, replyBody);
			String replyBodyStr = removeHarmfullTags(replyBody, true);

			return "<br><br><br><blockquote class=\" cite\" "
					+ "id=\"mid_org_messagecom\" cite=\"mid:mid_org_messagecom\" type=\"cite\">" + replyBodyStr
					+ "</blockquote>";
		}

		String body;
		if (getBodyAsTextOnlyIfPossible(aMimeMessage, replyBody)) {
			body = TGlob.wrapLongLines(replyBody.toString(), 100, "\r\n");
		} else {
			try {
				body = TGlob.htmlToText(replyBody.toString());
			} catch (Exception ex) {
				LoggingFW.log(40000, this,
						"Unable to convert HTML to text. Message " + ex.getMessage(), ex);
				body = " ";
			}
		}

		// add "> " at the beginning of each line and precede the body with
		// empty lines
		if (body != null && body.length() > 0) {
			LineNumberReader reader = new LineNumberReader(new StringReader(body));
			replyBody.setLength(0);
			while (true) {
				try {
					String oneLine = reader.readLine();
					if (oneLine == null) {
						break;
					}
					replyBody.append("> ").append(oneLine).append("\r\n");
				} catch (IOException e) {
					break;
				}
			}
			body = "\r\n" + "\r\n" + replyBody.toString();
		}

		return body;
	}

	public String getAllFrom(MimeMessage aMsg, String separator) {
		Address[] allRecipients = null;
		StringBuffer answer = new StringBuffer(512);

		try {
			allRecipients = aMsg.getFrom();
			for (int i = 0; i < allRecipients.length; i++) {
				if (i == 0) {
					answer.append(allRecipients[i].toString());
				} else {
					answer.append(separator).append(allRecipients[i].toString());
				}
			}
			return answer.toString();
		} catch (MessagingException ex) {
			return "";
		}
	}

	public String getAllRecipients(MimeMessage aMsg, String separator) {
		Address[] allRecipients = null;
		StringBuffer answer = new StringBuffer(512);

		try {
			allRecipients = aMsg.getAllRecipients();
			for (int i = 0; i < allRecipients.length; i++) {
				if (i == 0) {
					answer.append(allRecipients[i].toString());
				} else {
					answer.append(separator).append(allRecipients[i].toString());
				}
			}
			return answer.toString();
		} catch (MessagingException ex) {
			return "";
		}
	}

	/**
	 * @return Returns a List of folder names (String), inbox folders first.
	 *         The connection must have been made at this point.
	 */
	public List<String> getAvailableFolderNames() {
		List<String> otherBoxes = new ArrayList<String>(10);
		List<String> inboxes = new ArrayList<String>(10);
		Enumeration<String> folderNames = userFolders.keys();
		while (folderNames.hasMoreElements()) {
			String oneName = folderNames.nextElement();
			if (oneName.toLowerCase().startsWith("inbox")) {
				inboxes.add(oneName);
			} else {
				otherBoxes.add(oneName);
			}
		}

		Collections.sort(otherBoxes);
		Collections.sort(inboxes);

		inboxes.addAll(otherBoxes);
		return inboxes;
	}

	public String getBodyAsText(int msgNum) {
		StringBuffer result = new StringBuffer(1024);

		Vector<MailBodyPart> parts = new Vector<MailBodyPart>(20, 20);
		try {
			Message candidate = getMessage(msgNum, true);
			getContents(candidate, parts, false);
			for (int total = 0; total < parts.size(); total++) {
				MailBodyPart mbp = parts.elementAt(total);
				result.append(mbp.getBody());
			}
		} catch (VelroniaException ex) {
			LoggingFW.log(30000, this, ex.getMessage(), ex);
			return "Internal error occurred. " + ex.getMessage();
		}

		return result.toString();
	}

	public boolean getBodyAsText(int msgNum, StringBuffer result) {
		if (msgNum >= messageHolders.size()) {
			LoggingFW.log(30000, this, "msgNum in getMessageFrom is > than total messages");
			result.append("Unable to display message. Email message not found in repository.");
			return true;
		}

		Message aMessage = getMessage(msgNum, true);
		return getBodyAsTextCleaned(aMessage, result, "\r\n\r\n");
	}

	/**
	 * Returns the contents of the message (body, attachment). The elements of
	 * the vector will be of the type MailBodyPart.
	 * 
	 * @param msgNum
	 * @param parts
	 * @return
	 * @throws VelroniaException
	 */
	public int getContents(int msgNum, Vector<MailBodyPart> parts) throws VelroniaException {
		return getContents(getMessage(msgNum, true), parts);
	}

	public Folder getFolder(String folderName) {
		return userFolders.get(folderName);
	}

	/**
	 * Returns the separator character of the given folder, or '\0' if the
	 * folder is unknown or the separator cannot be fetched.
	 * 
	 * @return
	 */
	public char getFolderSeparatorChar(String folderName) {
		Folder folder = getFolder(folderName);
		if (folder == null) {
			return '\0';
		}
		try {
			return folder.getSeparator();
		} catch (MessagingException e) {
			LoggingFW.log(40000, this,
					"Unable to fetch folder separator for " + folderName);
			return '\0';
		}
	}

	public String getLastError() {
		return errMsg;
	}

	public MimeMessage getLastSentMimeMessage() {
		return lastSentMimeMessage;
	}

	/**
	 * Return the message given the index. If 'useCache' is true and caching is
	 * enabled, a cached copy of the message is returned.
	 * 
	 * @param msgNum
	 * @return
	 */
	public Message getMessage(int msgNum, boolean useCache) {
		if (!useCache || cachedMessages == null) {
			return messageHolders.get(msgNum).getTheMessage();
		} else {
			MimeMessage candidate = cachedMessages.get(msgNum);

			if (candidate != null) {
				return candidate;
			}

			try {
				candidate = new MimeMessage((MimeMessage) messageHolders.get(msgNum).getTheMessage());
				cachedMessages.put(msgNum, candidate);
				return candidate;
			} catch (MessagingException e) {
				LoggingFW.log(40000, this,
						"Unable to create cached message. " + getDeeperMessagesException(e));
			}
		}

		return messageHolders.get(msgNum).getTheMessage();
	}

	public String getMessageAllRecipients(int msgNum) throws VelroniaException {
		String retStr = "";

		if (msgNum >= messageHolders.size()) {
			LoggingFW.log(30000, this, "msgNum in getMessageAllRecipients is > than total messages");
			return "";
		}

		try {
			Address[] add = getMessage(msgNum, false).getAllRecipients();
			for (int i = 0; i < add.length; i++) {
				if (i > 0) {
					retStr += ", ";
				}
				retStr += add[i].toString();
			}
			return retStr;
		} catch (MessagingException me) {
			throw new VelroniaException(me.getMessage());
		}
	}

	/**
	 * Returns all recipients except the sender and this account's email.
	 * 
	 * @param msgNum
	 * @return
	 * @throws VelroniaException
	 */
	public String getMessageAllRecipientsButTheSender(int msgNum) throws VelroniaException {
		String retStr = "";

		if (msgNum >= messageHolders.size()) {
			LoggingFW.log(30000, this, "msgNum in getMessageAllRecipients is > than total messages");
			return "";
		}

		try {
			Address theSender = getMessageFromAsObject(msgNum);
			Address[] add = getMessage(msgNum, false).getAllRecipients();

			for (int i = 0; i < add.length; i++) {
				if (add[i].equals(theSender)) {
					continue;
				} else if (email != null && add[i].toString().indexOf(email) >= 0) {
					continue;
				}

				if (retStr.length() > 0) {
					retStr += ", ";
				}

				retStr += add[i].toString();
			}
			return retStr;
		} catch (MessagingException me) {
			throw new VelroniaException(me.getMessage());
		}
	}

	public int getMessageCount(String folderName) throws MessagingException {
		return getMessageCount(folderName, false);
	}

	/**
	 * Opens the named folder and returns its message count.
	 * 
	 * @return
	 */
	public int getMessageCount(String folderName, boolean readonly) throws MessagingException {

		// POP3 folders are always opened read-write
		if (this.connParams != null && this.connParams.getIncomingProtocol() == 'P') {
			if (selectedFolder != null && selectedFolder.isOpen()) {
				return selectedFolder.getMessageCount();
			}

			selectedFolder = store.getFolder(folderName);
			selectedFolder.open(Folder.READ_WRITE);
			return selectedFolder.getMessageCount();
		}

		if (selectedFolder != null && selectedFolder.isOpen()) {
			try {
				selectedFolder.close(false);
			} catch (Throwable t) {
				LoggingFW.log(10000, this, "Using older mail.jar");
			}
		}

		selectedFolder = store.getDefaultFolder();
		if (selectedFolder == null) {
			errMsg = "No default folder";
			return -1;
		}

		selectedFolder = selectedFolder.getFolder(folderName);
		if (selectedFolder == null) {
			errMsg = folderName + " folder not available";
			return -1;
		}

		try {
			if (cachedMessages != null) {
				cachedMessages.clear();
			}

			selectedFolder.open(readonly ? Folder.READ_ONLY : Folder.READ_WRITE);
		} catch (MessagingException ex) {
			// fall back to read-only
			LoggingFW.log(20000, this,
					"Unable to open folder in READ_WRITE. " + ex.getMessage());
			selectedFolder.open(Folder.READ_ONLY);
		}

		return selectedFolder.getMessageCount();
	}

	public Date getMessageDate(int msgNum) throws VelroniaException {
		if (msgNum >= messageHolders.size()) {
			LoggingFW.log(30000, this, "msgNum in getMessageDate is > than total messages");
			return null;
		}

		try {
			if (getMessage(msgNum, false).getSentDate() == null) {
				return new GregorianCalendar(1970, 1, 1).getTime();
			}
			return getMessage(msgNum, false).getSentDate();
		} catch (MessagingException me) {
			return new GregorianCalendar(1970, 1, 1).getTime();
		} catch (Exception e) {
			throw new VelroniaException(e.getMessage());
		}
	}

	/**
	 * Return flags for the given msgnum index.
	 * 
	 * @param msgNum
	 * @return
	 * @throws VelroniaException
	 */
	public Flags getMessageFlags(int msgNum) throws VelroniaException {
		if (msgNum >= messageHolders.size()) {
			LoggingFW.log(30000, this, "msgNum in getMessageFrom is > than total messages");
			return null;
		}

		try {
			return getMessage(msgNum, false).getFlags();
		} catch (MessagingException me) {
			throw new VelroniaException(me.getMessage());
		}
	}

	public String getMessageFrom(int msgNum) throws VelroniaException {
		String retStr;
		if (msgNum >= messageHolders.size()) {
			LoggingFW.log(30000, this, "msgNum in getMessageFrom is > than total messages");
			return "";
		}

		try {
			Message aMessage = getMessage(msgNum, false);
			Address[] add = aMessage.getFrom();
			if (add == null) {
				return "";
			}

			if (add.length > 0) {
				retStr = add[0].toString();
			} else {
				retStr = "";
			}
		} catch (MessagingException me) {
			return "";
		}

		if (retStr == null) {
			retStr = "";
		}
		return retStr;
	}

	public InternetAddress getMessageFromAsObject(int msgNum) throws VelroniaException {
		if (msgNum >= messageHolders.size()) {
			LoggingFW.log(30000, this, "msgNum in getMessageFrom is > than total messages");
			return null;
		}

		try {
			Message aMessage = getMessage(msgNum, false);
			Address[] add = aMessage.getFrom();
			if (add == null || add.length <= 0 || !(add[0] instanceof InternetAddress)) {
				return null;
			} else {
				return (InternetAddress) add[0];
			}
		} catch (MessagingException e) {
			return null;
		}
	}

	/**
	 * Returns the first value of the given header, or an empty string.
	 * 
	 * @param msgNum
	 * @return
	 */
	public String getMessageHeader(int msgNum, String headerName) {
		if (msgNum >= messageHolders.size()) {
			LoggingFW.log(30000, this, "msgNum in getMessageFrom is > than total messages");
			return "";
		}

		try {
			Message aMessage = getMessage(msgNum, false);
			String[] availableHeaders = aMessage.getHeader(headerName);
			if (availableHeaders == null || availableHeaders.length == 0) {
				return "";
			}

			return availableHeaders[0];
		} catch (MessagingException me) {
			return "";
		}
	}

	public Date getMessageReceivedDate(int msgNum) throws VelroniaException {
		if (msgNum >= messageHolders.size()) {
			LoggingFW.log(30000, this, "msgNum in getMessageDate is > than total messages");
			return null;
		}

		try {
			Date candidate = getMessage(msgNum, false).getReceivedDate();
			if (candidate != null) {
				return candidate;
			} else {
				return new GregorianCalendar(1970, 1, 1).getTime();
			}

		} catch (MessagingException me) {
			return new GregorianCalendar(1970, 1, 1).getTime();
		} catch (Exception e) {
			throw new VelroniaException(e.getMessage());
		}
	}

	public String getMessageRecipient(int msgNum, Message.RecipientType type) {
		StringBuffer retStr = new StringBuffer(128);

		if (msgNum >= messageHolders.size()) {
			LoggingFW.log(30000, this, "msgNum in getMessageFrom is > than total messages");
			return "";
		}

		try {
			Address[] add = getMessage(msgNum, false).getRecipients(type);
			if (add == null) {
				return "";
			}

			for (int i = 0; i < add.length; i++) {
				if (i > 0) {
					retStr = retStr.append(", ");
				}
				retStr.append(add[i].toString());
			}
		} catch (MessagingException me) {
			try {
				String[] toHeader = getMessage(msgNum, false).getHeader("To");

				if (toHeader == null) {
					return "";
				}

				StringBuffer buffer = new StringBuffer(100);
				for (int i = 0; i < toHeader.length; i++) {
					buffer.append(toHeader[i]).append("; ");
				}
				return buffer.toString();
			} catch (MessagingException ex) {
				return "";
			}
		}

		return retStr.toString();
	}

	/*
	 * Returns the CC recipients separated by commas.
	 */
	public String getMessageRecipientCC(int msgNum) {
		return getMessageRecipient(msgNum, Message.RecipientType.CC);
	}

	/*
	 * Returns each recipient of the given type as a separate String.
	 */
	public String[] getMessageRecipientsAsArray(int msgNum, Message.RecipientType type) {
		String[] empty = { "" };
		if (msgNum >= messageHolders.size()) {
			LoggingFW.log(30000, this, "msgNum in getMessageFrom is > than total messages");
			return empty;
		}

		try {
			Address[] add = getMessage(msgNum, false).getRecipients(type);
			if (add == null) {
				return empty;
			}

			String[] answer = new String[add.length];

			for (int i = 0; i < add.length; i++) {
				answer[i] = add[i].toString();
			}

			return answer;
		} catch (MessagingException me) {
			try {
				String[] toHeader = getMessage(msgNum, false).getHeader("To");
				if (toHeader != null) {
					return toHeader;
				} else {
					return empty;
				}
			} catch (MessagingException ex) {
				return empty;
			}
		}
	}

	/*
	 * Returns the TO recipients separated by commas.
	 */
	public String getMessageRecipientTo(int msgNum) {
		return getMessageRecipient(msgNum, Message.RecipientType.TO);
	}

	public Message[] getMessages() {
		Message[] messages = new Message[messageHolders.size()];

		for (int i = 0; i < messageHolders.size(); i++) {
			messages[i] = messageHolders.get(i).getTheMessage();
		}
		return messages;
	}

	/**
	 * Returns the size of the message.
	 */
	public int getMessageSize(int msgNum) throws VelroniaException {
		if (msgNum >= messageHolders.size()) {
			LoggingFW.log(30000, this, "msgNum in getMessageSubject is > than total messages");
			return -1;
		}

		try {
			return getMessage(msgNum, false).getSize();
		} catch (MessagingException me) {
			throw new VelroniaException(me.getMessage());
		}
	}

	public String getMessageSubject(int msgNum) throws VelroniaException {
		String retStr;
		if (msgNum >= messageHolders.size()) {
			LoggingFW.log(30000, this, "msgNum in getMessageSubject is > than total messages");
			return "";
		}

		try {
			retStr = getMessage(msgNum, false).getSubject();
		} catch (MessagingException me) {
			LoggingFW.log(10000, this,
					"Error receiving subject for message number " + msgNum + ". Error: " + me.getMessage());
			retStr = "";
		}

		if (retStr == null) {
			retStr = "";
		}
		return retStr;
	}

	/**
	 * Returns an UID from the index.
	 * 
	 * @param oneIndex
	 * @return
	 */
	public String getMessageUid(int oneIndex) {
		if (oneIndex >= 0 && oneIndex < messageHolders.size()) {
			return messageHolders.get(oneIndex).getUid();
		} else
			return null;
	}

	/**
	 * Returns the RFC 822 formatted message.
	 * 
	 * @param msgNum
	 * @return
	 */
	public String getRawEmail(int msgNum) {
		try {
			MimeMessage aMessage = (MimeMessage) getMessage(msgNum, true);
			String rfcStr = getRfc822String(aMessage);
			return rfcStr;
		} catch (ClassCastException cce) {
			LoggingFW.log(40000, this, "The message type is not a Mime Message. ", cce);
			return "";
		}
	}

	/**
	 * Return the array of bytes for the mime message. For protocols other
	 * than POP3, the message content is pre-fetched first.
	 * 
	 * @param msgNum
	 * @return
	 */
	public byte[] getRawEmailBytes(int msgNum) {
		MimeMessage aMessage = (MimeMessage) getMessage(msgNum, true);

		ByteArrayOutputStream output = new ByteArrayOutputStream(4096);
		try {
			if (!isPop3()) {
				try {
					FetchProfile fp = new FetchProfileFetcher().getFetchProfile();
					if (fp != null) {
						MimeMessage[] tempArray = { aMessage };
						selectedFolder.fetch(tempArray, fp);
					}
				} catch (Throwable t) {
					LoggingFW.log(40000, this,
							"Unable to pre-fetch message content. " + t.getMessage());
				}
			}

			aMessage.writeTo(output);
			return output.toByteArray();
		} catch (MessagingException ex) {
			LoggingFW.log(30000, "JavaMailWrapper", ex.getMessage());
		} catch (IOException ex) {
			LoggingFW.log(30000, "JavaMailWrapper", ex.getMessage());
		}
		return null;
	}

	/**
	 * Returns "" except if
	 * "setSaveRFCStringAfterMessageIsSent(true)" was called before sending an
	 * email.
	 * 
	 * @return
	 */
	public String getRfcStringAfterMessageIsSent() {
		if (rfcStringAfterMessageIsSent == null) {
			return "";
		}

		return rfcStringAfterMessageIsSent;
	}

	public String getSelectedFolderName() {
		return selectedFolder.getFullName();
	}

	public Session getSession() {
		return session;
	}

	public int getTotalMessageCount(String folderName) {
		Folder candidate = userFolders.get(folderName);

		if (!isFolderSelectable(candidate)) {
			return -1;
		}

		if (candidate == null) {
			return 0;
		} else {
			try {
				return candidate.getMessageCount();
			} catch (MessagingException e) {
				LoggingFW.log(40000, this, "Unable to get message count. " + e.getMessage(), e);
				return 0;
			}
		}
	}

	public int getUnreadMessageCount(String folderName) {
		Folder candidate = userFolders.get(folderName);
		if (!isFolderSelectable(candidate)) {
			return -1;
		}

		if (candidate == null) {
			return 0;
		} else {
			try {
				return candidate.getUnreadMessageCount();
			} catch (MessagingException e) {
				LoggingFW.log(40000, this, "Unable to get unread message count. " + e.getMessage(), e);
				return 0;
			}
		}
	}

	protected void init() {
		Properties props = new Properties();

		String smtpProtocol = enableSSLForSmtp ? PROT_SMTP_SECURE : PROT_SMTP;
		props.put("mail." + smtpProtocol + ".host", smtpHost);
		props.put("mail." + smtpProtocol + ".port", "" + smtpPort);

		props.put("mail." + smtpProtocol + ".connectiontimeout", "60000");

		// set the timeout too
		props.put("mail." + smtpProtocol + ".timeout", "60000");

		String pop3Protocol = enableSSLForPopImap ? PROT_POP3_SECURE : "pop3";
		String imap3Protocol = enableSSLForPopImap ? PROT_IMAP_SECURE : "imap";

		props.put("mail." + pop3Protocol + ".connectiontimeout", "60000");
		props.put("mail." + pop3Protocol + ".timeout", "60000");

		props.put("mail." + imap3Protocol + ".connectiontimeout", "60000");
		props.put("mail." + imap3Protocol + ".timeout", "60000");

		props.put("mail." + imap3Protocol + ".port", "" + imapPop3Port);
		props.put("mail." + pop3Protocol + ".port", "" + imapPop3Port);

		props.put("mail.pop3.starttls.enable", "true");
		props.put("mail.imap.starttls.enable", "true");

		// Let Java pick the protocol unless one is configured
		if (System.getProperty("syn.preferred.tls.version") != null
				&& System.getProperty("syn.preferred.tls.version").trim().length() > 0) {
			props.put("mail.smtp.ssl.protocols", System.getProperty("syn.preferred.tls.version"));
		}

		if (enableTLSForSmtp || enableSSLForSmtp) {
			if (System.getProperty("ignore.certificate.errors.in.smtp", "false").equalsIgnoreCase("true")) {
				props.put("mail.smtp.ssl.checkserveridentity", "false");
				props.put("mail.smtp.ssl.trust", "*");
				props.put("mail.smtps.ssl.checkserveridentity", "false");
				props.put("mail.smtps.ssl.trust", "*");
			}

			if (enableTLSForSmtp) {
				props.put("mail." + smtpProtocol + ".starttls.enable", "true");
			}
		}

		if (enableSSLForPopImap || System.getProperty("trust.server.for.starttls", "false").equals("true")) {

			if (System.getProperty("ignore.certificate.errors.in.popimap", "false").equalsIgnoreCase("true")) {
				props.put("mail.pop3.ssl.checkserveridentity", "false");
				props.put("mail.pop3.ssl.trust", "*");
				props.put("mail.imap.ssl.checkserveridentity", "false");
				props.put("mail.imap.ssl.trust", "*");
				props.put("mail.pop3s.ssl.checkserveridentity", "false");
				props.put("mail.pop3s.ssl.trust", "*");
				props.put("mail.imaps.ssl.checkserveridentity", "false");
				props.put("mail.imaps.ssl.trust", "*");
			}

			props.put("mail." + pop3Protocol + ".starttls.enable", "true");
			props.put("mail." + imap3Protocol + ".starttls.enable", "true");
		}

		String heloHost = System.getProperty("mail.smtp.localhost");
		if (heloHost != null && heloHost.length() > 0) {
			props.put("mail." + smtpProtocol + ".localhost", heloHost);
		}

		if (requiresSmtpAuth) {
			props.put("mail." + smtpProtocol + ".auth", "true");
		}

		String forgedEnvelopeFrom = System.getProperty("global.envelope.sender.for.emails");
		if (forgedEnvelopeFrom != null && !forgedEnvelopeFrom.isEmpty()) {
			props.put("mail." + smtpProtocol + ".from", forgedEnvelopeFrom);
		}

		createMailSession(props);
	}

	/**
	 * Returns true if the mail store is connected and false otherwise.
	 * 
	 * @return
	 */
	public boolean isConnected() {
		try {
			boolean connected = store.isConnected();
			return connected;
		} catch (Exception e) {
			LoggingFW.log(40000, this,
					"Unable to check if store is connected. " + e.getMessage());
			if (selectedFolder == null) {
				return false;
			} else {
				return selectedFolder.isOpen();
			}
		}
	}

	public boolean isEnableSSLForPopImap() {
		return enableSSLForPopImap;
	}

	/**
	 * Returns false for IMAP folders that carry the \Noselect attribute.
	 */
	private boolean isFolderSelectable(Folder candidate) {
		if (candidate instanceof IMAPFolder) {
			try {
				String[] folderAttributes = ((IMAPFolder) candidate).getAttributes();
				if (folderAttributes != null) {
					for (int i = 0; i < folderAttributes.length; i++) {
						if (folderAttributes[i].equalsIgnoreCase("\\noselect")) {
							return false;
						}
					}
					return true;
				}
			} catch (MessagingException e) {
				LoggingFW.log(40000, this,
						"Unable to get unread message count. " + e.getMessage(), e);
				return false;
			}
		}

		return true;
	}

	private boolean isPop3() {
		if (connParams != null && connParams.getIncomingProtocol() == 'P') {
			return true;
		}

		return false;
	}

	public boolean isReplaceFolderSeparatorWithSlash() {
		return replaceFolderSeparatorWithSlash;
	}

	public int openFolder(String folderName) throws MessagingException {
		return openFolder(folderName, false);
	}

	/**
	 * Opens the folder and fetches all its messages.
	 * 
	 * @param folderName
	 *            Full folder name
	 * @param readonly
	 *            set if the folder needs to be opened in readonly mode
	 * @return
	 * @throws MessagingException
	 */
	public int openFolder(String folderName, boolean readonly) throws MessagingException {
		int totalMessages = getMessageCount(folderName, readonly);
		if (totalMessages >= 0) {
			createMessageHolders(selectedFolder.getMessages());
		}
		return totalMessages;
	}

	/**
	 * Opens the folder and fetches only the most recent messages.
	 * 
	 * @param folderName
	 * @param recentMessageCount
	 * @param readonly
	 * @return
	 * @throws MessagingException
	 */
	public int openFolder(String folderName, int recentMessageCount, boolean readonly) throws MessagingException {
		int totalMessages = getMessageCount(folderName, readonly);
		if (totalMessages >= 0) {
			int start = totalMessages - recentMessageCount;
			createMessageHolders(selectedFolder.getMessages(start, totalMessages));
		}
		return totalMessages;
	}

	/**
	 * Parses an EHLO response and sets the appropriate bits. Currently only
	 * STARTTLS is detected.
	 * 
	 * @param ehloString
	 * @return
	 * 
	 */
	protected int parseCapabilities(String ehloString) {
		int result = CAPA_NO_CONNECTION;
		if (ehloString != null) {
			ehloString = ehloString.toLowerCase();

			if (ehloString.indexOf("starttls") >= 0)
				result |= CAPA_STARTTLS_SUPPORTED;
		}
		return result;
	}

	public MimeMessage prepareForward(byte[] rawEmail, String sendTo, String forwardedText)
			throws MessagingException, UnsupportedEncodingException {
		return prepareForward(createMimeMessage(rawEmail), sendTo, forwardedText);
	}

	/**
	 * Prepares the message to be forwarded to the destination. The forwarded
	 * text (if any) is the first part, and the original message is attached
	 * as a message/rfc822 part. The X-BYPSHEADER header is added if enabled.
	 * 
	 * @param orgMessage
	 *            Original email
	 * @throws UnsupportedEncodingException
	 */
	public MimeMessage prepareForward(MimeMessage orgMessage, String sendTo, String forwardedText)
			throws MessagingException, UnsupportedEncodingException {

		MimeBodyPart mbp = new MimeBodyPart();
		mbp.setContent(orgMessage, "message/rfc822");

		MimeMessage newMessage = new MimeMessage(session);
		Multipart mp = new MimeMultipart();

		if (forwardedText != null && forwardedText.length() > 0) {
			MimeMessage textMessage = new MimeMessage(session);
			textMessage.setText(forwardedText);
			MimeBodyPart fMsg = new MimeBodyPart();
			fMsg.setContent(forwardedText, "text/plain");
			mp.addBodyPart(fMsg);
		}

		mp.addBodyPart(mbp);

		newMessage.setSubject("FWD: " + orgMessage.getSubject());
		newMessage.setFrom(new InternetAddress(email, actualName));
		newMessage.setContent(mp);

		newMessage.setRecipients(Message.RecipientType.TO, sendTo);
		if (xeamsHeader) {
			newMessage.addHeader("X-BYPSHEADER", generateByPassNumber());
		}

		return newMessage;
	}

	/**
	 * Same as the MimeMessage version, with the original email given as a raw
	 * string.
	 * 
	 * @param rawEmail
	 * @param sendTo
	 * @param forwardedText
	 * @return
	 * @throws UnsupportedEncodingException
	 */
	public MimeMessage prepareForward(String rawEmail, String sendTo, String forwardedText)
			throws MessagingException, UnsupportedEncodingException {
		return prepareForward(createMimeMessage(rawEmail), sendTo, forwardedText);
	}

	/**
	 * Builds the raw bytes of a message described by the holder, including
	 * its attachments.
	 * 
	 * @param messageHolder
	 * @return
	 * @throws VelroniaException
	 * @throws IOException
	 * @throws MessagingException
	 */
	public byte[] prepareManualMessageWithAttachments(ManualMessageHolder messageHolder) throws VelroniaException, MessagingException, IOException {
		MimeMessage tempMessage = prepareSendMsg(messageHolder.getRecipient(), messageHolder.getCc(), messageHolder.getBcc(),
				messageHolder.getSubject(), messageHolder.getBody(), messageHolder.isHtml());

		// attach the files and/or images if necessary
		if (messageHolder.getAttachments() != null && messageHolder.getAttachments().size() > 0) {
			attachFiles(tempMessage, messageHolder.getBody(), messageHolder.getAttachments(), messageHolder.isHtml(), false);
		}

		ByteArrayOutputStream outputBytes = new ByteArrayOutputStream();
		tempMessage.writeTo(outputBytes);

		return outputBytes.toByteArray();
	}

	/**
	 * Returns an array of String of length 3: the recipients of the reply,
	 * the subject of the reply, and the plain text of the original message
	 * with each line prefixed by "> ".
	 * 
	 * @throws VelroniaException
	 */

	public String[] prepareReply(int msgNum, boolean replyToAll) throws VelroniaException {
		String[] retStr = new String[3];

		try {
			Message replyMsg = getMessage(msgNum, true).reply(replyToAll);
			if (replyMsg == null) {
				return retStr;
			}

			// [0] = recipient
			if (replyMsg.getAllRecipients() != null) {
				Address[] addr = replyMsg.getAllRecipients();
				StringBuffer sBuf = new StringBuffer();
				for (int i = 0; i < addr.length; i++) {
					if (!(addr[i] instanceof InternetAddress)) {
						continue;
					}
					if (i > 0) {
						sBuf.append(", ");
					}
					sBuf.append(((InternetAddress) addr[i]).getAddress());
				}
				retStr[0] = sBuf.toString();
			}

			if (replyMsg.getSubject() != null) {
				retStr[1] = replyMsg.getSubject();
			} else {
				retStr[1] = "Re: ";
			}

			// [2] = msgContents
			Object obj = getMessage(msgNum, true).getContent();
			if (obj instanceof String) {
				String sBuf = (String) obj;
				retStr[2] = TGlob.replaceStr("> " + sBuf, "\n", "\n> ");
			} else if (obj instanceof MimeMultipart) {
				retStr[2] = "";
				Multipart mp = (Multipart) obj;
				for (int i = 0; i < mp.getCount(); i++) {
					Part msg = mp.getBodyPart(i);
					String contentType = msg.getContentType();

					Object content = msg.getContent();
					if (contentType != null && contentType.toLowerCase().startsWith("text/plain")) {
						String sBuf = (String) content;
						retStr[2] = TGlob.replaceStr("> " + sBuf, "\n", "\n> ");
						break;
					}
				}
			} else {
				retStr[2] = "";
			}

		} catch (MessagingException me) {
			throw new VelroniaException(me.getMessage(), me);
		} catch (IOException ioe) {
			throw new VelroniaException(ioe.getMessage(), ioe);
		} catch (Exception e) {
			throw new VelroniaException(e.getMessage(), e);
		}

		return retStr;
	}

	/**
	 * Prepare reply in HTML format
	 * 
	 * @param msgNum index number of the message to reply to
	 * @param addPreTagIfNecessary
	 *            If the original was plain text, wrap the copy in a pre tag
	 * @return  Reply contents
	 */
	public String prepareReplyForHtml(int msgNum, boolean addPreTagIfNecessary) {
		StringBuffer result = new StringBuffer(4096);
		String partSeparator = "---JavaMailWrapper Part Separator---";
		boolean originalMessageWasInPlainText = getBodyAsTextCleaned(getMessage(msgNum, true), result, partSeparator);
		
		if (result.length() == 0) {
			return "";
		}
				
		String buffer = result.toString();

		// keep only the first part
		int sepPos = buffer.indexOf(partSeparator);
		if (sepPos >= 0) {
			buffer = buffer.substring(0,sepPos);
		}		
		
		// Use what's inside <body></body> tag
		String bodyRegex = "<body [^>]*>";
		List<RegexSearchResult> results = new ArrayList<RegexSearchResult>(5);
		int bodyCount = MatchingEngine.search(buffer, bodyRegex, results);
		if (bodyCount > 0) {
			RegexSearchResult firstBody = results.get(0);
			int endPos = firstBody.getEnd();
			buffer = buffer.substring(endPos);
			endPos = buffer.indexOf("</body>");
			if (endPos > 0) {
				buffer = buffer.substring(0, endPos);
			}
		}

		// Build a table with the original headers
		result.setLength(0);						
		result.append("<br><br><br>");
		result.append("<hr>");
		result.append("<table cellspacing='2' cellpadding='0'>");
		try {
			result.append("<tr bgcolor='White'><td><b>From: </b></td><td>").append(getMessageFrom(msgNum)).append("</td></tr>");
			result.append("<tr bgcolor='White'><td><b>Sent: </b></td><td>").append(TGlob.formatDate(getMessageReceivedDate(msgNum).getTime())).append("</td></tr>");
			result.append("<tr bgcolor='White'><td><b>To: </b></td><td>").append(getMessageAllRecipients(msgNum)).append("</td></tr>");
			result.append("<tr bgcolor='White'><td><b>Subject: </b></td><td>").append(getMessageSubject(msgNum)).append("</td></tr>");
		} catch (VelroniaException e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
		}

		result.append("</table>");		
		result.append("<p>");
		
		if (originalMessageWasInPlainText && addPreTagIfNecessary) {
			result.append("\r\n<pre>\r\n").append(buffer).append("</pre>");
		} else {
			result.append(buffer);
		}		

		return result.toString();
	}

	/**
	 * Prepare message for sending a message.
	 * @param to
	 * @param cc
	 * @param bcc
	 * @param subject
	 * @param body Plain text
	 * @return The email in MimeMessage format
	 * @throws VelroniaException
	 */
	protected MimeMessage prepareSendMsg (String to, String cc, String bcc, String subject, String body) throws VelroniaException {
		return prepareSendMsg(to, cc, bcc, subject, body, false);
	}
	
	/**
	 * Creates a message with the given recipients, subject and body, ready to
	 * be sent.
	 * 
	 * @param to
	 *            Email address of the recipient. Multiple addresses are
	 *            separated by commas
	 * @param cc
	 *            Email address of cc recipient. Multiple addresses are
	 *            separated by commas
	 * @param bcc
	 *            Email address of bcc recipient. Multiple addresses are
	 *            separated by commas
	 * @param subject
	 *            Subject of the email message
	 * @param body
	 *            The actual text
	 * @param isHtml
	 *            Whether this is html formatted
	 * @return the MimeMessage
	 */
	protected MimeMessage prepareSendMsg(String to, String cc, String bcc, String subject, String body, boolean isHtml) throws VelroniaException {

		if (session == null) {
			throw new VelroniaException("No session available. Must establish connection first");
		}

		MimeMessage msg = new MimeMessage(session);
		InternetAddress[] toAddrs = null;
		InternetAddress[] ccAddrs = null;
		InternetAddress[] bccAddrs = null;

		if ((to == null || to.trim().equals("")) && (cc == null || cc.trim().equals(""))
				&& (bcc == null || bcc.trim().equals(""))) {
			throw new VelroniaException("No recipient specified");
		}

		try {

			if (to != null) {
				toAddrs = InternetAddress.parse(to, false);
				msg.setRecipients(Message.RecipientType.TO, toAddrs);
			}
			if (cc != null) {
				ccAddrs = InternetAddress.parse(cc, false);
				msg.setRecipients(Message.RecipientType.CC, ccAddrs);
			}
			if (bcc != null) {
				bccAddrs = InternetAddress.parse(bcc, false);
				msg.setRecipients(Message.RecipientType.BCC, bccAddrs);
			}
			if (subject != null) {
				msg.setSubject(subject, "UTF-8");
			}

			URLName urlName = new URLName(url);
			LoggingFW.log(10000, this,
					"Host name = " + urlName.getHost() + ", user name = " + urlName.getUsername());

			msg.setFrom(new InternetAddress(email, actualName));
			if (replyTo != null && replyTo.length() > 0) {
				msg.setReplyTo(InternetAddress.parse(replyTo));
			}
			msg.setSentDate(new java.util.Date(System.currentTimeMillis()));

			if (body != null) {
				if (isHtml) {
					msg.setText(body, "UTF-8", "html");
				} else {
					msg.setText(body, "UTF-8");
				}
			}

			if (xeamsHeader) {
				msg.addHeader("X-BYPSHEADER", generateByPassNumber());
			}

		} catch (UnsupportedEncodingException uee) {
			throw new VelroniaException(uee.getMessage(), uee);
		} catch (AddressException ae) {
			throw new VelroniaException(ae.getMessage());
		} catch (MessagingException me) {
			throw new VelroniaException(me.getMessage());
		}

		return msg;
	}

	private String removeHarmfullTags(StringBuffer replyBody, boolean removeTheBodyTag) {
		String originalBody = replyBody.toString();

		originalBody = TGlob.stripHTMLComments(originalBody, true, true);

		if (removeTheBodyTag) {
			String lcBody = originalBody.toLowerCase();
			int endBodyPos = lcBody.indexOf("</body>");
			if (endBodyPos > 0) {
				originalBody = originalBody.substring(0, endBodyPos);
			}

			List<RegexSearchResult> results = new ArrayList<RegexSearchResult>();
			int numInstances = MatchingEngine.search(originalBody, "<body[^>]*>", results);
			if (numInstances > 0) {

				// cut after the last body tag found
				endBodyPos = 0;
				for (int i = 0; i < results.size(); i++) {
					if (results.get(i).getEnd() > endBodyPos) {
						endBodyPos = results.get(i).getEnd();
					}
				}

				if (endBodyPos > 0) {
					originalBody = originalBody.substring(endBodyPos);
				}
			}
		}

		originalBody = originalBody.replaceAll("<script", "<Removedscript");
		originalBody = originalBody.replaceAll("</script", "</Removedscript");

		originalBody = originalBody.replaceAll("<style", "<Removedstyle");
		originalBody = originalBody.replaceAll("</style", "</Removedstyle");

		originalBody = originalBody.replaceAll("</link", "</Removedlink");

		originalBody = originalBody.replaceAll(" style=", " sytle=");
		originalBody = originalBody.replaceAll(" style =", " sytle =");

		return originalBody;
	}

	/**
	 * Sends a message to all its recipients.
	 * 
	 * @return boolean indicating whether the mail has been successfully sent
	 */
	public boolean sendMessage(Message msg) throws VelroniaException {
		try {
			return sendMessage(msg, msg.getAllRecipients());
		} catch (MessagingException e) {
			throw new VelroniaException(e.getMessage(), e);
		}
	}

	/**
	 * Sends a message to the given recipients using the underlying transport.
	 * 
	 * @return boolean indicating whether the mail has been successfully sent
	 */
	public boolean sendMessage(Message msg, Address[] recipientList) throws VelroniaException {

		if (saveRFCStringAfterMessageIsSent) {
			try {
				rfcStringAfterMessageIsSent = getRfc822String((MimeMessage) msg);
			} catch (Exception e) {
				LoggingFW.log(40000, this,
						"Unable to save RFC822 compliant message before sending message out. " + e.getMessage());
			}
		}

		try {
			Transport tran = session.getTransport(enableSSLForSmtp ? PROT_SMTP_SECURE : PROT_SMTP);

			if (!tran.isConnected()) {
				try {
					tran.connect();
				} catch (MessagingException me) {
					throw new VelroniaException(
							"Unable to connect to remote SMTP server. " + me.getMessage(), 1);
				}
			}

			msg.saveChanges();
			lastSentMimeMessage = (MimeMessage) msg;
			if (recipientList == null) {
				LoggingFW.log(30000, this,
						"Acme mail was asked to send email but the recipient list was null. msg.toString ==> "
								+ msg.toString());
			} else {
				MailEventCatcher catcher = new MailEventCatcher();
				catcher.logNewSession(smtpHost, smtpUser);
				tran.addTransportListener(catcher);
				tran.addConnectionListener(catcher);

				tran.sendMessage(msg, recipientList);
			}
			tran.close();
			return true;
		} catch (MessagingException me) {
			StringBuffer errorMessage = new StringBuffer();
			errorMessage.append(me.getMessage());
			if (me.getNextException() != null) {
				errorMessage.append(" - ").append(me.getNextException().getMessage());
			}

			throw new VelroniaException(errorMessage.toString(), me);
		}
	}

	/**
	 * Sends a copy of the raw email to 'sendTo', or to its original TO/CC
	 * recipients if 'sendTo' is empty.
	 * 
	 * @return the message that was sent
	 */
	public MimeMessage sendMessage(String rawEmail, String sendTo) throws VelroniaException {
		try {
			MimeMessage orgMessage = createMimeMessage(rawEmail);
			MimeMessage newMessage = new MimeMessage(session);
			newMessage.setContent(orgMessage.getContent(), orgMessage.getContentType());

			// add the original score
			String[] orgScore = orgMessage.getHeader("X-SMScore");
			if (orgScore != null && orgScore.length > 0) {
				newMessage.setHeader("X-SMScore", orgScore[0]);
			}

			if (orgMessage.getFrom() != null && orgMessage.getFrom().length > 0) {
				newMessage.setFrom(orgMessage.getFrom()[0]);
			} else {
				newMessage.setFrom(new InternetAddress("user@localhost.com", false));
			}

			newMessage.setSubject((orgMessage.getSubject() == null ? "" : orgMessage.getSubject()));

			if (sendTo == null || sendTo.length() == 0) {
				newMessage.setRecipients(Message.RecipientType.TO, orgMessage.getRecipients(Message.RecipientType.TO));
				newMessage.setRecipients(Message.RecipientType.CC, orgMessage.getRecipients(Message.RecipientType.CC));

				if (orgMessage.getRecipients(Message.RecipientType.TO) != null
						&& orgMessage.getRecipients(Message.RecipientType.TO).length > 0) {
					sendTo = orgMessage.getRecipients(Message.RecipientType.TO)[0].toString();
				} else if (orgMessage.getRecipients(Message.RecipientType.CC) != null
						&& orgMessage.getRecipients(Message.RecipientType.CC).length > 0) {
					sendTo = orgMessage.getRecipients(Message.RecipientType.CC)[0].toString();
				}
			} else {
				newMessage.setRecipients(Message.RecipientType.TO, sendTo);
			}

			if (xeamsHeader) {
				newMessage.addHeader("X-BYPSHEADER", generateByPassNumber());
			}

			try {
				sendMessage(newMessage);
			} catch (VelroniaException se) {
				if (se.getMessage() != null && se.getMessage().indexOf("UnsupportedDataTypeException") < 0) {
					throw se;
				}

				// the content could not be handled by JavaMail; send the raw
				// email instead
				SMTPClient rawClient = new SMTPClient();
				String msg;
				if (xeamsHeader) {
					msg = "X-BYPSHEADER: " + generateByPassNumber() + "\r\n" + rawEmail.trim();
				} else {
					msg = rawEmail;
				}

				InternetAddress sender = (InternetAddress) newMessage.getFrom()[0];
				rawClient.sendRawEmail(new EmailBodyBytes(msg.getBytes()), sendTo, sender.getAddress());
			}

			return newMessage;

		} catch (IOException ex) {
			throw new VelroniaException("Could not send email. " + ex.getMessage(), ex);
		} catch (VelroniaException se) {
			throw new VelroniaException("Could not send email. " + se.getMessage(), se);
		} catch (MessagingException me) {
			throw new VelroniaException("Could not send email. " + me.getMessage(), me);
		} catch (Exception ex) {
			throw new VelroniaException("Could not send email. " + ex.getMessage(), ex);
		}

	}

	/**
	 * Sends a plain text message in the underlying transport.
	 * 
	 * @return boolean indicating whether the mail has been successfully sent
	 */
	public boolean sendMessage(String to, String cc, String bcc, String subject, String body)
			throws VelroniaException {
		return sendMessage(to, cc, bcc, subject, body, false);
	}

	/**
	 * Sends a message in the underlying transport
	 * 
	 * @param to
	 *            Can contain multiple addresses separated by comma sign
	 * @param cc
	 *            Can contain multiple addresses separated by comma sign
	 * @param bcc
	 *            Can contain multiple addresses separated by comma sign.
	 * @param subject
	 *            The subject line of the message
	 * @param body
	 *            The actual content of the message
	 * @return boolean indicating whether the mail has been successfully sent
	 */
	@Override
	public boolean sendMessage(String to, String cc, String bcc, String subject, String body, boolean html)
			throws VelroniaException {
		return sendMessage(to, cc, bcc, subject, body, html, null);
	}

	/**
	 * Sends a message in the underlying transport.
	 * 
	 * @param to
	 *            Can contain multiple addresses separated by comma sign
	 * @param cc
	 *            Can contain multiple addresses separated by comma sign
	 * @param bcc
	 *            Can contain multiple addresses separated by comma sign.
	 * @param subject
	 *            The subject line of the message
	 * @param body
	 *            The actual content of the message
	 * @param files
	 *            List of files to attach
	 * @return boolean indicating whether the mail has been successfully sent
	 */
	public boolean sendMessage(String to, String cc, String bcc, String subject, String body, boolean html,
			List<?> files) throws VelroniaException {
		if (body == null) {
			throw new VelroniaException("Email body cannot be null");
		}

		MimeMessage msg = createMimeMessage(to, cc, bcc, subject, body, html, files);
		sendMessage(msg);
		return true;
	}

	public void setActualName(String s) {
		actualName = s;
	}

	/**
	 * Sets whether the X-BYPSHEADER header is added to outgoing messages.
	 * It's true by default.
	 * 
	 * @param newValue
	 *            True or false
	 */
	public void setByPassHeader(boolean newValue) {
		xeamsHeader = newValue;
	}

	public void setEmail(String s) {
		email = s;
	}

	public void setSmtpHost(String s) {
		smtpHost = s;
	}

	public void setReplyTo(String s) {
		replyTo = s;
	}

	public void setEnableSSLForPopImap(boolean enableSSLForPopImap) {
		this.enableSSLForPopImap = enableSSLForPopImap;
	}

	/**
	 * When true, SSL is used for SMTP.
	 */
	public void setEnableSSLForSmtp(boolean enable) {
		enableSSLForSmtp = enable;
	}

	/**
	 * When true, STARTTLS is used for SMTP.
	 * 
	 * @param enable
	 */
	public void setEnableTLSForSmtp(boolean enable) {
		enableTLSForSmtp = enable;
	}

	/**
	 * Sets the character set used for the content of outgoing HTML messages.
	 * If not set, UTF-8 is used.
	 * 
	 * @param charset
	 */
	public void setOutboundMessageCharset(String charset) {
		outboundMessageCharset = charset;
	}

	public void setReplaceFolderSeparatorWithSlash(boolean replaceFolderSeparatorWithSlash) {
		this.replaceFolderSeparatorWithSlash = replaceFolderSeparatorWithSlash;
	}

	/**
	 * If set to true, then when sendMessage is invoked the raw string
	 * representing the message is stored internally by the class.
	 * 
	 * @param newValue
	 */
	public void setSaveRFCStringAfterMessageIsSent(boolean newValue) {
		saveRFCStringAfterMessageIsSent = newValue;
	}

	/*
	 * Tests the inbound server (bit 1), the outbound server (bit 2) or both.
	 * Errors are added to 'errors' if it is not null. Returns the bits of the
	 * servers that were validated successfully.
	 */
	public byte validate(byte serversToTest, List<String> errors) throws InvalidInputException {
		byte retVal = 0;

		if ((serversToTest & BT_INBOUND) == BT_INBOUND) {
			if (validateInbound(errors))
				retVal |= BT_INBOUND;
		}

		if ((serversToTest & BT_OUTBOUND) == BT_OUTBOUND) {
			if (validateOutbound(errors))
				retVal |= BT_OUTBOUND;
		}

		return retVal;
	}

	protected boolean validateInbound(List<String> errors) throws InvalidInputException {
		if (!connParams.isIncomingComplete()) {
			throw new InvalidInputException("One or more parameters for IMAP/POP3 are missing");
		} else {
			try {
				boolean answer = connect("INBOX", false);
				if (answer) {
					close();
				}
				return answer;
			} catch (VelroniaException e) {
				if (errors != null) {
					errors.add(e.getMessage());
				}
				return false;
			}
		}
	}

	protected boolean validateOutbound(List<String> errors) throws InvalidInputException {
		if (!connParams.isOutgoingComplete()) {
			throw new InvalidInputException("One or more parameters for SMTP are missing");
		} else {
			try {
				String testRecipient = System.getProperty("smtp.validation.recipient", "devnull@validation.example");
				MimeMessage msg = createMimeMessage(testRecipient, "", "", "Testing", "Testing", false, null);
				byte[] rawEmail = JavaMailWrapper.getRfc822Bytes(msg);
				EmailBodyBytes emailBytes = new EmailBodyBytes(rawEmail);

				String serverHost;
				if (smtpPort != 25 && smtpPort > 0) {
					serverHost = smtpHost + ":" + smtpPort;
				} else {
					serverHost = smtpHost;
				}

				JavaMailWrapper.sendMessageDirect(serverHost, emailBytes, testRecipient, email, smtpUser, smtpPassword);

				return true;
			} catch (VelroniaException e) {
				if (errors != null) {
					errors.add(e.getMessage());
				}
				return false;
			}
		}
	}

}
