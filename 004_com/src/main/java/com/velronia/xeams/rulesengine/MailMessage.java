/*
 * Extends RuleContext with per-message delivery state kept in plain fields, plus many alias
 * methods that forward to RuleContext. The content, header, recipient, client and direction
 * accessors keep no copy of their own: each call derives its result from RuleContext again, so
 * getSize and getSummary render the message every time, and setBodyText rewrites the whole text.
 * The booleans and counters are independent fields that default to false or zero, and several
 * getters ignore their boolean argument.
 */
package com.velronia.xeams.rulesengine;

import com.velronia.xeams.bean.NameValuePair;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

/**
 * A message the mail server handles (received, queued, delivered or stored): a RuleContext with the delivery facts
 * the queue, the deliverer, the importer and the rules engine record for it.
 */
public class MailMessage extends RuleContext {

	/**
	 * Live list handed out by getExtraHeaders; addProperty appends without checking for
	 * duplicates, and callers can change the list directly.
	 */
	private final List<NameValuePair> extraHeaders = new ArrayList<NameValuePair>();
	/**
	 * Only the count is read: isMarkedForReview turns true once addFlag has been called, whatever
	 * the flag text.
	 */
	private final List<String> flags = new ArrayList<String>();
	private String domain;
	private String folder;
	private int folderId;
	private String originalFrom;
	private String hostname;
	private String serverName;
	private String footerText;
	private String rulesFileName;
	private String storagePath;
	private String sessionId;
	private String mailbox;
	private String location;
	private int id;
	private int status;
	private int msgType;
	private int score;
	private int priority;
	private int wordCount2;
	private int trackingId;
	private int protocol;
	private int route;
	private byte type;
	/**
	 * Milliseconds since the epoch at construction time; getReceivedDate ignores its argument and
	 * returns this value.
	 */
	private long receivedDate = System.currentTimeMillis();
	private boolean isNew;
	private boolean parsed;
	private boolean relayed;
	private boolean relayAllowed;
	private boolean requiresRouting;
	private boolean forwarded;
	private boolean forgedSender;
	private boolean outboundLearning;
	private boolean trainingEnabled;
	private boolean scanned;

	public MailMessage() {
	}

	public MailMessage(byte[] message) {
		super(message);
	}

