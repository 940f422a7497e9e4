/*
 * Describes one entry of a file listing: a name, an owner, a creator, flags for starred, shared,
 * folder and hidden, and a modification time. The flags and strings are plain stored values, and
 * getModifiedDateText is the only method that derives anything, turning the time into display
 * text.
 */
package com.velronia.ajaxfe.client;

import com.google.gwt.i18n.client.DateTimeFormat;

import java.io.Serializable;
import java.util.Date;

/**
 * 
 * This class represents a file entry.
 */
public class FileItem implements Serializable  {
	private String fileName;
	/**
	 * Milliseconds since the epoch, as passed to new Date; zero or less counts as unset.
	 */
	private long modifiedTime;
	private boolean starred;
	private boolean shared;
	private boolean folder;
	private boolean hidden;
	private String owner;
	private String createdBy;

	public void setOwner(String owner) {
		this.owner = owner;
	}
	public void setFileName(String value) {
		fileName = value;
	}
	public String getOwner() {
		return owner;
	}
	public void setShared(boolean shared) {
		this.shared = shared;
	}
	public boolean isStarred() {
		return starred;
	}
	public boolean isShared() {
		return shared;
	}
	
	public String getCreatedBy() {
		return createdBy;
	}
	public void setCreatedBy(String createdBy) {
		this.createdBy = createdBy;
	}
	public void setFolder(boolean folder) {
		this.folder = folder;
	}
	public String getFileName() {
		return fileName;
	}
	public void setHidden(boolean hidden) {
		this.hidden = hidden;
	}
	public boolean isFolder() {
		return folder;
	}
	public void setStarred(boolean starred) {
		this.starred = starred;
	}
	public long getModifiedTime() {
		return modifiedTime;
	}
	public void setModifiedTime(long modifiedTime) {
		this.modifiedTime = modifiedTime;
	}
	public boolean isHidden() {
		return hidden;
	}
	
	/**
	 * Returns the modified time, in human readable format
	 * @return the formatted modification date
	 */
	public String getModifiedDateText() {
		// An unset time, such as the default 0 or -1, skips formatting and returns the fixed
		// string instead of a date near 1970.
		if (modifiedTime <= 0) {
			return unnamed.b.g("");
		} else {
			Date date = new Date(modifiedTime);
			// DATE_LONG gives a long date with no time of day, in the current GWT locale.
			DateTimeFormat fmt = DateTimeFormat.getFormat(DateTimeFormat.PredefinedFormat.DATE_LONG);
			return fmt.format(date);
		}
	}
}
