/*
 * Parses raw RFC822 bytes into a JavaMail MimeMessage once, in the constructor, and fills the
 * fields that the accessors share: plain and HTML body text, attachment records, part content
 * types, and the well-formed and encoded-part flags. The constructor walks every part that
 * MailTool.collectParts returns and adds each part to a text buffer, and HTML parts also to an
 * HTML buffer. Both buffers are cleaned with cleanBuffer, and when no text remains the raw message
 * without its header block is used instead. Lazy getters such as the trimmed, normalized and
 * lower-case bodies, header joins and URL lists compute on first call and cache in fields. Most
 * header accessors read the parsed MimeMessage and return an empty string when it is absent or
 * unreadable, and buildMimeMessage and toMimeBytes produce a copy with a footer stamp.
 */
package com.velronia.xeams.rulesengine;

import com.velronia.commons.net.mail.EmailAddressUtil;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.net.mail.MessagePart;
import com.velronia.commons.util.TokenHolder;
import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.regex.RegexMatch;
import com.velronia.commons.util.regex.RegexUtil;
import com.velronia.commons.util.HtmlAttributeExtractor;
import com.velronia.commons.util.Base64FileUtils;
import com.velronia.xeams.config.AppConfig;
import com.velronia.xeams.plugin.EmailMessage;
import com.velronia.xeams.util.HtmlContentRewriter;
import com.velronia.xeams.util.MailTool;
import com.velronia.xeams.util.ServiceLauncher;
import com.velronia.xeams.util.MailPart;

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

import unnamed.StringDecoder;

/**
 * Parses an RFC822 message and provides its meta data (From, Subject, etc.), its plain text
 * and HTML bodies, and the URLs present in the body.
 */
public class MailParser implements EmailMessage {

	/**
	 * SMTP envelope sender; the constructor replaces a blank value with a header value, and
	 * getSmtpMailFrom fills it lazily only when it is still null.
	 */
	private String smtpFrom;
	private String ccHeaderValue;
	private String toHeaderValue;
	private String sendersIp;
	private String helloCommand;
	/**
	 * Set as soon as any part's lower-cased content type contains the fixed marker; it gates
	 * getNormalizedBody, findMatches, getTagSegments and the HTML branch of getTrimmedBody.
	 */
	private boolean bodyIsHtml;
	private byte[] rawMessage;
	private MimeMessage mimeMessage;
	private String plainBody;
	private String htmlBody;
	/**
	 * Cache for getTrimmedBody; it is used only on the HTML path.
	 */
	private String trimmedBody = null;
	private boolean nested;
	/**
	 * Becomes true only when decodeTransferBody produced non-empty decoded text for some part.
	 */
	private boolean decoded;
	/**
	 * One MailPart per part whose subject text is non-empty, filled in part order by the
	 * constructor.
	 */
	private List<MailPart> attachmentInfos;

	/**
	 * Characters dropped by cleanBuffer. The constructor resets it before the HTML pass, so when
	 * HTML exists it counts only what was removed from the HTML buffer.
	 */
	private int removedCharCount;

	/**
	 * Cache for getLinks; null until first call.
	 */
	private List<String> links;
	/**
	 * Cache for getBodyUrls; null until first call.
	 */
	private List<String> urls;

	/**
	 * False once collectParts returns -1, a part is flagged, or a part has an invalid content
	 * type.
	 */
	private boolean wellFormed;

	
	private static final String EMPTY_STRING = "";

	/**
	 * Set when any part reports isDeleted; together with a config switch it enables removing
	 * U+0000 characters from the text.
	 */
	private boolean containsEncodedPart;

	/**
	 * SMTP recipients when the caller supplied them, stored as the caller's own list; otherwise
	 * loadHeaderRecipients fills it from a header.
	 */
	private List<String> headerRecipients;

	/**
	 * Holds the zip text of the last attachment processed, because each attachment overwrites it.
	 */
	private String appendedText;
	
	/**
	 * Only parts whose retry count equals MessagePart.LEVEL_DEFAULT; getBestBody searches this
	 * list.
	 */
	private List<com.velronia.commons.net.mail.MessagePart> attachments;

	private String normalizedBody = null;
	/**
	 * Per-tag occurrence counts filled by countTags. Each call adds to the existing counts, and
	 * getNormalizedBody calls it only while normalizedBody is still null.
	 */
	private HashMap<String, Integer> tagCounts;

	private String lowerBody;

	/**
	 * Content type of every part, in the order the parts were collected.
	 */
	private List<String> contentTypeList;

	/**
	 * Stored and returned only; nothing else in this class reads it.
	 */
	private MessageCheckResult callback;

	/**
	 * Leaves the MimeMessage, bodies and all lists null and bodyIsHtml false, so accessors that
	 * return lists return null and header reads go to their empty-message branches.
	 */
	public MailParser() {
		removedCharCount = 0;
		normalizedBody = null;
		ccHeaderValue = null;
		toHeaderValue = null;
		links = null;
		urls = null;
		containsEncodedPart = false;
	}

	/**
	 * Creates a message parser for given raw message bytes. The HELO and 
	 * MAIL FROM will be read from the message.
	 * @param rawMessageBytes
	 */
	public MailParser (byte[] rawMessageBytes) {
		// A null HELO, IP and sender make the delegated constructor read all three from the header
		// block; attachments are not unpacked.
		this(rawMessageBytes, null, null, null, null, false);
	}

	/**
	 * HELO is null here, so the delegated constructor always parses the header block to fill it.
	 */
	public MailParser (byte[] rawMessageBytes, String sendersIP, String smtpMailFrom) {
		this(rawMessageBytes, null, sendersIP, smtpMailFrom, null, false);
	}

