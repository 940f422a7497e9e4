package com.velronia.commons.net.mail;

import java.io.File;

public class MailFileInfo {

	/**
	* Variable to hold the value of the attribute file
	*/
	private File file;

	/**
	* Variable to hold the value of the attribute name
	*/
	private String name;

	/**
	* getter for the attribute file
	*/
	public File getFile() {
		return file;
	}

	/**
	* setter for the attribute file
	*/
	public void setFile(File file) {
		this.file = file;
	}

	/**
	* setter for the attribute name
	*/
	public void setName(String name) {
		this.name = name;
	}

	/**
	* getter for the attribute name
	*/
	public String getName() {
		return name;
	}

}
