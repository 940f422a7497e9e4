/*
 * Mutable holder for a message given as text or as a file; neither setter clears the other.
 */
package com.velronia.mail.convert;

import java.io.File;

public class MessageSource {
	public void setText(String text) {
		this.text = text;
	}
	public String getText() {
		return text;
	}

	
	public void setFile(File file) {
		this.file = file;
	}
	public File getFile() {
		return file;
	}

	
	private String text; 
	private File file;
}
