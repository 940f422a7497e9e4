package com.velronia.sradef.newsite;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import com.velronia.sradef.template.TemplateItem;

import unnamed.StringDecoder;

/**
 * Holds the title, heading, path, message, status and items of a page.
 */
public class PageModel {

	protected String message;
	protected String status;

	/** Page title */
	protected String title;

	/** Page Heading */
	protected String heading;

	/** The path */
	protected String path;
	public static final String EMPTY_VALUE = "";
	protected List<TemplateItem> items = new ArrayList<>(10);

	/*
	 * ===============================================================================================================
	 * 
	 * Various getters and setters
	 * 
	 * ===============================================================================================================
	 */
	public void setMessage(final String message) {

		this.message = message;
	}

	public void setStatus(final String str) {

		this.status = str;
	}

	public String getTitle() {

		return this.title;
	}

	/**
	 * @return the heading
	 */
	public String getHeading() {

		return this.heading;
	}

	/**
	 * @param path the path to set
	 */
	public void setPath(final String path) {

		this.path = path;
	}

	/**
	 * @return the items
	 */
	public List<TemplateItem> getItems() {

		return this.items;
	}

	/**
	 * Searches the items for the one with the given encoded URL
	 * 
	 * @param encodedUrl
	 * @return the matching item, or null if there is none
	 */
	public TemplateItem findItem(final String encodedUrl) {

		for (int i = 0; i < this.items.size(); i++) {
			if (this.items.get(i).getEncodedUrl().equals(encodedUrl)) {
				return this.items.get(i);
			}
		}
		return null;
	}

	public String getMessage() {

		return this.message;
	}

	/**
	 * Builds a key from the path and a value stored in the session
	 * 
	 * @param req
	 * @return the key
	 */
	public String sessionKey(final HttpServletRequest req) {

		Object obj = req.getSession().getAttribute("");
		String p = "";
		if (obj != null) {
			p = (String) obj;
		}
		return StringDecoder.decode("") + this.getPath() + StringDecoder.decode("") + p + StringDecoder.decode("")
				+ this.getPath() + StringDecoder.decode("") + p + StringDecoder.decode("");
	}

	/**
	 * @param title the title to set
	 */
	public void setTitle(final String title) {

		this.title = title;
	}

	/**
	 * @return the path
	 */
	public String getPath() {

		return this.path;
	}

	/**
	 * @param heading the heading to set
	 */
	public void setHeading(String heading) {

		this.heading = heading;
	}

	/**
	 * @param items the items to set
	 */
	public void setItems(List<TemplateItem> items) {

		this.items = items;
	}

	/**
	 * Counts the items with the given name
	 * 
	 * @param string
	 * @return the number of matching items
	 */
	public int countMatching(String string) {

		int j = 0;
		for (int i = 0; i < this.items.size(); i++) {
			if (this.items.get(i).getName().equals(string)) {
				j++;
			}
		}
		return j;
	}

	/**
	 * @return the status
	 */
	public String getStatus() {

		return this.status;
	}

	/**
	 * Builds a token from the path and a value stored in the session
	 * 
	 * @param req
	 * @return the token
	 */
	public String sessionToken(HttpServletRequest req) {

		Object obj = req.getSession().getAttribute("");
		String p = "";
		if (obj != null) {
			p = (String) obj;
		}
		return StringDecoder.decode("") + this.getPath() + StringDecoder.decode("") + p + StringDecoder.decode("")
				+ this.getPath() + StringDecoder.decode("") + p + StringDecoder.decode("");
	}
}
