package com.velronia.commons.net.crawler;

import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.regex.MatchedPosition;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Turns relative resource URLs in HTML into absolute ones and blanks out markup while keeping
 * every character's position in the text.
 */
public class HTMLPageUtils {
	public static String LOG_STR = "HTMLCleaner";

	/**
	 * This will change all relative URL to absolute It is safe to pass in
	 * absolute URL. This method returns the URL unchanged
	 * 
	 * @param pageUrl
	 * @param relativeUrl
	 *            Either an absolute or relative URL (relative to the pageUrl)
	 * @return Absolute URL representation or if relativeUrl is not valid, it
	 *         will return it untouched
	 */
	private String changeToAbsolute(URL pageUrl, final String relativeUrl) {
		try {
			// If new URL(relativeURL) does not throw any exception, then
			// relativeURL is in fact an absolute url.
			@SuppressWarnings("unused")
			URL temp = new URL(relativeUrl);
			// Parsing succeeded, so the text already carries a protocol. Relative forms such as
			// "/pp" throw MalformedURLException and fall through to resolution.
			return relativeUrl;
		} catch (MalformedURLException e) {
		}

		try {
			return pageUrl.toURI().resolve(relativeUrl).toString();
		} catch (Exception e) {
			LoggingFW.log(30000, this, "Invalid URL encountered: " + relativeUrl + ". Error: " + e.getMessage());
			return relativeUrl;
		}
	}

	/**
	 * If Text Position is 0, it means start of the HTML tag ex: <a href="url"
	 * <br>
	 * <p>
	 * Given the start position <br>
	 * Start looking for a nonspace that's not the attribute name <br>
	 * This can be a > which means the tag ended <br>
	 * This can be = which means we got the attr, now looking for value (in ' or
	 * ") <br>
	 * This can be a ' or " which means we got the value <br>
	 * If this is a space skip it
	 */
	private MatchedPosition getAttributeEndPos(String attrName, String original, int startPos, StringBuffer attributeText) {
		final int LOOKING_FOR_EQUAL_SIGN = 1;
		final int LOOKING_FOR_PART_BEFORE_QUOTE = 2;
		final int LOOKING_FOR_PART_BEFORE_SPACE = 3;
		int state = LOOKING_FOR_EQUAL_SIGN;

		MatchedPosition answer = new MatchedPosition();

		// Scanning starts just past the attribute name. It moves from waiting for '=' to waiting
		// for the value, then to reading it.
		for (int i = startPos + attrName.length(); i < original.length(); i++) {
			char oneChar = original.charAt(i);
			switch (oneChar) {
			case '=': {
				if (state == LOOKING_FOR_EQUAL_SIGN) {
					state = LOOKING_FOR_PART_BEFORE_QUOTE;
				} else if (state == LOOKING_FOR_PART_BEFORE_SPACE) {
					attributeText.append(oneChar);
				}
				break;
			}
			case '\'':
			case '\"': {
				if (state == LOOKING_FOR_PART_BEFORE_QUOTE) {
					state = LOOKING_FOR_PART_BEFORE_SPACE;
					// The value starts after the opening quote. The next ' or " of either kind
					// ends it.
					answer.setStartPosition(i + 1);
				} else if (state == LOOKING_FOR_PART_BEFORE_SPACE) {
					answer.setEndPosition(i);
					return answer;
				}
				break;
			}
			case '\r':
			case '\n':
			case ' ': {
				// It's a mistake to have space inside the href tag without
				// quoting it with " or '
				if (state == LOOKING_FOR_PART_BEFORE_SPACE) {
					attributeText.append(oneChar);
				}
				break;
			}
			case '>': {
				if (state == LOOKING_FOR_PART_BEFORE_SPACE || state == LOOKING_FOR_PART_BEFORE_QUOTE) {
					// A '>' ends an unquoted value. It also stops the scan when '=' was seen but
					// no value followed.
					answer.setEndPosition(i);
					return answer;
				}
				break;
			}
			default: {
				if (state == LOOKING_FOR_PART_BEFORE_SPACE || state == LOOKING_FOR_PART_BEFORE_QUOTE) {
					// For an unquoted value, the start is the first non-space character after '='.
					// The attributeText length only records whether that start was already set.
					if (state == LOOKING_FOR_PART_BEFORE_QUOTE && attributeText.length() == 0) {
						answer.setStartPosition(i);
					}
					attributeText.append(oneChar);
				}
				break;
			}
			}
		}
		// Reaching the end of the text without a terminator returns only the positions set so far.
		return answer;
	}

	/**
	 * This will cause all HTML tags to show, replacing all the data outside
	 * of the tags with spaces and retaining the newline characters.
	 */
	public String removeDataAndLeaveTags(String orgText) {
		final int INSIDE_TAG = 0;
		final int OUTSIDE_TAG = 1;
		// Every input character yields exactly one output character, so tag positions and line
		// breaks line up with the input.
		StringBuffer answer = new StringBuffer(orgText.length());
		int state = INSIDE_TAG;

		for (int i = 0; i < orgText.length(); i++) {
			char oneChar = orgText.charAt(i);
			switch (oneChar) {
			case '<': {
				if (state == INSIDE_TAG) {
					state = OUTSIDE_TAG;
					answer.append(oneChar);
				} else {
					answer.append(' ');
				}
				break;
			}
			case '>': {
				if (state == OUTSIDE_TAG) {
					state = INSIDE_TAG;
					answer.append(oneChar);
				} else {
					answer.append(' ');
				}
				break;
			}
			case '\r':
			case '\n': {
				answer.append(oneChar);
				break;
			}
			default: {
				if (state == OUTSIDE_TAG) {
					answer.append(oneChar);
					break;
				}
				answer.append(' ');
				break;
			}
			}
		}
		return answer.toString();
	}

