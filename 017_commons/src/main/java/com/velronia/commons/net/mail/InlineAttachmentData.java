/*
 * Plain holder for one inline resource; each field has a getter and setter with no checks, so
 * unset fields read as null.
 */
package com.velronia.commons.net.mail;

/**
 * A resource attached inline (multipart/related), shown in the HTML body through its Content-ID.
 */
public class InlineAttachmentData {
	private byte[] data;
	private String mimeType;
	private String name;
	private String contentId;

	/**
	 * The array is stored and returned as given, not copied, so later changes by either side are
	 * shared.
	 */
	public byte[] getData() { return data; }
	public void setData(byte[] data) { this.data = data; }
	public String getMimeType() { return mimeType; }
	public void setMimeType(String mimeType) { this.mimeType = mimeType; }
	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public String getContentId() { return contentId; }
	public void setContentId(String contentId) { this.contentId = contentId; }
}
