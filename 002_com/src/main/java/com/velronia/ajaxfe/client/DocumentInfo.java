/*
 * Carries the details of one document, namely title, path, owner, modification text, hash, MIME
 * type, size and two URLs, as a serializable bean whose setters store each value as given, with no
 * checks or copies.
 */
package com.velronia.ajaxfe.client;

import java.io.Serializable;

/**
 * 
 * This represents information about a document
 *
 */
public class DocumentInfo implements Serializable {
	private String title;
	private String path;
	private String owner;
	/**
	 * Held as a String, so this class does no date parsing or formatting.
	 */
	private String modified;
	private String hash;
	private String mimeType;
	private String previewUrl;
	/**
	 * Size is a double, and this class fixes no unit for it.
	 */
	private double size;
	private String url;
	
	public String getPath() {
		return path;
	}
	public void setPreviewUrl(String previewUrl) {
		this.previewUrl = previewUrl;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public String getMimeType() {
		return mimeType;
	}
	public void setMimeType(String mimeType) {
		this.mimeType = mimeType;
	}
	public void setModified(String modified) {
		this.modified = modified;
	}
	public String getModified() {
		return modified;
	}
	public void setOwner(String owner) {
		this.owner = owner;
	}
	public double getSize() {
		return size;
	}
	public void setPath(String path) {
		this.path = path;
	}
	public String getTitle() {
		return title;
	}
	public String getUrl() {
		return url;
	}
	public String getHash() {
		return hash;
	}
	public void setSize(double size) {
		this.size = size;
	}
	/**
	 * Writes the url field, not previewUrl; previewUrl changes only through setPreviewUrl.
	 */
	public void setUrl(String previewUrl) {
		this.url = previewUrl;
	}
	public String getOwner() {
		return owner;
	}
	public String getPreviewUrl() {
		return previewUrl;
	}
	public void setHash(String hash) {
		this.hash = hash;
	}
}
