package com.velronia.syncrify.bean;

/**
 * Carries four display strings for one file shown through a public link: its name, anchor, size
 * and last-modified text. Each value is stored and returned exactly as given, with no parsing or
 * formatting.
 */
public class PublicLinkFileBean {
	private String size;
	private String fileAnchor;
	private String fileName;
	private String lastModified;
	public void setFileAnchor(String fileAnchor) {
		this.fileAnchor = fileAnchor;
	}
	
	public String getFileName() {
		return fileName;
	}
	public String getLastModified() {
		return lastModified;
	}
	
	public void setSize(String size) {
		this.size = size;
	}
	public void setFileName(String fileName) {
		this.fileName = fileName;
	}
	public String getSize() {
		return size;
	}
	public String getFileAnchor() {
		return fileAnchor;
	}
	public void setLastModified(String lastModified) {
		this.lastModified = lastModified;
	}
	
}
