/*
 * Counts the outcome of a transfer run: copied, deleted, updated, skipped, conflicts and a total.
 * Each counter can be set or incremented by one, and text messages are collected for a combined
 * report.
 */
package com.velronia.syncrify.util;

import com.velronia.commons.util.logging.LoggingFW;
import unnamed.StringDecoder;

import java.util.ArrayList;
import java.util.List;

public class TransferStatistics {

	private int copied;
	private int total;
	private int deleted;
	private int updated;
	private int skipped;
	private int conflicts;
	private List<String> messages;

	public TransferStatistics() {
		this.messages = new ArrayList<String>();
	}

	public void setTotal(int total) {
		this.total = total;
	}

	public void addMessage(String msg) {
		// The check runs before adding, so up to 100001 messages are kept; later ones go only to
		// the log.
		if (messages.size() > 100000) {
			LoggingFW.log(20000, this, StringDecoder.decode("") + msg);
		} else {
			messages.add(msg);
		}
	}

	public void incrementSkipped() {
		this.skipped++;
	}

	public void setUpdated(int updated) {
		this.updated = updated;
	}

	public void incrementConflicts() {
		this.conflicts++;
	}

	public int getTotal() {
		return this.total;
	}

	public int getConflicts() {
		return this.conflicts;
	}

	public void incrementUpdated() {
		this.updated++;
	}

	public int getSkipped(){
		return this.skipped;
	}

	public void incrementCopied() {
		this.copied++;
	}

	public int getCopied(){
		return this.copied;
	}

	public void setCopied(int copied) {
		this.copied = copied;
	}

	/**
	 * Returns the sum of the copied, total, skipped, conflict and deleted counters.
	 * */
	public int getCountSum() {
		// Updated is not included; e.g. copied 3, total 10, skipped 1, conflicts 0 and deleted 2
		// give 16.
		return copied+total+skipped+conflicts+deleted;
	}

	public int getDeleted() {
		return this.deleted;
	}

	public void incrementTotal() {
		this.total++;
	}

	public void setSkipped(int skipped) {
		this.skipped = skipped;
	}

	public String getMessages() {

		// Returns null rather than an empty string when nothing was added; otherwise each message
		// is wrapped in a decoded prefix and suffix.
		if (messages.size() == 0) {
			return null;
		}

		StringBuffer buffer = new StringBuffer();

		for (String message: messages) {
			buffer.append(StringDecoder.decode("")).append(message).append(StringDecoder.decode(""));
		}
		return buffer.toString();
	}

	public void incrementDeleted() {
		this.deleted++;
	}

	public void setDeleted(int deleted) {
		this.deleted = deleted;
	}

	public void setConflicts(int conflicts) {
		this.conflicts = conflicts;
	}

	public int getUpdated() {
		return this.updated;
	}


}
