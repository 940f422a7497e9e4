package com.velronia.commons.net.mail;

import java.nio.charset.StandardCharsets;

/**
 * Provide a way to automatically attach a file with email
 */
public class Attachment {

	private String name;
	private byte[] data;
	private String contentType;
	
	/**
	 * Content type as defined by the MIME spec. Content type is a two part string:
	 * 1. a type, 2. a subtype. For example:<br> <code>text/html</code>, 
	 * <code>application/pdf</code>, and  <code>image/jpeg</code>.<br> 
	 * 
	 * @param contentType 
	 */
	public void setContentType(String contentType) {
	
		
		this.contentType = contentType;
	}

	/**
	 * Default constructor
	 */
	public Attachment() {
		
	}
	
	public Attachment( byte[] data, String name ) {
		this.data = data;
		this.name = name;
	}
	
	/**
	 * The contents of a text file, as a string, stored as UTF-8 bytes.
	 * @param data
	 * @param name
	 */
	public Attachment( String data, String name ) {
		this.data = data.getBytes( StandardCharsets.UTF_8);
		this.name = name;
	}
	
	/**
	 * @param name The name of the file to attach
	 */
	public void setName(String name) {
		this.name = name;
	}
	
	/**
	 * Returns the name
	 * @return
	 */
	public String getName() {
		return name;
	}

	public String getContentType() {
		return contentType;
	}
		
	public byte[] getData() {
		return data;
	}
	
	/**
	 * @param data
	 */
	public void setData(byte[] data) {
		this.data = data;
	}
}
