package com.velronia.commons.util.net.imap.server;

import com.velronia.commons.contract.RestartableInputStream;
import com.velronia.commons.net.mail.EmailAddressUtil;
import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.logging.LoggingFW;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.text.FieldPosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import javax.mail.MessagingException;
import javax.mail.internet.InternetHeaders;
import javax.mail.internet.MailDateFormat;
import javax.mail.internet.MimeUtility;

import unnamed.StringDecoder;

/**
 * This class provides helper methods to facilitate generating messages in response to commands from the E-mail client.
 */
public class MessageData {

	/**
	 * When initialized from an InputStream, it remembers the headers, which are pushed into this memory variable. Use
	 * this variable to resend the header when the client asks for it again.
	 */
	private String headers;

	/** Set to true to print debug statements to the log file */
	private static boolean verbose = System.getProperty(StringDecoder.decode(""), StringDecoder.decode(""))
			.equalsIgnoreCase(StringDecoder.decode(""));

	/** Use this instance instead of creating new ones */
	private InternetHeaders internetHeaders;

	/** Empty string */
	private static final String EMPTY = "";

	/** Input stream in case we use constructor with the streams */
	private InputStream stream;

	/** Bytes in case we use constructor with the byte arrays */
	private byte[] bytes;

	/** Time stamp in milliseconds */
	private long timestamp;

	/** Formats a date */
	private static SimpleDateFormat DATE_FORMAT = new SimpleDateFormat( //
	StringDecoder.decode(""), Locale.US);

	/**
	 * Returns a formatted date as a string suitable for the current application
	 * 
	 * @param dt
	 *            the date
	 * @return Formatted date
	 */
	public String formatDate(Date dt) {
		StringBuffer sb = new StringBuffer();
		// Assuming all timezones offset by whole number of minutes
		synchronized (DATE_FORMAT) {
			DATE_FORMAT.format(dt, sb, new FieldPosition(0));
		}
		TimeZone tz = TimeZone.getDefault();
		int u = tz.getOffset(dt.getTime());
		int offset = u / 60 / 1000;
		if (offset < 0) {
			sb.append('-');
			offset = -offset;
		} else {
			sb.append('+');
		}
		int hour = offset / 60;
		int minute = offset % 60;

		sb.append(Character.forDigit(hour / 10, 10));
		sb.append(Character.forDigit(hour % 10, 10));
		sb.append(Character.forDigit(minute / 10, 10));
		sb.append(Character.forDigit(minute % 10, 10));
		return sb.toString();
	}

	/**
	 * Takes a single {@link ResponseItem} and returns the strings expected by the mail client.
	 * 
	 * @param item
	 *            the response item
	 * @return a formatted IMAP item
	 */
	public List<String> formatItem(ResponseItem item) {

		// We will collect the output in Strings
		List<String> v = new ArrayList<String>();

		// The first item names the requested item and the size of the payload;
		// the size is filled in once all entries are collected.
		v.add(item.render(StringDecoder.decode(""), EMPTY) + StringDecoder.decode("") + 0 + StringDecoder.decode(""));

		// If there are items ...
		List items = item.getItems();
		int size = 0;

		// Rewind the stream before we count the size
		rewindStream();

		if (!item.getDetail().equals(EMPTY) && item.getItems().size() == 0) {
			String crlf;
			if (item.getDetail().equalsIgnoreCase(EMPTY)) {
				if (stream != null) {
					// That's why we remember the header from the constructor
					crlf = headers;
				} else {
					crlf = MimeMessageUtils.extractText(bytes);
				}
			} else if (item.getDetail().equalsIgnoreCase(EMPTY)) {
				if (stream != null) {
					crlf = MimeMessageUtils.extractPrimaryTextFromStream(stream);
				} else {
					crlf = MimeMessageUtils.extractPrimaryText(bytes);
				}
			} else if (item.getDetail().toLowerCase().indexOf(StringDecoder.decode("")) >= 0) {
				if (stream != null) {
					crlf = MimeMessageUtils.findHeaderValue(stream, item.getDetail());
				} else {
					crlf = MimeMessageUtils.findHeaderValueFromBytes(bytes, item.getDetail());
				}
			} else if (item.startsWithDigit()) {
				byte[] ba = null;
				if (stream != null) {
					ba = MimeMessageUtils.getPartBytes(stream, item.getDetail());
				} else {
					ba = MimeMessageUtils.getPartBytesOrEmpty(bytes, item.getDetail());
				}

				if (ba == null) {
					crlf = EMPTY;
				} else {
					try {
						crlf = new String(ba, EMPTY);
					} catch (UnsupportedEncodingException e) {
						crlf = new String(ba);
					}
				}
			} else {
				crlf = EMPTY;
			}
			v.add(crlf);
			size += crlf.length();
		}

		if (items != null) {

			// Use the variable to collect the headers ...
			for (int i = 0; i < items.size(); i++) {
				String header = items.get(i).toString();
				String top;
				if (internetHeaders != null) {
					top = MimeMessageUtils.getHeader3(internetHeaders, header);
				} else {
					top = MimeMessageUtils.getHeaderFromBytes(bytes, header);
				}

				if (!top.equals(EMPTY)) {
					String s = header.trim() + StringDecoder.decode("") + top;
					v.add(s);
					size += s.length();
				}
			}

			// We have size adjustment by adding 2 for each item, even for
			// the last one.
			if (v.size() > 1) {
				size += 2 * v.size();
			} else {
				size = 2;
			}
			String s = item.render(StringDecoder.decode(""), EMPTY).trim() + " ";
			v.set(0, s + StringDecoder.decode("") + size + StringDecoder.decode(""));
			return v;
		}

		return null;
	}