	/**
	 * Assuming that the original text contains HTML tags, this method removes
	 * all of the HTML tags and replaces them with space. Script, style and
	 * title blocks are handled first. Text before the first tag is also
	 * replaced with spaces. All characters found after the end of a tag and
	 * before the next tag are retained.
	 * 
	 * @param orgText
	 *            Source text which contains HTML
	 * @return Cleaned string that contains spaces instead of where HTML tags
	 *         were found.
	 */
	public String replaceHtmlTagWithSpaces(String orgText) {
		StringBuffer result = new StringBuffer(orgText.length());
		orgText = TGlob.scriptHTMLTag(orgText, "script", true);
		orgText = TGlob.scriptHTMLTag(orgText, "style", true);
		orgText = TGlob.scriptHTMLTag(orgText, "title", true);

		char[] allChars = orgText.toCharArray();
		final int INSIDE_TAG = 0;
		final int OUTSIDE_TAG = 1;
		// Neither state at first, so text before the first '<' is blanked too.
		int state = -1;

		// One output character per input character, so offsets into the result match the text
		// after the block pass.
		for (int i = 0; i < allChars.length; i++) {
			switch (allChars[i]) {
			case '<': {
				state = INSIDE_TAG;
				result.append(" ");
				break;
			}
			case '>': {
				state = OUTSIDE_TAG;
				result.append(" ");
				break;
			}
			default: {
				if (state == OUTSIDE_TAG) {
					result.append(allChars[i]);
				} else {
					result.append(" ");
				}
				break;
			}
			}
		}

		orgText = result.toString();
		// HTML entities are not part of HTML Tags, so they are stripped
		// separately; the length is expected to stay the same
		int lengthBefore = orgText.length();
		orgText = TGlob.stripHTMLEntities(orgText, false);
		int lengthAfter = orgText.length();
		if (lengthBefore != lengthAfter) {
			// The Throwable only records a stack trace. The result is still returned.
			LoggingFW.log(40000, LOG_STR, "Trying to remove HTML entities but length before is not same as after", new Throwable());
		}
		return orgText;
	}

	/**
	 * This simply locates the occurance of the attribute in original string
	 * and makes its value absolute
	 * 
	 * @param attrName
	 *            Lower case attribute name to look for, such as " href". The
	 *            comparison is done against the lower case original text
	 * @param original
	 *            The original text
	 * @return The updated text
	 */
	private String replaceOneTypeOfResourceToAbsolute(String attrName, URL remoteUrl, String original) {
		StringBuffer modified = new StringBuffer(original.length() + 1000);
		// Matches are found in the lower-cased copy but text is copied from the original, so case
		// is kept. This relies on lower-casing not changing the length.
		String lcOriginal = original.toLowerCase();

		int lastFoundPos = 0;
		while (true) {
			// The leading space in attrName keeps names like "data-href" from matching.
			int nextPos = lcOriginal.indexOf(attrName, lastFoundPos);
			if (nextPos == -1) {
				modified.append(original.substring(lastFoundPos));
				break;
			}

			modified.append(original.substring(lastFoundPos, nextPos));

			// At this position the text looks like this " href="/pp"
			StringBuffer attributeText = new StringBuffer(512);
			MatchedPosition attrPos = getAttributeEndPos(attrName, lcOriginal, nextPos, attributeText);
			if (attrPos.isValid()) {
				String attrText = original.substring(attrPos.getStartPosition(), attrPos.getEndPosition());
				attrText = changeToAbsolute(remoteUrl, attrText);
				// Copies from the attribute name up to the value start, then the resolved value.
				// The closing quote is copied on the next pass.
				modified.append(original.subSequence(nextPos, attrPos.getStartPosition()));
				modified.append(attrText);
				// The end position is always past nextPos, so the loop moves forward.
				lastFoundPos = attrPos.getEndPosition();
			} else {
				// If we're here, we were unable to find/parse the
				// attribute
				modified.append(original.substring(nextPos));
				try {
					// The text up to the failing spot is saved for diagnosis and deleted when the
					// JVM exits.
					File aTempFile = File.createTempFile("parserText", "htm");
					TGlob.saveToFile(aTempFile, lcOriginal.substring(0, nextPos));
					LoggingFW.log(40000, this, "Unable to parse value for " + attrName + ". Text position = " + nextPos
							+ ". Partial file saved to: " + aTempFile);
					aTempFile.deleteOnExit();
				} catch (IOException e) {
					LoggingFW.log(40000, this, e.getMessage(), e);
				}
				break;
			}
		}
		return modified.toString();
	}

	/**
	 * Given an HTML page, this will change <br>
	 * [relative URL] to http://[remote site]/[relative url] <br>
	 * in the href, src, action and background attributes
	 * 
	 * @param remoteUrl
	 *            The URL of the <b>remote page</b>
	 * @param remoteUrlString
	 *            The above URL in string format
	 * @param original
	 *            Original HTML to process
	 * @return The HTML with relative resource URLs changed to absolute URLs
	 */
	public String replaceRelativeResourceToAbsolute(URL remoteUrl, String remoteUrlString, String original) {
		// attribute to check. We don't need to check for value since ' or " or
		// space will appear before the value
		original = replaceOneTypeOfResourceToAbsolute(" href", remoteUrl, original);
		// Each pass rescans the output of the one before.
		original = replaceOneTypeOfResourceToAbsolute(" src", remoteUrl, original);
		original = replaceOneTypeOfResourceToAbsolute(" action", remoteUrl, original);
		original = replaceOneTypeOfResourceToAbsolute(" background", remoteUrl, original);
		return original;
	}
}
