package com.velronia.xeams.util;

import com.velronia.commons.exception.VelroniaException;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;

/**
 * An anchor tag of a message's HTML: its link (href) and the text it shows.
 */
public class LinkTag {

	private final String link;
	private final String text;

	private LinkTag(String link, String text) {
		this.link = link;
		this.text = text;
	}

	/** Reads an anchor tag such as {@code <a href="...">text</a>}; one without an href can't be read. */
	public static LinkTag parse(String anchorTag) throws VelroniaException {
		Element anchor = anchorTag == null ? null : Jsoup.parseBodyFragment(anchorTag).selectFirst("a[href]");
		if (anchor == null) {
			throw new VelroniaException("not an anchor with a link: " + anchorTag);
		}
		return new LinkTag(anchor.attr("href").trim(), anchor.text());
	}

	public String getLink() {
		return link;
	}

	public String getText() {
		return text;
	}
}
