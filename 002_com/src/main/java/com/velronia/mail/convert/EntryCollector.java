package com.velronia.mail.convert;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * What indexing a message found: its mode (1 when it holds parts to take out, 2 when parts come from files) and
 * the files its parts are taken from, each with the name it is attached under.
 */
public class EntryCollector {
	private int mode;
	private final List<AttachmentInfo> entries = new ArrayList<AttachmentInfo>();

	public int getMode() {
		return mode;
	}

	public void setMode(int mode) {
		this.mode = mode;
	}

	public void addEntry(File file, String name) {
		AttachmentInfo info = new AttachmentInfo();
		info.setFile(file);
		info.setName(name);
		entries.add(info);
	}

	public List<AttachmentInfo> getEntries() {
		return entries;
	}
}
