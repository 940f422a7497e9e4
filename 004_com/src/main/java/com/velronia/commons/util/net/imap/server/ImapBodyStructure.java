package com.velronia.commons.util.net.imap.server;

import com.velronia.commons.util.logging.LoggingFW;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.mail.BodyPart;
import javax.mail.MessagingException;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MailDateFormat;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimePart;

import org.apache.commons.codec.EncoderException;
import org.apache.commons.codec.net.BCodec;

/** A message broken down into the parts needed for the IMAP ENVELOPE, BODY and BODYSTRUCTURE responses */

public class ImapBodyStructure implements MimeParser {
	private static final String QUOTE = "\"";
	private static final String NIL = "NIL";
	private static final String SPACE = " ";
	private static final String CLOSE_PAREN = ")";
	private static final String OPEN_PAREN = "(";


	private MimeMessage message;
	private String rfc822Date;

	// sent date, cached as the internal date
	private String internalDate;
	private Date sentDate ;




	private String subject;
	private String[] fromHeaders;
	private String[] senderHeaders;
	private String[] replyToHeaders;
	private String[] toHeaders;
	private String[] ccHeaders;
	private String[] bccHeaders;
	private String[] inReplyToHeaders;
	private String[] messageIdHeaders;
	private String[] dateHeaders;

	public String[] getDateHeaders() {
		return dateHeaders;
	}


	private int messageIndex;
	private int position;

	public void setPosition(int position) {
		this.position = position;
	}

	private static final String MULTIPART = "MULTIPART";
	private static final String MESSAGE_TYPE = "MESSAGE";

	/** The content type of the body part or message */
	private String mediaType = null;

	/* The MIME subtype of the body part or message */
	private String subType = null;

	/* The content ID of the body part*/
	private String contentId = null;

	/* The description of the body part*/
	private String description = null;

	/* The MIME encoding of the body part*/
	private String encoding = null;

	/* The length of the body part */
	private int bodyLength;

	/* The parameters of the MIME type */
	private Set<String> parameters;

	/* The MIME disposition of the part */
	private ContentParams disposition = null;

	/* The number of lines in the body part */
	private int lineCount;

	/* If the MIME type is multipart, any additional body parts are stored in this array */
	public MimeParser[] parts;


	@Override
	public int getMessageNumber() {
		return bodyLength;
	}

	@Override
	public String getSubject2() {
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		PrintStream os = new PrintStream(bo);
		try {
			writeEnvelope(os, message);
			return bo.toString();
		} catch (Exception e) {
			// fall back to the envelope built from the cached headers
		}
		return getEnvelopeString();
	}



	public String getBodyFields() {
		StringBuffer str = new StringBuffer();

		appendParameters(str);
		str.append(SPACE);
		if (contentId == null)
			str.append(NIL);
		else
			str.append(toNullableString(contentId));
		str.append(SPACE);
		if (description == null)
			str.append(NIL);
		else
			str.append(toQuotedString(description));
		str.append(SPACE);
		if (encoding == null)
			str.append(NIL);
		else
			str.append(toNullableString(encoding));
		str.append(SPACE);
		str.append(bodyLength);

		return str.toString();
	}




	private void appendParameters(StringBuffer str) {
		if (parameters != null && !parameters.isEmpty()) {
			str.append(OPEN_PAREN);
			int i=0;
			for (Iterator it = parameters.iterator() ; it.hasNext() ; ) {
				if (i++>0)
					str.append(SPACE);
				String p = (String) it.next();
				str.append(p);
			}
			str.append(CLOSE_PAREN);
		} else {
			str.append(NIL);
		}
	}

	ImapBodyStructure() {
	}

	@Override
	public Date getReceivedDate() {
		return sentDate;
	}

	public int getMessageIndex() {
		return this.messageIndex;
	}

