/*
 * Package-level fields that pair a mimepull MIMEPart with its depth, attachment name, child flag
 * and uuencoded data.
 */
package com.velronia.commons.net.mail;

import org.jvnet.mimepull.MIMEPart;

public class PartHolder {
	MIMEPart thePart;
	String depth;
	String attachmentFileName = null;
	boolean hasChildren = false;
	UUEncodedFileHolder uuencodedFileHolder = null;
}
