package com.velronia.mail.rewrite;

import java.io.File;

/** A special block of a message, decoded into a file. */
public class EncodedBlock {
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
}
