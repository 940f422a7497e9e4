/*
 * Holds one message's raw text together with the SMTP envelope and session facts recorded for it,
 * for the rules engine to read and edit. The text is kept as an ISO-8859-1 string, so each byte
 * maps to one char and back. rawBytes keeps the exact bytes given to setMessageBytes until an edit
 * goes through setText and clears them. Header edits find the header block with headerPart, which
 * splits at the first blank line, then rebuild the text around it. Several getters fall back from
 * one envelope field to another when the first is null.
 */
package com.velronia.xeams.rulesengine;

import com.velronia.xeams.bean.NameValuePair;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * One message as the rules engine sees it: the raw message text (headers, a blank line, the body) and the SMTP
 * envelope and session facts the connector, the proxy, the POP fetcher and the IMAP watcher record for it.
 */
public class RuleContext {

	/**
	 * Line ending used for every header line and blank line this class writes; readers also accept
	 * bare LF.
	 */
	private static final String CRLF = "\r\n";

	/**
	 * Never null: setText and setMessageBytes both turn null into an empty string.
	 */
	private String text = "";
	/**
	 * Snapshot of the text as first built from bytes; only the byte constructor and copy set it,
	 * so it stays null after the no-argument constructor.
	 */
	private String originalText;
	/**
	 * While non-null, toBytes hands back this exact array instead of re-encoding the text.
	 */
	private byte[] rawBytes;
	private final List<NameValuePair> addedHeaders = new ArrayList<NameValuePair>();

	private List<String> recipients = new ArrayList<String>();
	private List<String> headerRules = new ArrayList<String>();
	private String sender;
	private String senderAddress;
	private String envelopeFrom;
	private String from;
	private String clientIp;
	private String ipAddress;
	private String remoteHost;
	private String gateway;
	private String gatewayName;
	private String heloName;
	private String greeting;
	private String authUser;
	private String messageId;
	private String fetchSource;
	private String label;
	private String subjectPrefix;
	private String replyTo;
	private String senderOverride;
	private int sequenceNumber;
	private int serialNumber;
	private int counterValue;
	private int lineNumber;
	private byte direction;
	private byte mode;
	private byte origin;
	private boolean outbound;
	private boolean trusted;
	private boolean spam;
	private boolean quarantined;
	private boolean encrypted;
	private boolean skipRules;
	/**
	 * Defaults to true; isCountable and isReportingEnabled both read this flag.
	 */
	private boolean logMessage = true;
	private boolean authenticated;
	private boolean senderAuthenticated;
	private boolean secure;
	private boolean tlsActive;
	private boolean directDelivery;
	private boolean bypassFilters;
	private boolean relayMode;
	private boolean scanEnabled = true;
	private boolean fetchedMessage;
	private boolean historyKept;

	public RuleContext() {
	}

	/**
	 * Takes originalText from the decoded text, so later header edits do not change it.
	 */
	public RuleContext(byte[] message) {
		setMessageBytes(message);
		this.originalText = this.text;
	}

	/** Returns the message bytes with a trailing SMTP end-of-data line (a lone ".") removed. */
	public static byte[] fromBytes(byte[] data) {
		if (data == null) return null;
		String s = new String(data, StandardCharsets.ISO_8859_1);
		// Cutting three chars keeps the line ending before the dot, e.g. "abc\r\n.\r\n" becomes
		// "abc\r\n"; only one such line is removed, and a bare-LF ending is not matched.
		if (s.endsWith(CRLF + "." + CRLF)) s = s.substring(0, s.length() - 3);
		return s.getBytes(StandardCharsets.ISO_8859_1);
	}

	/** Returns the header block of a message text: everything before the first blank line. */
	private static String headerPart(String content) {
		if (content == null) return "";
		// The separator found first wins. "\r\n\r\n" does not contain "\n\n", so j finds only
		// bare-LF blank lines.
		int i = content.indexOf(CRLF + CRLF);
		int j = content.indexOf("\n\n");
		// With no blank line at all, the whole content counts as the header block.
		if (i < 0 || (j >= 0 && j < i)) return j < 0 ? content : content.substring(0, j + 1);
		// Keeps the last header's CRLF but not the blank line, e.g. "A: 1\r\n\r\nbody" gives "A:
		// 1\r\n".
		return content.substring(0, i + 2);
	}

