/*
 * Serializable bean that carries one file note between server and browser, as returned by
 * FileManService.fetchFileNote. It holds the note text, whether that text is HTML, the author, and
 * two long values for creation and last modification, all reached only through plain accessors.
 */
package com.velronia.ajaxfe.client;

import java.io.Serializable;

public class FileNoteHolder implements Serializable {

	private boolean isHTML;
	private long createdOn;
	private long lastModifiedOn;
	private String author;
	private String note;

	public long getLastModifiedOn() {
		return lastModifiedOn;
	}

	public String getNote() {
		return note;
	}

	public boolean isHTML() {
		return isHTML;
	}


	public long getCreatedOn() {
		return createdOn;
	}

	public void setNote(String str) {
		note = str;
	}

	public void setCreatedOn(long lng) {
		createdOn = lng;
	}

	public void setAuthor(String str) {
		author = str;
	}

	public void setLastModifiedOn(long lng) {
		lastModifiedOn = lng;
	}

	public String getAuthor() {
		return author;
	}

	public void setHTML(boolean value) {
		isHTML = value;
	}
}
