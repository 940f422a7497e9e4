package com.velronia.commons.util;

import com.velronia.commons.util.logging.LoggingFW;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

import unnamed.StringDecoder;

/**
 * This class is used to convert a particular attribute to a different value. The new values
 * are supplied by an implementation of the interface Converter.
 */
public class HtmlAttributeRewriter {

	/**
	 * Rewrite the specified attributes
	 * @param html raw HTML source
	 * @param converter an instance of Converter to convert the original value to a desired one.
	 * @return The converted HTML with all the matching attribute values rewritten, or the
	 * original HTML if it could not be processed. 
	 */
	public String rewriteAttributes(String html, Converter converter) {
		try {
			Document document = Jsoup.parse(html);

			// Rewrite the attribute on every matching element
			Elements resources = document.select(StringDecoder.decode("")); 
			for (int i = 0; i < resources.size(); i++) {
				Element node = resources.get(i);
				String originalRef = node.attr(StringDecoder.decode(""));
				String rewrittenRef = converter.convert(originalRef);
				node.attr(StringDecoder.decode(""), rewrittenRef);
			}

			return document.outerHtml();
		} catch (Throwable e) {
			LoggingFW.log(30000, this, StringDecoder.decode(""));
			return html;
		}
	}

}
