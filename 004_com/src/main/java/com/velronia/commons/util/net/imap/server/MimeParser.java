package com.velronia.commons.util.net.imap.server;

import java.util.Date;

/** A message or body part as the IMAP ENVELOPE, BODY and BODYSTRUCTURE responses show it. */
public interface MimeParser {

	/** The size of the part's body in bytes. */
	int getMessageNumber();

	/** The IMAP envelope of the part. */
	String getSubject2();

	Date getReceivedDate();

	/** The BODY (or, extended, the BODYSTRUCTURE) of the part. */
	String getBody(boolean extended);

	String getName();
}