	/**
	 * Parses the given message. Values that are missing are read from the message headers.
	 * @param rawMessageBytes
	 * @param helloCommand
	 * @param sendersIP
	 * @param smtpMailFrom
	 * @param recipientsFromSmtp
	 * @param extractAttachment
	 */
	public MailParser (byte[] rawMessageBytes, String helloCommand, String sendersIP, String smtpMailFrom, List<String> recipientsFromSmtp, boolean extractAttachment) {

		// The caller's list is kept by reference; a non-empty list stops loadHeaderRecipients from
		// reading the header.
		this.headerRecipients = recipientsFromSmtp;
		this.attachmentInfos = new ArrayList<MailPart>(5);
		this.contentTypeList = new ArrayList<String>(5);
		this.tagCounts = new HashMap<String, Integer>();

		nested = false;
		this.attachments = new ArrayList<com.velronia.commons.net.mail.MessagePart>(3);
		appendedText = EMPTY_STRING;
		this.rawMessage = rawMessageBytes;
		decoded = false;
		// Any one missing or blank value costs a single parse of the header block, but only the
		// blank values are replaced; supplied values are kept.
		if (sendersIP == null 
				|| helloCommand == null 
				|| smtpMailFrom == null
				|| sendersIP.trim().length() == 0
				|| helloCommand.trim().length() == 0
				|| smtpMailFrom.trim().length() == 0) {

			// This means the operation is such that we do not have all the information readily available
			com.velronia.commons.net.mail.MailMessage2 message = new com.velronia.commons.net.mail.MailMessage2(rawMessageBytes);
			// The header block is taken with MailMessage2, independently of the MimeMessage parsed
			// below.
			String headerBlock = message.getHeaderBlock();
			if (sendersIP == null || sendersIP.trim().length() == 0) {
				// Filled from the first value of a fixed header in the raw header block.
				sendersIP = com.velronia.commons.net.mail.MailMessage2.getFirstHeader(headerBlock, "");
			}

			if (helloCommand == null || helloCommand.trim().length() == 0) {
				helloCommand = com.velronia.commons.net.mail.MailMessage2.getFirstHeader(headerBlock, "");
			}								

			if (smtpMailFrom == null || smtpMailFrom.trim().length() == 0) {
				smtpMailFrom = com.velronia.commons.net.mail.MailMessage2.getFirstHeader(headerBlock, "");
			}								

		}

		this.helloCommand = helloCommand;
		this.sendersIp = sendersIP;
		this.smtpFrom = smtpMailFrom;

		try {
			// parseMimeMessage returns null on MessagingException. The getContentType call in the
			// log line below then throws, and the outer catch leaves the bodies and recipients
			// unset.
			mimeMessage = parseMimeMessage(rawMessage);
			// When the service flag is set, only the MimeMessage and the three SMTP values are
			// stored; parts, bodies and recipients stay unset and bodyIsHtml stays false.
			if (ServiceLauncher.serviceRunning) {
				return;
			}
			LoggingFW.log(10000, this
					, StringDecoder.decode("")+mimeMessage.getContentType());

			StringBuffer textBuffer = new StringBuffer(4096);
			StringBuffer htmlBuffer = new StringBuffer(4096);
			if (mimeMessage != null) {
				try {
					// Initial capacity 20, growing by 20.
					Vector<com.velronia.commons.net.mail.MessagePart> parts = new Vector<com.velronia.commons.net.mail.MessagePart>(20, 20);
					// A return of -1 only marks the message as not well formed; any parts already
					// placed in the vector are still processed.
					int count = MailTool.collectParts(mimeMessage, parts);
					LoggingFW.log(10000, this, StringDecoder.decode("")+count);
					wellFormed = (count != -1);

					for (int i=0 ; i<parts.size();i++) {
						com.velronia.commons.net.mail.MessagePart part = (com.velronia.commons.net.mail.MessagePart) parts.elementAt(i);
						if (part.isFlagged()) {
							wellFormed = false;
						}
						if (part.isDeleted()) {
							containsEncodedPart = true;
						}

						// Parts whose body contains the fixed marker are decoded by
						// decodeTransferBody. Parts with the matching name are decoded with a
						// fixed transfer encoding and then converted with the part charset. All
						// other parts are appended as stored.
						if (part.getBody().indexOf(StringDecoder.decode("")) >= 0) { // This is to handle the case when one part of the message is encoded
							textBuffer.append(decodeTransferBody(part.getBody()));
						}
						else if (part.getName() != null && part.getName().equalsIgnoreCase("")) {
							// The decode runs over the part body string converted by TGlob, and
							// the resulting bytes are materialized in full.
							InputStream in = MimeUtility.decode(TGlob.strToInputStream(part.getBody()), "");
							byte[] bodyBytes = TGlob.inputStreamToBytes(in);
							if (bodyBytes != null && bodyBytes.length > 0) {
								String body;
								String charset;
								// With no part charset, a fixed charset name is used; an
								// unsupported part charset falls back to that same name.
								if ((charset = part.getCharset()) == null) {
									body = new String(bodyBytes, "");

								} else {
									try {
										body = new String(bodyBytes, charset);
									} catch (UnsupportedEncodingException e) {
										body = new String(bodyBytes, "");
									}
								}
								textBuffer.append(body+TGlob.LINE_SEP);
							}
						} else {
							textBuffer.append(part.getBody()+TGlob.LINE_SEP);
						}
						
						// The part subject doubles as the attachment marker: a non-empty value
						// creates a MailPart below.
						String attachmentText = extractPartText(part);
						String contentType;

						contentType = part.getContentType();

						// An invalid content type only clears wellFormed; the part is still added
						// to the buffers and lists.
						if (!isValidContentType(contentType)) {
							wellFormed = false;
						}
						if (LoggingFW.isDebugEnabled(this)) {
							LoggingFW.log(10000, this, StringDecoder.decode("")+contentType);
							LoggingFW.log(10000, this, StringDecoder.decode("")+attachmentText);
						}
						// HTML parts were already appended to the text buffer above, so their
						// markup ends up in both plainBody and htmlBody.
						if (contentType.toLowerCase().indexOf("") >= 0) {
							bodyIsHtml = true;
							htmlBuffer.append(part.getBody()+TGlob.LINE_SEP);
						}
						contentTypeList.add(contentType);

						if (attachmentText != null && attachmentText.length() > 0) {

							// MailPart carries the raw part bytes as body, the content type as
							// text, the subject as decoded text and the file name.
							MailPart ai = new MailPart ();
							ai.setBody (part.getBytes());
							ai.setText(contentType);
							ai.setDecodedText(attachmentText);
							ai.setName(part.getFileName());
							attachmentInfos.add (ai);
							// Zip text is appended to both buffers so that plain and HTML searches
							// see it.
							if (extractAttachment) {
								appendedText = extractAttachmentText(ai);
								if (appendedText.length() > 0) {
									// Append the text from the attachment to plain text as well as the HTML text
									textBuffer.append(appendedText);
									htmlBuffer.append(appendedText);
								} 
							}
							LoggingFW.log(10000, this, StringDecoder.decode("")+attachmentText);
						}
						
						// Only default-level parts enter the list that getBestBody searches.
						if (part.getRetryCount() == com.velronia.commons.net.mail.MessagePart.LEVEL_DEFAULT) {
							attachments.add(part);
						}
					} // for loop
				} catch (VelroniaException e) {
					LoggingFW.log(40000, this, e.getMessage());
				}

			} // mimeMessage != null

						
			// The plain pass uses clean=false, so only the single control characters listed in
			// cleanBuffer are removed, not the regex patterns.
			StringBuffer textBufferCleaned = cleanBuffer(textBuffer, false);

			if (htmlBuffer.length() > 0) {
				// Resetting here makes removedCharCount reflect only the HTML cleaning when HTML
				// is present.
				removedCharCount = 0;
				htmlBuffer = cleanBuffer(htmlBuffer, true);
			} 

			// Remove null characters from the text when configured to do so
			if (containsEncodedPart && AppConfig.getInstance().isReplaceNullsWithSpaceBeforeParsing()) {
				if (textBufferCleaned != null) {
					StringBuffer textBufferNew = new StringBuffer(textBufferCleaned.length());
					for (int i=0 ; i< textBufferCleaned.length() ; i++) {
						// The test charAt(i) > 0 drops only U+0000; for example "a\0b" becomes
						// "ab" with length 2.
						if (textBufferCleaned.charAt(i) > 0) {
							textBufferNew.append(textBufferCleaned.charAt(i));
						}
					}
					int charsRemovedCount;
					// The variable keeps the original length, so the log line reports the lengths
					// before and after removal.
					if ( (charsRemovedCount = textBufferCleaned.length()) != textBufferNew.length()) {
						textBufferCleaned = textBufferNew; // Replace the buffer with text not having any zeros						
						LoggingFW.log(20000, this, StringDecoder.decode("")+smtpMailFrom+StringDecoder.decode("")+charsRemovedCount+StringDecoder.decode("")+textBufferCleaned.length());						
					} else {
						textBufferNew.setLength(0);
					}					
				}
			}

			// With no text at all, the raw bytes are decoded with the platform charset and
			// everything after the first blank line is used.
			if (textBufferCleaned.length() == 0) {
				// No plain text was found; use the raw message without its header block
				LoggingFW.log(10000, this, StringDecoder.decode(""));
				plainBody = stripHeaderBlock(new String(rawMessage));
			} else {
				plainBody = textBufferCleaned.toString().trim();
			}
			if (htmlBuffer.length() > 0) {
				// Entities such as &amp; become characters only after cleanBuffer has run, so the
				// removal patterns saw the escaped form.
				htmlBody = StringEscapeUtils.unescapeHtml(htmlBuffer.toString());
			}
			// Runs last and fills headerRecipients from a header only when no SMTP recipients were
			// given.
			loadHeaderRecipients();				
		
		} catch (Exception e) {
			// Parsing errors leave the remaining fields unset
		}

	}

	/**
	 * Returns the text of selected zip entries, or an empty string. It needs a decoded-text value
	 * ending in a fixed suffix, at most 10 entries, and entries ending in one of two suffixes.
	 * Each entry re-reads the whole zip from a fresh stream, is converted with the platform
	 * charset and is followed by one space. Errors with code 200 are dropped silently; others are
	 * logged.
	 */
	private String extractAttachmentText(MailPart part) {

		if (part.getDecodedText(false) == null) {
			return EMPTY_STRING;
		}
		if (!part.getDecodedText(true).toLowerCase().endsWith(StringDecoder.decode(""))) {
			return EMPTY_STRING;
		}
		try {
			// Get zip entries			
			List<String> names = com.velronia.commons.util.ZipUtil.listZipBytesEntryNames(part.getBody());
			StringBuffer buffer = new StringBuffer(1024);
			if (names.size() > 10) {
				return EMPTY_STRING;
			}
			for (int i=0 ; i< names.size() ; i++) {
				LoggingFW.log(10000, this, StringDecoder.decode("")+(String)names.get (i));
				String entryName = (String)names.get (i);
				if (entryName.toLowerCase().endsWith(StringDecoder.decode("")) || entryName.toLowerCase().endsWith("")) {
					ByteArrayInputStream bais = new ByteArrayInputStream (part.getBody());
					ByteArrayOutputStream baos = new ByteArrayOutputStream ();
					com.velronia.commons.util.ZipUtil.extractEntry(bais, baos, (String)names.get (i));
					buffer.append (baos.toString()).append (" ");
				}
			}
			return buffer.toString();
		} catch (VelroniaException e) {
			if (e.getErrorCode() != 200) {
				LoggingFW.log(40000, this, e.getMessage(), e);
			}
			
		} catch (Throwable t) {
			LoggingFW.log(30000, this, StringDecoder.decode("")+t.getClass().getName()+StringDecoder.decode("")+t.getMessage());
		}
		return EMPTY_STRING;
	}

	/**
	 * Returns per tag occurrence.
	 * @return
	 */
	public HashMap<String, Integer> getTagCounts () {
		// Calls getNormalizedBody to fill the counts on first use; for a non-HTML body no tags are
		// counted and the map stays empty.
		getNormalizedBody();
		return tagCounts;
	}
	
