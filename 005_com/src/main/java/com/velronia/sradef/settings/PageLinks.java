package com.velronia.sradef.settings;

import com.velronia.sradef.config.StaticConfig;

import unnamed.StringDecoder;

/**
 * This class is used for building the links of a site.
 */

public class PageLinks extends SiteContext {

	/**
	 * Title text
	 */
	protected String	title;

	/**
	 * Target name
	 */
	protected String	target;

	/**
	 * Optional string used when building the query link
	 */
	protected String	query	= "";

	/**
	 * Page URL
	 */
	protected String	pageUrl;

	/**
	 * Set the title
	 * 
	 * @param title
	 */
	public void setTitle(String title) {
		this.title = title;
	}

	public String getPageUrl() {
		return pageUrl;
	}

	/**
	 * Build the base link
	 */

	public String buildBaseLink() {
		String s = StringDecoder.xorDecode("") + StaticConfig.getInstance().getControllerPath() + StringDecoder.xorDecode("") + siteName + StringDecoder.xorDecode("")
				+ StringDecoder.xorDecode("");
		return s;
	}

	/**
	 * Build the view link
	 */
	public String buildViewLink() {
		String s = StringDecoder.xorDecode("") + StaticConfig.getInstance().getControllerPath() + StringDecoder.xorDecode("") + siteName +
				StringDecoder.xorDecode("") + siteName + StringDecoder.xorDecode("");
		return s;
	}

	/**
	 * Build the action link
	 */
	public String buildActionLink() {
		String s = StringDecoder.xorDecode("") + StaticConfig.getInstance().getControllerPath() + StringDecoder.xorDecode("") + siteName +
				StringDecoder.xorDecode("") + siteName + StringDecoder.xorDecode("");
		return s;
	}

	/**
	 * Build a link that includes the query
	 */
	public String buildQueryLink() {
		String s = StringDecoder.xorDecode("") + siteName + StringDecoder.xorDecode("") + query + StringDecoder.xorDecode("") + siteName + StringDecoder.xorDecode("");
		return s;
	}

	/**
	 * Set the name of the target 
	 * 
	 * @param target
	 */
	public void setTarget(String target) {
		this.target = target;
	}

	public String getTarget() {
		return target;
	}

	/**
	 * Set the query used in the query link
	 * 
	 * @param query
	 */
	public void setQuery(String query) {
		this.query = query;
	}

	/**
	 * Get the title
	 * 
	 * @return Title text
	 */
	public String getTitle() {
		return title;
	}

	/**
	 * Build the controller link
	 */
	public String buildControllerLink() {
		String s = StringDecoder.xorDecode("") + StaticConfig.getInstance().getControllerPath() + StringDecoder.xorDecode("") + siteName + StringDecoder.xorDecode("");
		return s;
	}

	/**
	 * Set the page URL
	 * 
	 * @param url
	 *              URL for the page
	 */
	public void setPageUrl(String url) {
		pageUrl = url;
	}
}
