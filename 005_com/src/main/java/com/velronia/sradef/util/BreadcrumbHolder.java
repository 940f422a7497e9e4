package com.velronia.sradef.util;

/**
 * Container for breadcrumb items
 * 
 */
public class BreadcrumbHolder {
	private String anchorText;
	private String title;
	private String anchorUrl;

	/**
	 * Sets the title of the anchor
	 * 
	 * @param newTitle
	 *            the new title
	 */
	public void setTitle(String newTitle) {
		this.title = newTitle;
	}

	/**
	 * Sets the text of the anchor
	 * 
	 * @param newAnchorText
	 *            the anchor text
	 */
	public void setAnchorText(String newAnchorText) {
		this.anchorText = newAnchorText;
	}

	/**
	 * Returns the anchor URL
	 * 
	 * @return anchor URL.
	 */
	public String getAnchorUrl() {
		return anchorUrl;
	}

	/**
	 * Sets the anchor URL
	 * 
	 * @param anchorUrl
	 *            anchor URL
	 */
	public void setAnchorUrl(String anchorUrl) {
		this.anchorUrl = anchorUrl;
	}

	/**
	 * Returns the title of the anchor tag
	 * 
	 * @return title
	 */
	public String getTitle() {
		return title;
	}

	/**
	 * Returns the text of the anchor tag
	 * 
	 * @return text
	 */
	public String getAnchorText() {
		return anchorText;
	}

	/**
	 * Creates a new instance of this class
	 * 
	 * @param anchorUrl
	 *            anchor URL
	 * @param anchorText
	 *            anchor text
	 * @param title
	 *            title of the anchor
	 */
	public BreadcrumbHolder(String anchorUrl, String anchorText, String title) {
		this.anchorText = anchorText;
		this.anchorUrl = anchorUrl;
		this.title = title;
	}

}
