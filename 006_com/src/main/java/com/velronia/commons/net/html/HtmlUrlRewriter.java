package com.velronia.commons.net.html;

import com.velronia.commons.util.FileUtils;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.regex.TagMatch;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;

import unnamed.StringDecoder;

/**
 * <pre>
 * 1. Extract text from HTML
 * 2. Blank out the text outside of HTML tags
 * 3. Rewrite URL within HTML data
 * </pre>
 */
public class HtmlUrlRewriter {

	public static String logTag = "";
	
	/** 
	 * <pre>
	 * Each of the url's in the html data, that are partial in nature, are rewritten as fully
	 * qualified url's using the information from baseUrl
	 * 
	 * Note: Tag argument is not used for anything.
	 * Note: It is user's responsibility to extract base url.
	 * </pre>
	 * @return html data with url's expanded with the appropriate host information
	 */
	public String rewriteUrls(URL baseUrl, String tag, String htmlData) {
		htmlData = rewriteAttribute(StringDecoder.decode(""), baseUrl, htmlData);
		htmlData = rewriteAttribute(StringDecoder.decode(""), baseUrl, htmlData);
		htmlData = rewriteAttribute(StringDecoder.decode(""), baseUrl, htmlData);
		htmlData = rewriteAttribute(StringDecoder.decode(""), baseUrl, htmlData);
		return htmlData;
	}

	

	/** 
	 * <pre>
	 *  @return 
	 *  . url passed in if the url is complete.
	 *  . url resolved against baseUrl for a partial url.
	 * </pre>
	 */ 
	private String resolveUrl(URL baseUrl, String attributeValue) { 
		try {
			URL u = new URL(attributeValue);
			return attributeValue;
		} catch (MalformedURLException e) {
			try {
				URI uri = baseUrl.toURI().resolve(attributeValue);
				return uri.toString();
			} catch (Exception ex) {
				LoggingFW.log(30000, this, new StringBuilder(StringDecoder.decode("")).append(attributeValue).append(StringDecoder.decode("")).append(ex.getMessage()).toString());
				return attributeValue;
			}
		}
	}
	

	
	/**
	 * Keeps tags and line breaks; every other character outside of a tag becomes a space.
	 */
	public String stripMarkup(String s) {

		char SPACE = ' ';
		boolean inTag = false;

		StringBuffer sb = new StringBuffer(s.length());
		for (int i = 0; i < s.length(); i++) {
			final char ch = s.charAt(i);

			switch (ch) {
			case '<':
				if (!inTag) {
					inTag = true;
					sb.append(ch);
				} else {
					sb.append(SPACE);
				}
				break;

			case '>':
				if (inTag) {
					inTag = false;
					sb.append(ch);
				} else {
					sb.append(SPACE);
				}
				break;

			case '\r':
			case '\n':
				sb.append(ch);
				break;

			default:
				if (inTag) {
					sb.append(ch);
				} else {
					sb.append(SPACE);
				}
			}
		}
		return sb.toString();
	}
	
	
	/**
	 * <pre>
	 * 1. Extract URL from htmlData, correct the URL if necessary and replace in htmlData
	 *    Correction: 
	 *        A partial URL is resolved against baseUrl
	 * </pre>
	 * 
	 * @return Modified htmlData with reference (using href) adjusted for completeness
	 */
	private String rewriteAttribute(String attribute, URL baseUrl, String htmlData) {

		StringBuffer sb = new StringBuffer(htmlData.length()+1000);
		int previousIndex = 0;
		String lowerHtmlData = htmlData.toLowerCase();
		int index = 0;
		while ((index = lowerHtmlData.indexOf(attribute, previousIndex)) != -1) {
			sb.append(htmlData.substring(previousIndex, index));

			TagMatch tagMatch = parseTag(attribute, lowerHtmlData, index, new StringBuffer(512));	
			if (!tagMatch.isComplete()) {
				// stop if tagMatch is not complete; the data before it is written to a temporary file for the log
				sb.append(htmlData.substring(index));
				try {
					File tempFile = File.createTempFile(StringDecoder.decode(""), StringDecoder.decode(""));
					FileUtils.writeToFile(tempFile, lowerHtmlData.substring(0, index));
					LoggingFW.log(40000, this, new StringBuilder(StringDecoder.decode("")).append(attribute).append(StringDecoder.decode("")).append(index).append(StringDecoder.decode("")).append(tempFile).toString());
					tempFile.deleteOnExit();
				} catch (IOException e) {
					LoggingFW.log(40000, this, e.getMessage(), e);
				}
				return sb.toString();
			}

			String attributeValue = htmlData.substring(tagMatch.getStart(), tagMatch.getEnd());
			attributeValue = resolveUrl(baseUrl, attributeValue);
			sb.append(htmlData.subSequence(index, tagMatch.getStart()));
			sb.append(attributeValue);
			previousIndex = tagMatch.getEnd();
		}
		sb.append(htmlData.substring(previousIndex));
		return sb.toString();
	}


