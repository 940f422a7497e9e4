/*
 * Parses possibly malformed HTML with jsoup and returns the body's inner HTML.
 */
package com.velronia.util;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

public class HtmlCleaner
{
	public String clean(final String _dirty)
	{
		Document doc = Jsoup.parse(_dirty);
		return doc.body().html();
	}
}
