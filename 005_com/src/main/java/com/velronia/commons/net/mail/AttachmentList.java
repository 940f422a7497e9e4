/*
 * Collects file attachments, each a MailAttachment2 named by its content id, under a mode flag;
 * the list exists only after setMode(MODE_LIST), so that call must come before addAttachment.
 */
package com.velronia.commons.net.mail;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class AttachmentList  {

	private int mode = MODE_NONE;
	public static final int MODE_NONE = 0;
	public static final int MODE_SINGLE = 1;
	public static final int MODE_LIST = 2;
	private List<MailAttachment2> attachments = null;

	public List<MailAttachment2> getAttachments() {
		return this.attachments;
	}

	public void addAttachment(File file, String cid) {
		MailAttachment2 attachment = new MailAttachment2();
		attachment.setName(cid);
		attachment.setFile(file);
		this.attachments.add(attachment);
	}

	/**
	 * Each call with MODE_LIST puts in a new empty list and drops earlier attachments; other modes
	 * leave the list as it was.
	 */
	public void setMode(int mode) {
		this.mode = mode;
		if (this.mode == MODE_LIST) {
			this.attachments = new ArrayList<MailAttachment2>();
		}
	}

	public int getMode() {
		return this.mode;
	}

}
