package com.velronia.commons.net.mail;

import java.nio.charset.StandardCharsets;

public class MailAttachment {

	private byte[] content;
	private String name;
	private String type;

	public void setContent(byte[] content) {
		this.content = content;
	}

	public MailAttachment(String content, String name) {
		this.content = content.getBytes(StandardCharsets.UTF_8);
		this.name = name;
	}

	/**
	 * Instance created with this constructor 
	 * 1. will not have a MIME type.
	 * 2. will not have content.
	 * 3. will not have a name.
	 * User of this class can use the setters provided.
	 */
	public MailAttachment() {
	}

	public void setType(String type) {
		this.type = type;
	}	
	
	public void setName(String name) {
		this.name = name;
	}
	
	public MailAttachment(byte[] content, String name) {
		this.content = content;
		this.name = name;
	}

	public byte[] getContent() {
		return content;
	}

	/**
	 * May return null
	 */
	public String getType() {
		return type;
	}

	public String getName() {
		return name;
	}
}