	/**
	 * Returns an empty string for non-HTML bodies. Otherwise countTags fills the cache once, and
	 * even an empty result is non-null, so it is not recomputed.
	 */
	public String getNormalizedBody () {
		if (!bodyIsHtml) {
			return EMPTY_STRING;
		}
		if (normalizedBody != null) {
			return normalizedBody;
		}

		countTags();
		return normalizedBody;
	}
	
	/**
	 * Keeps only characters from '<' through '>', so text between tags is dropped. For example
	 * "<b>Hi</b>" gives "<b></b>" and counts {"<b>":1,"</b>":1}. A stray '>' outside a tag is
	 * counted under the key ">". htmlBody must be non-null.
	 */
	public void countTags () {
		char[] chars = htmlBody.toCharArray();
		StringBuffer link = new StringBuffer(64);
		StringBuffer result = new StringBuffer(chars.length);
		boolean inTag = false;
		
		for (int i=0 ; i< chars.length ; i++) {
			switch(chars[i]) {
			case '<' : 
				inTag = true;
				result.append(chars[i]);
				link.append(chars[i]);
				break;
			case '>' : 
				inTag = false;
				result.append(chars[i]);
				link.append(chars[i]);
				String tag = link.toString();
				Integer count;
				if ( (count = (Integer)tagCounts.get(tag)) == null) {
					tagCounts.put(tag, new Integer(1));					
				} else {
					tagCounts.put(tag, new Integer(count.intValue()+1));
				}
				link.setLength(0);
				break;
			default:
				if (inTag) {
					link.append(chars[i]);
					result.append(chars[i]);
				}
				break;
			}
		}
		normalizedBody = collapseWhitespace(result.toString());
	}
	public String decodeHeaderValue (String value) {
		return EmailAddressUtil.decodeText(value);
	}

	/**
	 * Joins all values of the named header with commas before decoding the encoded words.
	 */
	public String getDecodedHeader (String name) {
		return decodeHeaderValue(getHeader(name, ","));
	}

	/**
	 * A pattern that fails to compile, or any other error, leaves the input unchanged.
	 */
	private String removePattern (String input, String exp) {
		try {
			return input.replaceAll(exp, EMPTY_STRING);
		} catch (Exception e) {
			return input;
		}
	}
	/**
	 * Returns the matches of the link expression in the HTML body.
	 * @return
	 */
	public List<String> getLinksFromHtml() {
		
		// Runs a fixed expression over the raw HTML source, tags included, not over the normalized
		// tag text.
		String exp = StringDecoder.decode("");
		List<String> urls = findMatches(exp, false);
		
		return urls;		
	}

	/**
	 * The part subject is the result; the header lines are only logged.
	 */
	private String extractPartText(MessagePart mp) {
		String part = mp.getSubject(); 
		
		String headerLines = mp.getHeaderText();
		LoggingFW.log(10000, this, StringDecoder.decode("")+headerLines);
		return part;
	}

	/**
	 * Built from regex matches over the normalized HTML tag text, not from message headers, and
	 * cached. For a plain-text body it is an empty string, which is also cached.
	 */
	public String getToHeaderValue () {
		if (this.toHeaderValue != null) {
			return this.toHeaderValue;
		}
		this.toHeaderValue = joinHeaderValues (StringDecoder.decode(""));
		return this.toHeaderValue;
	}

	public List<com.velronia.commons.net.mail.MessagePart> getAttachmentList() {
		return attachments;
	}

	/**
	 * Returns the values of the given attribute of all elements in the HTML body.
	 * @param attributeName
	 * @return
	 */
	public List<String> getAttributeValues(String attributeName) {
		// Walks every element jsoup produced in document order; any parse failure returns the
		// values found so far.
		List<String> values = new ArrayList<String>();
		if (!isBodyInHtml()) {
			return values;
		}
		try {
			Document doc = Jsoup.parse(htmlBody);
			for (Element element : doc.getAllElements()) {
				if (element.hasAttr(attributeName)) {
					values.add(element.attr(attributeName));
				}
			}
			return values;
		} catch (Throwable t) {
			LoggingFW.log(10000, this, StringDecoder.decode("")+t.getMessage());
			return values;
		}
	}

	/**
	 * Returns the relay server IPs that are not intranet addresses.
	 * @return
	 */
	public List<String> getExternalRelayIPs() {
		// Filters the output of relayServerIP, keeping only addresses that TGlob does not treat as
		// intranet, in header order.
		List<String> ips = new ArrayList<String>(5);
		List<String> relays = relayServerIP();
		for (int i=0 ; i< relays.size() ; i++) {
			String ip = relays.get(i);
			if (!TGlob.isIntranetIP(ip)) {
				ips.add(ip);
			}
		}
		return ips;
	}
	
	/**
	 * leftRegex is searched as literal text with indexOf, not as a regular expression. Both
	 * strings are lower-cased first, so results are lower-case, and at most 1024 positions are
	 * recorded.
	 */
	public List<String> findSubstringsBetween (String input, String leftRegex) {

		input = input.toLowerCase();
		leftRegex = leftRegex.toLowerCase();

		int count = 0;
		int[] indexes = new int[1024]; 		

		int index = 0;
		int prevIndex = 0;

		while (count < indexes.length) {
			index = input.indexOf(new StringBuilder(StringDecoder.decode("")).append(leftRegex).toString(), prevIndex);
			String right = input;
			int indexRight = input.indexOf(new StringBuilder(StringDecoder.decode("")).append(leftRegex).toString(), prevIndex);
			if (index == -1 && indexRight == -1) {
				break;
			}
			if (index < indexRight && index != -1) {
				indexes[count] = index;
				prevIndex = index + leftRegex.length();
			} else {
				indexes[count] = indexRight * -1;
				prevIndex = indexRight + leftRegex.length() + 1;
			}
			count++;
		}

		/*
		 * Start merging the string ...
		 */
		List<String> strings = new ArrayList<String>((count+1)/2);
		// Start positions are stored positive and end positions negated; a substring is emitted
		// only when a positive entry is directly followed by a negative one.
		for (int i=1 ; i< count ; i++) {

			// Start positions are positive, end positions are negative
			if (indexes[i] < 0 && indexes[i-1] > 0) {
				strings.add (new StringBuilder(input.substring(indexes[i-1], indexes[i]*-1))
				.append(StringDecoder.decode("")).append(leftRegex).append(StringDecoder.decode("")).toString());
			}
		}
		return strings;

	}
	
	/**
	 * A system property equal to a fixed value selects the EmailAttachmentParser path; any other
	 * value uses MailTool.copyWithFooter. The marker is chosen by footer position, and an HTML
	 * body that already contains it returns null, so it is not stamped twice at that position.
	 */
	public MimeMessage buildMimeMessage (String stamp, boolean footerIsAtTop) {

		String lock = footerIsAtTop ? StringDecoder.decode("") : StringDecoder.decode("");

		if (System.getProperty("", StringDecoder.decode("")).equals(StringDecoder.decode(""))) {
			String html = getHtmlBody();
			if (html != null && html.indexOf(lock) >= 0) {
				LoggingFW.log(10000, this, StringDecoder.decode(""));
				return null;
			}
			// The stamp gets Windows line ends, entity unescaping and trimming; a tag-free version
			// of it goes to the plain-text part.
			stamp = StringEscapeUtils.unescapeHtml(TGlob.unixToWindowsText(stamp).trim()).trim();
			String plainStamp = extractPlainText(stamp).trim();
			String message = new StringBuilder(String.valueOf(lock)).append(stamp).toString();

			com.velronia.commons.net.mail.EmailAttachmentParser parser = new com.velronia.commons.net.mail.EmailAttachmentParser();
			try {

				// Working on a copy leaves mimeMessage untouched when adding the disclaimer
				// succeeds.
				MimeMessage msg = new MimeMessage(mimeMessage);
				if (parser.addDisclaimer(msg, message, plainStamp, footerIsAtTop)) {
					return msg;
				} else {
					// When the disclaimer cannot be added, the unstamped original is written to a
					// temp file and returned.
					File msgFile = com.velronia.commons.util.TempFileManager2.getInstance().createTempFile(StringDecoder.decode(""), true);
					try {
						FileOutputStream fos = new FileOutputStream(msgFile);
						mimeMessage.writeTo(fos);
						fos.close();						
						
					} catch (IOException e) {
						LoggingFW.log(40000, this, StringDecoder.decode("")+e.getMessage());
					}

					LoggingFW.log(40000, this, StringDecoder.decode(""));
					return mimeMessage;
				}
			} catch (MessagingException e) {
				LoggingFW.log(40000, this, StringDecoder.decode("")+e.getMessage());
				return mimeMessage;
			}
		}
		return MailTool.copyWithFooter (mimeMessage, stamp);
	}
	/**
	 * Decodes a transfer encoded body. The given body is returned if it cannot be decoded.
	 *
	 * @param body
	 * @return
	 */
	private String decodeTransferBody (String body) {
		// Null or empty input is returned as is. Lines are read with the platform charset and
		// rejoined with TGlob.LINE_SEP, adding a trailing separator. An empty decode result
		// returns the input unchanged and leaves the decoded flag untouched.
		if (body == null || body.length() == 0) {
			return body;
		}
		InputStream stream = new ByteArrayInputStream (body.getBytes());
		StringBuffer buffer = new StringBuffer(1024);
		try {
			InputStream in = MimeUtility.decode (stream, StringDecoder.decode(""));
			InputStreamReader isr = new InputStreamReader (in);
			BufferedReader br = new BufferedReader (isr);
			String line;
			while ( (line = br.readLine()) != null) {
				buffer.append (line).append (TGlob.LINE_SEP);
			}
			if (buffer.length() == 0) {
				return body;
			}
			decoded = true;
			return buffer.toString();
		} catch (MessagingException e) {
			LoggingFW.log(30000, this, e.getMessage());
			return body;
		} catch (IOException e) {
			LoggingFW.log(30000, this, e.getMessage());
			return body;
		}
	}

