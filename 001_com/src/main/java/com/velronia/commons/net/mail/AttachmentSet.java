package com.velronia.commons.net.mail;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Holds a mode and, in list mode, a list of attachments, each made of a file and the name to use for it.
 */
public class AttachmentSet {

	
	public static final int MODE_NONE = 0; 
	public static final int MODE_SINGLE = 1; 
	public static final int MODE_LIST = 2;

	private int mode = MODE_NONE;
	
	// Used when mode == MODE_LIST
	private List<FileNameHolder> attachments = null;
	
	
	public int getMode() {
		return mode;
	}
	public List<FileNameHolder> getAttachments() {
		return attachments;
	}
	public void addAttachment(File fromFile, String toFile) {
		FileNameHolder flnh = new FileNameHolder();
		flnh.setName(toFile);
		flnh.setFile(fromFile);
		attachments.add(flnh);
	}
	public void setMode(int mode) {
		this.mode = mode;
		if (mode == MODE_LIST) {
			attachments = new ArrayList<FileNameHolder>();
		}
	}
}
