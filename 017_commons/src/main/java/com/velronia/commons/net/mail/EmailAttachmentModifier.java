/*
 * Declares two callbacks that each take a body string and return its replacement.
 */
package com.velronia.commons.net.mail;

public interface EmailAttachmentModifier {
	
	public String getModifiedTextBody( String original );
	
	public String getModifiedHtmlBody( String original );
	
}