	/**
	 * Returns a quick and dirty IMAP envelope
	 * 
	 * @return An IMAP envelope
	 */
	private String fallbackEnvelope() {
		StringBuffer sb = new StringBuffer();
		sb.append(StringDecoder.decode(""));
		sb.append(getHeaderField(StringDecoder.decode(""), false));
		sb.append(getSubjectLine());
		sb.append(getHeaderField(EMPTY, true));
		sb.append(getHeaderField(EMPTY, true));
		sb.append(getHeaderField(EMPTY, true));
		sb.append(getHeaderField(EMPTY, true));
		sb.append(getHeaderField(EMPTY, true));
		sb.append(getHeaderField(EMPTY, true));
		sb.append(getHeaderField(StringDecoder.decode(""), false));
		sb.append(getHeaderField(StringDecoder.decode(""), false));
		sb.insert(sb.toString().length() - 1, EMPTY);
		return sb.toString();
	}

	/**
	 * Returns the field format for the IMAP envelop
	 * 
	 * @return IMAP compliant field for the envelope
	 */
	public String formatDateHeader() {
		String dt;
		if (verbose) {
			dt = formatDate(new Date(timestamp));
			LoggingFW.log(1000 * 10, EMPTY, StringDecoder.decode("") + dt);
		} else {
			MailDateFormat mdf = new MailDateFormat();
			dt = mdf.format(new Date(timestamp));
		}
		if (dt.trim().length() == 0) {
			dt = formatDate(new Date(System.currentTimeMillis()));
		}
		return StringDecoder.decode("") + dt + EMPTY;
	}

	/**
	 * Returns the formatted IMAP envelope field
	 * 
	 * @param name
	 *            the name of the header field
	 * @param showError
	 *            true to format the value as a list of {@link ImapAttribute} entries, false to format it as a quoted
	 *            string
	 * @return a formatted IMAP field
	 */
	public String getHeaderField(String name, boolean showError) {

		StringBuffer sb = new StringBuffer();
		String field;
		rewindStream();
		if (stream != null) {
			field = MimeMessageUtils.getHeader3(internetHeaders, name);
		} else {
			field = MimeMessageUtils.getHeaderFromBytes(bytes, name);
		}
		if (field != null && !field.equals(EMPTY)) {
			if (showError) {
				field = field.replaceAll(StringDecoder.decode(""), EMPTY).replaceAll(StringDecoder.decode(""), " ");
				field = formatAttributes(field);
			} else {
				try {
					field = MimeUtility.encodeText(field);
				} catch (UnsupportedEncodingException e) {
					LoggingFW.log(40000, this, e.getMessage(), e);
				}
				field = field.replaceAll(StringDecoder.decode(""), EMPTY).replaceAll(StringDecoder.decode(""), " ");
				field = EMPTY + MimeMessageUtils.getInstance().sanitize(field) + EMPTY;
			}

			sb.append(field);
			sb.append(" ");
		} else {
			sb.append(StringDecoder.decode(""));
		}
		return sb.toString();
	}