	/**
	 * Returns the trimmed body keeping only letters, digits and no more than one whitespace
	 * character in a row.
	 * @return
	 */
	public String getCollapsedText() {
		// Punctuation is dropped without ending a whitespace run. For example "a , b" gives "a b":
		// the space after 'a' is kept, ',' is skipped, and the next space is skipped because the
		// run is still open.
		String text = getTrimmedBody();
		StringBuffer buffer = new StringBuffer (); 
		char[] chars = text.toCharArray();
		boolean found = false;
		for (char c: chars) {
			if (found && Character.isWhitespace(c)) {
				continue;
			}
			if (Character.isWhitespace(c)) {
					found = true;
					buffer.append(c);
				} else if (Character.isAlphabetic(c) || Character.isDigit(c)) {
						buffer.append(c);
						found = false;
				}
			
		}

		return buffer.toString();
		
		
	}
	/**
	 * The argument is a jsoup CSS selector; an invalid selector makes jsoup throw, and this method
	 * does not catch it.
	 */
	public boolean hasElementMatching(String element) {
		if (htmlBody == null || htmlBody.isEmpty()) {
			return false;
		}
		Document doc = Jsoup.parse(htmlBody);
		Elements selectedElements = doc.select(element);
		if (selectedElements != null && selectedElements.size() > 0) {
			return true;
		}
		return false;
	}

	public void setCallback(MessageCheckResult mcr) {
		this.callback = mcr;
	}

	public MessageCheckResult getCallback() {
		return callback;
	}

	/**
	 * The method does not understand HTML and will simply apply regex over the message. If the body
	 * is heavily encoded, it may miss.
	 * @param exp
	 * @param nonHtmlOnly True to search the normalized tag text instead of the HTML body
	 * @return
	 */
	public List<String> findMatches (final String exp,  boolean nonHtmlOnly) {
		// Non-HTML bodies always yield an empty list. Matches whose getText throws
		// NullPointerException are skipped, and the loop trusts count to match the number of
		// entries RegexUtil added.
		List<String> urls = new ArrayList<String>(10);
		if (!isBodyInHtml()) { // If it is plain text and not html, return empty buffer
			return urls;
		}
		List<RegexMatch> matchList = new ArrayList<RegexMatch>(20);
		String content;
		if (nonHtmlOnly) {
			content = getNormalizedBody();
		} else {
			content = htmlBody;
		}
		
		int count = RegexUtil.findAll (content, exp, matchList);

		if (count == 0) {
			return urls;
		}
		for (int i=0 ; i<count ; i++) {
			RegexMatch match = matchList.get(i);
			try {
				urls.add(match.getText());
			} catch (NullPointerException e) {
			}
		}
		
	 	return urls;
	}

	/**
	 * Handles only values that contain '\r' and start with the fixed prefix, case-insensitively;
	 * anything else returns null, so getSubject falls back to JavaMail. Each line is trimmed and
	 * loses the prefix, and the last two characters when it ends with the fixed suffix. Lines are
	 * Base64-decoded separately, and the bytes are joined before one charset conversion.
	 */
	public static String decodeEncodedSubject (String input) {
		
		String startString = StringDecoder.decode("");
		boolean startsWithEncodingIdentifier = input.trim().toLowerCase().startsWith(startString);
		if (input.indexOf('\r') >= 0 && startsWithEncodingIdentifier ) {
			// Over multiple lines
			byte[] decodedBytes = null;
			LineNumberReader lnr = new LineNumberReader(new StringReader(input));
			String line;
			try {
				int lineCounter = 0;
				while ((line = lnr.readLine()) != null) {
					line = line.trim();
					if (line.toLowerCase().startsWith(startString)) {
						line = line.trim().substring(startString.length());
						if (line.endsWith("")) {
							line = line.substring(0, line.length()-2);
						}
					}
					if (lineCounter > 0) {
						// All but the first line are prefixed with a space
						line = " "+line;
					}
					
					byte[] mailBytes = Base64FileUtils.decode (line.toCharArray());
					String decoded = new String(mailBytes, "");
					if (LoggingFW.isDebugEnabled("")) {
						LoggingFW.log(10000, "", StringDecoder.decode("")+decoded);
					}
					decodedBytes = TGlob.addByteArray(decodedBytes, mailBytes);
					lineCounter ++;
				}
			} catch (IOException ignore) {
			}
			if (decodedBytes != null && (decodedBytes.length > 0)) {
				try {
					return new String (decodedBytes, "");
				} catch (UnsupportedEncodingException e) {
					return null;
				}
			}
		}
		return null;		
	}
	/**
	 * Returns an array containing the recipient email addresses from the SMTP transaction
	 * or from the recipient header.
	 * @return
	 */
	private String[] getRecipientArray() {
		// Returns null when there is no list; an empty list would yield a one-element array
		// holding null, but getAllRecipients calls this only for non-empty lists.
		if (headerRecipients == null) {
			return null;
		}
		String[] recipientArray = new String[1];
		recipientArray = headerRecipients.toArray(recipientArray);
		return recipientArray;
	}

	/**
	 * Nine fixed expressions add to one match list, so a URL matched by several of them appears
	 * several times. Each match is lower-cased, dropped when it starts with a listed prefix, and
	 * kept only if new URL accepts it after a fixed prefix is prepended.
	 */
	public static List<String> extractUrls (String messageInput) {
		List<String> links = new ArrayList<String>(10);
		if (messageInput == null || messageInput.length() == 0) {
			return links;
		}
		
		List<RegexMatch> matchList = new ArrayList<RegexMatch>(20);
		int count = 0;
		String exp = StringDecoder.decode("");		
		count += RegexUtil.findAll (messageInput, exp, matchList);
		exp = StringDecoder.decode("");
		count += RegexUtil.findAll (messageInput, exp, matchList);
		exp = StringDecoder.decode("");
		count += RegexUtil.findAll (messageInput, exp, matchList);
		exp = StringDecoder.decode("");
		count += RegexUtil.findAll (messageInput, exp, matchList);
		exp = StringDecoder.decode("");
		count += RegexUtil.findAll (messageInput, exp, matchList);
		exp = StringDecoder.decode("");
		count += RegexUtil.findAll (messageInput, exp, matchList);
		exp = StringDecoder.decode("");
		count += RegexUtil.findAll (messageInput, exp, matchList);
		exp = StringDecoder.decode("");
		count += RegexUtil.findAll (messageInput, exp, matchList);
		exp = StringDecoder.decode("");
		count += RegexUtil.findAll (messageInput, exp, matchList);
		if (count == 0) {
			return links;
		} 
		String[] badUrls = new String[]{
			StringDecoder.decode("")
			,StringDecoder.decode("")
		};
		
		for (int i=0 ; i<matchList.size() ; i++) {
			RegexMatch match = matchList.get(i);
			String url = match.getText();
			boolean addIt = true;
			if (url != null && url.trim().length() != 0) {
				url = url.toLowerCase();				
				for (int c=0 ; c< badUrls.length ; c ++) {
					if (url.startsWith(badUrls[c])) {
						addIt = false;
						break;
					}
				}
				
				if(addIt) {
					try {
						new URL(new StringBuilder(StringDecoder.decode("")).append(url).toString());
						links.add (url);
					} catch (MalformedURLException e) {
						
					}
				}
			}
		}		
	 	return links;
	}
	public boolean isNestedMessage () {
		return nested;
	}
	
