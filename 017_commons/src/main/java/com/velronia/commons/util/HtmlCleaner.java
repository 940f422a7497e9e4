/*
 * Parses an HTML string once with jsoup into a shared document tree, lets callers rewrite that
 * tree in place, then turns it back into text. The rewriting methods act on doc and can run in any
 * order before a getter reads the result: they strip comments, class attributes and embedded tags,
 * remove external image references, empty style tags and point cid: image sources at a URL. The
 * getters return the body HTML, the whole document or its text. On failure most getters log, write
 * the original input to a temp file and return null, except the text getters, which return the
 * original. replaceCidTags and getBody share the ampersand placeholder flag.
 */
package com.velronia.commons.util;

import com.velronia.commons.util.logging.LoggingFW;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.safety.Whitelist;
import org.jsoup.select.Elements;

import unnamed.StringDecoder;

/**
 * Takes HTML as the input and returns cleaner HTML by first parsing it and then
 * removing the bad tags such as iframes, scripts, and so on.
 */
public class HtmlCleaner {
	/**
	 * Stands in for & inside URLs written to src attributes, so jsoup does not escape it to &amp;
	 * when serialising. getBody turns every occurrence back into &, so the sequence must not
	 * appear in real content.
	 */
	private static final String AMPERSAND_JUGAR = "~~@~~";
	protected Document doc;
	protected String original;
	/**
	 * False when Jsoup.parse threw, in which case doc is left null.
	 */
	protected boolean valid;
	/**
	 * Set by replaceCidTags once its URL contained &, telling getBody to restore the placeholder.
	 */
	protected boolean jugarTriggered = false;

	public HtmlCleaner(String original) {
		try {
			this.original = original;
			doc = Jsoup.parse(original);
			valid = true;
		}
		catch (Exception e) {
			valid = false;
		}
	}
	
	public String getBody() {
		try {
			String answer = doc.body().html();
			Jsoup.clean(answer, Whitelist.basicWithImages());

			if (jugarTriggered) {
				answer = TGlob.replaceStr(answer, AMPERSAND_JUGAR, "&");
			}
			
			return answer;
		}
		catch (Throwable e) {
			LoggingFW.log(30000, this, "Unable to extract styles from body. Error: " + e.getMessage() + ". Class: " + e.getClass().getName());
			writeToTemp();
			return null;
		}
	}
	
	/**
	 * Just like {@link #getBody()}, however this returns the whole document,
	 * including the header information.
	 */
	public String getFullBody() {
		try {
			// Includes the head, but unlike getBody it does not restore ampersand placeholders.
			String answer = doc.outerHtml();
			return answer;
		}
		catch (Throwable e) {
			LoggingFW.log(30000, this, "Unable to extract styles from body. Error: " + e.getMessage() + ". Class: " + e.getClass().getName());
			writeToTemp();
			return null;
		}
	}
	
	/**
	 * Returns plain text, stripping away all HTML tags
	 */
	public String getPlainText() {
		try {
			// Body text with every tag stripped; if this fails, the unparsed input is returned
			// instead of null.
			return doc.body().text();
		}
		catch (Throwable e) {
			LoggingFW.log(30000, this, "Unable to extract styles from plain text. Error: " + e.getMessage() + ". Class: " + e.getClass().getName());
			writeToTemp();
			return original;
		}
	}
	
	/**
	 * Collects the outer HTML of every style element, head included, in document order; the list
	 * is empty when there are none.
	 */
	public List<String> getStyles() {
		try {
			List<String> results = new ArrayList<String>();
			Elements styleTags = doc.getElementsByTag("style");
			for (Element oneStyle : styleTags) {
				results.add(oneStyle.outerHtml());
			}
			return results;
		}
		catch (Throwable e) {
			LoggingFW.log(30000, this, "Unable to extract styles while fetching styles. Error: " + e.getMessage() + ". Class: " + e.getClass().getName());
			writeToTemp();
			return null;
		}
	}

