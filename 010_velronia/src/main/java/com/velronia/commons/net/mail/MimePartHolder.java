/*
 * Groups a mimepull MIMEPart with its body text, content ID, ready flag and source.
 */
package com.velronia.commons.net.mail;

import org.jvnet.mimepull.MIMEPart;

public class MimePartHolder {

	MIMEPart mimePart;
	String body;
	public MimePartHolder() {
		
	}
	String contentId = null;
	boolean ready = false;
	PartSection source = null;
	
}