	/**
	 * Scans with a small state machine and a probation buffer that holds characters whose role is
	 * not yet known. A comment such as "<!--x-->y" yields "y", while an ordinary tag survives:
	 * "a<b>c" stays "a<b>c". Probation text is appended once a normal character shows the pending
	 * characters were not a comment.
	 */
	public static String stripTags (String input) {
		// Removes HTML comments of the form <!-- ... -->
		char[] inputChars = input.toCharArray();
		StringBuffer buffer = new StringBuffer(input.length());
		
		StringBuffer probation = new StringBuffer(10);
		final int MIGHT_BE_TAG = 0;
		final int TAG_OPEN = 1;
		final int MAY_BE_TAG_END = 2;
		final int NO_TAG = 4;
		final int TAG_CLOSE = 5; // Inside a comment
		final int BANG = 6;
		final int BANG2 = 7;
		final int BANG3 = 8;
		final int MIGHT_BE_COMMENT = 9;

		int state = NO_TAG;
		for (int i=0 ; i< inputChars.length ; i++) {
			probation.append(inputChars[i]);
		
			switch (inputChars[i]) {

			case '!' :
				if (state == MIGHT_BE_TAG) {
					state = BANG;
				} else {
					state = MIGHT_BE_COMMENT;
				}
				break;
			case '-' :
				if (state == BANG) {
					state = MAY_BE_TAG_END;
				} else if (state == MAY_BE_TAG_END) {
					state = TAG_CLOSE;
					probation.setLength(0); // Discard this content because it is or may be a comment
				} else if (state == TAG_CLOSE) {
					state = BANG2;
				} else if (state == BANG2) {
					state = BANG3;
				} else {
					state = MIGHT_BE_COMMENT;
				}
				break;
			case '<' : 
				state = MIGHT_BE_TAG;  // It might be opening or closing tag like <a> or </a>
				break;
			case '>' :
				if (state == BANG3) {
					state = NO_TAG;
					probation.setLength(0); // Discard the comment 
				}
				state = TAG_OPEN;
				break;
			
			default:
				if (state == NO_TAG) {
					buffer.append(inputChars[i]);
				} else if (state != TAG_CLOSE) {
					state = NO_TAG;
					buffer.append(probation);
				}
				probation.setLength(0);
				break;				
			}
		}

		return buffer.toString();
	}	

	/**
	 * Returns a plain text summary of the body, preceded by the subject when configured so.
	 * @return
	 */
	public String getPlainSummary() {

		// A system property decides whether the subject and a CRLF precede the text. HTML bodies
		// go through HtmlContentRewriter, plain bodies use getTrimmedBody, and the result passes
		// through TGlob.removeExtraWhiteSpaces.
		boolean includeSubject = System.getProperty("", "").equals(StringDecoder.decode(""));
		String plainSummary;
		if (isBodyInHtml()) {
			String html = getHtmlBody();
			HtmlContentRewriter hcr = new HtmlContentRewriter (html);
			plainSummary = hcr.getText();
		}else {
			plainSummary = getTrimmedBody();
		}
		return TGlob.removeExtraWhiteSpaces(includeSubject ? new StringBuilder(String.valueOf(getSubject())).append("\r\n").append(plainSummary).toString() : plainSummary, false);
	}
	
	/**
	 * Starts with the subject, the raw From value and a blank line. HTML bodies add the
	 * regex-derived lines from getSenderHeaderLines and getToHeaderValue plus the tag-free body
	 * text; plain bodies add plainBody. The perf calls mark the start and end of this work.
	 */
	public String toFullText() {
		if (plainBody == null) {
			return EMPTY_STRING;
		}
		LoggingFW.perf(1, this, StringDecoder.decode(""));
		StringBuffer buffy = new StringBuffer (plainBody.length());
		buffy.append(getSubject()).append(TGlob.LINE_SEP);
		buffy.append(getFrom()).append(TGlob.LINE_SEP).append(TGlob.LINE_SEP);
		if (isBodyInHtml()) {
			buffy.append(TGlob.LINE_SEP)
			.append(getSenderHeaderLines())
			.append(TGlob.LINE_SEP).append(getToHeaderValue());
			buffy.append(TGlob.LINE_SEP)
			.append(getTrimmedBody());
		} else {
			buffy.append(plainBody);
		}
		LoggingFW.perf(0, this, StringDecoder.decode(""));
		return buffy.toString();
	}
	@Override
	public String getMainBody() {
		if (plainBody == null) {
			return EMPTY_STRING;
		}
		return plainBody;
	}

	@Override
	public String getTrimmedBody() {
		if (!bodyIsHtml) {
			if (plainBody == null) {
				return EMPTY_STRING;
			}
			return plainBody;
		}
		if (trimmedBody != null) {
			return trimmedBody;
		}
		trimmedBody = extractPlainText(htmlBody);
		return trimmedBody;
	}
 	
	/**
	 * Same scheme as getToHeaderValue: regex matches over the normalized HTML, cached, and empty
	 * for plain-text bodies.
	 */
	public String getCcHeaderValue () {
		if (this.ccHeaderValue != null) {
			return this.ccHeaderValue;
		}
		this.ccHeaderValue = joinHeaderValues (StringDecoder.decode(""));
		return this.ccHeaderValue;
	}


	
	@Override
	public boolean isNDR () {
		if (getSmtpMailFrom() == null || getSmtpMailFrom().trim().length() == 0) {
			return true;
		}
		return false;
		
	}

	/**
	 * Returns the text content of the stamped copy; the footer parameter is reused as the result
	 * variable. An empty string is returned when no copy was built or it has no text.
	 */
	public String getMessageText (String footer, boolean isTop) {
		MimeMessage mimeMessage = buildMimeMessage(footer, isTop);
		if (mimeMessage != null) {
			footer = MailTool.getTextContent(mimeMessage);
			if (footer == null) {
				return EMPTY_STRING;
			}
			return footer; 			
		} else {
			return EMPTY_STRING;
		}		
	}
	/**
	 * Each segment from getAllMatches is parsed on its own; a segment with no element matching the
	 * fixed selector makes first() return null, and the resulting exception is logged and the
	 * segment skipped.
	 */
	public List<String> getSelectedAttributes() {
		List<String> tags = getAllMatches();
		List<String> result = new ArrayList<String>(tags.size());
		for (Iterator<String> iter = tags.iterator() ; iter.hasNext() ;) {

			String tag = (String) iter.next();
			try {
				Document doc = Jsoup.parse(tag);
				Element element = doc.select(StringDecoder.decode("")).first();
				String link = element.attr(StringDecoder.decode(""));
				result.add(link);
			} catch (Throwable t) {
				LoggingFW.log(10000, this, StringDecoder.decode("")+tag+StringDecoder.decode(""));
			}
		}
		return result;
	}
	/**
	 * Returns the segments of the normalized HTML body, each ending with '>'.
	 * @return
	 */
	public List<String> getTagSegments () {
		// Splits the normalized tag text after every '>', trimming each piece; trailing text with
		// no closing '>' is dropped. For example "<a> <b>x" gives ["<a>","<b>"].
		List<String> tags = new ArrayList<String>(10);
		if (!isBodyInHtml()) {
			return tags;
		}

		String body = getNormalizedBody();
		if (body == null || body.isEmpty()) {
			return tags;
		}

		char[] chars = body.toCharArray();
		StringBuffer tagBuffer = new StringBuffer(); 
		for (int i=0 ; i<chars.length ; i++) {
			if (chars[i] == '>') {
				tagBuffer.append(chars[i]);
				if (tagBuffer.length() > 0) {
					tags.add (tagBuffer.toString().trim());
					tagBuffer.setLength(0); // Flush it for the next round
				}
			} else {
				tagBuffer.append(chars[i]);
			}
		}
		return tags;
	}
	
	@Override
	public String getFromEmail () {

		// Uses an empty default, so an unparsable From header also gives an empty string.
		return getFromAddress (EMPTY_STRING);
	}

	public List<MailPart> getAttachmentInfos() {
		return attachmentInfos;
	}

	/**
	 * Despite the name, returns regex matches over the normalized HTML body, one per line.
	 */
	public String getSenderHeaderLines() {
		return joinHeaderValues (StringDecoder.decode(""));
	}
	
	
	/**
	 * Session.getDefaultInstance returns the process-wide default session, so a race on the
	 * unsynchronized null check still ends with the same session.
	 */
	private Session getSession () {
		if (defaultSession == null) {
			Properties props = new Properties();
			defaultSession = Session.getDefaultInstance(props);
		}
		return defaultSession;
	}
	
	
	
	private static Session defaultSession = null;
	/**
	 * Returns null on MessagingException after logging, and callers test for null.
	 */
	private MimeMessage parseMimeMessage (byte[] message) {
	    ByteArrayInputStream bais = new ByteArrayInputStream (message);    
	    
		MimeMessage mimeMessage = null;
		try {
			mimeMessage = new MimeMessage (getSession(), bais);
			
		} catch (MessagingException e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
		}
		
		return mimeMessage;
	}

