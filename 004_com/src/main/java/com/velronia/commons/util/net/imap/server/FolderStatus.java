package com.velronia.commons.util.net.imap.server;

/**
 * What a mail store says of its open folder since it was last asked: how many messages (value) up to
 * which message number (sequence), and whether the count could not be had (flagged).
 */
public interface FolderStatus {

	int getValue();

	void setValue(int value);

	int getSequence();

	void setSequence(int sequence);

	boolean isFlagged();

	void setFlagged(boolean flagged);
}
