/*
 * Mutable holder for one attachment: a name, raw content bytes, a content type string and a
 * description. The byte array is kept by reference, so a caller's later changes to it show through
 * getContent.
 */
package com.velronia.commons.net.mail;

public class MailAttachment {
	private String name;
	private byte content[];
	private String contentType;
	private String description;
	
	public MailAttachment() { }
	
	public String getDescription() {
		return description;
	}
	public String getName() {
		return name;
	}
	public void setContent(byte[] content) {
		this.content = content;
	}
	public String getContentType() {
		return contentType;
	}
	public void setName(String name) {
		this.name = name;
	}
	public void setContentType(String contentType) {
		this.contentType = contentType;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	public byte[] getContent() {
		return content;
	}
}