	/** Returns the hex MD5 digest of a text with the given salt appended. */
	public static String computeHash(String text, String salt) {
		// A null text or salt counts as empty; the two are joined, hashed as UTF-8, and each byte
		// becomes two lowercase hex digits, masked with 0xff so that byte -1 gives ff. The result
		// has 32 characters, or is an empty string if MD5 is unavailable.
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			byte[] d = md.digest(((text == null ? "" : text) + (salt == null ? "" : salt)).getBytes(StandardCharsets.UTF_8));
			StringBuilder sb = new StringBuilder();
			for (byte b : d) sb.append(String.format("%02x", b & 0xff));
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			return "";
		}
	}

	/**
	 * These readers hold no copy: each call asks RuleContext to render the message, so getSize
	 * builds the full byte array just to measure its length.
	 */
	public byte[] getContent() { return toBytes(); }
	public byte[] getRawMessage() { return toBytes(); }
	public byte[] getMessageFile() { return toBytes(); }
	public byte[] toByteArray() { return toBytes(); }
	public int getSize() { return toBytes().length; }
	public String getHeaders() { return getHeaderBlock(); }
	public String getHeaderText() { return getHeaderBlock(); }
	public String getRawContent() { return getMessageText(); }
	public String getRawText() { return getMessageText(); }
	public String getBody() { return getBodyPart(); }
	/**
	 * Parses the Subject header out of the full message text on each call; getSubject also goes
	 * through here.
	 */
	public String getSummary() { return getHeaderValue(getMessageText(), "Subject"); }
	public String getSessionInfo() { return getHeaderBlock(); }
	public String getSenderHeaderLines() { return getHeaderBlock(); }

	public void setContent(String text) { setText(text); }
	public void setContent(byte[] bytes) { setMessageBytes(bytes); }
	/**
	 * Keeps the current header block, adds CRLF and the new body, and replaces the whole text; a
	 * null body leaves the message with headers only.
	 */
	public void setBodyText(String body) { setText(getHeaderBlock() + "\r\n" + (body == null ? "" : body)); }
	public void setBody(String body) { setBodyText(body); }
	/**
	 * ISO-8859-1 maps each byte to one char of the same value, so no byte is lost or replaced in
	 * the conversion.
	 */
	public void setBodyBytes(byte[] body) { setBodyText(body == null ? "" : new String(body, StandardCharsets.ISO_8859_1)); }
	public void setSubject(String subject) { setHeader("Subject", subject, true); }
	public String getSubject() { return getSummary(); }
	/**
	 * Adds the angle brackets itself, so pass a bare address: a@b becomes <a@b>.
	 */
	public void setReturnPath(String path) { setHeader("Return-Path", "<" + path + ">", true); }
	public void addHeader(String headerLines) { appendHeaders(headerLines); }
	public void addHeader(String name, String value, boolean replace) { setHeader(name, value, replace); }
	public void rebuild() { setText(getMessageText()); }

	public List<NameValuePair> getExtraHeaders() { return extraHeaders; }
	public void addProperty(NameValuePair p) { extraHeaders.add(p); }
	public void addFlag(String flag) { flags.add(flag); }

	public String getEnvelopeSender() { return getMailFrom(); }
	public String getEnvelopeFrom() { return getMailFrom(); }
	public String getMailFromAddress() { return getMailFrom(); }
	public String getSentBy() { return getMailFrom(); }
	public String getFromAddress() { return getSenderHeader(); }
	public void setOriginalFrom(String s) { this.originalFrom = s; }

	public void addRecipients(List<String> more) { getRecipients().addAll(more); }
	/**
	 * Copies the recipients from index from to the end into a new list; from is capped at the
	 * size. With 3 recipients, from 1 gives the last two and from 5 gives an empty list, while a
	 * negative from makes subList throw.
	 */
	public List<String> copyRecipients(int from) { List<String> r = getRecipients(); return new ArrayList<String>(r.subList(Math.min(from, r.size()), r.size())); }
	/**
	 * Distinct counting uses exact string equality, so [a, a, A] counts 2 distinct and 3 in total.
	 */
	public int countRecipients(boolean distinct) { return distinct ? new java.util.HashSet<String>(getRecipients()).size() : getRecipients().size(); }
	/**
	 * Null when there are no recipients; the three aliases below return the same value.
	 */
	public String getFirstRecipient() { return getRecipients().isEmpty() ? null : getRecipients().get(0); }
	public String getPrimaryRecipient() { return getFirstRecipient(); }
	public String getRecipientAddress() { return getFirstRecipient(); }
	public String getEnvelopeRecipient() { return getFirstRecipient(); }

	public String getRemoteAddress() { return getClientIp(); }
	public String getRemoteIp() { return getClientIp(); }
	public String getClientAddress() { return getClientIp(); }
	public void setSenderIp(String ip) { setClientIp(ip); }
	public void setClientAddress(String ip) { setClientIp(ip); }
	public void setSourceIp(String ip) { setClientIp(ip); }
	public String getSenderHost() { return getHeloLine(); }
	public String getHeloLine() { return getHeloName(); }

	public boolean isIncoming() { return !isOutbound(); }
	public void setInbound(boolean b) { setOutbound(!b); }
	public boolean isOutboundOnly() { return isOutbound(); }
	public boolean isAuthenticated() { return isSenderAuthenticated(); }
	public boolean isTrusted() { return isSenderAllowedToRelay(); }
	public boolean isTrustedSource() { return isSenderAllowedToRelay(); }
	public boolean isRelayedIp() { return isSenderAllowedToRelay(); }
	public boolean isPrivileged() { return isSenderAuthenticated() || isSenderAllowedToRelay(); }
	public boolean isLogEnabled() { return isCountable(); }
	public boolean shouldLog() { return isCountable(); }
	public boolean isSkipFiltering() { return isExempt(); }
	/**
	 * True until markScanned is called, unless the message is exempt; nothing in this class clears
	 * scanned again.
	 */
	public boolean isRuleScanRequired() { return !isExempt() && !scanned; }
	public void markScanned() { this.scanned = true; }

	public void setDomain(String d) { this.domain = d; }
	/**
	 * A domain set here overrides the RuleContext value, and setting null falls back to that value
	 * again.
	 */
	public String getDomain() { return domain != null ? domain : super.getDomain(); }
	/**
	 * The String overload feeds getMailbox and getLocation; the int overload writes folderId and
	 * changes neither of them.
	 */
	public void setFolder(String f) { this.folder = f; }
	public void setFolder(int f) { this.folderId = f; }
	public String getMailbox() { return folder; }
	public String getLocation() { return location != null ? location : folder; }
	public String getStoragePath() { return storagePath; }
	public String getSessionId() { return sessionId; }
	public String getHostname() { return hostname; }
	public void setHostname(String h) { this.hostname = h; }
	public String getServerName() { return serverName; }
	public void setServerName(String s) { this.serverName = s; }
	public String getFooterText() { return footerText; }
	public void setFooterText(String s) { this.footerText = s; }
	public String getRulesFileName() { return rulesFileName; }
	public void setRulesFileName(String s) { this.rulesFileName = s; }

	public int getId() { return id; }
	public void setStatus(int s) { this.status = s; }
	/**
	 * The boolean argument of this getter and of several getters below is not read; each returns
	 * the stored field.
	 */
	public int getDeliveryStatus(boolean fromQueue) { return status; }
	public void setMsgType(int t) { this.msgType = t; }
	public int getMailboxType(boolean fromSession) { return msgType; }
	public int getSenderType(boolean fromSession) { return msgType; }
	public void setScore(int s) { this.score = s; }
	public int getResultCode(boolean fromSession) { return score; }
	public int getPriority() { return priority; }
	public void setPriority(int p) { this.priority = p; }
	public int getWordCount2() { return wordCount2; }
	public void setWordCount2(int n) { this.wordCount2 = n; }
	public void setTrackingId(int id) { this.trackingId = id; }
	public void setType(byte t) { this.type = t; }
	public byte getDeliveryType() { return type; }
	/**
	 * getDeliveryType, getRoute and getRoutingType all return the byte set by setType, widened to
	 * int for the last two.
	 */
	public int getRoute() { return type; }
	public int getRoutingType(boolean fromSession) { return type; }
	/**
	 * Each returns 2 when its flag is set and otherwise the route field; getRelayMode follows
	 * relayed and getRelayType follows relayAllowed.
	 */
	public int getRelayMode(boolean fromSession) { return relayed ? 2 : route; }
	public int getRelayType(boolean fromSession) { return relayAllowed ? 2 : route; }
	public int getProtocol() { return protocol; }
	public int getDirection() { return getDirection(true); }
	public long getReceivedDate(boolean fromHeader) { return receivedDate; }

	public void setNew(boolean b) { this.isNew = b; }
	public void setParsed(boolean b) { this.parsed = b; }
	public void setRelayed(boolean b) { this.relayed = b; }
	public boolean isRelayed() { return relayed; }
	public boolean isInternal() { return relayed && isOutbound(); }
	public void setRelayAllowed(boolean b) { this.relayAllowed = b; }
	public void setRequiresRouting(boolean b) { this.requiresRouting = b; }
	/**
	 * requiresRouting defaults to false, so a message counts as local until
	 * setRequiresRouting(true) is called.
	 */
	public boolean isLocalDelivery() { return !requiresRouting; }
	public boolean isLocalSender() { return isOutbound(); }
	public void setForwarded(boolean b) { this.forwarded = b; }
	public boolean isForwarded() { return forwarded; }
	public boolean isAutoReply() { return getMode() == 2; }
	public boolean isSystemMessage() { return getMode() == 4; }
	public void setForgedSender(boolean b) { this.forgedSender = b; }
	public boolean hasSpfFlag() { return forgedSender; }
	/**
	 * hasSpfFlag and isAccepted both read forgedSender and always return opposite values.
	 */
	public boolean isAccepted() { return !forgedSender; }
	public boolean isMarkedForReview() { return flags.size() > 0; }
	/**
	 * True when getHeaderValue finds a DKIM-Signature header in the message text, whatever its
	 * value.
	 */
	public boolean isSigned() { return getHeaderValue(getMessageText(), "DKIM-Signature") != null; }
	public boolean isStartTlsUsed() { return isTlsActive(); }
	public void setOutboundLearning(boolean b) { this.outboundLearning = b; }
	public void setTrainingEnabled(boolean b) { this.trainingEnabled = b; }
}
