package com.velronia.commons.util;

import org.jsoup.Jsoup;

/**
 * Uses Jsoup for cleaning the HTML
 */
public class HtmlCleaner2 {

	/**
	 * Cleans the give contents of HTML and returns the cleaned up HTML.
	 *
	 * @param contents html source to be cleansed
	 * @return returns the cleansed html
	 */
	public String cleanHtml(String contents) {
		return Jsoup.parse(contents).body().html();
	}
}
