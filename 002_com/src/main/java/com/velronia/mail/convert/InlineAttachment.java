package com.velronia.mail.convert;

/** An image or other part a message's HTML shows inline: its bytes, MIME type, content id and file name. */
public class InlineAttachment {
	private byte[] data;
	private String mimeType;
	private String contentId;
	private String reference;

	public byte[] getData() {
		return data;
	}

	public void setData(byte[] data) {
		this.data = data;
	}

	public String getContentType() {
		return mimeType;
	}

	public void setMimeType(String mimeType) {
		this.mimeType = mimeType;
	}

	public String getContentId() {
		return contentId;
	}

	public void setContentId(String contentId) {
		this.contentId = contentId;
	}

	/** The name the part is attached under. */
	public String getFileName() {
		return reference;
	}

	public void setReference(String reference) {
		this.reference = reference;
	}
}
