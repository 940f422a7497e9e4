/*
 * Holds the display values for one file in a public link listing: a name, an anchor, a size and a
 * last-modified time. All four are kept as strings, so any formatting is done by whoever fills the
 * bean.
 */
package com.velronia.syncrify.bean;

public class PublicLinkFileBean {
	private String fileName;
	private String fileAnchor;
	private String size;
	private String lastModified;
	
	public void setLastModified(String lastModified) {
		this.lastModified = lastModified;
	}

	public String getSize() {
		return size;
	}

	public String getLastModified() {
		return lastModified;
	}

	public void setSize(String size) {
		this.size = size;
	}

	public void setFileAnchor(String fileAnchor) {
		this.fileAnchor = fileAnchor;
	}

	public String getFileName() {
		return fileName;
	}

	public String getFileAnchor() {
		return fileAnchor;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

}