	public String formatAddress(String addr) {
		int index = addr.indexOf(",");
		StringBuffer str = new StringBuffer();

		if (index == -1) {
			str.append(OPEN_PAREN);

			InternetAddress ia = null;
			try {
				ia = new InternetAddress(addr);
			} catch (AddressException ae) {
				// The inet address has an error so exit
				return null;
			}

			String name = ia.getPersonal();
			if (name == null || name.equals("")) {
				str.append(NIL);
			} else
				str.append(toQuotedString(name));
			str.append(" ");

			str.append(NIL);
			str.append(" ");

			try {
				MailAddress ma = new MailAddress(ia.getAddress());
				str.append(toNullableString(ma.getUser()));
				str.append(" ");
				str.append(toNullableString(ma.getDomain()));
			} catch (Exception e) {
				str.append(unnamed.h.k(""));
			}

			str.append(CLOSE_PAREN);
		} else {
			str.append(formatAddress(addr.substring(0, index)));
			str.append(" ");
			str.append(formatAddress(addr.substring(index + 1)));
		}
		return str.toString();
	}

	/**
	 * Parses the mime type into maintype, subtype and parameters
	 */
	public void parseContentType(String contentType) {
		int i = contentType.indexOf("/");

		if (i == -1)
			return;

		mediaType = contentType.substring(0,i).trim();

		int j = contentType.indexOf(unnamed.h.k(""));

		if (j == -1) {
			subType = contentType.substring(i + 1).trim();

			return;
		}

		subType = contentType.substring(i+1,j).trim();
		ContentParams mime = new ContentParams(contentType);
		this.parameters = mime.getParameters();
	}

	public String getEnvelopeString() {
		List<String> fields = new ArrayList<String>();

		fields.add(unnamed.h.k("") + rfc822Date + QUOTE + " ");

		if (this.subject != null && !this.subject.equals(""))
			fields.add(toQuotedString(this.subject) + " ");
		else
			fields.add(unnamed.h.k(""));

		// Check if there are From headers
		if (fromHeaders != null && fromHeaders.length > 0) {
			fields.add(OPEN_PAREN);
			for (int i=0 ; i<fromHeaders.length ; ) {
				fields.add(formatAddress(fromHeaders[i++]));
			}
			fields.add(CLOSE_PAREN);
		} else
			fields.add(NIL);
		fields.add(" ");

		// Check if there are Sender headers
		if (senderHeaders != null && senderHeaders.length > 0) {
			String header = senderHeaders[0];
			if (header.indexOf(unnamed.h.k("")) != -1) {
				fields.add(OPEN_PAREN);
				for (int i=0 ; i<senderHeaders.length ; ) {
					fields.add(formatAddress(senderHeaders[i++]));
				}
				fields.add(CLOSE_PAREN);
			} else
				fields.add(OPEN_PAREN + fields.get(3) + CLOSE_PAREN);
		} else if (fromHeaders != null && fromHeaders.length > 0) {
			fields.add(OPEN_PAREN + fields.get(3) + CLOSE_PAREN);
		} else
			fields.add(NIL);
		fields.add(" ");


		// Check if Reply-To headers are present
		if (replyToHeaders != null && replyToHeaders.length > 0) {
			String header = replyToHeaders[0];
			if (header.indexOf(unnamed.h.k("")) != -1) {
				fields.add(OPEN_PAREN);
				for (int i=0 ; i<replyToHeaders.length ; ) {
					fields.add(formatAddress(replyToHeaders[i++]));
				}
				fields.add(CLOSE_PAREN);
			} else
				fields.add(OPEN_PAREN + fields.get(3) + CLOSE_PAREN);
		} else if (fromHeaders != null && fromHeaders.length > 0) {
			fields.add(OPEN_PAREN + fields.get(3) + CLOSE_PAREN);
		} else
			fields.add(NIL);
		fields.add(" ");


		if (toHeaders != null && toHeaders.length > 0) {
			fields.add(OPEN_PAREN);
			for (int i=0 ; i<toHeaders.length ; ) {
				fields.add(formatAddress(toHeaders[i++]));
			}
			fields.add(CLOSE_PAREN);
		} else
			fields.add(NIL);
		fields.add(" ");


		if (ccHeaders != null && ccHeaders.length > 0) {
			fields.add(OPEN_PAREN);
			for (int i=0 ; i<ccHeaders.length ; ) {
				fields.add(formatAddress(ccHeaders[i++]));
			}
			fields.add(CLOSE_PAREN);
		} else
			fields.add(NIL);
		fields.add(" ");


		if (bccHeaders != null && bccHeaders.length > 0) {
			fields.add(OPEN_PAREN);
			for (int i=0 ; i<bccHeaders.length ; ) {
				fields.add(formatAddress(bccHeaders[i++]));
			}
			fields.add(CLOSE_PAREN);
		} else
			fields.add(NIL);
		fields.add(" ");


		if (inReplyToHeaders != null && inReplyToHeaders.length > 0) {
			fields.add(toNullableString(inReplyToHeaders[0]));
		} else
			fields.add(NIL);
		fields.add(" ");

		if (messageIdHeaders != null && messageIdHeaders.length > 0) {
			fields.add(toNullableString(messageIdHeaders[0]));
		} else
			fields.add(NIL);
		fields.add(CLOSE_PAREN);


		StringBuffer str = new StringBuffer(fields.size() * 16); // approximate at 16 chars long
		for (int i=0 ; i<fields.size() ; i++) {
			str.append(fields.get(i));
		}
		return str.toString();
	}