	private static String bodyPart(String content) {
		String h = headerPart(content);
		String rest = content.substring(h.length());
		// Drops the blank line that headerPart left behind, so the example above yields "body";
		// text with no blank line yields "".
		return rest.startsWith(CRLF) ? rest.substring(2) : rest.startsWith("\n") ? rest.substring(1) : rest;
	}

	/** Returns the (unfolded) value of the first header of that name in a message text or header block, or null. */
	public static String getHeaderValue(String content, String name) {
		// Splits on LF with an optional CR before it, so both line-ending styles parse.
		String[] lines = headerPart(content).split("\r?\n");
		for (int i = 0; i < lines.length; i++) {
			String l = lines[i];
			int c = l.indexOf(':');
			// Names match case-insensitively and the first match wins. A line starting with ':' is
			// never a header, because c must be above zero.
			if (c > 0 && l.substring(0, c).trim().equalsIgnoreCase(name)) {
				StringBuilder v = new StringBuilder(l.substring(c + 1).trim());
				// Joins continuation lines, which start with whitespace, using single spaces, e.g.
				// "Subject: a\r\n  b" gives "a b".
				while (i + 1 < lines.length && lines[i + 1].length() > 0 && Character.isWhitespace(lines[i + 1].charAt(0))) {
					v.append(' ').append(lines[++i].trim());
				}
				return v.toString();
			}
		}
		return null;
	}

	public static String getHeader(String headerBlock, String name) {
		return getHeaderValue(headerBlock, name);
	}

	/** Removes the given prefix (such as a reply marker) from the start of a text, as often as it stands there, and trims it. */
	public static String normalize(String text, String prefix) {
		if (text == null) return "";
		String s = text.trim();
		// The length check keeps an empty prefix from looping forever. The match ignores case,
		// e.g. normalize("Re: re: Hi", "re:") strips twice and gives "Hi".
		while (prefix != null && prefix.length() > 0 && s.regionMatches(true, 0, prefix, 0, prefix.length())) {
			s = s.substring(prefix.length()).trim();
		}
		return s;
	}

	public RuleContext copy(boolean withEnvelope) {
		// The copy is rebuilt from toBytes, so it sees any edits, and a MailMessage is copied as a
		// MailMessage.
		RuleContext c = this instanceof MailMessage ? new MailMessage(toBytes()) : new RuleContext(toBytes());
		// Overrides the snapshot the constructor just took from the current text, so the copy
		// keeps the pre-edit original.
		c.originalText = this.originalText;
		c.addedHeaders.addAll(this.addedHeaders);
		// Only the fields listed below are copied; gatewayName, greeting, headerRules and flags
		// such as spam, skipRules and logMessage keep their defaults in the copy.
		if (withEnvelope) {
			c.recipients = new ArrayList<String>(this.recipients);
			c.sender = sender; c.senderAddress = senderAddress; c.envelopeFrom = envelopeFrom; c.from = from;
			c.clientIp = clientIp; c.ipAddress = ipAddress; c.remoteHost = remoteHost; c.gateway = gateway;
			c.heloName = heloName; c.authUser = authUser; c.messageId = messageId;
			c.direction = direction; c.mode = mode; c.origin = origin; c.outbound = outbound;
			c.trusted = trusted; c.authenticated = authenticated; c.senderAuthenticated = senderAuthenticated;
			c.secure = secure; c.tlsActive = tlsActive; c.sequenceNumber = sequenceNumber; c.serialNumber = serialNumber;
		}
		return c;
	}

	public String getMessageText() { return text; }
	/**
	 * Returns the whole text, headers included; getBodyPart returns only the body.
	 */
	public String getBodyText() { return text; }
	public void setMessageText(String s) { setText(s); }
	/**
	 * Every text edit goes through here; clearing rawBytes makes toBytes encode the edited text
	 * instead of stale bytes.
	 */
	public void setText(String s) { this.text = s == null ? "" : s; this.rawBytes = null; }
	public String getOriginalText() { return originalText; }
	public String getHeaderBlock() { return headerPart(text); }
	public String getBodyPart() { return bodyPart(text); }

	public void setHeaderBlock(String headerBlock) {
		String h = headerBlock == null ? "" : headerBlock;
		// Ends the new block with a line ending so the blank line added below is a real empty
		// line.
		if (h.length() > 0 && !h.endsWith("\n")) h += CRLF;
		setText(h + CRLF + bodyPart(text));
	}

	public void prependHeaders(String headers) {
		if (headers == null || headers.length() == 0) return;
		// Adds a missing line ending so the first existing header stays on its own line.
		setText((headers.endsWith("\n") ? headers : headers + CRLF) + text);
	}

