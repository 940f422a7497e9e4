package com.velronia.commons.net.mail;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * <pre>
 * Model for email attachment information
 *     
 * Modes:
 *     MODE_NONE: Default mode. No list of entries is kept.
 *     MODE_SINGLE: A single attachment.
 *     MODE_LIST: A list of attachments can be created by calling {@link #addEntry(File, String)} 0 or more times
 *                after {@link #setMode(int)} was called with MODE_LIST.
 * </pre>
 * 
 */
public class MailFileList {

	/**
	 * <pre>
	 * Default mode.  No files will be associated with the email.
	 * </pre>
	 */
	final public static int MODE_NONE = 0;

	
	/**
	 * <pre>
	 * {@link #setMode(int)}
	 * 
	 * Constant to indicate mail attachment of file will be one.
	 * </pre>
	 * 
	 */
	final public static int MODE_SINGLE = 1;
	
	
	/**
	 * <pre>
	 * {@link #setMode(int)}
	 * 
	 * Constant to indicate that mail attachment will consist of a list of {@link File} to be attached to the mail.
	 * </pre>
	 * 
	 */
	final public static int MODE_LIST = 2;
	

	

	
	private int mode = MODE_NONE;

	
	private List<AttachmentEntry> entries;
	
	/**
	 * Returns the list held internally. It is null unless the mode was set to {@link #MODE_LIST}.
	 */
	public List<AttachmentEntry> getEntries() {
		return entries;
	}
	
	/**
	 * New objects of this class will have no files associated with the mail object
	 */
	public MailFileList() {
		entries = null;
	}
		
	/**
	 * Sets the mode.
	 * @param mode One of 
	 * <ol>
	 * <li>{@link MailFileList#MODE_SINGLE}
	 * <li>{@link MailFileList#MODE_LIST}
	 * <li>{@link MailFileList#MODE_NONE}
	 * </ol>
	 * <br><b>Note</b>: Setting {@link #MODE_LIST} starts a new, empty list of entries.
	 */
	public void setMode(int mode) {
		this.mode = mode;
		if (mode == MailFileList.MODE_LIST) {
			entries = new ArrayList<>();
		}
	}

	
	/**
	 * <pre>
	 * Add an entry to the list to be appended to the mail.
	 * 
	 * The mode must have been set to {@link #MODE_LIST} before, otherwise there is no list to add to.
	 * </pre>
	 */
	public void addEntry(File f, String attachmentName) { 
		AttachmentEntry fe = new AttachmentEntry();
		fe.setName(attachmentName);
		fe.setFile(f);
		entries.add(fe);
	}

	public int getMode() {
		return mode;
	}

}
