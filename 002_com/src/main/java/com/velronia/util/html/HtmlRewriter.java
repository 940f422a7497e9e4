package com.velronia.util.html;

import com.velronia.util.FileUtils;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.text.regex.Span;
import unnamed.StringDecoder;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Rewrites links in HTML pages and extracts tag content or plain text from
 * them.
 */
public class HtmlRewriter {

	public static String logSource = "";

	/**
	 * Rewrites the values of several link attributes so that they are resolved
	 * against the given URL.
	 */
	public String rewriteLinks(URL url, String urlsFilePath, String decoded) {
		decoded = this.rewriteAttributeValues(StringDecoder.decode(""), url, decoded);
		decoded = this.rewriteAttributeValues(StringDecoder.decode(""), url, decoded);
		decoded = this.rewriteAttributeValues(StringDecoder.decode(""), url, decoded);
		decoded = this.rewriteAttributeValues(StringDecoder.decode(""), url, decoded);
		return decoded;

	}

	/**
	 * Grabs the span that represents the value of the attribute contained at
	 * tagPos.
	 *
	 * @param tagName This is only used for its length in order to offset the
	 *            start position. It is not used to verify that the html content
	 *            at tagPos is a match for tagName
	 * @param html The Html content to look for this tag
	 * @param tagPos The offset of this tag in the 'html'. If this tag is "HREF",
	 *            html.charAt(tagPos) should be an 'H'.
	 * @param value Upon return, this will be populated with the text of the tag
	 *            attribute's value
	 * @return The span of the attribute value relative to the content of the
	 *         html.
	 * @see Span
	 */
	private Span parseTagAttribute(String tagName, String html, int tagPos, StringBuffer value) {
		tagPos += tagName.length();

		char ch = 0;

		int stateName = 1;
		int stateEquals = 2;
		int stateValue = 3;
		int state = stateName;
		Span attributeValuePos = new Span();

		for (int pos = tagPos; pos < html.length(); pos++) {

			switch (ch = html.charAt(pos)) {
				case '\n':
				case '\r':
				case ' ':
					if (state == stateValue) {
						value.append(ch);
					}
					break;

				case '>':
					if ((state == stateValue) || (state == stateEquals)) {
						attributeValuePos.setEnd(pos);
						return attributeValuePos;
					}
					break;

				case '=':
					if (state == stateName) {
						state = stateEquals;
					} else if (state == stateValue) {
						value.append(ch);
					}
					break;

				case '\"':
				case '\'': {
					if (state == stateEquals) {
						attributeValuePos.setStart(pos + 1);
						state = stateValue;
					} else if (state == stateValue) {
						attributeValuePos.setEnd(pos);
						return attributeValuePos;
					}
				}
					break;
				default:
					if ((state == stateValue) || (state == stateEquals)) {
						if ((state == stateEquals) && (value.length() == 0)) {
							attributeValuePos.setStart(pos);
						}
						value.append(ch);
					}
			}
		}

		return attributeValuePos;
	}

	/**
	 * Given a string of html, it replaces all the content outside <> with
	 * spaces, keeping line breaks.
	 *
	 */
	public String keepTagContent(String html) {
		int state;
		final int stateSkipping = 0;
		final int stateKeeping = 1;

		state = stateSkipping;

		StringBuffer output = new StringBuffer(html.length());
		char ch;

		for (int pos = 0; pos < html.length(); pos++) {
			ch = html.charAt(pos);

			switch (ch) {

				case '\r':
				case '\n':
					output.append(ch);
					break;

				case '>':
					if (state == stateKeeping) {
						state = stateSkipping;
						output.append(ch);
					} else {
						output.append(' ');
					}
					break;

				case '<':
					if (state == stateSkipping) {
						state = stateKeeping;
						output.append(ch);
					} else {
						output.append(' ');
					}
					break;
				default:
					if (state == stateKeeping) {
						output.append(ch);
					} else {
						output.append(' ');
					}
			}
		}

		return output.toString();
	}

