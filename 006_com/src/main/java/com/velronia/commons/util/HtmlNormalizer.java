package com.velronia.commons.util;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

public class HtmlNormalizer {

	public HtmlNormalizer() {
		super();
	}
	
	/**
	 * Given an HTML stream, it just applied the logic for correcting it and standardizing it
	 * @param htmlText
	 * @return
	 */
	public String normalize( String htmlText) {
		Document doc = Jsoup.parse(htmlText);
		Element body = doc.body();
		return body.html();
	}

}