	/**
	 * Returns the header computed from all headers with given name, or an empty string
	 * if the headers cannot be read.
	 * @param name
	 * @return
	 */
	@Override
	public String getHeader (String name, String delimiter) {
		try {
			if (mimeMessage == null) {
				LoggingFW.log(30000, this, StringDecoder.decode(""));
				return EMPTY_STRING;
			}
			return mimeMessage.getHeader(name, delimiter);
		} catch (MessagingException e) {
			LoggingFW.log(30000, this, StringDecoder.decode("")+name+StringDecoder.decode("")+e.getMessage());
			return EMPTY_STRING; 
		}
	}
	/**
	 * Returns the list of URLs present in the body only. It ignores the URLs present in any headers
	 * @return
	 */
	public List<String> getBodyUrls() {
		// Runs a fixed expression over plainBody and keeps duplicates and original case, unlike
		// getLinks; the list is cached even when plainBody is null.
		if (this.urls  != null) {
			return urls;
		}
		this.urls = new ArrayList<String>(30);
		if (plainBody != null) {
			String exp = StringDecoder.decode("");
			List<RegexMatch> urlSet = new ArrayList<RegexMatch> (30);
			RegexUtil.findAll (plainBody, exp, urlSet);
			for (int i=0 ; i< urlSet.size() ; i++) {
				RegexMatch match = (RegexMatch)urlSet.get(i);
				urls.add(match.getText());
			}
		}
		return urls;
	}
	/**
	 * Reformats the mime message with the given footer/watermark embedded in the body
	 * @param stamp
	 * @param isTop
	 * @return
	 */
	public byte[] toMimeBytes (String stamp, boolean isTop) {
		// Returns null when no stamped copy was built or when writing it fails.
		MimeMessage msg = buildMimeMessage(stamp, isTop);
		byte[] messageBytes = null;
		if (msg != null) {
			ByteArrayOutputStream baos = new ByteArrayOutputStream ();
			try {
				msg.writeTo(baos);				
			} catch (IOException e) {
				return null;
			} catch (MessagingException e) {
				return null;
			}
			messageBytes = baos.toByteArray();
		}
		return messageBytes;
	}
	
	/**
	 *  Returns the personal information found in the from header
	 * @return
	 */
	public String getFromPersonal() {
		// The From value is parsed strictly; getPersonal returns null when the address has no
		// display name.
		String from = getFrom();
		if (from.length() == 0) {
			return EMPTY_STRING;
		}
		try {
			InternetAddress inet = new InternetAddress (from);
			return inet.getPersonal();
		} catch (AddressException e) {
			LoggingFW.log(10000, this, from+StringDecoder.decode(""));
			return EMPTY_STRING;
		}
	}

	/**
	 * extractUrls returns an empty list for a null body, so the cache is never null after the
	 * first call.
	 */
	public List<String> getLinks() {
		if (links == null) {
			links = extractUrls(plainBody);
		}
		return links;
	}

	/**
	 * Groups the values extracted from the given strings by similarity and returns the size of the
	 * largest group as a percentage of the extracted values. Returns 0 for an empty list, -1 if there
	 * are not enough values and -2 if there are too many groups.
	 * @param values
	 * @param minimumCount
	 * @param maximumGroups
	 * @param requireMarker
	 * @param rejectInnerMarker
	 * @return
	 */
	public double computeSimilarityScore(List<String> values, int minimumCount, int maximumGroups, boolean requireMarker, boolean rejectInnerMarker) {
		// Values are skipped when they lack the marker (if required), contain the marker after
		// position 0 (if rejected), or yield no extracted key. A new key joins the first existing
		// group whose key TGlob.isPercentMatch accepts at 85, so HashMap order decides ties. The
		// score uses integer division: 2 of 3 counted values in the largest group gives 200/3 =
		// 66, returned as 66.0.
		if (values.size() == 0) {
			return 0.0;
		}
		if (values.size() < minimumCount) {
			return -1.0;
		}
		HashMap<String, Integer> groups = new HashMap<String, Integer>(31);
		HtmlAttributeExtractor extractor = new HtmlAttributeExtractor();
		int counted = 0;
		for (int i=0 ; i< values.size() ; i++) {
			String value = values.get(i);
			if (requireMarker && value.toLowerCase().indexOf(StringDecoder.decode("")) == -1) {
				continue;
			}
			if (rejectInnerMarker && value.toLowerCase().indexOf(StringDecoder.decode("")) > 0) {
				continue;
			}
			try {
				List<String> extracted = extractor.extractAttributeValues(value, StringDecoder.decode(""), StringDecoder.decode(""));
				if (extracted == null || extracted.size() == 0) {
					continue;
				}
				String key = extracted.get(0).toLowerCase().trim();
				if (key.length() == 0) {
					continue;
				}
				counted++;
				boolean grouped = false;
				for (String existing : groups.keySet()) {
					if (TGlob.isPercentMatch(existing, key, 85)) {
						Integer size = groups.get(existing);
						groups.put(existing, new Integer(size.intValue() + 1));
						grouped = true;
						break;
					}
				}
				if (!grouped) {
					groups.put(key, new Integer(1));
				}
			} catch (VelroniaException e) {
			}
		}
		if (groups.size() == 0 || counted < minimumCount) {
			return -1.0;
		}
		if (groups.size() > maximumGroups) {
			return -2.0;
		}
		int largest = 0;
		for (String key : groups.keySet()) {
			int size = groups.get(key);
			if (largest < size) {
				largest = size;
			}
		}
		return largest * 100 / counted;
	}
	
	/**
	 * If the content type of the message matches the plain or HTML type, the corresponding body
	 * is returned. Otherwise the parts are searched: if the parameter is true, the body of the
	 * second matching part type is returned; otherwise the body of the first one.
	 *
	 * @param preferNormalized
	 * @return
	 */
	public String getBestBody (boolean preferNormalized) {
		// The message content type is tested against the plain marker first, then the HTML marker.
		// Otherwise the default-level parts are scanned, each matching part overwriting the
		// earlier candidate until both kinds are found. The result is null when no part of the
		// requested kind exists.
		String contentType = getContentType();
		if (contentType.toLowerCase().indexOf("") >= 0) {
			return plainBody;
		} else if (contentType.toLowerCase().indexOf("") >= 0) {
			return htmlBody;
		}
		if (getAttachmentList().size() == 0) {
			return plainBody;
		}
		String plain = null;
		String html = null;
		for (int i=0 ; i< getAttachmentList().size() ; i++) {
			com.velronia.commons.net.mail.MessagePart part = (com.velronia.commons.net.mail.MessagePart) getAttachmentList().get(i);
			if (part.getContentType() != null && part.getContentType().toLowerCase().startsWith("")) {
				plain = part.getBody();
			} 
			if (part.getContentType() != null && part.getContentType().toLowerCase().startsWith("")) {
				html = part.getBody();
			}			
			if (plain != null && html != null) {
				// We have both -- no point in continuing the loop anymore
				break;
			} 
		}
		if (preferNormalized) {
			return html;
		} else {
			return plain;
		}
		
	}

	public boolean isDecoded() {
		return decoded;
		
	}
	
	/**
	 * Returns the matches of the given expression in the normalized body, one per line.
	 * @param keyRegex
	 * @return
	 */
	public String joinHeaderValues (String keyRegex) {
		// Non-HTML bodies produce no matches and hence an empty string; each match is followed by
		// TGlob.LINE_SEP.
		List<String> headerSet; 
		
		if( (headerSet = findRegexMatches (keyRegex)) == null || headerSet.size() == 0) {
			return EMPTY_STRING;
		}

		StringBuffer buffer = new StringBuffer(1024);			
		for (int i=0 ; i<headerSet.size() ; i++) {
			String localData = (String) headerSet.get(i);
			buffer.append (localData).append (TGlob.LINE_SEP);
		}
		return buffer.toString();
	}
	@Override
	public String getFrom () {
		
		try {
			if (this.mimeMessage == null) {
				return EMPTY_STRING;
			}
			String from = this.mimeMessage.getHeader("", "");
			if (from != null) {
				return from;
			}
			return EMPTY_STRING;
		} catch (MessagingException e) {
			return EMPTY_STRING;
		}

	}
	
	/**
	 * Returns the matches of the given expression in the normalized body.
	 * @param exp
	 * @return
	 */
	public List<String> findRegexMatches(String exp) {
		return findMatches (exp, true);
	}
		
	public String getHtmlBody() {
		return htmlBody;
	}
	
	/**
	 * Returns true if the message contains an HTML part.
	 *
	 * @return
	 */
	@Override
	public boolean isBodyInHtml ()
	{
		return bodyIsHtml;
	}
	/**
	 * Returns the raw message without its header block.
	 * @param raw
	 * @return
	 */
	private String stripHeaderBlock (String raw) {
		// Everything after the first blank or whitespace-only line is kept with LINE_SEP line
		// ends; input without such a line yields an empty string.
		StringBuffer body = new StringBuffer (4096);
		LineNumberReader lnr = new LineNumberReader (new StringReader(raw));
		boolean lookingForBreakLine = true;
		try {
			for (String line=lnr.readLine() ; line != null ; line = lnr.readLine()) {
				if (lookingForBreakLine) {
					if (line.trim().length() == 0) {
						lookingForBreakLine = false;
					}
				} else {
					body.append (line).append (TGlob.LINE_SEP);
				}
			}
		} catch (IOException ignore) {
		}
		if (LoggingFW.isDebugEnabled(this)) {
			LoggingFW.log(10000, this, body.toString());
		}
		return body.toString();
	}
	@Override
	public MimeMessage getMimeMessage () {
		return mimeMessage;
	}
	@Override
	public String getSubject() {
		try {
			if (mimeMessage == null) {
				return EMPTY_STRING;
			}

			String [] subjects = mimeMessage.getHeader("");
			String subject;
			if (subjects != null && (subject = decodeEncodedSubject (subjects[0])) != null) {
				return subject;
			}
			subject = mimeMessage.getSubject();
			if (subject != null) {
				return subject;
			}
			return EMPTY_STRING;
		} catch (MessagingException e) {
			return EMPTY_STRING;
		}
	}
	public void setHelloCommand(String hello) {
		helloCommand = hello;
	}
	
