/*
 * Holds a named body as bytes with an optional charset label.
 */
package com.velronia.commons.net.mail;

import java.nio.charset.StandardCharsets;

public class MessageBody {
	private byte[] content;
	private String name;
	private String charset;
	
	public MessageBody(){}
	public MessageBody(byte[] buffer, String value){
		content = buffer;
		name = value;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getName() {
		return name;
	}
	public void setCharset(String charset) {
		this.charset = charset;
	}
	public String getCharset() {
		return charset;
	}
	/**
	 * Encodes the text as UTF-8 and leaves the charset field null; a null content2 throws
	 * NullPointerException.
	 */
	public MessageBody( String content2, String name2 ) {
		content = content2.getBytes(StandardCharsets.UTF_8);
		name = name2;
	}
	/** @param content the content to set */
	public void setContent(byte[] content) {
		this.content = content;
	}
	/** @return the content */
	public byte[] getContent() {
		return content;
	}
	
}
