/*
 * Parses the stored HTML with Jsoup and pulls out attribute values, the direct text of matching
 * elements, and comments. Every query parses the whole string again, so each call costs a full
 * parse. fillNameValuePairs builds on getComments: it splits each comment into lines and copies
 * the text after a matching name into the caller's pairs.
 */
package com.velronia.commons.util;

import org.apache.commons.httpclient.NameValuePair;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Comment;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.nodes.TextNode;
import org.jsoup.select.Elements;

public class HtmlExtractor {

	protected String html;

	public HtmlExtractor(String html) {

		this.html = html;

	}

/**
 * @param tag			Tag used to build the selector
 * @param attribute		Attribute whose values are collected
 * @return					List of non-empty attribute values
 */
	public List<String> selectAttributeValues(String tag, String attribute) {

		List<String> result = new ArrayList<String>();

		Document doc = Jsoup.parse(html);

		String selector = tag + unnamed.F.c("") + attribute + unnamed.F.c("");
		Elements elements = doc.select(selector);

		for(int i=0; i<elements.size(); i++) {

			Element element = elements.get(i);
			String value = element.attr(attribute);

			// Empty values are dropped, so an element whose attribute is "" contributes nothing;
			// values keep document order.
			if(value != null && value.length() > 0) {

				result.add(value);
			}
		}
		return result;
	}

	public List<String> getDefaultLinks() {

		return selectAttributeValues(unnamed.F.c(""), unnamed.F.c(""));
	}

	public List<String> getDefaultValues() {

		return selectAttributeValues(unnamed.F.c(""), unnamed.F.c(""));
	}

	/**
	 * needle must be non-null once an element has a non-empty attribute and a direct text child,
	 * because it is lowercased at that point.
	 */
	public List<String> selectTextContaining(String tag, String attribute, String needle) {

		List<String> result = new ArrayList<String>();

		Document doc = Jsoup.parse(html);

		String selector = tag + unnamed.F.c("") + attribute + unnamed.F.c("");
		Elements elements = doc.select(selector);


		for(int i=0; i<elements.size(); i++) {

			Element anchor = elements.get(i);
			String text = anchor.attr(attribute);
			String title = null;

			if(text != null && text.length() > 0) {

				// Only direct text children are read. For <a href="/x">Hi <b>there</b> you</a>
				// with a matching href, the texts before and after the b element are added as two
				// entries, and "there" is not added.
				Iterator<Node> iterator = anchor.childNodes().iterator();
				while(iterator.hasNext()) {

					Node node = iterator.next();

					if(node instanceof TextNode) {

						title = ((TextNode)node).text();

						if (text.toLowerCase().contains(needle.toLowerCase())) {

							result.add(title);
						}
					}
				}
			}
		}
		return result;

	}



	public List<String> getComments() {

		List<String> list = new ArrayList<String>();

		// A fixed string is prepended before parsing. Only comments that are direct children of
		// the selected elements are collected, and Comment.toString keeps the comment markers.
		Iterator<Element> iterator = Jsoup.parse(unnamed.F.c("") + html).body().select(unnamed.F.c("")).iterator();
		Element rootNode = null;

		while(iterator.hasNext()) {

			rootNode = iterator.next();

			Iterator<Node> comment_iterator = rootNode.childNodes().iterator();
			while(comment_iterator.hasNext()) {

				Node commentNode = comment_iterator.next();	


				if (commentNode instanceof Comment) {

					list.add(commentNode.toString());
				}
			}
		}	
		return list;


	}

	/**
	 * Changes the given pairs in place. A pair with no matching line keeps its value, and a later
	 * matching line overwrites an earlier one.
	 */
	public void fillNameValuePairs(List<NameValuePair> list) {


		String[] parts = null; 

		Iterator<String> commentss = getComments().iterator();
		while(commentss.hasNext()) {

			String comment = commentss.next();

			int size = 0;

			parts = CommonUtil.splitLines(comment);
			size = parts.length;
			for(int i=0; i<size; i++) {

				Iterator<NameValuePair> pairs = list.iterator();
				while(pairs.hasNext()) {

					NameValuePair pair = pairs.next();
					// The line is lowercased but the name is not, so only lower-case names can
					// match. For the name "user:", the line "User:  bob" sets the value to "bob".
					if (parts[i].toLowerCase().startsWith(pair.getName())) {

						pair.setValue(parts[i].substring(pair.getName().length()).trim());
					}
				}
			}
		}
	}



}