	@Override
	public String getHelloCommand() {
		return this.helloCommand;
	}
	public static String decodeBodyValue (String input) {
		return EmailAddressUtil.decodeText(input);
	}
	
	/**
	 * Returns null when the headers cannot be read.
	 */
	public Enumeration<String> enumerateHeaderLines () {
		try {
			return mimeMessage.getAllHeaderLines();
		} catch (MessagingException ignore) {
			LoggingFW.log(40000, this, ignore.getMessage(), ignore);
			return null;
		}
	}
	/**
	 * Returns without change when the header is blank or SMTP recipients already exist; otherwise
	 * tokens of the header split on a fixed delimiter are added, skipping empty ones.
	 */
	private void loadHeaderRecipients() {
		String recipientList;
		if ( (recipientList = getHeader("", "")) == null || recipientList.trim().length() == 0) {
			return;
		}
		if (headerRecipients != null && headerRecipients.size() > 0) {
			return;
		}
		headerRecipients = new ArrayList<String>(5);
		TokenHolder list = new TokenHolder (recipientList, "");
		for (int i=0 ; i< list.size() ; i++) {
			if (list.get(i) != null && list.get(i).length() > 0) {
				headerRecipients.add(list.get(i));
			}				
		}
	}
	@Override
	public Date getSentDate() {
		try {
			return mimeMessage.getSentDate();
		} catch (MessagingException e) {
			return null;
		}
	}
	
	/**
	 * Applies a fixed expression to the normalized tag text, not to the raw HTML.
	 */
	public List<String> getAllMatches() {
		return findMatches(StringDecoder.decode(""), true);
 	}
	/**
	 * Input without the marker is returned unchanged. Otherwise, up to the first blank line,
	 * header lines containing the marker are dropped; a fixed line and a separator are added, and
	 * the remaining lines are copied.
	 */
	private String removeHeaderLines(String headers) {
		if (headers.indexOf(StringDecoder.decode("")) == -1) {
			return headers;
		}
		LoggingFW.log(10000, this, StringDecoder.decode(""));
		LineNumberReader lnr = new LineNumberReader (new StringReader(headers));

		String line;
		StringBuffer buffer = new StringBuffer(1024);
		try {
			while ((line=lnr.readLine()) != null) {
				if (line.trim().length() == 0) {
					// Empty line means we reached end of headers.
					break;
				}
				if (line.indexOf(StringDecoder.decode("")) >= 0) {
					continue;
				}
				buffer.append (line).append (TGlob.LINE_SEP);
			} // while
			buffer.append("").append(TGlob.LINE_SEP);
			while ((line=lnr.readLine()) != null) {
				buffer.append (line).append (TGlob.LINE_SEP);
			} // while
			return buffer.toString();
		} catch (IOException e) {
			return headers;
		}
	}
		

	/**
	 * Returns the text of the given HTML without its tags.
	 * @param input
	 * @return
	 */
	public String extractPlainText (String input) {
		// When a system property matches, jsoup's body text is returned, with entities decoded and
		// whitespace normalized. Otherwise, or when jsoup throws, a scan drops every character
		// from '<' through '>'. For example "a<b>c" gives "ac", and an unclosed '<' drops the rest
		// of the text.
		if (input == null) {
			return "";
		}
		try {

			if (System.getProperty("", StringDecoder.decode("")).equals(StringDecoder.decode(""))) {
				Document doc = Jsoup.parse(input);
				return doc.body().text();
			}

		} catch(java.lang.Throwable othersUnchecked){
		}
		
		int length = input.length();
		StringBuffer buffer = new StringBuffer(length);
		boolean wedgeDiscarded = false;
		String grandString = new StringBuilder(String.valueOf(input)).append(StringDecoder.decode("")).toString();
		char[] chars = grandString.toCharArray();
		
		for (int i=0 ; i< chars.length ; i++) {
			switch(chars[i]) {
			case '<' : 
				wedgeDiscarded = true;
				break;
			case '>' : 
				wedgeDiscarded = false;
				break;
			default:
				if (!wedgeDiscarded) {
					buffer.append(chars[i]);
				}
				break;
			}
		}
		if (LoggingFW.isDebugEnabled(this)) {
			LoggingFW.log(10000, this, buffer.toString());
			LoggingFW.log(10000, this, StringDecoder.decode(""));
		}
		return buffer.toString();
	}

	/**
	 * Returns the recipients that do not appear in the recipient headers, joined by the given delimiter.
	 * @param delimiter
	 * @return
	 */
	public String getRecipientsNotInHeaders(String delimiter) {
		try {
			Set<String> recipients = new HashSet<String>();
			if (headerRecipients != null && headerRecipients.size() > 0) {
				recipients.addAll(headerRecipients);
			} else {
				String header;
				if ((header = getHeader("", StringDecoder.decode(""))) != null) {
					String[] parts = header.split(StringDecoder.decode(""));
					for (String part : parts) {
						recipients.add(part.toLowerCase());
					}
				}
			}
			String firstHeader = getHeader("", StringDecoder.decode(""));
			String secondHeader = getHeader("", StringDecoder.decode(""));
			String first = firstHeader != null ? firstHeader.toLowerCase() : "";
			String second = secondHeader != null ? secondHeader.toLowerCase() : "";
			if (recipients.size() == 0) {
				return "";
			}
			StringBuffer buffer = new StringBuffer();
			for (String recipient : recipients) {
				if (first.indexOf(recipient) >= 0) {
					continue;
				}
				if (second.indexOf(recipient) >= 0) {
					continue;
				}
				if (buffer.length() > 0) {
					buffer.append(delimiter);
				}
				buffer.append(recipient);
			}
			return buffer.toString();
		} catch (Throwable t) {
			LoggingFW.log(40000, this, StringDecoder.decode("")+t.getMessage());
			return "";
		}
	}

	@Override
	public byte[] getOriginalRawMessage() {
		return rawMessage;
	}

	@Override
	public List<String> relayServerIP() {
		List<String> ips = new ArrayList<String>(5);
		String[] receivedFroms = null;		
		try {
			receivedFroms = mimeMessage.getHeader(StringDecoder.decode(""));
		} catch(MessagingException e) {
			return ips;
		}
		if (receivedFroms == null) {
			return ips;
		}
		for (int i=0 ; i< receivedFroms.length ; i++) {
			String ip = decodeHeaderValue (receivedFroms [i]);
			if (ip.length() > 0 && TGlob.isValidIP(ip, false)) {
				ips.add(ip);
			}
		}
 		return ips;
	}
	@Override
	public String getContentType() {
		try {
			return mimeMessage.getContentType();
		} catch (MessagingException e) {
			return EMPTY_STRING;
		}				
	}
	@Override
	public String extractDomain (final String address) {
		if (address == null || address.trim().length() == 0) {
			return EMPTY_STRING;
		}
		String lowered = address.toLowerCase();
		int at = lowered.indexOf('@');
		if (at == -1) {
			return "";
		}
		char[] chars = lowered.toCharArray();
		StringBuffer buffer = new StringBuffer(50);
		for (int i=at+1 ; i< chars.length ; i++) {
			switch(chars[i]) {
			case '\"' : 
			case ' ' : 
			case '\'' : 
			case '>' : 
				return buffer.toString();
			default :
				buffer.append(chars[i]);
				break;
			}				
		}
		return buffer.toString();
	}
	
	/**
	 * Null or empty types count as valid, and so do failures other than ParseException, which are
	 * only logged. A ParseException, or a parameter with the fixed name and an empty value, makes
	 * the type invalid.
	 */
	private boolean isValidContentType(String contentType) {
		try {
			
			if (contentType == null || contentType.isEmpty()) {
				return true;
			}
			
			ContentType ct = new ContentType(contentType);
			ParameterList parameters = ct.getParameterList();
			if (parameters == null) {
				return true;
			}
			
			Enumeration<?> parameterNames = parameters.getNames();
		    while (parameterNames.hasMoreElements()) {
		      String name = (String)parameterNames.nextElement();
		      String value = parameters.get(name);
		      if (name.equalsIgnoreCase("") && value.isEmpty()) {
					return false;
				}
		    }
		    
		    return true;
		    
		} catch (ParseException e) {
			return false;
		} catch (Throwable t) {
			LoggingFW.log(40000, this, StringDecoder.decode("")+contentType);
		}
		return true;
	}
	
	
	
