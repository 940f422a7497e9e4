/*
 * Package-private holder pairing a parsed MIME part with its text, charset and attachment details.
 */
package com.velronia.commons.net.mail;

import org.jvnet.mimepull.MIMEPart;

public class MailPartData {
	MIMEPart mimePart;
	String text;
	String charset = null;
	
	boolean hasAttachment = false;
	
	FileRef disposition = null;
}
