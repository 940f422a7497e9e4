package com.velronia.xeams.rulesengine;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.net.mail.ReceivedHeaderParser;
import com.velronia.commons.net.mail.MailItem;
import com.velronia.commons.net.mail.MailPart;
import com.velronia.commons.net.mail.AttachmentSplitter;
import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.Base64Codec;
import com.velronia.commons.util.TokenSplitter;
import com.velronia.commons.util.CommandArgs;
import com.velronia.commons.util.ZipArchiver;
import com.velronia.commons.util.AppPaths;
import com.velronia.commons.util.regex.RegexUtil;
import com.velronia.commons.util.regex.RegexMatch;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.xeams.config.AppConfig;
import com.velronia.xeams.plugin.EmailMessage;
import com.velronia.xeams.util.Attachment;
import com.velronia.xeams.util.HtmlTextExtractor;
import com.velronia.xeams.util.MailServerConnection;
import com.velronia.xeams.util.ServiceRestarter;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;
import java.util.regex.PatternSyntaxException;

import javax.mail.Address;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.internet.AddressException;
import javax.mail.internet.ContentType;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeUtility;
import javax.mail.internet.ParameterList;
import javax.mail.internet.ParseException;

import org.apache.commons.lang.StringEscapeUtils;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * A parsed RFC822 message used by the rules engine; exposes its headers, body text, HTML body and attachments.
 */

public class MimeEmailMessage implements EmailMessage { 

	private static Session session = null;

	/** 
	 * Returns the Content-Type header of the message
	 */
	@Override
	public String getContentType() {
		try {
			return message.getContentType();
		} catch (MessagingException e) {
			return "";
		}
	}
	private boolean hasNullChars;

	private MimeMessage message;

	private String headerText;
	private boolean bodyInHtml;
	private boolean decoded;
	private static final String EMPTY = "";

	/**
	 * The original bytes sent to this class
	 */
	private byte[] rawMessage;

	private String smtpMailFrom;
	private List<String> links;
	private boolean valid; // marks whether we considered this as a valid email message or it has issues with it			
	private String trimmedBody = null; // the HTML body stripped of any HTML
	private String lowerBody;
	private List<String> headerList;
	private boolean ignored;
	private List<String> urls;
	
	private String helloCommand;
	private String signature;
	private String attachmentText;
	private HashMap<String, Integer> tokenCounts;
	/** Number of characters stripped as control characters or unwanted patterns */
	private int strippedCharCount = 0;
	private String sendersIp;
	private List<Attachment> parts; // parts that carry text
	private String plainText = null;
	private List<String> partTypes;
	private MessageListener listener;
	/** The plain text part */
	private String mainBody;
	private List<MailPart> attachments;
	/**
	 * The HTML version of the body, unescaped
	 */
	private String htmlBody;

	/**
	 * Replaces each run of tabs and line breaks in the given string with a single space
	 */
	private String collapseWhitespace(String line) {
		char[] chars = line.toCharArray();
		boolean lastCharWasSpace = false;
		StringBuffer sb = new StringBuffer();
		for (int i=0; i< chars.length; i++) {
			switch (chars[i]) {
			case '\t':
			case '\r':
			case '\n':
				if (!lastCharWasSpace) {
					sb.append(' ');
				}
				lastCharWasSpace = true;
				break;
			default:
				sb.append(chars[i]);
				lastCharWasSpace = false;
			}
		}
		return sb.toString();
	}
	/**
	 * Returns false when the message parts could not be read or any part failed validation
	 */
	public boolean isValid() {
		return valid;
	}
	public void setListener(MessageListener matcher) {
		listener = matcher;
	}
	/**
	 * Returns true if the size of the message is under the configured limit, returns false if the message size is over the limit
	 */
	public boolean isSizeWithinLimit() {
		if (getOriginalRawMessage().length >= (1024l * 1024) * Integer.parseInt(System.getProperty("", ""))) {
			return false; // message size oversize
		}
		return true;
	}
	/**
	 * Returns the letters, digits and whitespace of the trimmed body; a run of whitespace keeps only its first character
	 */
	public String getAlphanumericText() {
		String body = getTrimmedBody();
		StringBuffer sb = new StringBuffer();
		char[] chars = body.toCharArray();

		boolean endedWithSpace = false;
		for (char ch : chars) {
			if (endedWithSpace && Character.isWhitespace(ch)) {
				// two spaces in a row
			} else if (Character.isWhitespace(ch)) {
				endedWithSpace = true;
				sb.append(ch);
			} else if (Character.isAlphabetic(ch) || Character.isDigit(ch)) {
				sb.append(ch);				
				endedWithSpace = false;
			}
		}
		return sb.toString();
	}

	/**
	 * Returns the e-mail address of the From header, or <code>defaultValue</code> when it cannot be parsed
	 */
	public String getFromAddress (String defaultValue) {
		String fromValue = getFrom();
		if (fromValue.length() == 0) 
			return "";
		InternetAddress theSender;
		try {
			theSender = new InternetAddress(fromValue);
		} catch (AddressException e) {
			LoggingFW.log(10000, this, fromValue + unnamed.I.C(""));
			return defaultValue;
		} 
		return theSender.getAddress();	
	}

	/**
	 * This is a general method to get the first occurrence of an header item 
	 */
	public String getFirstHeader(String header) {

		try {
			String[] values = message.getHeader(header);
			if (values == null || values.length <= 0)
				return "";

			if (values[0] != null) 
				return values[0];

		} catch (MessagingException m) {
			LoggingFW.log(30000, this, unnamed.I.C("")+header+unnamed.I.C("")+m.getMessage());
		}
		return "";
	}
	public MimeEmailMessage(byte[] mimeMessage, String sendersIp, String smtpMailFrom) {
		this(mimeMessage, null, sendersIp, smtpMailFrom, null, false);
	}

	/**
	 * Returns a list of all the headers in the message
	 */
	public Enumeration<String> getAllHeaderLines() {
		try {
			return message.getAllHeaderLines();
		} catch (MessagingException e) {
			LoggingFW.log(40000, this, e.getMessage(), e );
			return null;
		}
	}

	/**
	 * Fills the recipient list from the message headers unless one was given already
	 */
	private void buildHeaderList() {
		String value = getHeader("", "");
		if (value == null || value.trim().length() == 0) {
			return;
		}
		if (headerList != null && headerList.size() > 0) {
			return;
		}
		headerList = new ArrayList<String>(5);
		CommandArgs tokens = new CommandArgs(value, "");
		for (int i = 0; i < tokens.count(); i++) {
			String token = tokens.get(i);
			if (token != null && token.length() > 0) {
				headerList.add(tokens.get(i));
			}
		}
	}

