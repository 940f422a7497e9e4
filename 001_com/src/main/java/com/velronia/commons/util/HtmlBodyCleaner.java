/*
 * Parses an HTML string with Jsoup and returns only the body's inner markup.
 */
package com.velronia.commons.util;

import org.jsoup.Jsoup;

public class HtmlBodyCleaner {

	public String cleanHtml(String html){
		final String cleanedHtml = Jsoup.parse(html).body().html();
		return cleanedHtml;
	}

}