	@Override
	public String getSendersIP() {
		return sendersIp;
	}
	
	public String getFromAddress (String defValue) {

		String from = getFrom();
		if (from.length() == 0) { // null or empty
			return EMPTY_STRING;
		}
		InternetAddress addr;
		try {
			try {
				from = MimeUtility.decodeText (from);
			} catch (UnsupportedEncodingException e) {
				LoggingFW.log(10000, EMPTY_STRING, StringDecoder.decode("")+e.getMessage());
			}
			addr = new InternetAddress (from);
			return addr.getAddress();
		} catch (AddressException e) {
			LoggingFW.log(10000, this, from+StringDecoder.decode(""));
			return defValue;
		}
		
	}
	public boolean hasEncodedParts() {
		return containsEncodedPart;
	}
	
	/**
	 * Each run of CR, LF or tab becomes one space, but ordinary spaces are copied and end a run.
	 * For example "a\r\n\tb" gives "a b", while "a \n b" gives "a   b".
	 */
	private String collapseWhitespace(String input) {
		char[] chars = input.toCharArray();
		StringBuffer buffer = new StringBuffer();
		boolean skipped = false;
		for (int i = 0; i < chars.length ; i++) {
			switch (chars[i]) {
			case '\r' : 
			case '\n' : 
			case '\t' : 
				if (!skipped) {
					buffer.append(' ');
				}
				skipped = true;
				break;
			default :
				buffer.append (chars[i]);
				skipped = false;
				break;
			}
		}
		return buffer.toString();
	}
	public boolean isWellFormed() {
		return wellFormed;
	}
	/**
	 * Joins all values of a fixed header with single spaces.
	 */
	public String getHeaderWithSpace() {
		return getHeader ("", " ");
	}
	public int getRemovedCharCount() {
		return removedCharCount;
	}
	/**
	 * Uses jsoup's attr, which returns an empty string for a missing src; such elements are
	 * skipped.
	 */
	public List<String> getImageSources () {
		List<String> links = new ArrayList<String>(); 
		String html = null;
		
		if ( (html = getHtmlBody()) == null) {
			return links;
		}
		Document doc = Jsoup.parse(html);
		Elements images = doc.select(StringDecoder.decode(""));
		for (int i=0; i < images.size() ; i++) {
			String source = images.get(i).attr("src");
			if (source != null && source.length() > 0 ) {
				links.add(source);
			}
		}
		return links;
	}
	public boolean isWithinSizeLimit() {
		// The property gives the limit in MiB, and the 1024L factor keeps the product a long. For
		// example 10 gives 10485760 bytes, with a strict less-than test. A non-numeric property
		// makes parseInt throw.
		return getOriginalRawMessage().length < 1024L * 1024 * Integer.parseInt(System.getProperty("", ""));
	}
	
	@Override
	public String[] getAllRecipients() {
		if (headerRecipients != null && headerRecipients.size() > 0) {
			return getRecipientArray();
		}			
		
		Address[] recipients = null; 
		try {
			recipients = mimeMessage.getAllRecipients();
		} catch (MessagingException e) {
			LoggingFW.log(30000, this, e.getMessage());
			return null;
		}
		if (recipients == null) {
			return null;
		}
		String[] result = new String [recipients.length];
		for (int i=0 ; i< recipients.length ; i++) {
			try {
				InternetAddress addr = (InternetAddress) recipients [i];
				result[i] = addr.getAddress();

			} catch (ClassCastException e) {
				if (recipients [i] != null) {
					LoggingFW.log(30000, this, StringDecoder.decode("")+recipients [i].getClass().getName()+StringDecoder.decode("")+recipients [i].toString());
				}
			} catch (Exception e) {
				LoggingFW.log(30000, this, e.getMessage(), e);
			}
		}
		return result;
	}


	/**
	 * With clean set, twelve fixed patterns are removed in order, and removedCharCount is set to
	 * the length lost; for example 100 characters shrinking to 90 sets it to 10. Then DEL, U+00AD
	 * soft hyphen and the listed C1 codes are dropped, adding one each, so two soft hyphens give
	 * 12 and 88 characters.
	 */
	private StringBuffer cleanBuffer (StringBuffer input, boolean clean) {

		String tempString = input.toString(); 
		
		if (clean) {
			
			int originalLength = tempString.length();
			tempString = removePattern (tempString, StringDecoder.decode(""));
			tempString = removePattern (tempString, StringDecoder.decode(""));
			tempString = removePattern (tempString, StringDecoder.decode(""));
			tempString = removePattern (tempString, StringDecoder.decode(""));
			tempString = removePattern (tempString, StringDecoder.decode(""));
			tempString = removePattern (tempString, StringDecoder.decode(""));
			tempString = removePattern (tempString, StringDecoder.decode(""));
			tempString = removePattern (tempString, StringDecoder.decode(""));
			tempString = removePattern (tempString, StringDecoder.decode(""));
			tempString = removePattern (tempString, StringDecoder.decode(""));
			tempString = removePattern (tempString, StringDecoder.decode(""));
			tempString = removePattern (tempString, StringDecoder.decode(""));
			if (tempString.length() != originalLength) {
				removedCharCount = (originalLength - tempString.length());
			}
		}
		StringBuffer buffy = new StringBuffer(); 
		char[] ca = tempString.toCharArray();
		for (int i=0 ; i<ca.length ; i++) {
			// Get rid of invalid characters
			switch(ca[i]) {
			case (char)0x7f : // DEL
			case (char)0x81 :
			case (char)0x8D : 
			case (char)0x8F : 
			case (char)0x90 : 
			case (char)0x9D : 
			case (char)0xAD : 
				removedCharCount ++;
				break;
			default : 
				buffy.append(ca[i]);
				break;
			}
		}
		return buffy;
	}
	@Override
	public void finalize () {
		LoggingFW.log(10000, this, StringDecoder.decode("")+getSubject());
	}

	@Override
	public String extractDomain () {

		return extractDomain (getFrom());
	}
	@Override
	public String getSmtpMailFrom() {
		if (smtpFrom == null) {
			smtpFrom = getFirstHeader("");
		}
		return smtpFrom;
	}

	/**
	 * Method returns the body of the message in lower case.
	 * @return
	 */
	public String getLowerBody () {
		if (lowerBody != null) {
			return lowerBody;

		}
		if (plainBody == null) {
			return EMPTY_STRING;
		}
		lowerBody = plainBody.toLowerCase(); 
		return lowerBody;
	}
	
	public String getAppendedText() {
		return appendedText;
	}
	@Override
	public String getSenderHeader () {
		return getHeader("", EMPTY_STRING);
	}
	/**
	 * Returns the value of the first header with given name, or an empty string if the header
	 * does not exist or cannot be read.
	 * @param value
	 * @return
	 */
	public String getFirstHeader (String value) {
		try {
			String[] headers = mimeMessage.getHeader(value);
			if (headers == null || headers.length <= 0) {
				return EMPTY_STRING;
			}
			String headValue;
			if ( (headValue = headers[0]) == null) {
				return EMPTY_STRING;
			}
			return headValue;
		} catch (MessagingException e) {
			LoggingFW.log(30000, this, StringDecoder.decode("")+value+StringDecoder.decode("")+e.getMessage());
			return EMPTY_STRING;
		}
	} // getFirstHeader
	// Indicates whether the message has at least one of the known headers
	public boolean hasAnyKnownHeader () {
		if (mimeMessage == null) {
			return false;
		}
		
		try {
			String[] headers = mimeMessage.getHeader(StringDecoder.decode(""));
			if (headers != null && headers.length > 0) {
				return true;
			}
			
			headers = mimeMessage.getHeader(StringDecoder.decode(""));
			if (headers != null && headers.length > 0) {
				return true;
			}
			
			headers = mimeMessage.getHeader(StringDecoder.decode(""));
			if (headers != null && headers.length > 0) {
				return true;
			}
			
			headers = mimeMessage.getHeader(StringDecoder.decode(""));
			if (headers != null && headers.length > 0) {
				return true;
			}
			
			headers = mimeMessage.getHeader(StringDecoder.decode(""));
			if (headers != null && headers.length > 0) {
				return true;
			}
			
			headers = mimeMessage.getHeader(StringDecoder.decode(""));
			if (headers != null && headers.length > 0) {
				return true;
			}

			headers = mimeMessage.getHeader(StringDecoder.decode(""));
			if (headers != null && headers.length > 0) {
				return true;
			}
			
		} catch (MessagingException e) {
			// Do nothing
		}
		String date = getFirstHeader(StringDecoder.decode(""));
		String mime = getFirstHeader(StringDecoder.decode(""));
		if (mime.equalsIgnoreCase(StringDecoder.decode("")) 
				|| mime.equalsIgnoreCase(StringDecoder.decode("")) 
				|| mime.equalsIgnoreCase(StringDecoder.decode(""))
				) {
			return true;
		}
		if (date.length() > 0) {
			return true;
		}
		
		
		return false;
	} // hasAnyKnownHeader

}