	public void appendHeaders(String headers) {
		if (headers == null || headers.length() == 0) return;
		String h = headerPart(text);
		// Inserts after the last header but before the blank line, which stays at the start of
		// text.substring(h.length()).
		setText(h + (headers.endsWith("\n") ? headers : headers + CRLF) + text.substring(h.length()));
	}

	public void addHeader(NameValuePair header) {
		addedHeaders.add(header);
		// Replaces any existing header of that name, and also records the pair in addedHeaders.
		setHeader(header.getName(), header.getValue(), true);
	}

	/** Sets a header: with replace the existing header of that name (and its folded lines) gives way, else the new one is added. */
	public void setHeader(String name, String value, boolean replace) {
		String h = headerPart(text);
		String body = text.substring(h.length());
		StringBuilder out = new StringBuilder();
		// The lookbehind split keeps each line's own ending, so kept lines are copied unchanged.
		String[] lines = h.split("(?<=\n)");
		boolean skipping = false;
		for (String l : lines) {
			// Drops the folded continuation lines of a removed header; the next unfolded line
			// clears skipping.
			if (skipping && l.length() > 0 && (l.charAt(0) == ' ' || l.charAt(0) == '\t')) continue;
			skipping = false;
			int c = l.indexOf(':');
			if (replace && c > 0 && l.substring(0, c).trim().equalsIgnoreCase(name)) { skipping = true; continue; }
			out.append(l);
		}
		// A header block without a trailing newline, as with a message that has no blank line, is
		// ended here before the new header is appended.
		if (out.length() > 0 && out.charAt(out.length() - 1) != '\n') out.append(CRLF);
		// The new header always goes at the end of the header block, unfolded, whether or not it
		// replaced one.
		out.append(name).append(": ").append(value).append(CRLF);
		setText(out + body);
	}

	/**
	 * Chars above 255, which only setText can bring in, cannot be encoded in ISO-8859-1 and become
	 * '?'.
	 */
	public byte[] toBytes() { return rawBytes != null ? rawBytes : text.getBytes(StandardCharsets.ISO_8859_1); }
	public byte[] getBytes() { return toBytes(); }
	public byte[] getMessageBytes() { return toBytes(); }
	public byte[] getRawBytes() { return toBytes(); }
	public byte[] getData() { return toBytes(); }

	public void setMessageBytes(byte[] b) {
		// ISO-8859-1 decodes each byte to exactly one char, so toBytes can restore the same bytes.
		this.text = b == null ? "" : new String(b, StandardCharsets.ISO_8859_1);
		this.rawBytes = b;
	}

	public void setMessage(byte[] b) { setMessageBytes(b); }

	public void writeTo(OutputStream os) throws IOException { os.write(toBytes()); }

	/**
	 * Returns the live list; changes made by callers stay in this context.
	 */
	public List<NameValuePair> getAddedHeaders() { return addedHeaders; }

	public List<String> getRecipients() { return recipients; }
	public List<String> getRecipientList() { return recipients; }
	public List<String> getLocalRecipients() { return recipients; }
	/**
	 * A non-null list is kept by reference, so later changes by the caller show here.
	 */
	public void setRecipients(List<String> r) { this.recipients = r == null ? new ArrayList<String>() : r; }

	public String getRecipientString() {
		StringBuilder sb = new StringBuilder();
		// Separates with a bare comma and no space; an empty list gives "".
		for (String r : recipients) sb.append(sb.length() > 0 ? "," : "").append(r);
		return sb.toString();
	}

	public List<String> getHeaderRules() { return headerRules; }

	/**
	 * Falls back to the senderAddress field itself, not to getSenderAddress, so envelopeFrom is
	 * not consulted here.
	 */
	public String getSender() { return sender != null ? sender : senderAddress; }
	public void setSender(String s) { this.sender = s; }
	public String getSenderAddress() { return senderAddress != null ? senderAddress : envelopeFrom; }
	public void setSenderAddress(String s) { this.senderAddress = s; }
	/**
	 * In effect tries envelopeFrom, then senderAddress.
	 */
	public String getMailFrom() { return envelopeFrom != null ? envelopeFrom : getSenderAddress(); }
	public void setEnvelopeFrom(String s) { this.envelopeFrom = s; }
	public void setFrom(String s) { this.from = s; }
	/**
	 * Without a set value, it parses the From header of the current text, unfolded.
	 */
	public String getSenderHeader() { return from != null ? from : getHeaderValue(text, "From"); }
	public void setSenderOverride(String s) { this.senderOverride = s; }
	public void setReplyTo(String s) { this.replyTo = s; }

