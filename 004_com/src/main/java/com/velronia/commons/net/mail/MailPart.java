package com.velronia.commons.net.mail;

import org.jvnet.mimepull.MIMEPart;

public class MailPart {

	// MIME part associated with this instance of MailPart 
	MIMEPart mimePart;

	// Label of this part
	String label;
	
	// Attachment associated with this mail part
	Attachment holder;
	
	// Set to true if this part was modified
	boolean modified = false;

	// Character set name of this part
	String charsetName = null;
	
	/**
	 * Default Constructor
	 */
	public MailPart(){
		this.holder = null;
	}
}
