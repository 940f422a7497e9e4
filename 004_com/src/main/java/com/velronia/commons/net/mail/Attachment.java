package com.velronia.commons.net.mail;

import java.io.File;

/**
 * A wrapper used to represent the actual file attachment
 */
public class Attachment {

	private String name;
	private java.io.File file;


	public String getName() { return this.name; }
	public void setName(String PvalName) { this.name = PvalName; }

	public File getFile() { return this.file; }
	public void setFile(File PvalFile) { this.file = PvalFile; }

}
