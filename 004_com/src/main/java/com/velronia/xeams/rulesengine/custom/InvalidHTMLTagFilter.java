package com.velronia.xeams.rulesengine.custom;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.xeams.mailmerge.MailMergeManager;
import com.velronia.xeams.plugin.CustomFilter;
import com.velronia.xeams.plugin.EmailMessage;
import com.velronia.xeams.plugin.MessageDetail;
import com.velronia.xeams.plugin.SMProfile;
import com.velronia.xeams.rulesengine.MailParser;
import com.velronia.xeams.util.WhitelistStore;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import unnamed.StringDecoder;

public class InvalidHTMLTagFilter extends CustomFilter {

	@Override
	public String getFilterDescription() {
		return StringDecoder.decode("");
	}

	@Override
	public String getFilterName() {
		return StringDecoder.decode("");
	}

	@Override
	public int parseMessage(EmailMessage email, StringBuffer logBuffer, SMProfile profile, MessageDetail md) {

		MailParser em;

		// safety check
		if ((em = (MailParser) email) == null)
			return 0;

		// Check if WhitelistStore is available. If not, move along.
		if (WhitelistStore.getInstance().isLoaded() == false)
			return 0;

		// Skip messages for recipients with an active mail merge
		if( email.getAllRecipients() != null) {
			for( String recipient : email.getAllRecipients()) {
				if( MailMergeManager.getInstance().hasActiveMailMerge(recipient)) {
					return 0;
				}
			}
		}

		String html = em.getHtmlBody();
		if (html == null)
			return 0;

		// Ignore messages containing the marker text.
		if (html.indexOf(StringDecoder.decode("")) > 0)
			return 0;

		// Get all the HTML tags
		HashMap<String, Integer> tagCounter = em.getTagCounts();

		// Collect the normalized form of each tag into a separate set.
		Iterator<String> it = tagCounter.keySet().iterator();
		
		String normalizedTag;
		Set<String> alist = new HashSet<String>(50);
		while (it.hasNext()) {
			normalizedTag = normalizeTag(it.next());

			alist.add(normalizedTag);
		} // end of while

		
		
		it = alist.iterator();
		char[] tagChars;
		int invalidTagCount = 0;
		int validTagCount = 0;
		while (it.hasNext()) {
			String thisTag = it.next();

			tagChars = thisTag.toCharArray();
			if (tagChars.length <= 1)
				continue;

			// Ignore comment lines
			if (tagChars[1] == '!') {
				validTagCount++;
				continue;
			}

			// Tags known to the WhitelistStore are valid
			if (WhitelistStore.getInstance().contains(thisTag) == true) {
				validTagCount++;
				continue;
			}

			// Closing tags are okay when their matching form is known.
			if (tagChars[1] == '/') {
				String tagName = new StringBuilder(StringDecoder.decode("")).append(thisTag.substring(2)).toString();

				if (WhitelistStore.getInstance().contains(tagName) || alist.contains(tagName)) {
					validTagCount++;
					continue;
				}
			}
			else {
				// Self closing tags are okay
				if (tagChars[thisTag.length() - 2] == '/') {
					validTagCount++;
					continue;
				}
				if (alist.contains(new StringBuilder(StringDecoder.decode("")).append(thisTag.substring(1)).toString())) {
					validTagCount++;
					continue;
				}
			}

			LoggingFW.log(10000, this, new StringBuilder(thisTag).append(StringDecoder.decode("")).toString());
			invalidTagCount++;
		}

		LoggingFW.log(10000, this, new StringBuilder(StringDecoder.decode("")).append(validTagCount).toString());

		// If the number of invalid tags exceeds the threshold, then
		// score the message.
		LoggingFW.log(10000, this, new StringBuilder(StringDecoder.decode("")).append(invalidTagCount).toString());
		if (invalidTagCount > 3) {
			printScoreString(logBuffer, weight, StringDecoder.decode(""));
			return weight;
		}
		return 0;

	} // end of parseMessage()

	// Cuts the tag at its first whitespace character and lower-cases it
	private String normalizeTag(String tag) {

		if (tag == null || tag.length() == 0)
			return tag;

		char[] tagChars = tag.toCharArray();

		int actualStart = -1;
		boolean continueLooking = true;
		int count = 0;

		// Find the first space/cr/lf etc.
		while ((continueLooking == true) && (count < tagChars.length)) {

			switch (tagChars[count]) {
			case ' ': // space
			case '\t': // horizontal tab
			case '\n': // line feed
			case '\r': // carriage return
				actualStart = count;
				continueLooking = false;
				break;
			default:
				break;
			}
			++count;
		}

		if (actualStart < 0)
			return tag.toLowerCase();

		// If the last-but-one character is / then it is a self closing tag
		if (tagChars[tag.length() - 2] == '/') {
			return new StringBuilder(String.valueOf(tag.toLowerCase().substring(0, actualStart))).append(StringDecoder.decode("")).toString();
		}

		return new StringBuilder(String.valueOf(tag.toLowerCase().substring(0, actualStart))).append(StringDecoder.decode("")).toString();

	} // end of normalizeTag()

}
