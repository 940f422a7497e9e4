package com.velronia.commons.net.mail;

import java.io.File;

public class LabeledFile {

	private File file;
	private String label;
	
	public LabeledFile() {
	}
	
	/**
	 * @return the label
	 */
	public String getLabel() {
		return label;
	}
	
	/**
	 * @param value the file to set
	 */
	public void setFile(File value) {
		this.file = value;
	}

	/**
	 * @param value the label to set
	 */
	public void setLabel(String value) {
		this.label = value;
	}

	/**
	 * @return the file
	 */
	public File getFile() {
		return file;
	}


}
