package com.velronia.mail.rewrite;

import mime.stream.parser.ParsedPart;

/** One part of a message as MailFileProcessor lists it. */
public class MessagePart {
	/** The parsed part, or null for a special block. */
	public ParsedPart part;
	/** Position label, like "1" or "2.1". */
	public String label;
	/** The part's file name, or null when it is not an attachment. */
	public String fileName;
	public boolean hasNestedParts;
	/** The decoded special block, or null. */
	public EncodedBlock block;
}
