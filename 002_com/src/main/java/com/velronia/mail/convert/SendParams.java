/*
 * Bag of send settings that package code reads and writes directly.
 */
package com.velronia.mail.convert;

import org.jvnet.mimepull.MIMEPart;

public class SendParams {
	public SendParams() {
	}
	
	MIMEPart connection;
	String username = null;
	String password;
	boolean useSsl = false;
	MessageSource source = null;
}
