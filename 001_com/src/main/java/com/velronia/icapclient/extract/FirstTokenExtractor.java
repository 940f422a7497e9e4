/*
 * Pulls the first matching text out of HTML content through HtmlExtractor. Null comes back for
 * null content or when nothing matches.
 */
package com.velronia.icapclient.extract;

import com.velronia.commons.util.HtmlExtractor;

import java.util.Iterator;

import unnamed.StringDecoder;

public class FirstTokenExtractor implements ValueExtractor {

	@Override
	public String extract(String content) {
		if (content == null) return null;
		HtmlExtractor htmlExtractor = new HtmlExtractor(content);
		// Only the first selected item is used.
		Iterator<String> itr = htmlExtractor.selectTextContaining(StringDecoder.decode(""), StringDecoder.decode(""), StringDecoder.decode("")).iterator();
		return itr.hasNext() ? itr.next() : null;
	}
}
