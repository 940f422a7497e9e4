/*
 * Holds four strings for a page (id, owner, label and path) with plain getters and setters, and
 * neither checks nor derives any value.
 */
package com.velronia.sradef.model;

public class PageInfo {

	private String pageId;
	private String owner;
	private String label;
	private String path;

	public void setLabel(String label) {
		this.label = label;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getLabel() {
		return label;
	}

	public void setOwner(String owner) {
		this.owner = owner;
	}

	public String getOwner() {
		return owner;
	}

	public String getPageId() {
		return pageId;
	}

	public String getPath() {
		return path;
	}

	public void setPageId(String pageId) {
		this.pageId = pageId;
	}
}