	private TagMatch parseTag(String attribute, String htmlData, int tagIndex, StringBuffer hrefVal) {
		int SEEK = 1;
		int AFTER_EQUALS = 2;
		int IN_VALUE = 3;

		int currentState = SEEK;

		TagMatch tagMatch = new TagMatch();

		final int start = tagIndex+attribute.length();
		for (int i = start; i < htmlData.length(); i++) {
			final char ch = htmlData.charAt(i);


			switch (ch) {
			case '\'':
			case '\"':
				if (currentState == AFTER_EQUALS) {
					currentState = IN_VALUE;
					tagMatch.setStart(i+1);
				} else if (currentState == IN_VALUE) {
					tagMatch.setEnd(i);
					return tagMatch;
				}
				break;
			case 13:
			case 10:
			case ' ':
				if (currentState == IN_VALUE) {
					hrefVal.append(ch);
				}
				break;
			case '=':
				if (currentState == SEEK) {
					currentState = AFTER_EQUALS;
				} else if (currentState == IN_VALUE) {
					hrefVal.append(ch);
				}
				break;

			case '>':		// Certain site (not properly formed) have tags that have no closing quote for the value. Example 
				// <img  src="https://i.redd.it/token5.png alt="token5"/> is a Reddit Image
				if (currentState == IN_VALUE || currentState == AFTER_EQUALS) {
					tagMatch.setEnd(i);
					return tagMatch;	// instead of break; break won't get out of the loop
				}
				/* no break */
			default:
				if (currentState == IN_VALUE || currentState == AFTER_EQUALS) {
					if (currentState == AFTER_EQUALS && hrefVal.length() == 0) {
						tagMatch.setStart(i);		// Case where there is no quote within the value
					}
					hrefVal.append(ch);
				}
			}
		}
		return tagMatch;
	}

	public String extractText(String htmlData) {

		int TAG_START = 0;
		int TAG_END = 1;
		int currentState = -1;	// some arbitrary value
		
		StringBuffer sb = new StringBuffer(htmlData.length());

		htmlData = FileUtils.removeAll(htmlData, StringDecoder.decode(""), true);
		htmlData = FileUtils.removeAll(htmlData, StringDecoder.decode(""), true);
		htmlData = FileUtils.removeAll(htmlData, StringDecoder.decode(""), true);
		
		char[] charArray = htmlData.toCharArray();

		for (int i = 0; i < charArray.length; i++) {
			final char ch = charArray[i];

			switch (ch) {
			case '<':
				currentState = TAG_START;
				sb.append(StringDecoder.decode(""));
				break;
			case '>':
				currentState = TAG_END;
				sb.append(StringDecoder.decode(""));
				break;

			default:
				if (currentState == TAG_END) {
					sb.append(charArray[i]);
				} else {
					sb.append(StringDecoder.decode(""));
				}
			}
		}
		String result = sb.toString();

		String cleaned = FileUtils.cleanText(result, false);
		if (result.length() != cleaned.length()) {
			LoggingFW.log(40000, logTag, StringDecoder.decode(""), new Throwable());
		}
		return cleaned;
	}
}