	public String getDomain() {
		String a = getMailFrom();
		return a == null || a.indexOf('@') < 0 ? a : a.substring(a.lastIndexOf('@') + 1);
	}

	/**
	 * clientIp and ipAddress each fall back to the other, so setting either one is enough; they
	 * differ only when both are set.
	 */
	public String getClientIp() { return clientIp != null ? clientIp : ipAddress; }
	public String getSenderIp() { return getClientIp(); }
	public void setClientIp(String s) { this.clientIp = s; }
	public String getIpAddress() { return ipAddress != null ? ipAddress : clientIp; }
	public void setIpAddress(String s) { this.ipAddress = s; }
	public void setRemoteHost(String s) { this.remoteHost = s; }
	public void setGateway(String s) { this.gateway = s; }
	public void setGatewayName(String s) { this.gatewayName = s; }
	public void setHeloName(String s) { this.heloName = s; }
	public void setGreeting(String s) { this.greeting = s; }
	public void setAuthUser(String s) { this.authUser = s; }
	public String getAuthUser() { return authUser; }
	public String getHeloName() { return heloName; }

	public String getMessageId() { return messageId; }
	public void setMessageId(String s) { this.messageId = s; }
	public void setFetchSource(String s) { this.fetchSource = s; }
	public void setFetchedMessage(boolean b) { this.fetchedMessage = b; }
	public void setLabel(String s) { this.label = s; }
	public void setSubjectPrefix(String s) { this.subjectPrefix = s; }

	public int getSequenceNumber() { return sequenceNumber; }
	public void setSequenceNumber(int n) { this.sequenceNumber = n; }
	public void setSerialNumber(int n) { this.serialNumber = n; }
	public int getLogId() { return serialNumber; }
	public int getLcid() { return serialNumber; }
	public void setCounterValue(int n) { this.counterValue = n; }
	public void setLineNumber(int n) { this.lineNumber = n; }

	public void setDirection(byte d) { this.direction = d; }
	/**
	 * The byte is widened to an int, so a negative byte stays negative.
	 */
	public int getDirection(boolean fromSession) { return direction; }
	public void setMode(byte m) { this.mode = m; }
	public int getMode() { return mode; }
	public int getDeliveryMode() { return mode; }
	public int getPhase() { return mode; }
	public int getStatus() { return mode; }
	public void setOrigin(byte o) { this.origin = o; }
	public int getMessageType(boolean fromSession) { return origin; }
	public int lookupStatus(boolean fromSession) { return origin; }

	public boolean isOutbound() { return outbound; }
	public void setOutbound(boolean b) { this.outbound = b; }
	public void setTrusted(boolean b) { this.trusted = b; }
	public boolean isExempt() { return trusted || skipRules; }
	public void setSpam(boolean b) { this.spam = b; }
	public void setQuarantined(boolean b) { this.quarantined = b; }
	public void setEncrypted(boolean b) { this.encrypted = b; }
	public void setSkipRules(boolean b) { this.skipRules = b; }
	public void setLogMessage(boolean b) { this.logMessage = b; }
	public boolean isCountable() { return logMessage; }
	public boolean isReportingEnabled() { return logMessage; }
	public boolean isActive() { return !skipRules; }
	public void setAuthenticated(boolean b) { this.authenticated = b; }
	public void setSenderAuthenticated(boolean b) { this.senderAuthenticated = b; }
	/**
	 * Any of the three counts; a non-null authUser alone is enough, even if neither flag is set.
	 */
	public boolean isSenderAuthenticated() { return senderAuthenticated || authenticated || authUser != null; }
	public boolean isSenderAllowedToRelay() { return trusted || relayMode; }
	public void setRelayMode(boolean b) { this.relayMode = b; }
	public void setSecure(boolean b) { this.secure = b; }
	public void setTlsActive(boolean b) { this.tlsActive = b; }
	public boolean isTlsActive() { return tlsActive; }
	public void setDirectDelivery(boolean b) { this.directDelivery = b; }
	public boolean isSyncRequired() { return directDelivery; }
	public void setBypassFilters(boolean b) { this.bypassFilters = b; }
	public void setScanEnabled(boolean b) { this.scanEnabled = b; }
	public void setHistoryKept(boolean b) { this.historyKept = b; }
}
