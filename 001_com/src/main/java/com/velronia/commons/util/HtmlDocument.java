/*
 * Parses one HTML string with jsoup and edits the parsed tree in place: it rewrites or removes
 * attributes, rebases link values, and removes or empties elements. Its getters serialize the tree
 * or pull text and fragments out of it. Edits change the shared document field, so they must run
 * before getHtml, getBodyHtml or getElementsHtml for their output to show them. No method throws.
 * Failures are caught and logged, and the getters then write the raw input to the temp directory
 * through saveSnapshot and return null, or the raw html in the case of getBodyText.
 */
package com.velronia.commons.util;

import static unnamed.StringTable.decode;

import com.velronia.commons.util.logging.LoggingFW;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.safety.Whitelist;
import org.jsoup.select.Elements;

public class HtmlDocument {

	/**
	 * Null when the constructor's parse failed; every later method then fails inside its try block
	 * and takes its logging path.
	 */
	protected Document document;
	protected boolean valid;
	/**
	 * Raw input as given, kept for log messages and snapshots; edits to the document never update
	 * it.
	 */
	protected String html;

	
	/**
	 * Replaces matching link targets with the given replacement and removes
	 * matching attribute values from all elements.
	 */
	public void sanitizeAttributes(String replacement) {
		try {
			Elements tagged = document.getElementsByTag(decode(""));

			for (Iterator<Element> iterator = tagged.iterator(); iterator.hasNext();) {
				Element l = iterator.next();
				String attrValue = l.attr(decode(""));
				if (attrValue == null) {
					continue;
				}
				// The prefix test ignores case. On a match the attribute gets the replacement, and
				// the original value, captured before the overwrite, is copied into two other
				// attributes.
				if (attrValue.toLowerCase().startsWith(decode("")) || attrValue.toLowerCase().startsWith(decode(""))) {
					l.attr(decode(""), replacement);
					l.attr(decode(""), attrValue);
					l.attr(decode(""), attrValue);
				}
			}

			// Every element in the document is checked for two attributes, and each is removed
			// when its lowercased value contains either of two substrings.
			Elements els = document.getAllElements();
			for (Iterator<Element> iterator = els.iterator(); iterator.hasNext();) {
				Element element = iterator.next();
				String value = element.attr(decode(""));
				if(value == null) {
					continue;
				}
				if(value.isEmpty()) {
					continue;
				}
				if(value.toLowerCase().indexOf(decode("")) >= 0 || value.toLowerCase().indexOf(decode("")) >= 0 ) {
					element.removeAttr(decode(""));
				}
				value = element.attr(decode(""));
				if(value == null) {
					continue;
				}
				if(value.isEmpty()) {
					continue;
				}
				if(value.toLowerCase().indexOf(decode("")) >= 0 || value.toLowerCase().indexOf(decode("")) >= 0 ) {
					element.removeAttr(decode(""));
				}
				
			}
			
		} catch (Throwable e) {
			LoggingFW.log(40000, this, decode("")+ html + decode("")+
			e.getMessage()+ decode("")+ e.getClass().getName());
		}
	}


	protected void saveSnapshot() {
		FileUtil.writeText(new File(TempFiles.getDirectory().getFile(), decode("")), html);
	}

	public void rebaseUrls(String path) {
		try {
			Elements tagged = document.getElementsByTag(decode(""));

			for (Iterator<Element> iterator = tagged.iterator(); iterator.hasNext();) {
				Element l = iterator.next();
				String value = l.attr(decode(""));
				if (value == null) {
					continue;
				}
				// substring(4) always drops exactly four characters, so the tested prefix must be
				// four characters long; for value WXYZimg/a.png and path /static/ the result is
				// /static/img/a.png.
				if (value.toLowerCase().startsWith(decode(""))) {
					// Replace the four-character prefix with the given path
					String rebased = path + value.substring(4);
					l.attr(decode(""), rebased);
				}
			}

		} catch (Throwable e) {
			LoggingFW.log(40000, this, decode("")+ html + decode("")+
			e.getMessage());
		}
	}

