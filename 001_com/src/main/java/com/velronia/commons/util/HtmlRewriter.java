package com.velronia.commons.util;

import com.velronia.commons.util.logging.LoggingFW;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

import com.velronia.task.KeyMapper;

import unnamed.StringTable;

public class HtmlRewriter {
	
	/**
	 * <code>rewriteAttributes</code>, passes the attribute of each selected element through the
	 * mapper and stores the result. Returns the input unchanged if anything fails.
	 */
	public String rewriteAttributes(String html, KeyMapper mapper) {
		try {
			Document doc = Jsoup.parse(html);
			Elements selection = doc.select(StringTable.decode(""));

			for (int i = 0; i < selection.size(); i++) {
				Element e = selection.get(i);
				String attr = mapper.map(e.attr(StringTable.decode("")));
				
				e.attr(StringTable.decode(""), attr);
			}

			html = doc.outerHtml();
			return html;
		} catch (Throwable t) {
			LoggingFW.log(30000, this,  StringTable.decode(""));
			return html;
		}
	}
}
