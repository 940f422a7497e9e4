package com.velronia.commons.net.mail;

import org.jvnet.mimepull.MIMEPart;

/**
 * Holds a MIME part and data about it.
 */
public class MimePartHolder {
	boolean parsed = false;
	String contentType;
	MIMEPart part;

	FileEntry cache = null;
	String charset = null;

}
