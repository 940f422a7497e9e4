package com.velronia.commons.net.mail;

/**
 * An attachment taken out of a message: its bytes, content type and file name.
 */
public class AttachedImageHolder {
	private byte[] imageData;
	private String contentType;
	private String fileName;

	public byte[] getImageData() { return imageData; }
	public void setImageData(byte[] imageData) { this.imageData = imageData; }
	public String getContentType() { return contentType; }
	public void setContentType(String contentType) { this.contentType = contentType; }
	public String getFileName() { return fileName; }
	public void setFileName(String fileName) { this.fileName = fileName; }
}
