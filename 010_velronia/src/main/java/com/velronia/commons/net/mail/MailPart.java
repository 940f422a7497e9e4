/*
 * Describes one message part by name, MIME type and description, with its raw bytes; getData
 * returns the stored array itself.
 */
package com.velronia.commons.net.mail;

public class MailPart {
	private String name;
	private String mimeType;
	private String description;
	private byte[] data;
	public String getDescription() {
		return description;
	}
	public void setName(String name) {
		this.name = name;
	}
	public void setMimeType(String mimeType) {
		this.mimeType = mimeType;
	}
	public String getMimeType() {
		return mimeType;
	}
	public String getName() {
		return name;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	public byte[] getData() {
		return data;
	}
	public void setData(byte[] data) {
		this.data = data;
	}
	
}