	/**
	 * Returns the recipients that appear in neither of two address headers, joined by <code>separator</code>
	 */
	public String getUnlistedRecipients(String separator) {
		try {
			Set<String> recipients = new HashSet<String>();
			if (headerList != null && headerList.size() > 0) {
				recipients.addAll(headerList);
			} else {
				String value = getHeader("", unnamed.I.C(""));
				if (value != null) {
					for (String recipient : value.split(unnamed.I.C(""))) {
						recipients.add(recipient.toLowerCase());
					}
				}
			}
			String firstHeader = getHeader("", unnamed.I.C(""));
			String secondHeader = getHeader("", unnamed.I.C(""));
			String first = firstHeader != null ? firstHeader.toLowerCase() : "";
			String second = secondHeader != null ? secondHeader.toLowerCase() : "";
			if (recipients.size() == 0) {
				return "";
			}
			StringBuffer sb = new StringBuffer();
			for (String recipient : recipients) {
				if (first.indexOf(recipient) >= 0) continue;
				if (second.indexOf(recipient) >= 0) continue;
				if (sb.length() > 0) {
					sb.append(separator);
				}
				sb.append(recipient);
			}
			return sb.toString();
		} catch (Throwable e) {
			LoggingFW.log(40000, this, unnamed.I.C("") + e.getMessage());
			return "";
		}
	}

	@Override
	public String extractDomain(String email) {
		if (email == null || email.trim().length() == 0) {
			return "";
		}
		email = email.toLowerCase();
		int at = email.indexOf('@');
		if (at == -1) {
			return "";
		}
		char[] chars = email.toCharArray();
		StringBuffer sb = new StringBuffer(50);
		for (int i = at + 1; i < chars.length; i++) {
			switch (chars[i]) {
			case ' ':
			case '"':
			case '\'':
			case '>':
				return sb.toString();
			default:
				sb.append(chars[i]);
			}
		}
		return sb.toString();
	}

	@Override
	public String getFrom() {
		try {
			if (message == null) {
				return "";
			}
			String value = message.getHeader("", "");
			if (value != null) {
				return value;
			}
			return "";
		} catch (MessagingException e) {
			return "";
		}
	}

	/**
	 * Returns the text that follows the first blank line of the given message
	 */
	private String stripLeadingBlankLines(String text) {
		StringBuffer sb = new StringBuffer(4096);
		LineNumberReader lnr = new LineNumberReader(new StringReader(text));
		boolean inHeader = true;
		String line;
		try {
			while ((line = lnr.readLine()) != null) {
				if (inHeader) {
					if (line.trim().length() == 0) {
						inHeader = false;
					}
					continue;
				}
				sb.append(line).append(TGlob.LINE_SEP);
			}
		} catch (IOException e) {
			// keep what was read so far
		}
		if (LoggingFW.isDebugEnabled(this)) {
			LoggingFW.log(10000, this, sb.toString());
		}
		return sb.toString();
	}

	@Override
	public String getMainBody() {
		return mainBody;
	}

	@Override
	public boolean isNDR() {
		if (getSmtpMailFrom() != null && getSmtpMailFrom().trim().length() != 0) {
			return false;
		}
		return true;
	}

	@Override
	public String getSmtpMailFrom() {
		if (smtpMailFrom == null) {
			smtpMailFrom = getFirstHeader("");
		}
		return smtpMailFrom;
	}

	/**
	 * Returns the tags of the HTML body with whitespace collapsed; empty if the body is not HTML
	 */
	public String getPlainText() {
		if (!bodyInHtml) {
			return "";
		}
		if (plainText != null) {
			return plainText;
		}
		parseHtmlText();
		return plainText;
	}

	private String[] headerListAsArray() {
		if (headerList == null) {
			return null;
		}
		return headerList.toArray(new String[1]);
	}

	private String getPartText(MailPart part) {
		String text = part.getText();
		String description = part.getDescription();
		LoggingFW.log(10000, this, unnamed.I.C("") + description);
		return text;
	}

	@Override
	public String getFromEmail() {
		return getFromAddress("");
	}

