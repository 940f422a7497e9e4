package com.velronia.mail.rewrite;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** What MailFileProcessor found in a message: its kind (1 parts, 2 special blocks) and the block files. */
public class ProcessingStats {
	private int type;
	private final List<BlockEntry> entries = new ArrayList<BlockEntry>();

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public void addEntry(File source, String name) {
		entries.add(new BlockEntry(source, name));
	}

	public List<BlockEntry> getEntries() {
		return entries;
	}
}