	/**
	 * Returns the body structure written from the stored message; if that fails, the one built from the parsed fields.
	 */
	@Override
	public String getBody(boolean extended) {
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		PrintStream os = new PrintStream(bo);
		try {
			writeBodyStructure(os, message, extended);
			return bo.toString();
		} catch (Exception e) {
			// fall back to the structure built from the parsed fields
		}
		return buildBodyStructure(extended);
	}




	/**
	 * Builds the body structure from the fields collected by parsePart. Returns an empty string on failure.
	 */
	public String buildBodyStructure(boolean extended) {
		try {
			String body = getBodyFields();
			StringBuffer str = new StringBuffer();

			str.append(OPEN_PAREN);
			if (mediaType.equalsIgnoreCase(unnamed.h.k(""))) {
				str.append(unnamed.h.k(""));
				str.append(subType.toUpperCase());
				str.append(unnamed.h.k(""));
				str.append(body);
				str.append(SPACE);
				str.append(lineCount);
			} else if (mediaType.equalsIgnoreCase(MULTIPART)) {
				for (int i=0; i<parts.length ; i++) {
					if (parts[i] != null)
						str.append(parts[i].getBody(extended));
				}
				str.append(unnamed.h.k("") + subType + QUOTE);
			} else if (mediaType.equalsIgnoreCase(MESSAGE_TYPE) && subType.equalsIgnoreCase("")) {
				if (parts != null && parts[0] != null) {
					str.append(unnamed.h.k(""));
					str.append(body + SPACE);
					str.append(parts[0].getSubject2() + SPACE);
					str.append(parts[0].getBody(false) + SPACE);
					str.append(lineCount);
				} else
					return "";
			} else {
				str.append(QUOTE);
				str.append(mediaType.toUpperCase());
				str.append(QUOTE);
				str.append(unnamed.h.k(""));
				str.append(subType.toUpperCase());
				str.append(QUOTE);
				str.append(SPACE);

				appendParameters(str);
				str.append(SPACE);

				str.append(NIL);

				str.append(SPACE);
				if (description != null) {
					str.append(toQuotedString(description));
				} else
					str.append(NIL);
				str.append(SPACE);

				if (encoding != null) {
					str.append(toNullableString(encoding));
				} else
					str.append(NIL);

				str.append(SPACE);
				str.append(bodyLength);
			}

			if (extended) {
				if (mediaType.equalsIgnoreCase(MULTIPART)) {
					str.append(" ");
					appendParameters(str);
					str.append(SPACE);
					if (disposition != null)
						str.append(disposition);
					else
						str.append(NIL);
					str.append(SPACE);
					str.append(NIL);
				} else {
					str.append(SPACE);
					str.append(NIL);
					str.append(SPACE);
					if (disposition != null)
						str.append(disposition);
					else
						str.append(NIL);
					str.append(SPACE);
					str.append(NIL);
				}
			}

			str.append(CLOSE_PAREN);
			return str.toString();
		} catch (Exception e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
		}
		return "";
	}


	private int getLineCount(MimePart part) throws MessagingException {
		try {
			return PartUtils.countLines(PartUtils.getBody(part));
		} catch (IOException e) {
			LoggingFW.log(40000, this, unnamed.h.k("") + e.getMessage(), e);
			return 0;
		}
	}




