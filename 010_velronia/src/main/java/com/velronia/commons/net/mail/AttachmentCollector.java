/*
 * Holds a mode flag and, in list mode, a list of files each paired with a label.
 */
package com.velronia.commons.net.mail;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class AttachmentCollector {
	public static final int MODE_NONE = 0;
	public static final int MODE_SINGLE = 1;
	public static final int MODE_LIST = 2;

	private int mode = MODE_NONE;
	private List<LabeledFile> attachments = null;

	public List<LabeledFile> getAttachments() {
		return attachments;
	}

	public int getMode() {
		return mode;
	}

	/**
	 * Only MODE_LIST creates the list, and each call with it starts an empty one; addAttachment
	 * needs this first.
	 */
	public void setMode( int mode ){
		this.mode = mode;
		if ( mode == MODE_LIST ){
			attachments = new ArrayList<LabeledFile>();
		}
	}

	public void addAttachment( File f, String name ){
		LabeledFile lf = new LabeledFile();
		lf.setLabel(name);
		lf.setFile(f);
		attachments.add(lf);
	}
}