	/**
	 * Removes every element of several tags from the document.
	 */
	public void removeUnsafeElements() {
		try {
			// getElementsByTag returns a separate list, so removing each element from the tree
			// while iterating that list does not disturb the iteration; descendants go with their
			// removed parent.
			Elements firstGroup = document.getElementsByTag(decode(""));
			for (Iterator<Element> iterator = firstGroup.iterator(); iterator.hasNext();) {
				Element l = iterator.next();
				l.remove();
			}

			Elements secondGroup = document.getElementsByTag(decode(""));
			for (Iterator<Element> iterator = secondGroup.iterator(); iterator.hasNext();) {
				Element l = iterator.next();
				l.remove();
			}

			Elements thirdGroup = document.getElementsByTag(decode(""));
			for (Iterator<Element> iterator = thirdGroup.iterator(); iterator.hasNext();) {
				Element l = iterator.next();
				l.remove();
			}

			Elements fourthGroup = document.getElementsByTag(decode(""));
			for (Iterator<Element> iterator = fourthGroup.iterator(); iterator.hasNext();) {
				Element l = iterator.next();
				l.remove();
			}

			Elements fifthGroup = document.getElementsByTag(decode(""));
			for (Iterator<Element> iterator = fifthGroup.iterator(); iterator.hasNext();) {
				Element l = iterator.next();
				l.remove();
			}

		} catch (Throwable e) {
			LoggingFW.log(40000, this, decode("")+ html + decode("")+
			e.getMessage()+ decode("")+ e.getClass().getName());
		}
	}

	public List<String> getElementsHtml() {
		try {
			List<String> list = new ArrayList<String>();

			Elements els = this.document.getElementsByTag(decode(""));

			for (Iterator<Element> iterator = els.iterator(); iterator.hasNext();) {
				Element element = iterator.next();
				// outerHtml includes the element's own tag and attributes. The list is empty when
				// nothing matches and null only after a failure.
				list.add(element.outerHtml());
			}

			return list;

		} catch (Throwable e) {
			LoggingFW.log(30000, this, decode("")+ e.getMessage()+ decode("")+ e.getClass().getName());
			saveSnapshot();
		}

		return null;
	}

	public HtmlDocument(String html) {
		try {
			this.html = html;
			this.document = Jsoup.parse(html);
			this.valid = true;
		} catch (Exception e) {
			this.valid = false;
		}
	}

	public void clearContents() {
		try {
			Elements els = this.document.getElementsByTag(decode(""));

			for (Iterator<Element> iterator = els.iterator(); iterator.hasNext();) {
				Element element = iterator.next();
				element.html("");
			}

		} catch (Throwable e) {
			LoggingFW.log(30000, this, decode("")+ e.getMessage()+ decode("")+ e.getClass().getName());
			saveSnapshot();
		}

	}

	public String getBodyText() {
		try {
			return document.body().text();
		} catch (Throwable e) {
			LoggingFW.log(30000, this, decode("")+ e.getMessage()+ decode("")+ e.getClass().getName());
			saveSnapshot();
		}

		// Reached only on failure, where the raw unparsed html comes back instead of null, so
		// callers cannot tell the two cases apart from the result.
		return this.html;
	}

	/**
	 * Get the complete contents of the parsed HTML document
	 */
	public String getHtml() {
		try {
			return this.document.outerHtml();
		} catch (Throwable e) {
			LoggingFW.log(30000, this, decode("")+ e.getMessage()+ decode("")+ e.getClass().getName());
			saveSnapshot();
		}

		return null;
	}
	
	/**
	 * Get the inner HTML of the body element. The body HTML is cleaned and the
	 * cleaned result is returned.
	 */
	public String getBodyHtml() {
		try {
			String bodyHtml = document.body().html();
			// Jsoup.clean builds a new string from the body markup, keeping only tags and
			// attributes allowed by basicWithImages; the stored document stays as it was.
			return Jsoup.clean(bodyHtml, Whitelist.basicWithImages());
		} catch (Throwable e) {
			LoggingFW.log(30000, this, decode("")+ e.getMessage()+ decode("")+ e.getClass().getName());
			saveSnapshot();
		}

		return null;
	}

}
