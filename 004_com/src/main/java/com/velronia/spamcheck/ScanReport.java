/*
 * Mutable bean describing one scan report, with nineteen String fields and four int fields reached
 * through getters and setters. Strings start as null and ints as 0 until set. Only describeKind
 * and formatSequenceKey compute anything: one maps the numeric kind to a text and the other builds
 * a key from sequence and revision.
 */
package com.velronia.spamcheck;

import com.velronia.commons.util.TGlob;

import unnamed.StringDecoder;

public class ScanReport {

	/**
	 * No constructor or setter checks these, so any getter may return null for a report whose
	 * field was never set.
	 */
	private String sender, recipient, subject, hash, messageId, mailbox, domain, origin, author, bucket, ruleName, language, label, dateText, note, signature, summary, extra, category;
	/**
	 * kind selects the text in describeKind. sequence and revision together make up the key from
	 * formatSequenceKey.
	 */
	private int revision, priority, sequence, kind;

	/**
	 * Chooses one of three texts decoded through StringDecoder. Kind 1 and kind 2 each have their
	 * own text, and every other value, including the default 0, gets the third.
	 */
	public String describeKind() {
		
		// The checks run in order and each returns at once, so only one text is ever decoded per
		// call.
		if (kind == 1) {
			return StringDecoder.decode("");
		} else if (kind == 2) {
			return StringDecoder.decode("");
		} else {
			return StringDecoder.decode("");
		}
		
	}

	public void setRuleName(String ruleName) {
		this.ruleName = ruleName;
	}

	public int getPriority() {
		return priority;
	}

	public String getExtra() {
		return extra;
	}

	public String getMailbox() {
		return mailbox;
	}

	public int getRevision() {
		return revision;
	}

	public String getLabel() {
		return label;
	}

	public void setAuthor(String author) {
		this.author = author;
	}

	public void setBucket(String bucket) {
		this.bucket = bucket;
	}

	public String getRuleName() {
		return ruleName;
	}

	public void setSequence(int sequence) {
		this.sequence = sequence;
	}

	public String getSummary() {
		return summary;
	}

	public void setHash(String hash) {
		this.hash = hash;
	}

	public void setKind(int kind) {
		this.kind = kind;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public void setExtra(String extra) {
		this.extra = extra;
	}

	public String getCategory() {
		return category;
	}

	public String getAuthor() {
		return author;
	}

	public void setSender(String sender) {
		this.sender = sender;
	}

	public String getNote() {
		return note;
	}

	public String getSubject() {
		return subject;
	}

	public String getLanguage() {
		return language;
	}

	public String getSender() {
		return sender;
	}

	public void setLanguage(String language) {
		this.language = language;
	}

	public String getDateText() {
		return dateText;
	}

	public void setMailbox(String mailbox) {
		this.mailbox = mailbox;
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}

	public int getSequence() {
		return sequence;
	}

	public void setSignature(String signature) {
		this.signature = signature;
	}

	public void setMessageId(String messageId) {
		this.messageId = messageId;
	}

	public String getSignature() {
		return signature;
	}

	public String getDomain() {
		return domain;
	}

	public String getRecipient() {
		return recipient;
	}

	public String getOrigin() {
		return origin;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public void setSummary(String summary) {
		this.summary = summary;
	}

	/**
	 * Passes the sequence as text to TGlob.padStringR with width 2 and fill character '0', then
	 * appends the revision digits with no separator. A two-digit revision therefore adds two
	 * characters to the key.
	 */
	public String formatSequenceKey() {
		// The empty-string concatenation turns the int sequence into the String that padStringR
		// takes.
		return TGlob.padStringR(this.sequence + "", 2, '0') + revision;
	}

	public String getBucket() {
		return bucket;
	}

	public void setOrigin(String origin) {
		this.origin = origin;
	}

	public void setRecipient(String recipient) {
		this.recipient = recipient;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public String getHash() {
		return hash;
	}

	public void setRevision(int revision) {
		this.revision = revision;
	}

	public String getMessageId() {
		return messageId;
	}

	public int getKind() {
		return kind;
	}

	public void setDateText(String dateText) {
		this.dateText = dateText;
	}

	public void setDomain(String domain) {
		this.domain = domain;
	}

	public void setNote(String note) {
		this.note = note;
	}

}