	/**
	 * Returns the IMAP envelope. In the event of a failure, it will create a quick and dirty envelope.
	 * 
	 * @return the IMAP envelope as a string
	 */
	public String getEnvelope() {
		if (stream != null) {
			return getEnvelopeFromStream();
		}
		LoggingFW.log(1000 * 10, this, StringDecoder.decode(""));
		ImapBodyStructure bs = new ImapBodyStructure();
		EmailAddressUtil emailAddressUtil = new EmailAddressUtil();
		if (bytes == null) {
			LoggingFW.log(40000, this, StringDecoder.decode(""));
		}
		try {
			LoggingFW.log(1000 * 10, this, StringDecoder.decode("") + bytes.length + StringDecoder.decode(""));
			bs.parseMessage(emailAddressUtil.toMimeMessage(bytes));
			return StringDecoder.decode("") + bs.getSubject2();
		} catch (Exception e) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + e.getMessage(), e);
			return fallbackEnvelope();
		}
	}

	/**
	 * Returns the size of the message as text
	 * 
	 * @return The size of the message
	 */
	public String getSizeText() {
		int size = getSize();
		return StringDecoder.decode("") + size;
	}

	/**
	 * Sets the message as byte array
	 * 
	 * @param b
	 *            the bytes to set to the message
	 */
	public void setBytes(byte[] b) {
		this.bytes = b;
	}

	/**
	 * Parses the {@link ImapAttribute} entries and returns the appropriate IMAP format for the client
	 * 
	 * @param entry
	 *            the text holding the entries
	 * @return IMAP format
	 */
	public String formatAttributes(String entry) {
		ImapEntryDemo demo = new ImapEntryDemo();
		ImapAttribute[] ar = demo.parseEntries(entry);
		StringBuffer sb = new StringBuffer();
		sb.append(EMPTY);

		int i = 0;
		while (i < ar.length) {
			String s = ar[i].getValue();
			String des = ar[i].getDescription();
			String fw = ar[i].getType();

			if (des != null && !des.equals(EMPTY)) {
				try {
					des = MimeUtility.encodeText(MimeMessageUtils.getInstance().sanitize(des));
					sb.append(StringDecoder.decode("") + des + StringDecoder.decode(""));
				} catch (UnsupportedEncodingException e) {
					des = MimeMessageUtils.getInstance().sanitize(des);
					sb.append(StringDecoder.decode("") + des + StringDecoder.decode(""));
				}
			} else {
				sb.append(StringDecoder.decode(""));
			}

			sb.append(StringDecoder.decode(""));

			if (fw != null && !fw.equals(EMPTY)) {
				sb.append(EMPTY + MimeMessageUtils.getInstance().sanitize(fw) + StringDecoder.decode(""));
			} else {
				sb.append(StringDecoder.decode(""));
			}

			if (s != null && !s.equals(EMPTY)) {
				sb.append(EMPTY + MimeMessageUtils.getInstance().sanitize(s) + EMPTY);
			} else {
				sb.append(StringDecoder.decode(""));
			}
			sb.append(EMPTY);
			i++;
		}
		sb.append(EMPTY);
		return sb.toString();
	}

	/**
	 * Returns the size of the payload of the mail item
	 * 
	 * @return the size
	 */
	public int getSize() {
		if (stream != null) {
			rewindStream();
			try {
				return stream.available();
			} catch (IOException e) {
				return 0;
			}
		} else {
			return bytes.length;
		}
	}

	/**
	 * Returns an envelope for a message represented by {@link InputStream}
	 * 
	 * @return IMAP envelope
	 */
	private String getEnvelopeFromStream() {
		if (stream == null) {
			return EMPTY;
		}
		rewindStream();

		LoggingFW.log(1000 * 10, this, StringDecoder.decode(""));
		ImapBodyStructure bs = new ImapBodyStructure();
		try {
			bs.parseMessage(MimeMessageUtils.parseMimeMessage(stream));
			return StringDecoder.decode("") + bs.getSubject2();
		} catch (Exception e) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + e.getMessage(), e);
			return fallbackEnvelope();
		}
	}

	/**
	 * Returns the <strong>data</strong> that is supposed to follow the FETCH command.
	 * 
	 * <p>
	 * When there is an InputStream tied to the instance, this method causes its resetting first.
	 * </p>
	 * 
	 * @param ri
	 *            the ResponseItem
	 * @return a byte array containing the fetched data
	 */
	public byte[] toBytes(ResponseItem ri) {
		String crlf = "\r\n";
		List items = ri.getItems();
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		// Rewind the stream before we count the size
		rewindStream();
		try {
			if (!ri.getDetail().equals(EMPTY) && ri.getItems().size() == 0) {
				String out;
				if (ri.getDetail().equalsIgnoreCase(EMPTY)) {
					if (stream != null) {
						// That's why we remember the header from the constructor
						out = headers;
					} else {
						// Retrieve from the byte array
						out = MimeMessageUtils.extractText(bytes);
					}
					out = out != null ? out.trim() : out;
					String crlf1 = out + crlf + crlf;
					bout.write(crlf1.getBytes());
				} else if (ri.getDetail().equalsIgnoreCase(EMPTY)
						|| ri.getName().equalsIgnoreCase(StringDecoder.decode(""))) {
					if (stream != null) {
						bout.write(MimeMessageUtils.readBodyBytes(stream));
					} else {
						bout.write(MimeMessageUtils.extractBodyBytes(bytes));
					}

				} else if (ri.getDetail().toLowerCase().indexOf(StringDecoder.decode("")) >= 0) {
					if (stream != null) {
						out = MimeMessageUtils.findHeaderValue(stream, ri.getDetail());
					} else {
						out = MimeMessageUtils.findHeaderValueFromBytes(bytes, ri.getDetail());
					}
					String crlf1 = out + crlf + crlf;
					bout.write(crlf1.getBytes());
				} else if (ri.startsWithDigit()) {
					if (stream != null) {
						byte[] ba = MimeMessageUtils.getPartBytes(stream, ri.getDetail());
						if (ba != null) {
							bout.write(ba);
						}
					} else {
						bout.write(MimeMessageUtils.getPartBytesOrEmpty(bytes, ri.getDetail()));
					}
				}
			}

			if (items != null) {

				// Use the variable to collect the headers ...
				StringBuffer sb = new StringBuffer(1024 * 32);
				boolean foundHeaders = false;
				for (int i = 0; i < items.size(); i++) {
					String header = items.get(i).toString();
					String top;
					if (internetHeaders != null) {
						top = MimeMessageUtils.getHeader3(internetHeaders, header);
					} else {
						top = MimeMessageUtils.getHeaderFromBytes(bytes, header);
					}

					if (top != null && !top.isEmpty()) {
						String s = header.trim() + StringDecoder.decode("") + top + crlf;
						sb.append(s);
						foundHeaders = true;
					}
				}

				// See if we should add CRLF
				if (foundHeaders) {
					sb.append(crlf);
				}
				bout.write(sb.toString().getBytes());
			}
		} catch (IOException e) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + e.getMessage());
		}
		return bout.toByteArray();
	}

	/**
	 * Returns the full content of the message as a byte array.
	 * 
	 * <p>
	 * When there is an InputStream tied to the instance, this method causes its resetting first.
	 * </p>
	 * 
	 * @return the fetched data
	 */
	public byte[] getContentBytes() {
		if (stream == null) {
			return bytes;
		}

		rewindStream();
		try {
			byte[] ba = TGlob.inputStreamToBytes(stream);
			return ba;
		} catch (IOException e) {
			LoggingFW.log(40000, this, e.getMessage());
			return new byte[0];
		}
	}

	/**
	 * Formats the subject component of the IMAP envelope
	 * 
	 * @return the formatted IMAP subject line
	 */
	public String getSubjectLine() {
		StringBuffer sb = new StringBuffer();
		String subject;
		rewindStream();
		if (stream != null) {
			subject = MimeMessageUtils.getHeader3(internetHeaders, EMPTY);
		} else {
			subject = MimeMessageUtils.getHeaderFromBytes(bytes, EMPTY);
		}
		if (subject != null && !subject.equals(EMPTY)) {
			try {
				subject = MimeUtility.encodeText(subject);
			} catch (UnsupportedEncodingException e) {
				LoggingFW.log(40000, this, e.getMessage(), e);
			}

			subject = subject.replaceAll(StringDecoder.decode(""), EMPTY);

			sb.append(EMPTY + MimeMessageUtils.getInstance().sanitize(subject) + EMPTY);
			sb.append(" ");
		} else {
			sb.append(StringDecoder.decode(""));
		}
		return sb.toString();
	}

	/**
	 * Builds the class from a byte array or an input stream
	 * 
	 * @param b
	 *            a byte array. This is necessary when the MessageData is constructed using the entire array, rather than
	 *            incrementally.
	 * @param in
	 *            the input stream. This is necessary when the MessageData is constructed on demand.
	 * @param ts
	 *            time stamp
	 * @throws MessagingException
	 */
	public MessageData(byte[] b, InputStream in, long ts) throws MessagingException {
		this.stream = in;
		this.timestamp = ts;
		bytes = b;
		
		if (in != null) {
			internetHeaders = new InternetHeaders(in);

			rewindStream();
			Enumeration<?> en = internetHeaders.getAllHeaderLines();
			StringBuffer sb = new StringBuffer();

			while (en.hasMoreElements()) {
				sb.append(en.nextElement().toString()).append("\r\n");
			}
			headers = sb.toString();
		}
	}

	/**
	 * Rewinds the stream when it can be restarted
	 */
	private void rewindStream() {
		if(stream == null) {
			return;
		}
		if (stream instanceof RestartableInputStream) {
			((RestartableInputStream) stream).repositionToStart();
		}
	}
}
