package com.velronia.commons.net.mail;

/**
 * An attachment held in memory: its bytes, MIME type, file name and content ID. MailSender.attachFiles
 * adds it as an inline part.
 */
public final class MailHelper {

	private final byte[] payload;
	private final String bestMimeType;
	private final String name;
	private final String contentID;

	public MailHelper(byte[] payload, String bestMimeType, String name, String contentID) {
		this.payload = payload;
		this.bestMimeType = bestMimeType;
		this.name = name;
		this.contentID = contentID;
	}

	public byte[] getPayload() { return payload; }

	public String getBestMimeType() { return bestMimeType; }

	public String getName() { return name; }

	public String getContentID() { return contentID; }
}