	public void removeClassAttr() {
		Elements everyElement = doc.getAllElements();
		for (Element oneElem : everyElement) {
			if (oneElem.hasAttr("class")) {
				oneElem.removeAttr("class");
			}
		}
	}
	
	public void removeComments() {
		removeComments(doc);
	}

	/**
	 * The index advances only when a child is kept, because remove() shifts the later siblings
	 * down into slot i. For children [comment, comment, p], i stays 0 twice and then recurses into
	 * p.
	 */
	private void removeComments(Node node) {
	    int i = 0;
	    while (i < node.childNodeSize()) {
	        Node child = node.childNode(i);
	        if (child.nodeName().equals("#comment")) {
	            child.remove();
	        } else {
	            removeComments(child);
	            i++;
	        }
	    }
	}

	/**
	 * Drops iframe, link, script, object and base elements together with their contents. An error
	 * is logged with the original input and swallowed, so the tree may be left partly cleaned.
	 */
	public void removeHarmfulTags() {
		try {
			Elements iframes = doc.getElementsByTag("iframe");
			for (Element oneFrame : iframes) {
				oneFrame.remove();
			}
			
			Elements links = doc.getElementsByTag("link");
			for (Element oneLink : links) {
				oneLink.remove();
			}
			
			Elements scripts = doc.getElementsByTag("script");
			for (Element oneScriptTag : scripts) {
				oneScriptTag.remove();
			}
			
			Elements objects = doc.getElementsByTag("object");
			for (Element oneObjectTag : objects) {
				oneObjectTag.remove();
			}

			Elements baseTag = doc.getElementsByTag("base");
			for (Element oneBaseTag : baseTag) {
				oneBaseTag.remove();
			}
		}
		catch (Throwable e) {
			LoggingFW.log(40000, this, "Unable to clean email body. " + original + ". Error: " + e.getMessage() + ". Class: " + e.getClass().getName());
		}
	}
	
	public void removeImages(String localImageUrl) {
		try {
			Elements images = doc.getElementsByTag("img");
			for (Element oneImage : images) {
				String existingImage = oneImage.attr("src");
				if (existingImage != null && (existingImage.toLowerCase().startsWith("http://") || existingImage.toLowerCase().startsWith("https://"))) {
					oneImage.attr("src", localImageUrl);
					oneImage.attr("alt", existingImage);
					oneImage.attr("title", existingImage);
				}
			}
			
			/*
			 * Nuke all images references to external URLs, including those
			 * used as background
			 */
			Elements everyElement = doc.getAllElements();
			// jsoup's attr returns "" for a missing attribute, so the isEmpty test covers elements
			// without a style. Any style that mentions an absolute URL is removed whole.
			for (Element oneElem : everyElement) {
				String style = oneElem.attr("style");
				if (style != null && !style.isEmpty()) {
					if (style.toLowerCase().indexOf("http://") >= 0 || style.toLowerCase().indexOf("https://") >= 0) {
						oneElem.removeAttr("style");
					}

					style = oneElem.attr("src");
					if (style != null && !style.isEmpty()) {
						if (style.toLowerCase().indexOf("http://") >= 0 || style.toLowerCase().indexOf("https://") >= 0) {
							oneElem.removeAttr("src");
						}
					}
					
				}
			}
			// Second pass over the same element list for the legacy background attribute.
			for (Element oneElem : everyElement) {
				String bkgrd = oneElem.attr("background");
				if (bkgrd != null && !bkgrd.isEmpty()) {
					if (bkgrd.toLowerCase().indexOf("http://") >= 0 || bkgrd.toLowerCase().indexOf("https://") >= 0) {
						oneElem.removeAttr("background");
					}
				}
				
			}
			
			
		}
		catch (Throwable e) {
			LoggingFW.log(40000, this, "Unable to clean email body. " + original + ". Error: " + e.getMessage() + ". Class: " + e.getClass().getName());
		}
	}