	/**
	 * Resolves link against baseUrl unless it already is an absolute URL. If it
	 * cannot be resolved, the link is returned unchanged.
	 */
	private String resolveUrl(URL baseUrl, String link) {

		try {
			new URL(link);
			return link;
		} catch (MalformedURLException e) {
			try 
			 {
			link = baseUrl.toURI().resolve(link).toString();
			}
			catch (Exception ex2) {
				LoggingFW.log(30000, this,
						new StringBuilder(StringDecoder.decode("")).append(link).append(StringDecoder.decode("")).append(ex2.getMessage()).toString());
			}
		}

		return link;
	}

	/**
	 * Finds every occurrence of the given attribute in a lower-cased copy of the
	 * page and replaces its value with the URL resolved against url. If an
	 * attribute value cannot be parsed, the rest of the page is copied unchanged
	 * and the page up to that point is written to a temporary file for analysis.
	 *
	 * @param tagAttribute The attribute to process
	 * @param url The URL from which we originated
	 *
	 * @param decoded The entire html page
	 */
	private String rewriteAttributeValues(String tagAttribute, URL url, String decoded) {

		StringBuffer processedHTML = new StringBuffer(decoded.length() + 1000);
		String working = decoded.toLowerCase();

		int pos = 0;
		int ptr = 0;
		while ((pos = working.indexOf(tagAttribute, ptr)) != -1) {

			processedHTML.append(decoded.substring(ptr, pos));
			Span span = this.parseTagAttribute(tagAttribute, working, pos, new StringBuffer(512));
			if (span.isValid()) {

				String link = decoded.substring(span.getStart(), span.getEnd());

				link = this.resolveUrl(url, link);

				ptr = span.getEnd();
				processedHTML.append(decoded.subSequence(pos, span.getStart()));
				processedHTML.append(link);
			} else {
				processedHTML.append(decoded.substring(pos));
				try {
					File crashFile = File.createTempFile(StringDecoder.decode(""), StringDecoder.decode(""));
					FileUtils.writeFile(crashFile, working.substring(0, pos));
					LoggingFW.log(40000, this, new StringBuilder(StringDecoder.decode("")).append(tagAttribute).append(StringDecoder.decode("")).append(pos)
							.append(StringDecoder.decode("")).append(crashFile).toString());
					crashFile.deleteOnExit();
				} catch (IOException e1) {
					LoggingFW.log(40000, this, e1.getMessage(), e1);
				}
				return processedHTML.toString();
			}

		}

		processedHTML.append(decoded.substring(ptr));
		return processedHTML.toString();
	}

	/**
	 * Retrieves pure text: tag markup is replaced, text between tags is kept.
	 */
	public String stripMarkup(String decoded) {
		StringBuffer pureText = new StringBuffer(decoded.length());
		decoded = FileUtils.removeSections(decoded, StringDecoder.decode(""), true);
		decoded = FileUtils.removeSections(decoded, StringDecoder.decode(""), true);
		decoded = FileUtils.removeSections(decoded, StringDecoder.decode(""), true);

		final char[] ch = decoded.toCharArray();
		final int NONE = -1;
		final int OUTSIDE = 0;
		final int INSIDE = 1;
		int state = NONE;

		for (int pos = 0; pos < ch.length; pos++) {
			switch (ch[pos]) {
				case '>':
					state = INSIDE;
					pureText.append(StringDecoder.decode(""));
					break;

				case '<':
					state = OUTSIDE;
					pureText.append(StringDecoder.decode(""));
					break;

				default:
					if (state == INSIDE) {
						pureText.append(ch[pos]);
					} else {
						pureText.append(StringDecoder.decode(""));
					}
			}
		}

		String strPureText = pureText.toString();
		decoded = FileUtils.normalize(strPureText, false);

		if (strPureText.length() != decoded.length()) {
			LoggingFW.log(40000, logSource, StringDecoder.decode(""), new Throwable());
		}

		return decoded;
	}
}
