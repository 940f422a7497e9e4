package com.velronia.commons.util.net.imap.server;

import com.velronia.xeams.imap.MessageSetEntry;

import java.io.InputStream;

/**
 * An index entry of a message store whose message a user's session can read.
 */
public abstract class MessageEntry extends MessageSetEntry {

	public abstract byte[] readBytes(String user);

	public abstract InputStream openStream(String user);
}