	/**
	 * Removes control characters from the given text; when <code>removePatterns</code> is set, a set of patterns is removed first
	 */
	private StringBuffer removeControlChars(StringBuffer text, boolean removePatterns) {
		String value = text.toString();
		if (removePatterns) {
			int originalLength = value.length();
			value = removeMatches(value, unnamed.I.C(""));
			value = removeMatches(value, unnamed.I.C(""));
			value = removeMatches(value, unnamed.I.C(""));
			value = removeMatches(value, unnamed.I.C(""));
			value = removeMatches(value, unnamed.I.C(""));
			value = removeMatches(value, unnamed.I.C(""));
			value = removeMatches(value, unnamed.I.C(""));
			value = removeMatches(value, unnamed.I.C(""));
			value = removeMatches(value, unnamed.I.C(""));
			value = removeMatches(value, unnamed.I.C(""));
			value = removeMatches(value, unnamed.I.C(""));
			value = removeMatches(value, unnamed.I.C(""));
			if (value.length() != originalLength) {
				strippedCharCount = originalLength - value.length();
			}
		}
		StringBuffer sb = new StringBuffer();
		char[] chars = value.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			char ch = chars[i];
			if (ch != '\u007f' && ch != '\u0081' && ch != '\u008d' && ch != '\u008f' && ch != '\u0090' && ch != '\u009d'
					&& ch != '\u00ad') {
				sb.append(ch);
			} else {
				strippedCharCount++;
			}
		}
		return sb;
	}

	public String getHeaderText() {
		if (headerText != null) {
			return headerText;
		}
		headerText = joinMatches(unnamed.I.C(""));
		return headerText;
	}

	@Override
	public String extractDomain() {
		return extractDomain(getFrom());
	}

	/**
	 * Returns the number of times each tag occurs in the HTML body
	 */
	public HashMap<String, Integer> getTokenCounts() {
		getPlainText();
		return tokenCounts;
	}

	@Override
	public boolean isBodyInHtml() {
		return bodyInHtml;
	}

	/**
	 * Returns the text of matching entries of an archive attachment; empty if there are more than 10 entries
	 */
	private String extractAttachmentText(Attachment attachment) {
		if (attachment.getFileName(false) != null && attachment.getFileName(true).toLowerCase().endsWith(unnamed.I.C(""))) {
			try {
				List entries = ZipArchiver.listEntries(attachment.getData());
				StringBuffer sb = new StringBuffer(1024);
				if (entries.size() > 10) {
					return "";
				}
				for (int i = 0; i < entries.size(); i++) {
					String entry = (String) entries.get(i);
					LoggingFW.log(10000, this, unnamed.I.C("") + entry);
					if (entry.toLowerCase().endsWith(unnamed.I.C("")) || entry.toLowerCase().endsWith("")) {
						ByteArrayInputStream in = new ByteArrayInputStream(attachment.getData());
						ByteArrayOutputStream out = new ByteArrayOutputStream();
						ZipArchiver.extractEntry(in, out, entry);
						sb.append(out.toString()).append(" ");
					}
				}
				return sb.toString();
			} catch (VelroniaException e) {
				if (e.getErrorCode() != 200) {
					LoggingFW.log(40000, this, e.getMessage(), e);
				}
				return "";
			}
		}
		return "";
	}

	public List<Attachment> getParts() {
		return parts;
	}

	@Override
	public String[] getAllRecipients() {
		if (headerList != null && headerList.size() > 0) {
			return headerListAsArray();
		}
		Address[] addresses;
		try {
			addresses = message.getAllRecipients();
		} catch (MessagingException e) {
			LoggingFW.log(30000, this, e.getMessage());
			return null;
		}
		if (addresses == null) {
			return null;
		}
		String[] recipients = new String[addresses.length];
		for (int i = 0; i < addresses.length; i++) {
			try {
				recipients[i] = ((InternetAddress) addresses[i]).getAddress();
			} catch (ClassCastException e) {
				if (addresses[i] != null) {
					LoggingFW.log(30000, this, unnamed.I.C("") + addresses[i].getClass().getName()
							+ unnamed.I.C("") + addresses[i].toString());
				}
			} catch (Exception e) {
				LoggingFW.log(30000, this, e.getMessage(), e);
			}
		}
		return recipients;
	}

	public static String extractIp(String value) {
		return new ReceivedHeaderParser("").extractIp(value);
	}

	/**
	 * @param mimeMessage the raw message
	 * @param helloCommand the HELO/EHLO command; read from the message when missing
	 * @param sendersIp the sender's IP; read from the message when missing
	 * @param smtpMailFrom the envelope sender; read from the message when missing
	 * @param userHeaders the recipients; when null or empty they are read from the headers
	 * @param keepAttachmentText if set, the text of archive attachments is added to the body
	 */
	public MimeEmailMessage(byte[] mimeMessage, 
			String helloCommand, String sendersIp, String smtpMailFrom, List<String> userHeaders, boolean keepAttachmentText) {
		this.headerList = userHeaders;
		this.parts = new ArrayList<Attachment>(5);
		this.partTypes = new ArrayList<String>(5);
		tokenCounts = new HashMap<String, Integer>();
		ignored = false;
		attachments = new ArrayList<MailPart>(3);
		attachmentText = ""; // we want never to return null
		
		this.rawMessage = mimeMessage;
		this.decoded = false;
		// missing envelope values are read from the message itself
		if (sendersIp == null || helloCommand == null || smtpMailFrom == null ||
			sendersIp.trim().length() == 0 ||
			helloCommand.trim().length() == 0 ||
			smtpMailFrom.trim().length() == 0) {
			MailItem mailItem = new MailItem(mimeMessage);
			String envelope = mailItem.getEnvelopeHeader();
			if (sendersIp == null || sendersIp.trim().length() == 0) {
				sendersIp = MailItem.extractValue(envelope, "");
			}
			if (helloCommand == null || helloCommand.trim().length() == 0) {
				helloCommand = MailItem.extractValue(envelope, "");
			}
			if (smtpMailFrom == null || smtpMailFrom.trim().length() == 0) {
				smtpMailFrom = MailItem.extractValue(envelope, "");
			}
		}
		
		
		this.helloCommand  = helloCommand;
		this.sendersIp = sendersIp;
		this.smtpMailFrom = smtpMailFrom;
		try {
			this.message = parseMimeMessage(this.rawMessage);
			if (ServiceRestarter.skipMessageParsing) return;
			LoggingFW.log(10000, this, unnamed.I.C("")+message.getContentType());
			StringBuffer body = new StringBuffer(4 * 1024);
			StringBuffer htmlBody = new StringBuffer(4 * 1024);
			if (message != null) {

				int howMany = 0;
				try {

					Vector<MailPart> bodyParts = new Vector<MailPart>(20, 20);
					howMany = MailServerConnection.extractParts(message, bodyParts);			
					LoggingFW.log(10000, this, unnamed.I.C("")+howMany);
					// if no parts were found, the message is considered invalid
					this.valid = howMany != -1;

					for (int i=0; i< bodyParts.size(); i++) {
						MailPart part = bodyParts.elementAt(i);
						if (part.isInline()) {
							this.valid = false;
						}
						if (part.hasNullChars()) {
							hasNullChars = true;
						}
						if (part.getBody().indexOf(unnamed.I.C("")) >=0) {
							body.append(decodeBase64Body(part.getBody()));
						} else if (part.getTransferEncoding() != null && part.getTransferEncoding().equalsIgnoreCase("")) {
							InputStream is = MimeUtility.decode(TGlob.strToInputStream(part.getBody()), "");
							byte[] content = TGlob.inputStreamToBytes(is);
							if (content != null && content.length > 0) {
								String bodyString = null;

								String charset = part.getCharset();
								if (charset==null) {
									bodyString = new String(content, "");
									body.append(bodyString);
								} else {
									try {
										bodyString = new String(content, charset);
									} catch (UnsupportedEncodingException e) {
										bodyString = new String(content, "");
									}
								}
								body.append(bodyString+TGlob.LINE_SEP);
							}
						} else {
							body.append(part.getBody()+TGlob.LINE_SEP);
						}

						String text = getPartText(part);
						String type = part.getContentType();
						// a content type with a bad parameter makes the message invalid
						if (!isValidContentType(type)) valid = false;
						if (LoggingFW.isDebugEnabled(this)) {
							LoggingFW.log(10000, this, unnamed.I.C("")+type);
							LoggingFW.log(10000, this, unnamed.I.C("")+text);
						}

						if (type.toLowerCase().indexOf("") >=0) {
							bodyInHtml = true;
							htmlBody.append(part.getBody()+TGlob.LINE_SEP);
						} 

						partTypes.add(type);

						// add only those parts that have text in them
						if (text != null && text.length() > 0) {
							Attachment attachment = new Attachment();
							attachment.setData(part.getData());
							attachment.setContentType(type);
							attachment.setText(text);							
							attachment.setFileName(part.getFileName());
							parts.add(attachment);

							if (keepAttachmentText) {
								attachmentText = extractAttachmentText(attachment);
								if (attachmentText.length() > 0) {
									htmlBody.append(attachmentText);
									body.append(attachmentText);
								}
							}
							LoggingFW.log(10000, this, unnamed.I.C("")+text);
						}

						if (part.getDisposition() == MailPart.ATTACHMENT) {
							attachments.add(part);
						}

					}

				} catch (VelroniaException e) {
					LoggingFW.log(40000, this, e.getMessage());
				}
			}

			StringBuffer bodyNoControlChars = removeControlChars(body, false);
			if (htmlBody.length() > 0) {
				strippedCharCount = 0; // reset it 
				htmlBody = removeControlChars(htmlBody, true);
			}
			
			// drop null characters from the body when configured to
			if (hasNullChars && AppConfig.getInstance().isReplaceNullsWithSpaceBeforeParsing() && bodyNoControlChars != null) {
				StringBuffer sb = new StringBuffer(bodyNoControlChars.length());
				for (int i=0; i<bodyNoControlChars.length(); i++) {
					if (bodyNoControlChars.charAt(i) > 0) { // do not include null in the copy
						sb.append(bodyNoControlChars.charAt(i));
					}
				}
				int oldLength = bodyNoControlChars.length();
				if (oldLength != sb.length()) {
					bodyNoControlChars = sb;
					LoggingFW.log(20000, this, unnamed.I.C("") + smtpMailFrom + unnamed.I.C("")+oldLength+unnamed.I.C("")+bodyNoControlChars.length());
				} else {
					sb.setLength(0); // clear buffer, we don't need it anymore
				}
			}
			if (bodyNoControlChars.length() == 0) {

				LoggingFW.log(10000, this, unnamed.I.C(""));
				this.mainBody = stripLeadingBlankLines(new String(this.rawMessage));
			} else {
				this.mainBody = bodyNoControlChars.toString().trim();
			}
			if (htmlBody.length() > 0) {
				this.htmlBody = StringEscapeUtils.unescapeHtml(htmlBody.toString());
			}

			buildHeaderList();
		} catch (Exception e) {
			// a message that cannot be parsed leaves the remaining fields unset
		}
	}
	@Override
	public MimeMessage getMimeMessage() {
		return this.message;
	}


	@Override
	public String getSenderHeader() {
		return getHeader("", "");
	}


	private MimeMessage parseMimeMessage(byte[] body) {

		ByteArrayInputStream bais = new ByteArrayInputStream(body);
		MimeMessage m = null;
		try {
			m = new MimeMessage(getSession(), bais);
		} catch (javax.mail.MessagingException e) {
			LoggingFW.log(40000, this, e.getMessage(), e );
		}
		return m;
	}

	public int getStrippedCharCount() {
		return strippedCharCount;
	}
	/**
	 * Returns the matches of the given regular expression in the tag text or in the HTML body.
	 * Returns an empty list if the body is not HTML.
	 * 
	 * @param expression the regular expression
	 * @param useTextVersion if true, searches the tag text; otherwise the HTML body
	 */
	public List<String> getBodyMatches(String expression, boolean useTextVersion) {

		boolean useTextInsteadOfHtml = useTextVersion;

		List<String> results = new ArrayList<String>(10);
		if (!isBodyInHtml()) return results; // doesn't have an HTML body

		List<RegexMatch> matches = new ArrayList<RegexMatch>(20);
		String textToSearch = useTextInsteadOfHtml ? getPlainText() : htmlBody;
		int howManyMatches = RegexUtil.findAll(textToSearch, expression, matches);
		if (howManyMatches == 0) return results;

		for (int i=0; i< howManyMatches; i++) {
			RegexMatch match = matches.get(i);
			try {
			results.add(match.getValue());
			} catch (NullPointerException e) {
				// ignore this error
			}
		}
		return results;
	}


	@Override
	public String getSendersIP() {
		return sendersIp;
	}
	/**
	 * Returns the message as it should be written to the recipient
	 * @param trimmedText the text that is to replace the existing body
	 * @return the message with replaced content, or null if the HTML body already contains the footer
	 */
	public MimeMessage getProcessedMessage(String trimmedText, boolean byteCopyingMethod) {		
		
		String htmlFooter = byteCopyingMethod ? unnamed.I.C("") : unnamed.I.C("");
		
		String flag = System.getProperty("", unnamed.I.C(""));
		if (flag.equals(unnamed.I.C(""))) {
			String body = getHtmlBody();

			if (body != null && body.indexOf(htmlFooter) >= 0) { 
				LoggingFW.log(10000, RulesEngineLog.SOURCE, unnamed.I.C(""));
				return null;
			}
			
			trimmedText = TGlob.unixToWindowsText(trimmedText).trim();
			trimmedText = StringEscapeUtils.unescapeHtml(trimmedText).trim();
			
			String plainTextBody = this.stripHtml(trimmedText).trim();			
			String trimmedTextWithFooter = htmlFooter + trimmedText;

			AttachmentSplitter splitter = new AttachmentSplitter();
			try {
				MimeMessage m = new MimeMessage(message);
				if (splitter.wrapMessageContent(m, trimmedTextWithFooter, plainTextBody, byteCopyingMethod)) {
					return m;
				}
				// keep a copy of the message that could not be processed
				File output= AppPaths.getInstance().createFile(unnamed.I.C(""), true);
				try {
					FileOutputStream fos = new FileOutputStream(output);
					message.writeTo(fos);
					fos.close();
				} catch (IOException e) {
					LoggingFW.log(40000, this, unnamed.I.C("")+e.getMessage());
				}
				LoggingFW.log(40000, this, unnamed.I.C(""));
			} catch (MessagingException e) {
				LoggingFW.log(40000, this, unnamed.I.C("")+e.getMessage());
			} 
			return message;
		} else {
			return MailServerConnection.replaceBody(message, trimmedText);
		}
	}
	
	/**
	 * Returns true if a part of the message was Base64 decoded by this class, returns false if it was not decoded.
	 */
	public boolean isDecoded() {
		return decoded;
	}

	public List<String> getSubstringsBetween(String body, String tag) {
		
		// make everything case insensitive
		body = body.toLowerCase();
		tag = tag.toLowerCase();
		
		int index1 = 0, index2 = 0;
		int[] markers = new int[1024];
		int counter = 0;
		
		int startingAt = 0;
		while (counter < markers.length) {
			index1 = body.indexOf(unnamed.I.C("") + tag, startingAt);
			index2 = body.indexOf(unnamed.I.C("") + tag, startingAt);
			if (index1 == -1 && index2 == -1) {
				break;
			} else if (index1 < index2 && index1 != -1) {
				markers[counter] = index1;
				startingAt = index1+ tag.length();
			} else {
				markers[counter] = -1 * index2;
				startingAt = index2+ tag.length()+1;
			}
			counter++;
			
		}
		// Get only those that are in pairs
		List<String> pieces = new ArrayList<String>((counter+1) /2);
		for (int i=1; i< counter; i++) { // an opening marker must come before its closing one
			if (markers[i]<0 && markers[i-1]>0) { // opening markers are positive, closing markers negative
				String data = body.substring(markers[i-1], markers[i] * -1) + unnamed.I.C("")+tag+unnamed.I.C("");
				pieces.add(data);
			}
		}
		return pieces;
	}
	/**
	 * Returns true if the message (body) contains any null characters; otherwise returns false.
	 */
	public boolean hasNullChars() {
		return this.hasNullChars;
	}
	@Override
	public void finalize() {
		LoggingFW.log(10000, this, unnamed.I.C("")+this.getSubject());
	}

	public byte[] getProcessedBytes(String trimmedText, boolean byteCopyingMethod) {
		
		MimeMessage m = getProcessedMessage(trimmedText, byteCopyingMethod);
		
		if (m!=null) {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			try {
				m.writeTo(baos);
			} catch (IOException e) {
				return null;
			} catch (MessagingException e) {
				return null;
			}
			return baos.toByteArray();
		}
		return null;
	}
	@Override
	public byte[] getOriginalRawMessage() {
		return this.rawMessage;
	}
	public boolean hasElementMatching(String selector) {
		// no HTML body? Return false
		if (htmlBody == null || htmlBody.isEmpty())
			return false;
		// parse the HTML body and look for selector
		Document doc = Jsoup.parse(htmlBody);
		Elements elements = doc.select(selector);
		if (elements != null && elements.size() > 0)
			return true;
		return false;
	}
	/**
	 * Returns the displayable name of the sender
	 */
	public String getSenderPersonal() {
		String theSenderText = getFrom();
		if (theSenderText.length() == 0) 
			return "";

		InternetAddress theSender = null;
		try {
			theSender = new InternetAddress(theSenderText);
		} catch (AddressException e) {
			LoggingFW.log(10000, this, theSenderText + unnamed.I.C(""));
			return "";
		}
		return theSender.getPersonal();
	}


	public List<String> getMatches(String expression) {			
		return getBodyMatches(expression, true);
	}
	private Session getSession() {
		if (session == null) {

			session = Session.getDefaultInstance(new Properties());
		}
		return session;
	}

	public String getHeaderLine() {
		return getHeader("", " ");
	}
	
	public String getLowerMainBody() {
		if (lowerBody != null) return lowerBody;
		if (mainBody == null) return "";
		lowerBody = mainBody.toLowerCase();
		return lowerBody;
	}

	/**
	 * Removes HTML comments from the given text; everything else, tags included, is kept
	 */
	public static String stripComments(String body) {
		char[] chars = body.toCharArray();
		
		StringBuffer charBuffer = new StringBuffer(body.length());
		StringBuffer tagBuffer = new StringBuffer(10);
		
		final int 
			TAG_OPENED = 0,
			TAG_CLOSED = 1,
			FIRST_DASH = 2,
			IN_TEXT = 4,
			IN_COMMENT = 5,
			AFTER_BANG = 6,
			CLOSING_DASH = 7,
			CLOSING_DASHES = 8,
			OTHER = 9;
		
		int currentState = IN_TEXT;
		for (int i=0; i<chars.length; i++) {
			tagBuffer.append(chars[i]); // cleared once the characters are written out or dropped
			switch(chars[i]) {
			case '!':
				if (currentState == TAG_OPENED) {
					currentState = AFTER_BANG;
				} else {
					currentState = OTHER;
				}
				break;
			case '-':
				if (currentState == AFTER_BANG) {
					currentState = FIRST_DASH;
				} else if (currentState == FIRST_DASH) {
					currentState = IN_COMMENT;
					tagBuffer.setLength(0);
				} else if (currentState == IN_COMMENT) {
					currentState = CLOSING_DASH;
				} else if (currentState == CLOSING_DASH) {
					currentState = CLOSING_DASHES;
				} else {
					currentState = OTHER;
				}
				break;
			case '<':
				currentState = TAG_OPENED;
				break;
			case '>':
				if (currentState == CLOSING_DASHES) {
					tagBuffer.setLength(0);
				}
				currentState = TAG_CLOSED;
				break;
			default:
				if (currentState == IN_TEXT) {
					charBuffer.append(chars[i]);
				} else if (currentState != IN_COMMENT) {
					currentState = IN_TEXT;
					charBuffer.append(tagBuffer);
				}
				tagBuffer.setLength(0);
				break;
			}
		}
		return charBuffer.toString();
	}

	/**
	 * Returns an attribute value of the first element in each match of {@link #getAnchorTexts()}; matches that cannot be read are skipped
	 */
	public List<String> getImageSources() {
		List<String> values = getAnchorTexts();
		List<String> srcs = new ArrayList<String>(values.size());
		Document doc;
		String value;
		for (Iterator iterator = values.iterator(); iterator.hasNext();) {
			value = (String) iterator.next();
			try {
				doc = Jsoup.parse(value);
				srcs.add(doc.select(unnamed.I.C("")).first().attr(unnamed.I.C("")));
			} catch (Throwable e) {
				LoggingFW.log(10000, this, unnamed.I.C("") + value + unnamed.I.C(""));
			}
		}
		return srcs;
	}
	
	public void setHelloCommand(String helloCommand) {
		this.helloCommand = helloCommand;	
	}
	/**
	 * Counts the tags of the HTML body and keeps the tag text as the plain text
	 */
	public void parseHtmlText() {
		char chars[] = this.htmlBody.toCharArray();
		StringBuffer tag = new StringBuffer(64);
		StringBuffer sb = new StringBuffer(chars.length);
		
		boolean inTag= false;
		for (int i = 0; i< chars.length; i++) {
			switch(chars[i]) {
			case '<':
				inTag = true;
				sb.append(chars[i]);
				tag.append(chars[i]);
				break;
			case '>':
				inTag = false;
				sb.append(chars[i]);
				tag.append(chars[i]);
				
				String key = tag.toString();
				
				Integer value = this.tokenCounts.get(key);
				if (value == null) {
					this.tokenCounts.put(key, new Integer(1));
				} else {
					this.tokenCounts.put(key, new Integer(value.intValue() + 1));
				}
				tag.setLength(0);
				break;
			default:
				if (inTag) {
					tag.append(chars[i]);
					sb.append(chars[i]);
				}
				break;
			}
		}
		this.plainText = collapseWhitespace(sb.toString());
	}
	/**
	 * Returns the body for the purpose of scoring the message
	 */
	public String getBodyForScoring() {
		boolean includeSubject = System.getProperty("", "").equals(unnamed.I.C(""));

		String text;
		if (isBodyInHtml()) {
			String htmlText = getHtmlBody();
		    HtmlTextExtractor parser = new HtmlTextExtractor(htmlText);
		    text = parser.getText();

		} else {
			text = getTrimmedBody();
		}
		
		return TGlob.removeExtraWhiteSpaces(includeSubject ? getSubject() + "\r\n" + text : text, false, true);
	}
	/**
	 * Returns false if the type cannot be parsed or has an empty value for a given parameter
	 */
	private boolean isValidContentType(String type) {
		if (type == null || type.isEmpty())
			return true;
		try {
			ContentType ct = new ContentType(type);
			ParameterList param = ct.getParameterList();
			if (param == null) 
				return true;
			Enumeration names = param.getNames();
			while (names.hasMoreElements()) {
				String key = (String) names.nextElement();
				String value = param.get(key);
				if (key.equalsIgnoreCase("") && value.isEmpty())
					return false;
			}
			return true;
		} catch (ParseException e) {
			return false;
		} catch (Throwable t) {
			LoggingFW.log(40000, this, unnamed.I.C("")+type);
		}
		return true;
	}

	public String getHtmlBody() {
		return this.htmlBody;
	}

	public boolean isNdrMessage() {
		if (this.message == null)
			return false;
		
		try {
            String[] vals = message.getHeader(unnamed.I.C(""));
            if (vals != null && vals.length > 0) return true;
            vals = message.getHeader(unnamed.I.C(""));
            if(vals != null && vals.length > 0) return true;
            vals = message.getHeader(unnamed.I.C(""));
            if(vals != null && vals.length > 0) return true;
            vals = message.getHeader(unnamed.I.C(""));
            if (vals != null && vals.length > 0) return true;
            vals = message.getHeader(unnamed.I.C(""));
            if(vals != null && vals.length > 0) return true;
            vals = message.getHeader(unnamed.I.C(""));
            if (vals != null && vals.length > 0) return true;
            vals = message.getHeader(unnamed.I.C(""));
            if (vals != null && vals.length > 0) return true;
		} catch (MessagingException e) {
			// fall through to the header values below
		}
		
		String firstHeaderValue = getFirstHeader(unnamed.I.C(""));
        String secondHeaderValue = getFirstHeader(unnamed.I.C(""));
        
        if (secondHeaderValue.equalsIgnoreCase(unnamed.I.C("")) || secondHeaderValue.equalsIgnoreCase(unnamed.I.C("")) || secondHeaderValue.equalsIgnoreCase(unnamed.I.C(""))) {
        	return true;
        }
		if (firstHeaderValue.length() > 0) return true;
		return false;
	}
	
	/**
	 * Returns the values of the given attribute on all elements of the HTML body
	 */
	public List<String> getAttributeValues(String key) {
		List<String> values = new ArrayList<String>();
		if (!isBodyInHtml()) return values;

		try {
			Document doc = Jsoup.parse(htmlBody);
			Elements elements = doc.getAllElements();
			Element e;
			for (Iterator iterator = elements.iterator(); iterator.hasNext();) {
				e = (Element) iterator.next();
				if (e.hasAttr(key)) 
					values.add(e.attr(key));
			}
		} catch (Throwable e) {
			LoggingFW.log(10000, this, unnamed.I.C("") + e.getMessage());
		}
		return values;
	}
	
	public String toIp(String value) {
		return new ReceivedHeaderParser((String) null).extractIp(value);
	}
	@Override
	public Date getSentDate() {
		try {
			return message.getSentDate();
		} catch (MessagingException e) {
			return null;
		}
	}

	/**
	 * The HELLO/EHLO command received by the server (unaltered)
	 */
	@Override
	public String getHelloCommand() {
		return helloCommand;
	}
	/**
	 * Returns all the URLs in the body of the email; if none, returns an empty list
	 */
	public List<String> getUrls() {
		
		if (urls == null) {
			urls = extractUrls(mainBody);
		}
		return urls;
	}
	/**
	 * Returns the values of an attribute of the selected elements of the HTML body
	 */
	public List<String> getImageSourcesFromAttributes() {
		List<String> values = new ArrayList<String>();
		String text = getHtmlBody();
		if (text == null)
			return values;
		Document doc = Jsoup.parse(text);
		Elements elements = doc.select(unnamed.I.C(""));
		String value;
		for (int i = 0; i < elements.size(); i++) {
			value = elements.get(i).attr(unnamed.I.C(""));
			if (value!=null && value.length()>0) 
				values.add(value);
		}
		return values;
		
	}


	/**
	 * Returns the body without HTML; the main body when the message has no HTML part
	 */
	@Override
	public String getTrimmedBody() {			

		if (!bodyInHtml) {
			// return the main body
			if (mainBody == null) {
				return "";
			} else {
				return mainBody;
			}
		}
		if (this.trimmedBody != null) return this.trimmedBody; 
		trimmedBody = stripHtml(this.htmlBody);
		return trimmedBody;
	}	

	public MimeEmailMessage(byte[] mimeMessage) { 
		this(mimeMessage, null, null, null, null, false);

	}

	/**
	 * Strips HTML in the given String and returns a text-only e-mail
	 * @param body the input HTML to be converted
	 * @return the converted HTML as text
	 */
	
	public String stripHtml (String body) {
		
		if (body == null) return "";
		
		try {
			boolean useJsoup = System.getProperty("", unnamed.I.C("")).equals(unnamed.I.C(""));
			if (useJsoup) {
				Document doc = Jsoup.parse(body);
				return doc.body().text();
			} // else fall through to the character scan below
		} catch (Throwable t) {
			
		}
	    StringBuffer strippedBody = new StringBuffer(body.length());

	    char[] chars = (body + unnamed.I.C("")).toCharArray(); 

	    boolean inTag = false;

	    for (int i=0; i<chars.length; i++) {
	    	switch (chars[i]) {
	    	case '<':
	    		inTag = true;
	    		break;
	    	case '>':
	    		inTag = false;
	    		break;
	    	default:
	    		// we are not within a tag, so save the text
	    		if (!inTag) {
	    			strippedBody.append(chars[i]);
	    		}
	    		break;
	    	}
	    }
	    if (LoggingFW.isDebugEnabled(this)) {
	    	LoggingFW.log(10000, this, strippedBody.toString());
	    	LoggingFW.log(10000, this, unnamed.I.C(""));
	    }
	    return strippedBody.toString();
	}

	/**
	 * Groups the keys of the given tokens into clusters of keys that match each other by at least 85 percent and
	 * returns the size of the biggest cluster as a percentage of the tokens considered.
	 * 
	 * @param tokens the tokens to score
	 * @param minTokens the minimum number of tokens needed
	 * @param maxClusters the maximum number of clusters allowed
	 * @param requireFirstMarker if set, only tokens containing the first marker are considered
	 * @param dropSecondMarker if set, tokens containing the second marker after their first character are skipped
	 * @return 0 if there are no tokens, -1 if there are not enough tokens, -2 if there are more than <code>maxClusters</code> clusters
	 */
	public double scoreTokens(List<String> tokens, int minTokens, int maxClusters, boolean requireFirstMarker, boolean dropSecondMarker) {
		
		if (tokens.size() == 0)
			return 0;
		if (tokens.size() < minTokens) {
			return -1;
		}
		HashMap<String, Integer> clusters = new HashMap<String, Integer>(31);
		
		TokenSplitter normalizer = new TokenSplitter();
		int tokensKept = 0;
		for (int i=0; i< tokens.size(); i++) {
			String token = (String) tokens.get(i);
			
			if (requireFirstMarker && token.toLowerCase().indexOf(unnamed.I.C("")) == -1) continue;
			if (dropSecondMarker && token.toLowerCase().indexOf(unnamed.I.C("")) > 0) continue;
			
			try {
				List values = normalizer.split(token, unnamed.I.C(""), unnamed.I.C(""));
				if (values == null || values.size() <= 0) continue;

				String key = ((String) values.get(0)).toLowerCase().trim();
				if (key.length() == 0) continue;
				tokensKept++;
				
				boolean foundForThisOldKey = false;
				for (String foundKey : clusters.keySet()) {
					if (TGlob.isPercentMatch(foundKey, key, 85)) {
						Integer element = (Integer) clusters.get(foundKey);							
						clusters.put(foundKey, new Integer(element.intValue() + 1)); // increment the element				
						foundForThisOldKey = true;
						break;
					}
				}
				if (!foundForThisOldKey) {
					// no match, add a new key
					clusters.put(key, new Integer(1));
				}

			} catch (VelroniaException e) {
				// tokens that cannot be split are skipped
			}
		}

		if (clusters.size() == 0 || tokensKept < minTokens)
			return -1;

		if (clusters.size() > maxClusters) return -2;
		// now find the max count
		Iterator<String> iterator = clusters.keySet().iterator();
		int max = 0;
		Integer countObj;
		while (iterator.hasNext()) {
			String key = (String) iterator.next();
			countObj = (Integer) clusters.get(key);
			if (max < countObj.intValue()) max = countObj.intValue(); 
		}
		return (max * 100) / tokensKept;
	}
	public boolean isIgnored() {
		return ignored;
	}
	/**
	 * Returns the valid IP addresses found in the relay headers of the message
	 */
	@Override
	public List<String> relayServerIP() {
		List<String> list = new ArrayList<String>(5);
		String[] values;
		try {
			values = message.getHeader(unnamed.I.C(""));
		} catch (MessagingException e) {
			return list;
		}
		if (values == null) return list;
		
		String ip ;
		for (int i=0; i< values.length; i++) {
			ip = toIp(values[i]);
			if (ip.length() > 0) {
				// verify that it is an IP address
				if (TGlob.isValidIP(ip, false)) {
					list.add(ip);
				}
			}
		}
		return list;
	}

	/**
	 * Returns the text of the processed message, or an empty string if there is none
	 */
	public String getTextOfMessage(String trimmedText, boolean byteCopyingMethod) {
		
		String text = null;
		MimeMessage m = getProcessedMessage(trimmedText, byteCopyingMethod);
		
		if (m!=null) {
			text = MailServerConnection.toText(m);
			if (text == null) return "";
			return text;
		} else {
			return "";
		}
	}
	public String joinMatches(String expression) {
		List<String> matches = getMatches(expression);
		if (matches == null || matches.size() == 0) return "";
		StringBuffer sb = new StringBuffer(1024);
		for (int i=0; i< matches.size(); i++) {
			sb.append((String) matches.get(i)).append(TGlob.LINE_SEP);
		}
		return sb.toString();
	}

	/**
	 * Returns the decoded "Subject" header of the message, or an empty String if there is none
	 */
	@Override
	public String getSubject() {
		try {
			if (this.message == null) return "";
			String subject, value;
			String[] headers = message.getHeader("");
			if (headers != null) {
				value = headers[0];
				String decodedHeader = decodeSubject (value);
				if (decodedHeader != null) {
					return decodedHeader;
				}
			}
			subject = message.getSubject();
			if (subject != null) {
				return subject;
			}
		} catch (MessagingException e) {
			return "";
		}
		return "";
	}
	/**
	 * Removes the matching lines from the header block of the given text; returns the text unchanged if it has no such line
	 */
	private String stripHeaderLines (String text) {
		
		if (text.indexOf(unnamed.I.C("")) == -1) return text;
		LoggingFW.log(10000, this, unnamed.I.C("")); 
		LineNumberReader lnr = new LineNumberReader(new StringReader(text));
		StringBuffer body = new StringBuffer(1024);
		String line;

		try {
			while ((line = lnr.readLine()) != null && line.trim().length() != 0) {
				if (line.indexOf(unnamed.I.C("")) >= 0) {
					continue;
				}
				body.append(line).append(TGlob.LINE_SEP);
			}
			body.append("").append(TGlob.LINE_SEP);
			while ((line = lnr.readLine()) != null) {
				body.append(line).append(TGlob.LINE_SEP);
			}
			return body.toString();
		} catch (IOException e) {
			return text;
		}
	}
	public String getAttachmentText() {
		return attachmentText;
	}
	/**
	 * Splits the tag text into pieces, each ending with '&gt;'
	 */
	public List<String> getTagContents() {
		List<String> pieces = new ArrayList<String>(10);
		if (!isBodyInHtml()) return pieces; 

		String text = getPlainText();
		if (text == null || text.isEmpty()) return pieces;
		
		StringBuffer sb = new StringBuffer();
		char[] chars = text.toCharArray();
		for (int i=0; i< chars.length; i++) {
			if (chars[i] == '>') {
				sb.append(chars[i]);
				if (sb.length() > 0) {
					pieces.add(sb.toString().trim());
					sb.setLength(0);
				}
			} else {
				sb.append(chars[i]);
			}
		}
		return pieces;
	}

	/**
	 * Returns the well-formed URLs matched in the given text
	 */
	public static List<String> extractUrls(String text) {
		List<String> urls = new ArrayList<String>(10);
		if (text == null || text.length() == 0) {
			return urls;
		}
		List<RegexMatch> matches = new ArrayList<RegexMatch>(20);
		int found = 0
				+ RegexUtil.findAll(text, unnamed.I.C(""), matches)
				+ RegexUtil.findAll(text, unnamed.I.C(""), matches)
				+ RegexUtil.findAll(text, unnamed.I.C(""), matches)
				+ RegexUtil.findAll(text, unnamed.I.C(""), matches)
				+ RegexUtil.findAll(text, unnamed.I.C(""), matches)
				+ RegexUtil.findAll(text, unnamed.I.C(""), matches)
				+ RegexUtil.findAll(text, unnamed.I.C(""), matches)
				+ RegexUtil.findAll(text, unnamed.I.C(""), matches)
				+ RegexUtil.findAll(text, unnamed.I.C(""), matches);
		if (found == 0) {
			return urls;
		}
		for (int i = 0; i < matches.size(); i++) {
			String value = matches.get(i).getValue();
			if (value == null || value.trim().length() == 0) continue;
			String lower = value.toLowerCase();
			if (lower.startsWith(unnamed.I.C("")) || lower.startsWith(unnamed.I.C(""))) continue;
			try {
				// only well-formed URLs are kept
				new URL(unnamed.I.C("") + lower);
				urls.add(lower);
			} catch (MalformedURLException e) {
			}
		}
		return urls;
	}

	public String getBodyLinks() {
		return joinMatches(unnamed.I.C(""));
	}

	/**
	 * Returns a list of all the attachments, if any; if not returns an empty (non-NULL) list
	 */
	public List<MailPart> getAttachments() {
		return attachments;
	}

	/**
	 * Returns the value of the specified header
	 */
	@Override
	public String getHeader(String name, String separator) {
		try {
			if (this.message == null) {
				LoggingFW.log(30000, this, unnamed.I.C(""));
				return "";
			}
			return this.message.getHeader(name, separator);
		} catch (MessagingException m) {
			LoggingFW.log(30000, this, unnamed.I.C("")+name+unnamed.I.C("")+m.getMessage());
		}
		return "";
	}
	public String toText() {
		if (this.mainBody == null) return "";

		LoggingFW.perf(1, this, unnamed.I.C(""));	
		StringBuffer contentBuffer = new StringBuffer(mainBody.length());

		contentBuffer.append(getSubject()).append(TGlob.LINE_SEP);
		contentBuffer.append(getFrom()).append(TGlob.LINE_SEP).append(TGlob.LINE_SEP);
		
		if (isBodyInHtml()) {
			contentBuffer.append(TGlob.LINE_SEP).append(getBodyLinks()).append(TGlob.LINE_SEP).append(getSignature());
			contentBuffer.append(TGlob.LINE_SEP).append(getTrimmedBody());		
		} else {
			contentBuffer.append(mainBody);
		}
		LoggingFW.perf(0, this, unnamed.I.C(""));	
		return contentBuffer.toString();
	}

	public List<String> getAnchorTexts() {
		return getBodyMatches(unnamed.I.C(""), true);
	}

	
	/**
	 * Decodes a Base64 body; returns the input unchanged when nothing could be decoded
	 */
	private String decodeBase64Body(String base64Message) {
		if (base64Message == null || base64Message.length() == 0) return base64Message;
		ByteArrayInputStream bais = new ByteArrayInputStream(base64Message.getBytes());
		InputStream is;
		StringBuffer sb = new StringBuffer(1024);
		try {
			is = MimeUtility.decode(bais, unnamed.I.C(""));
			InputStreamReader isReader = new InputStreamReader(is);
			BufferedReader reader = new BufferedReader(isReader);
			String s;

			while ((s = reader.readLine()) != null) {
				sb.append(s).append(TGlob.LINE_SEP);
			}
			if (sb.length() == 0)
				return base64Message; // return the original message
			decoded = true;
			return sb.toString();
		} catch (MessagingException e) {
			LoggingFW.log(30000, this, e.getMessage());
		}  catch (IOException e) {
			LoggingFW.log(30000, this, e.getMessage());
		}

		return base64Message;
	}
	/**
	 * Decodes an encoded subject that spans several lines; returns null if the subject is not such a value
	 */
	public static String decodeSubject(String subject) {
		unnamed.I.C("");
		boolean encoded = subject.trim().toLowerCase().startsWith(unnamed.I.C(""));

		if (subject.indexOf(13) >=0 && encoded){
			byte[] bytes = null;

			LineNumberReader lnr = new LineNumberReader(new StringReader(subject));
			String line;
			int lineIndex = 0;
			try {

				while ((line = lnr.readLine()) != null) {

					line = line.trim();
					if (line.toLowerCase().startsWith(unnamed.I.C(""))) {
						line = line.trim().substring(unnamed.I.C("").length());
						if (line.endsWith("")) line = line.substring(0, line.length() - 2);
					}
					if (lineIndex>0) line = " "+line; // add the space back
					char[] chars = line.toCharArray();

					byte[] subBytes = Base64Codec.decode(chars);

					String decoded = new String (subBytes, "");

					if (LoggingFW.isDebugEnabled("")) LoggingFW.log(10000, "", unnamed.I.C("")+decoded);
					bytes = TGlob.addByteArray(bytes, subBytes);
					lineIndex++;
				}
			} catch (IOException e) {
				// use what was decoded so far
			}
			if (bytes != null && bytes.length >0) {
				try {
					return new String(bytes, "");
				} catch (UnsupportedEncodingException e) {
					return null;
				}
			}
			return null;
		} else {
			return null;
		}
	}
	/**
	 * Returns the joined matches used as the message signature; the value is cached
	 */
	public String getSignature() {
		if (signature != null) return signature;
		
		signature = joinMatches(unnamed.I.C(""));
		return signature;
	}
	/**
	 * Returns the associated listener for this message, if a listener was added through the <code>setListener</code> method
	 */
	public MessageListener getListener() {
		return listener;
	}

	private String removeMatches(String src, String expression) {
		try {
		return src.replaceAll(expression, "");
		} catch (PatternSyntaxException e) {
			return src; // don't break, instead, move on
		}
	}
	public String getBodyPart(boolean preferHtml) {
		String contentTypeHeader = getContentType();
		
		if (contentTypeHeader.toLowerCase().indexOf("")>=0) {
			return mainBody;
		}
		if (contentTypeHeader.toLowerCase().indexOf("")>=0) {
			return htmlBody;
		}
		List<MailPart> parts = getAttachments();
		if (parts.size() == 0) return mainBody;
		String plainTextBody = null, htmlBody = null;
		MailPart part;
		for (int i=0; i< getAttachments().size(); i++) {
			part = parts.get(i);
			if (part.getContentType() != null && part.getContentType().toLowerCase().startsWith("")) {
				plainTextBody = part.getBody();				
			}
			if (part.getContentType() != null && part.getContentType().toLowerCase().startsWith("")) {				
				htmlBody = part.getBody();
			}
			if (plainTextBody!=null && htmlBody != null) 
				break;
		}
		return preferHtml ? htmlBody : plainTextBody;
	}
	public List<String> getLinks() {
		
		if (this.links != null)
			return links;
		
		links = new ArrayList<String>(30);
		String value;
		if (mainBody != null) {
			String regex= unnamed.I.C("");
			
			List<RegexMatch> list = new ArrayList<RegexMatch>(30);
			RegexUtil.findAll(mainBody, regex, list);
			for (int i=0; i< list.size(); i++) {
				RegexMatch m = list.get(i);
				value = m.getValue();
				links.add(value);
			}
		}		
		return links;
	}
	/**
	 * Returns the relay server IP addresses that do not start with any of the excluded prefixes
	 */
	public List<String> getNonLocalRelayIPs() {
		List<String> nonLocalIPs = new ArrayList<String>(5);
		List<String> ips = relayServerIP();
		String ip;
		for (int i=0; i< ips.size(); i++) {
			ip = ips.get(i);
			if (ip.startsWith(unnamed.I.C("")) || ip.startsWith(unnamed.I.C("")) || ip.startsWith(unnamed.I.C("")) || ip.startsWith(unnamed.I.C("")) || ip.startsWith(unnamed.I.C(""))) continue;
			nonLocalIPs.add(ip);
		}
		return nonLocalIPs;
	}
	public List<String> getBodyLinkTexts() {
		return getBodyMatches(unnamed.I.C(""), false); // searches the HTML body, not the tag text
	}
}
