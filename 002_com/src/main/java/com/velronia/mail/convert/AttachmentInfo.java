package com.velronia.mail.convert;

import java.io.File;

/**
 * Container that holds information about an attachment
 *
 */
public class AttachmentInfo {

	private String name;
	private File file;

	/**
	 * Sets the file where the attachment is stored on the local disk
	 * @param file the {@link File}
	 */
	public void setFile (File file) {
		this.file = file;
	}

	/**
	 * Sets the name of the attachment
	 * @param name the String
	 */
	public void setName (String name) {
		this.name = name;
	}

	/**
	 * Returns the name
	 * @return the String
	 */
	public String getName() {
		return name;
	}

	/**
	 * Returns the File
	 * @return the {@link File}
	 */
	public File getFile() {
		return file;
	}

}