	public void parseMessage(MimeMessage message) throws MessagingException, IOException {
		try {
			sentDate = message.getSentDate();
		} catch (MessagingException e) {
			sentDate = new Date();
		}
		if (sentDate == null)
			sentDate = new Date();
		this.internalDate = new SimpleDateFormat(unnamed.h.k("")).format(sentDate);

		this.rfc822Date = new MailDateFormat().format(sentDate);
		this.message = message;

		parsePart(message);
	}


	public void parsePart(MimePart part) throws MessagingException, IOException {

		// Get the length of the body
		bodyLength = PartUtils.getBody(part).length();

		// each header is read on its own; one that cannot be read is skipped
		if (part instanceof MimeMessage) {
			try {
				subject = ((MimeMessage)part).getSubject();
			} catch (MessagingException e) {
			}
		}
		try {
			fromHeaders = part.getHeader("From");
		} catch (MessagingException e) {
		}
		try {
			senderHeaders = part.getHeader("Sender");
		} catch (MessagingException e) {
		}
		try {
			replyToHeaders = part.getHeader(unnamed.h.k(""));
		} catch (MessagingException e) {
		}
		try {
			toHeaders = part.getHeader("");
		} catch (MessagingException e) {
		}
		try {
			ccHeaders = part.getHeader("");
		} catch (MessagingException e) {
		}
		try {
			bccHeaders = part.getHeader("");
		} catch (MessagingException e) {
		}
		try {
			inReplyToHeaders = part.getHeader(unnamed.h.k(""));
		} catch (MessagingException e) {
		}
		try {
			dateHeaders = part.getHeader("Date");
		} catch (MessagingException e) {
		}
		try {
			messageIdHeaders = part.getHeader("Message-ID");
		} catch (MessagingException e) {
		}

		String ct = null;
		try {
			ct = part.getContentType();
		} catch (MessagingException e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
		}

		if (ct == null || ct.trim().length() == 0)
			ct = unnamed.h.k("");

		if (ct != null) {
			parseContentType(ct);
			if (mediaType == null)
				mediaType = "text";
			if (subType == null)
				subType = "plain";
		}

		try {
			this.contentId = part.getContentID();
		} catch (MessagingException e) {
		}
		try {
			this.description = part.getDescription();
		} catch (MessagingException e) {
		}
		try {
			this.encoding = part.getEncoding();
			if (encoding==null) encoding = "";
		} catch (MessagingException e) {
		}
		try {
			try {
				this.disposition = ContentParams.parse(part.getHeader("Content-Disposition"));
			} catch (MessagingException e) {
			}
			this.lineCount = getLineCount(part);
		} catch (MessagingException me) {
			me.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (mediaType.equalsIgnoreCase(MULTIPART)) {
			try {
				MimeMultipart mmp = (MimeMultipart) part.getContent();
				parts = new ImapBodyStructure[mmp.getCount()];

				for (int i = 0; i<parts.length ; i++) {
					BodyPart bp = mmp.getBodyPart(i);
					if (bp instanceof MimePart) {
						ImapBodyStructure sb = new ImapBodyStructure();
					 	sb.parsePart((MimePart)bp);
					 	parts[i] = sb;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (mediaType.equalsIgnoreCase(MESSAGE_TYPE) &&  !(subType.equalsIgnoreCase(unnamed.h.k("")))) {
			LoggingFW.log(30000, this, unnamed.h.k("") );
		}
	}

	public void setMessageIndex(int index) {
		this.messageIndex = index;
	}

	@Override
	public String getName() {
		return internalDate;
	}

	public int getPosition() {
		return position;
	}

	/**
	 * Converts and quotes the specified string to uppercase for use in the BODY or BODYSTRUCTURE responses
	 *
	 * @param value The string to be quoted and converted to uppercase
	 *
	 * @return The quoted and converted string
	 */
	private String quoteUpper(String value) {
		if (value == null)
			return "NIL";
		StringBuilder builder = new StringBuilder(value);
		return builder.insert(0, '"').append('"').toString().toUpperCase();
	}

	private static String toQuotedString(String value) {
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		PrintStream os = new PrintStream(bo);
		writeQuotedString(os, value);
		os.flush();
		return bo.toString();
	}

	private static String toNullableString(String value) {
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		PrintStream os = new PrintStream(bo);
		writeNullableString(os, value);
		os.flush();
		return bo.toString();
	}

	/**
	 * Writes the provided string as a quoted string to the provided output stream.
	 *
	 * If the given string does not contain any problematic characters (quotes, backslashes, control or non-ASCII characters), then it is
	 * written as a simple quoted string. Otherwise it is written B-encoded inside quotes. A null string is written as NIL.
	 *
	 * @param output The output stream onto which the quoted string is written.
	 * @param value The string to be written.
	 */
	private static void writeQuotedString(PrintStream output, String value) {
	    if (value == null)
	        output.write("NIL".getBytes(), 0, 3);
	    else {
	        boolean escape = false;
	        int index = 0;
	        int len = value.length();
	        while (index < len) {
	            char next = value.charAt(index);
	            if (next == '"' || next == '\\' || next >= 0x7F || next < 0x20) {
	                escape = true;
	            }
	            ++index;
	        }
	        if (!escape) {
	            output.write('"');
	            output.print(value);
	            output.write('"');
	        } else {
	            try {
	                BCodec codec = new BCodec();
	                output.write('"');
	                output.print(codec.encode(value, "utf-8"));
	                output.write('"');
	            } catch (EncoderException e) { 
	                output.write("NIL".getBytes(), 0, 3);
	            }
	        }
	    }
	}
	
	/**
	 * Writes the supplied string list to the given output stream, in either parenthesized list format, or as a singular string. If null is
	 * provided, the string "NIL" is written to the stream. If the provided list of strings is empty, then the string "NIL" is also written to
	 * the stream.
	 *
	 * @param output The stream onto which the value is written
	 * @param lst The list of string values to be formatted
	 */
	private static void writeStringList(PrintStream output, String[] lst) {
		if (lst == null || lst.length == 0)
			output.print("NIL");
		else if (lst.length == 1)
			writeOptionalString(output, lst[0]);
		else {
			output.write('(');
			for (int idx = 0; idx < lst.length; idx++) {
				if (idx != 0)
					output.write(' ');
				writeOptionalString(output, lst[idx]);
			}
			output.write(')');
		}
	}
	
	
	
	/**
	 * Formats the specified address list in IMAP envelope notation and writes it to the provided output stream. Group addresses and
	 * addresses without an address value are skipped; if none remain, NIL is written.
	 *
	 * @param output The stream onto which the value is written
	 * @param lst The address list to format
	 */
	private static void writeAddressList(PrintStream output, InternetAddress[] lst) {
		int count = 0;
		if (lst != null && lst.length > 0) {
			for (int idx = 0; idx < lst.length; idx++) {
				//
				// If this appears to be a group, skip over this row.
				//
				if (!lst[idx].isGroup() && lst[idx].getAddress() != null) {
					if (count++ == 0)
						output.write('(');
					String[] split = lst[idx].getAddress().split(unnamed.h.k(""), 2); // at most two elements
					output.write('(');
					writeQuotedString(output, lst[idx].getPersonal());
					output.write(' ');
					output.write("NIL".getBytes(), 0, 3);
					output.write(' ');
					writeNullableString(output, split[0]);
					output.write(' ');
					writeNullableString(output, split.length > 1 ? split[1] : null);
					output.write(')');
				}
			}
		}
		if (count == 0)
			output.write("NIL".getBytes(), 0, 3);
		else
			output.write(')');
	}
	
	
	/**
	 * Writes an IMAP envelope for the given message to the supplied output stream. Missing Sender and Reply-To addresses fall back to From.
	 *
	 * @param output The output stream onto which the envelope is written
	 * @param message The message the envelope is taken from
	 *
	 * @throws MessagingException If a value cannot be retrieved from the header
	 */
	void writeEnvelope(PrintStream output, MimeMessage message) throws MessagingException {
		InternetAddress[] from = MimeUtils.getAddresses(message, "From");
		InternetAddress[] sender = MimeUtils.getAddresses(message, "Sender");
		InternetAddress[] replyTo = MimeUtils.getAddresses(message, "Reply-To");
		output.write('(');
		writeNullableString(output, message.getHeader("Date", ","));
		output.write(' ');
		writeQuotedString(output, message.getSubject());
		output.write(' ');
		writeAddressList(output, from);
		output.write(' ');
		writeAddressList(output, sender.length == 0 ? from : sender);
		output.write(' ');
		writeAddressList(output, replyTo.length == 0 ? from : replyTo);
		output.write(' ');
		writeAddressList(output, MimeUtils.getAddresses(message, ""));
		output.write(' ');
		writeAddressList(output, MimeUtils.getAddresses(message, "CC"));
		output.write(' ');
		writeAddressList(output, MimeUtils.getAddresses(message, ""));
		output.write(' ');
		writeNullableString(output, message.getHeader("In-Reply-To", " "));
		output.write(' ');
		writeNullableString(output, message.getMessageID());
		output.write(')');
	}
	
	
	/**
	 * Writes the supplied header list to the given output stream as a parenthesized list of name/value pairs. If the header list is empty,
	 * then the string "NIL" is written to the stream.
	 *
	 * @param output The stream onto which the value is written
	 * @param headers The header list to serialize
	 */
	private static void writeHeaders(PrintStream output, HeaderValue headers) {
		boolean first = true;
		for (Iterator it = headers.entries(); it.hasNext(); ) {
			Map.Entry entry = (Map.Entry) it.next();
			output.print(first ? '(' : ' ');
			writeLiteral(output, (String) entry.getKey());
			output.write(' ');
			writeQuotedString(output, (String) entry.getValue());
			first = false;
		}
		output.print(first ? NIL : CLOSE_PAREN);
	}
	
	
	/**
	 * Writes the supplied string to the given output stream, quoting and escaping using IMAP string notation. If the supplied string is null,
	 * the string "NIL" will be written to the stream.
	 *
	 * @param output The stream onto which the value is written
	 * @param value The string value to be formatted
	 */
	private static void writeNullableString(PrintStream output, String value) {
		if (value == null)
			output.write("NIL".getBytes(), 0, 3);
		else
			writeStringLiteral(output, value, false);
	}
	
	
	/**
	 * Writes the supplied string in upper case to the given output stream, quoting and escaping using IMAP string notation. If the supplied
	 * string is null, a fixed fallback value is written instead.
	 *
	 * @param output The stream onto which the value is written
	 * @param value The string value to be formatted
	 */
	private static void writeLiteral(PrintStream output, String value) {
		if (value == null)
			output.print(unnamed.h.k(""));
		else
			writeStringLiteral(output, value, true);
	}
	
	
	/**
	 * Writes the supplied string to the given output stream, quoting it using IMAP string notation. NUL characters are removed. If the
	 * string contains quotes, backslashes, control or non-ASCII characters, then the output is written as a literal ({length} CRLF bytes).
	 *
	 * @param output The stream onto which the value is written
	 * @param value The string value to be formatted
	 * @param toUpper True if the value should be converted to upper-case
	 */
	private static void writeStringLiteral(PrintStream output, String value, boolean toUpper) {
		boolean escape = false;
		
		// Parse the string to check for any illegal character embedded in the string (e.g., NUL, CR, LF, and \), and omit the NUL.
		StringBuilder scrubbed = null;
		int snip = -1;
		
		int idx = 0;
		int len = value.length();
		while (idx < len) {
			char next = value.charAt(idx);
			if (next == '\0') {
				if (scrubbed == null)
					scrubbed = new StringBuilder();
				scrubbed.append(value.substring(snip + 1, idx));
				snip = idx;
			} else if (next == '"' || next == '\\' || next >= 127 || next < 32)
				escape = true;
			++idx;
		}
		if (scrubbed != null)
			value = scrubbed.append(value.substring(snip + 1, idx)).toString();

		if (toUpper)
			value = value.toUpperCase();

		if (!escape) {
			output.write('"');
			output.print(value);
			output.write('"');
		} else {
			try {
				byte[] bytes = value.getBytes("utf-8");
				output.write('{');
				output.print(bytes.length);
				output.write('}');
				output.write("\r\n".getBytes(), 0, 2);
				output.write(bytes, 0, bytes.length);
			} catch (UnsupportedEncodingException e) { // Should never happen
				output.write("NIL".getBytes(), 0, 3);
			}
		}
	}
	
	
	
	/**
	 * Writes the IMAP body structure of the given part. With <i>extended</i> false this is the BODY form, with <i>extended</i> true the
	 * BODYSTRUCTURE form with its extension data.
	 *
	 * @param output The stream onto which the encoded response is written
	 * @param part The part to describe
	 * @param extended Whether to include the extension data
	 *
	 * @throws MessagingException If a value cannot be retrieved from the header
	 */
	public void writeBodyStructure(PrintStream output, MimePart part, boolean extended) throws IOException, MessagingException {
		ContentType2 mimeType = new ContentType2(part.getContentType()); // type, sub-type and parameters from the header
		if (mimeType.getValue().equals("text/plain")) {
			if (mimeType.getParameter("charset") == null || mimeType.getParameter("charset").trim().equals(""))
				mimeType.setParameter("charset", "us-ascii");
		}

		output.write('(');
		String primary = quoteUpper(mimeType.getMainType()); // primary type
		String qualifier = quoteUpper(mimeType.getSubType()); // secondary type
		if (primary.equals(unnamed.h.k(""))) {
			MimeMultipart multi = (MimeMultipart) MimeUtils.getMultipartContent(part, part.getContentType());
			for(int i = 0; i < multi.getCount(); ++i)
				writeBodyStructure(output, (MimePart) multi.getBodyPart(i), extended);
			if (multi.getCount() <= 0)
				output.print("NIL");
			output.write(' ');
			output.print(qualifier);
			if (extended) {
				output.write(' ');
				writeHeaders(output, mimeType);
				output.write(' ');
				writeDisposition(output, part.getHeader("Content-Disposition", null));
				output.write(' ');
				writeStringList(output, part.getContentLanguage());
				output.write(' ');
				writeNullableString(output, part.getHeader("Content-Location", null));
			}
		} else {
			String enc = part.getEncoding();
			if (enc == null || enc.trim().equals(""))
				enc = "";
			boolean message = (primary.equals(unnamed.h.k(""))) && (qualifier.equals(unnamed.h.k("")));
			writeLiteral(output, mimeType.getMainType()); // media-type
			output.write(' ');
			writeLiteral(output, mimeType.getSubType()); // media-subtype
			output.write(' ');
			writeHeaders(output, mimeType); // content-type parameter list
			output.write(' ');
			writeNullableString(output, part.getContentID()); // content-id
			output.write(' ');
			writeQuotedString(output, part.getDescription()); // content-description
			output.write(' ');
			writeLiteral(output, enc); // content-transfer-encoding
			// getSize() may return -1, so it is clamped to zero
			int size = Math.max(part.getSize(), 0);
			output.write(' ');
			output.print(size); // size
			if (message) {
				MimeMessage nested = (MimeMessage) MimeUtils.getMessageContent(part);
				output.write(' ');
				writeEnvelope(output, nested);
				output.write(' ');
				writeBodyStructure(output, nested, extended);
				output.write(' ');
				output.print(getLineCount(part)); // # of lines in message
			} else if (primary.equals(unnamed.h.k(""))) {
				output.write(' ');
				output.print(getLineCount(part));
			}
			if (extended) {
				output.write(' ');
				writeNullableString(output, part.getContentMD5()); // content-md5
				output.write(' ');
				writeDisposition(output, part.getHeader("Content-Disposition", null));
				output.write(' ');
				writeStringList(output, part.getContentLanguage());
				output.write(' ');
				writeNullableString(output, part.getHeader("Content-Location", null));
			}
		}
		output.write(')');
	}
	
	
	/**
	 * Writes the supplied header field to the given output stream. If the supplied string is null, the string "NIL" is written to the stream.
	 *
	 * @param output The stream onto which the value is written
	 * @param header The header field to serialize
	 */
	private static void writeDisposition(PrintStream output, String header) {
		if (header == null)
			output.print("NIL");
		else {
			ContentDisposition2 disposition = new ContentDisposition2(header);
			output.write('(');
			writeOptionalString(output, disposition.getValue());
			output.write(' ');
			writeHeaders(output, disposition);
			output.write(')');
		}
	}
	
	
	/**
	 * Writes the supplied string to the given output stream, quoting and escaping using IMAP string notation. If the supplied string is null,
	 * a fixed fallback value is written instead.
	 *
	 * @param output The stream onto which the value is written
	 * @param value The string value to be formatted
	 */
	private static void writeOptionalString(PrintStream output, String value) {
		if (value == null)
			output.print(unnamed.h.k(""));
		else
			writeStringLiteral(output, value, false);
	}
}
