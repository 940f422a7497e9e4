package com.velronia.xeams.imap;

import com.velronia.commons.util.net.imap.server.BodyPart3;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.List;

/**
 * One message of a mailbox's index as the IMAP and POP3 sessions see it: its flag bits, its place in the data file
 * (uid), when it was stored, its length and its sequence value. The message store's index entry implements the
 * reading and writing.
 */
public abstract class MessageSetEntry {

	public long flags;
	public long uid;
	public long timestamp;
	public int length;
	public int sequence;

	public abstract long getFlags();

	public abstract boolean hasFlag(int flag);

	public abstract List<String> getFlagNames();

	public abstract long getTimestamp();

	public abstract int getMark();

	public abstract void setMark(int mark);

	public abstract void writeEntry(RandomAccessFile raf) throws IOException;

	/** Writes the entry back at the given one-based index position. */
	public abstract void seekEntry(long oneBasedPosition) throws IOException;

	public long getUid() {
		return uid;
	}

	public int getSize() {
		return length;
	}

	public int getNumber() {
		return length;
	}

	public List<String> getTokens() {
		return getFlagNames();
	}

	/** Sets a flag bit; returns whether it was not set before. */
	public boolean setFlagBit(int bit) {
		boolean changed = !hasFlag(bit);
		flags |= bit;
		return changed;
	}

	/** Clears a flag bit; returns whether it was set before. */
	public boolean clearFlagBit(int bit) {
		boolean changed = hasFlag(bit);
		flags &= ~((long) bit);
		return changed;
	}

	/** The entry as a fetch result of the given folder: its uid, flags, length and time stored. */
	public BodyPart3 toBodyPart(String folder) {
		BodyPart3 part = new BodyPart3();
		part.setModified(uid);
		part.setTimestamp(timestamp);
		part.setTokens(getFlagNames());
		part.setLength(length);
		return part;
	}
}
