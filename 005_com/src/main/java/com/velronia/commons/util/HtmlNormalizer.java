/*
 * Reparses HTML with Jsoup, returning only the body's serialized inner markup.
 */
package com.velronia.commons.util;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

public class HtmlNormalizer {
	public String normalize(String origHtml) {
		Document doc = Jsoup.parse(origHtml);
		return doc.body().html();
	}
}
