/*
 * Wraps a jsoup Document parsed from an HTML string and edits it in place: removing nodes,
 * elements and attributes by name, rewriting link attributes, and emptying elements. The result
 * can be read back as whitelist-cleaned body HTML, plain text, outer HTML, or the outer HTML of
 * matching elements. All methods share one document, so getters see what earlier edits did. The
 * modified flag set by rewriteLinks also changes what getSafeHtml returns. Most methods catch
 * Throwable and log it, and several then call saveSource to write the raw input into the work
 * directory.
 */
package com.velronia.commons.util;

import com.velronia.commons.util.logging.LoggingFW;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.safety.Whitelist;
import org.jsoup.select.Elements;

import unnamed.StringDecoder;

/**
 * Wrapper for an HTML document
 */
public class HtmlDocument {
	/**
	 * Stays null when parsing threw in the constructor; methods then fail on it, and those without
	 * a catch pass the exception on.
	 */
	protected Document document;
	protected boolean valid;
	/**
	 * Only rewriteLinks sets this, when stripping part of urlBase changed it; getSafeHtml then
	 * applies an extra replacement.
	 */
	protected boolean modified = false;
	/**
	 * The raw input, kept for log messages, for saveSource, and as getText's fallback.
	 */
	protected String source;
	private static final String EMPTY = "";

	/**
	 * The index only advances when a node is kept, because removing a node shifts later siblings
	 * down. For children [a, x, b] with x matching, x is removed at index 1 and b is checked next
	 * at index 1. Removed nodes' descendants are not visited.
	 */
	private void removeNodes(Node parent){
		Node node;
		int i = 0;
		while(i<parent.childNodeSize()){
			node = parent.childNode(i);
			if (node.nodeName().equals(StringDecoder.xorDecode(""))){
				node.remove();
				continue;
			}else{
				removeNodes(node);
			}
			i++;
		}
	}

	/**
	 * Cleans only the body's inner HTML with jsoup's basicWithImages whitelist. On any failure it
	 * logs, saves the source, and returns null.
	 */
	public String getSafeHtml() {
		try {
			String s = document.body().html();
			s = Jsoup.clean(s, Whitelist.basicWithImages());
			if (modified) {
				s = CommonUtil.replace(s, EMPTY, StringDecoder.xorDecode(""));
			}
			return s;
		} catch (Throwable t) {
			// Report but ignore
			LoggingFW.log(30000, this, new StringBuilder(StringDecoder.xorDecode("")).append(t.getMessage())
			.append(StringDecoder.xorDecode("")).append(t.getClass().getName())
			.toString());
			saveSource();
			return null;
		}
	}

	/**
	 * Strips a substring from urlBase, marking the document modified if that changed it. Then, for
	 * each element of one tag whose attribute starts with a given prefix, it replaces that prefix
	 * with urlBase and keeps the rest.
	 */
	public void rewriteLinks(String urlBase) {
		try {
			String s;
			s = CommonUtil.replace(urlBase, StringDecoder.xorDecode(""), EMPTY);
			if (!s.equals(urlBase)) {
				modified = true;
				urlBase = s;
			}
			Elements list = document.getElementsByTag(StringDecoder.xorDecode(""));
			Iterator<Element> it = list.iterator();
			Element e;
			String href, newHref;
			while (it.hasNext()) {
				e = it.next();
				href = e.attr(StringDecoder.xorDecode(""));
				if (href == null) {
					continue;
				}
				// Lowercasing makes the prefix match case-insensitive, while the substring is cut
				// from the original value, so the remainder keeps its case.
				if (href.toLowerCase().startsWith(StringDecoder.xorDecode(""))) {
					newHref = new StringBuilder(String.valueOf(urlBase))
							.append(href.substring(StringDecoder.xorDecode("").length()))
							.toString();
					e.attr(StringDecoder.xorDecode(""), newHref);
				}
			}
		} catch (Throwable t) {
			// Report but ignore
			LoggingFW.log(40000,
					this,
					new StringBuilder(StringDecoder.xorDecode(""))
					.append(source)
					.append(StringDecoder.xorDecode(""))
					.append(t.getMessage())
					.toString());
		}
	}

