package com.velronia.commons.util;

import com.velronia.commons.util.logging.LoggingFW;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

import unnamed.StringDecoder;

/*
 * The class <code>HtmlLinkRewriter</code> uses <code>StringConverter</code> interface to 
 * rewrite an attribute of the selected elements in the HTML string received in its <code>rewriteLinks</code> method.
 *  
 */
public class HtmlLinkRewriter {

	public String rewriteLinks(String html, StringConverter converter)	{
		String rs = html;
		try {		
			Document doc = Jsoup.parse(html);

			Elements links = doc.select(StringDecoder.xorDecode(""));

			for (int i = 0; i < links.size(); i++) {
				Element link = links.get(i);
				String s = link.attr(StringDecoder.xorDecode(""));

				String t = converter.convert(s);		

				link.attr(StringDecoder.xorDecode(""), t);
			}
			rs = doc.outerHtml();
		} catch (Throwable t) {
			LoggingFW.log(30000, this, StringDecoder.xorDecode(""));
		}
		return rs;
	}
}
