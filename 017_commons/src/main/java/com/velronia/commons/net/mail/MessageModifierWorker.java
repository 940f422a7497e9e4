/*
 * Callbacks through which a caller rewrites a message's HTML and plain-text bodies.
 */
package com.velronia.commons.net.mail;

public interface MessageModifierWorker {
	
	public String modifyHtmlBody(String htmlBody);

	public String modifyPlainTextBody(String plainTextBody);

}