	/**
	 * Makes three passes. The first rewrites one attribute on matching elements of one tag. The
	 * second and third scan all elements and remove attributes whose lowercased value contains
	 * either of two keywords. Any failure is logged and the document is left partly processed.
	 */
	public void sanitizeAttributes(String urlBase) {
		try {
			/*
			 * Point matching elements at the given URL base, keeping the old value
			 */
			Elements list;
			Iterator<Element> it;
			Element e;
			final String PREFIX = "";
			list = document.getElementsByTag(StringDecoder.xorDecode(""));
			it = list.iterator();
			String src;
			while (it.hasNext()) {
				e = it.next();
				src = e.attr(StringDecoder.xorDecode(""));
				if (src == null) {
					continue;
				}
				if (src.toLowerCase().startsWith(StringDecoder.xorDecode("")) ||
						src.toLowerCase().startsWith(StringDecoder.xorDecode(""))) {
					// The old value is kept in two other attributes while the checked one now
					// points at urlBase.
					e.attr(StringDecoder.xorDecode(""), urlBase);
					e.attr(StringDecoder.xorDecode(""), src);
					e.attr(PREFIX, src);
				}
			}

			/*
			 * Next, remove attributes whose value contains a matching keyword
			 */
			Elements allElements = document.getAllElements();
			String attr;
			for (it = allElements.iterator(); it.hasNext();) {
				e = it.next();
				attr = e.attr(StringDecoder.xorDecode(""));
				if (attr == null) {
					continue;
				}
				if (attr.isEmpty()) {
					continue;
				}
				if (attr.toLowerCase().indexOf(StringDecoder.xorDecode("")) >= 0 ||
						attr.toLowerCase().indexOf(StringDecoder.xorDecode("")) >= 0) {
					e.removeAttr(StringDecoder.xorDecode(""));
				}
				// A second attribute on the same element gets the same empty-skip and keyword
				// test.
				attr = e.attr(StringDecoder.xorDecode(""));
				if (attr == null) {
					continue;
				}
				if (attr.isEmpty()) {
					continue;
				}
				if (attr.toLowerCase().indexOf(StringDecoder.xorDecode("")) >= 0 ||
						attr.toLowerCase().indexOf(StringDecoder.xorDecode("")) >= 0) {
					e.removeAttr(StringDecoder.xorDecode(""));
				}
			}

			/*
			 * Then, one more attribute check over all elements
			 */
			for (it = allElements.iterator(); it.hasNext();) {
				e = it.next();
				attr = e.attr(StringDecoder.xorDecode(""));
				if (attr == null) {
					continue;
				}
				if (attr.isEmpty()) {
					continue;
				}
				if (attr.toLowerCase().indexOf(StringDecoder.xorDecode("")) >= 0 ||
						attr.toLowerCase().indexOf(StringDecoder.xorDecode("")) >= 0) {
					e.removeAttr(StringDecoder.xorDecode(""));
				}
			}

		} catch (Throwable t) {
			// Report but ignore
			LoggingFW.log(40000,
					this,
					new StringBuilder(StringDecoder.xorDecode(""))
					.append(source)
					.append(StringDecoder.xorDecode(""))
					.append(t.getMessage())
					.append(StringDecoder.xorDecode(""))
					.append(t.getClass().getName())
					.toString());
		}

	}

	protected void saveSource() {
		CommonUtil.writeFile(new File(AppEnvironment.getInstance().getWorkDir(), StringDecoder.xorDecode("")),
				source);
	}

	/**
	 * Recursively removes the nodes with a matching name from the document.
	 */
	public void removeUnwantedNodes(){
		// Starts the recursive walk at the document root, so every level is checked.
		removeNodes(document);
	}

	/**
	 * Unlike the other getters, this one falls back to the raw source rather than null when
	 * extracting text fails.
	 */
	public String getText() {
		try {
			return document.body().text();
		} catch (Throwable t) {
			// Report but ignore
			LoggingFW.log(30000, this, new StringBuilder(StringDecoder.xorDecode(""))
			.append(t.getMessage())
			.append(StringDecoder.xorDecode(""))
			.append(t.getClass().getName())
			.toString());
			saveSource();
			return source;
		}
	}

	/**
	 * Get all elements, and remove the attribute from each element that has it.
	 */
	public void removeAllAttributes() {
		// Runs without a catch, so a null document throws to the caller.
		Elements list = document.getAllElements();
		Iterator<Element> it = list.iterator();
		Element e;
		while (it.hasNext()) {
			e = it.next();
			if (e.hasAttr(EMPTY)) {
				e.removeAttr(EMPTY);
			}
		}
	}

