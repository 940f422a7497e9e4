/*
 * Parses the given HTML with jsoup and returns only the body's inner markup, re-serialized.
 */
package com.velronia.commons.util;

import org.jsoup.Jsoup;

public class HtmlNormalizer{
    public String normalizeHtml(String html) {
        org.jsoup.nodes.Document doc = Jsoup.parse(html);
        return doc.body().html();
    }
}
