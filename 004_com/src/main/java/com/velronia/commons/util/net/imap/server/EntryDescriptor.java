package com.velronia.commons.util.net.imap.server;

import com.velronia.xeams.imap.MessageSetEntry;

import java.util.List;

/**
 * A description of one index entry of a user's message store: the entry, its flag names, its owner and its index mark.
 */
public class EntryDescriptor {

	private MessageSetEntry entry;
	private List<String> flagNames;
	private byte[] owner;
	private int mark;

	public void setEntry(MessageSetEntry entry) {
		this.entry = entry;
	}

	public void setFlagNames(List<String> flagNames) {
		this.flagNames = flagNames;
	}

	public void setOwner(byte[] owner) {
		this.owner = owner;
	}

	public void setMark(int mark) {
		this.mark = mark;
	}
}
