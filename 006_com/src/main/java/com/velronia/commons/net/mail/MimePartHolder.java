/*
 * Groups a mimepull part with its parse flag, content type, charset and headers.
 */
package com.velronia.commons.net.mail;

import org.jvnet.mimepull.MIMEPart;

public class MimePartHolder {
	MIMEPart mimePart;
	boolean parsed = false;
	String contentType;
	String charset = null;
	DownloadedFile headers = null;

	public MimePartHolder() {}
}