	/**
	 * Get the outer HTML code of the HTML document. An enclosing HTML element is included 
	 */
	public String getOuterHtml() {
		try {
			// Serializes the whole document, not just the body.
			return document.outerHtml();
		} catch (Throwable t) {
			// Report but ignore
			LoggingFW.log(30000, this, new StringBuilder(StringDecoder.xorDecode(""))
			.append(t.getMessage())
			.append(StringDecoder.xorDecode(""))
			.append(t.getClass().getName())
			.toString());
			saveSource();
			return null;
		}
	}

	/**
	 * Removes every element of five tag names in turn. A removed element takes its descendants
	 * with it, and any failure stops the remaining steps.
	 */
	public void removeTags() {
		try {
			Element e;
			Elements list;

			// Remove every element of each listed tag
			list = document.getElementsByTag(StringDecoder.xorDecode(""));
			for (Iterator<Element> it = list.iterator(); it.hasNext();) {
				e = it.next();
				e.remove();
			}

			list = document.getElementsByTag(StringDecoder.xorDecode(""));
			for (Iterator<Element> it = list.iterator(); it.hasNext();) {
				e = it.next();
				e.remove();
			}

			list = document.getElementsByTag(StringDecoder.xorDecode(""));
			for (Iterator<Element> it = list.iterator(); it.hasNext();) {
				e = it.next();
				e.remove();
			}

			list = document.getElementsByTag(StringDecoder.xorDecode(""));
			for (Iterator<Element> it = list.iterator(); it.hasNext();) {
				e = it.next();
				e.remove();
			}

			list = document.getElementsByTag(StringDecoder.xorDecode(""));
			for (Iterator<Element> it = list.iterator(); it.hasNext();) {
				e = it.next();
				e.remove();
			}


		} catch (Throwable t) {
			// Report but ignore
			LoggingFW.log(40000,
					this,
					new StringBuilder(StringDecoder.xorDecode(""))
					.append(source)
					.append(StringDecoder.xorDecode(""))
					.append(t.getMessage())
					.append(StringDecoder.xorDecode(""))
					.append(t.getClass().getName()).toString());
		}

	}

	/**
	 * Erase the HTML content of each matching element in the document. This is a destructive action.
	 */
	public void clearElements() {
		// Sets each matching element's inner HTML to EMPTY, leaving the element and its attributes
		// in place.
		try {
			Iterator<Element> it;
			Elements e3;
			for (e3 = document.getElementsByTag(StringDecoder.xorDecode("")),
					it = e3.iterator(); it.hasNext();) {
				it.next().html(EMPTY);
			}
		} catch (Throwable t) {
			// Report but ignore
			LoggingFW.log(30000, this, new StringBuilder(StringDecoder.xorDecode(""))
			.append(t.getMessage())
			.append(StringDecoder.xorDecode(""))
			.append(t.getClass().getName())
			.toString());
			saveSource();
		}
	}

	/**
	 * Get the full Html code of each matching element, if any
	 */
	public List<String> getElementHtmlList() {
		// Returns an empty list when nothing matches, and null only when an exception was caught.
		try {
			List<String> list = new ArrayList<String>();
			Iterator<Element> it;
			Elements e3;
			Element e;
			for (e3 = document.getElementsByTag(StringDecoder.xorDecode("")),
					it = e3.iterator(); it.hasNext();) {
				e = it.next();
				list.add(e.outerHtml());

			}
			return list;
		} catch (Throwable t) {
			// Report but ignore
			LoggingFW.log(30000,
					this,
					new StringBuilder(StringDecoder.xorDecode(""))
					.append(t.getMessage())
					.append(StringDecoder.xorDecode(""))
					.append(t.getClass().getName())
					.toString());
			saveSource();
			return null;
		}
	}

	/**
	 * Any parse exception leaves valid false and document null; source is set first, so it is kept
	 * either way.
	 */
	public HtmlDocument(String source) {
		try {
			this.source = source;
			document = Jsoup.parse(source);
			valid = true;
		} catch (Exception e) {
			// Ignore
			valid = false;
		}
	}

}
