/*
 * Plain holder that pairs a File with a display name; both start null and each is set and read on
 * its own, without checks.
 */
package com.velronia.commons.net.mail;

import java.io.File;

/** 
 * Holds an attachment
 */

public class MailAttachment {
	private File file;
	private String name;
	
	public void setName( String str ) {
		name = str;
	}
	
	public void setFile( File f ) {
		file = f;
	}
	
	public File getFile() {
		return file;
	}
	
	public String getName() {
		return name;
	}
}