	/**
	 * Empties each style element's contents but keeps the tag, so getStyles called afterwards
	 * returns empty style tags.
	 */
	public void removeStyles() {
		try {
			Elements styleTags = doc.getElementsByTag("style");
			for (Element oneStyle : styleTags) {
				oneStyle.html("");
			}
		}
		catch (Throwable e) {
			LoggingFW.log(30000, this, "Unable to extract styles when trying to remove unwanted styles. Error: " + e.getMessage() + ". Class: " + e.getClass().getName());
			writeToTemp();
		}
	}
	
	/**
	 * The cid match is case-insensitive. The id after the four-character prefix keeps its case and
	 * is appended to url, so src "cid:abc" becomes url + "abc".
	 */
	public void replaceCidTags(String url) {
		try {
			/*
			 * JSoup replaces the & sign with &amp; in attribute values.
			 * Swap it for a placeholder here and put it back in getBody().
			 */
			String jugarUrl = TGlob.replaceStr(url, "&", AMPERSAND_JUGAR);
			// The flag is only ever set here, never cleared, so one URL containing & enables
			// restoration for this instance.
			if (!jugarUrl.equals(url)) {
				jugarTriggered = true;
				url = jugarUrl;
			}
			
			Elements images = doc.getElementsByTag("img");
			for (Element oneImage : images) {
				String existingImage = oneImage.attr("src");
				if (existingImage != null && existingImage.toLowerCase().startsWith("cid:")) {
					String finalUrl = url + existingImage.substring("cid:".length());
					oneImage.attr("src", finalUrl);
				}
			}
			
			
		}
		catch (Throwable e) {
			LoggingFW.log(40000, this, "Unable to replace CID tags. " + original + ". Error: " + e.getMessage());
		}
	}
	
	/**
	 * Saves the unparsed input under a fixed file name in the temp folder, so the input that
	 * failed can be examined.
	 */
	protected void writeToTemp() {
		File tempFile = new File(TempFileManager.getInstance().getTempFolderLocation(), "CssParserError.htm"); 
		TGlob.saveToFile(tempFile, original);
	}

	// Joined from 004's copy of this class (its callers read the text, the html and rewrite image sources)
	protected boolean modified = false;

	/**
	 * Same result as getPlainText: the body text, or the original input on failure.
	 */
	public String getText() {
		try {
			return doc.body().text();
		} catch (Throwable e) {
			LoggingFW.log(30000, this, StringDecoder.decode("") + e.getMessage() + StringDecoder.decode("") +
					e.getClass().getName());
			writeToTemp();
			return original;
		}
	}

	/**
	 * This function return html as it currently is represented by jsoup
	 */
	public String getHtml() {
		// Same result as getFullBody; ampersand placeholders are not restored.
		try {
			return doc.outerHtml();
		} catch (Throwable e) {
			LoggingFW.log(30000, this, StringDecoder.decode("") + e.getMessage() + StringDecoder.decode("") +
					e.getClass().getName());
			writeToTemp();
			return null;
		}
	}

	/**
	 * Removes a marker sequence from the URL and sets modified when that changed it. Each matching
	 * element whose src starts with the prefix then has that prefix replaced by the cleaned URL.
	 */
	public void rewriteImageSources(String someURL) {
		try {
			String temp = TGlob.replaceStr(someURL, StringDecoder.decode(""), "");
			if (!temp.equals(someURL)) {
				modified = true;
			}
			someURL = temp;
			String baseURL = someURL;
			Elements links = doc.getElementsByTag(StringDecoder.decode(""));

			for (Element e : links) {
				String attrValue = e.attr("src");
				if (attrValue == null) continue;

				if (attrValue.toLowerCase().startsWith(StringDecoder.decode(""))) {
					e.attr("src", baseURL + attrValue.substring(StringDecoder.decode("").length()));
				}
			}
		} catch (Throwable e) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + original + StringDecoder.decode("") +
					e.getMessage());
		}
	}
}
