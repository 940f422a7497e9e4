/*
 * Holds one mail body part as bytes with a content type and an optional file name. The string
 * constructor encodes text into bytes, and getData and setData pass the array itself, without
 * copying.
 */
package com.velronia.commons.net.mail;

import java.nio.charset.StandardCharsets;

public class MailContent {

	private String fileName;
	private String contentType;
	private byte data[];

	public String getFileName() {
		return this.fileName;
	}

	public byte[] getData() {
		return this.data;
	}

	public MailContent(byte[] data, String contentType) {
		this.data = data;
		this.contentType = contentType;
	}

	public void setContentType(String contentType) {
		this.contentType = contentType;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public MailContent(String content, String contentType) {
		/*
		 * always encoded as UTF-8
		 */
		this.data = content.getBytes(StandardCharsets.UTF_8);
		this.contentType = contentType;
	}

	public MailContent() {

	}

	public void setData(byte[] data) {
		this.data = data;
	}

	public String getContentType() {
		return contentType;
	}

}
