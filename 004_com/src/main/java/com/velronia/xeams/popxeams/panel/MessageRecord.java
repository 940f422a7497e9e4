/*
 * Holds the details of one stored message and reads its main body from disk on demand. loadBody
 * builds the file path from fileName and accountId, so set both first.
 */
package com.velronia.xeams.popxeams.panel;

import com.velronia.commons.util.TGlob;
import com.velronia.xeams.bean.MessageFileHolder;
import com.velronia.xeams.rulesengine.MailParser;
import com.velronia.xeams.rulesengine.RulesEngine;

import java.io.IOException;

import unnamed.StringDecoder;

/**
 * 	This class represents a message stored in a folder (tracking file).
 */
public class MessageRecord {
	private String messageId, date, subject, folder;
	/**
	 * Stays -1 until setAccountId is called; loadBody passes whatever value it holds to
	 * RulesEngine.resolveKey.
	 */
	private int accountId = -1;
	private String fileName;
	private String summary;
	private String sender;
	private String note;

	public String getSubject() {
		return subject;
	}

	public String toString() {
		// Returns the summary, which is null until setSummary is called.
		return summary;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public void setSender(String sender) {
		this.sender = sender;
	}

	public String getSender() {
		return sender;
	}

	public String getSummary() {
		return summary;
	}

	public String loadBody() {

		// A folder is derived from the file name, resolved for the account, then joined with the
		// name using the platform separator.
		String folder = MessageFileHolder.parseFileDate(fileName );
		folder = RulesEngine.resolveKey(this.accountId, folder );
		String fullFileName = folder +TGlob.FILE_SEP +fileName;
		byte [] message;
		MailParser email;

		try {
			message = TGlob.readFileToBytes(fullFileName);
			email = new MailParser(message );
			return email.getMainBody() ;
		} catch (IOException e) {
			// A read failure returns a decoded prefix plus the exception message instead of
			// throwing, so callers get error text in place of a body.
			return StringDecoder.decode("")+e.getMessage();
		}

	}

	public void setAccountId(int accountId) {
		this.accountId = accountId;

	}

	public int getAccountId() {
		return accountId;
	}

	public void setFolder(String folder) {
		this.folder = folder;
	}

	public String getFolder() {
		return folder;
	}

	public void setNote(String note) {
		this.note = note;

	}

	public String getNote() {
		return note;
	}

	public String getDate() {
		return date;
	}

	public void setSummary(String summary) {
		this.summary = summary;
	}

	public String getFileName() {
		return fileName;
	}

	/**
	 * loadBody uses this name to locate the file.
	 */
	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getMessageId() {
		return messageId;
	}

	public void setMessageId(String messageId) {
		this.messageId = messageId;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}
}
