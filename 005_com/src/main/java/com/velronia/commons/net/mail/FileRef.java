/*
 * Mutable pair of a File and a separate name string, both null until set.
 */
package com.velronia.commons.net.mail;

import java.io.File;

public class FileRef {
	private File file;
	private String name;
	
	public File getFile() {
		return file;
	}
	public void setFile(File file) {
		this.file = file;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getName() {
		return name;
	}
}
