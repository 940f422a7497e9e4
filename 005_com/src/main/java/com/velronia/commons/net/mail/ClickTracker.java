/*
 * Builds and reads click-tracking header values of the form
 * smTrack=<signature>_<sender>-<recipient>, with the sender's '@' stored as a backquote.
 * buildHeader makes them for outgoing mail, and processHeaderList and processHeader parse them
 * from incoming mail and hand the parts to each registered MessageFilter. One shared instance,
 * created on the first getInstance call, holds the filters and the domain suffix.
 */
package com.velronia.commons.net.mail;

import com.velronia.commons.util.logging.LoggingFW;

import java.util.ArrayList;
import java.util.List;

import unnamed.StringDecoder;

public class ClickTracker {

	private List<MessageFilter> trackers = new ArrayList<MessageFilter>(10);
	private static ClickTracker instance = null;
	private static final String SEPARATOR = "_";
	private static final String PREFIX = "smTrack=";
	private String suffix;

	/**
	 * Add a tracker to be called when a valid click is detected
	 */
	public void addTracker(MessageFilter tracker) {
		trackers.add(tracker);
		LoggingFW.log(10000, this, StringDecoder.xorDecode(""));
	}

	public static ClickTracker getInstance() {
		if (instance == null) {
			instance = new ClickTracker();
		}
		return instance;
	}

	private ClickTracker() {

	}

	public void setSuffix(String suffix) {
		this.suffix = suffix;
	}

	public String getSuffix() {
		return this.suffix;
	}

	/**
	 * @return true if header is valid (i.e. it has been created by us), false
	 *         otherwise
	 */
	public boolean processHeader(String header, byte[] data, String sender,
			String subject) {

		if (header != null
				&& header.toLowerCase().startsWith(PREFIX.toLowerCase())) {
			int dashPos = header.indexOf('-');
			int seperatorPosition = header.indexOf(SEPARATOR);
			// The first '-' and the first '_' must both come after the prefix, or the header is
			// rejected before any substring call.
			if (dashPos < PREFIX.length()) {
				return false;
			}
			if (seperatorPosition < PREFIX.length()) {
				return false;
			}
			String pass = header.substring(PREFIX.length(), seperatorPosition);
			String extractedName = header.substring(seperatorPosition + 1,
					dashPos);
			String recip = header.substring(dashPos + 1);
			extractedName = extractedName.replace('`', '@');
			boolean processed = false;
			// Every filter is asked, even after one accepts. An exception from a filter is logged
			// and the loop goes on, and the result is true if any filter accepted.
			for (int i = 0; i < trackers.size(); i++) {
				try {
					if (trackers.get(i).accept(pass, recip, sender,
							extractedName, subject) == true) {
						processed = true;
					}
				} catch (Exception e) {
					LoggingFW.log(40000, this, e.getMessage()) ;
				}
			}
			return processed;
		} else {
			return false;
		}
	}

	public String buildHeader(String signature, String to, String sender) {

		// processHeader takes a '-' as the recipient separator, so a signature holding '-' or '@'
		// is logged with a stack trace, but the header is still built.
		if (signature.indexOf('-') >= 0 || signature.indexOf('@') >= 0) {
			LoggingFW
					.log(40000, this,
							StringDecoder.xorDecode(""),
							new Throwable());
		}
		// A null or blank recipient is returned unchanged, with no header built.
		if (to == null || to.trim().length() == 0) {
			return to;
		}
		to = this.applySuffix(to);
		if (sender == null) {
			sender = "";
		}
		sender = sender.replace('@', '`');
		return PREFIX + signature + SEPARATOR + sender + "-" + to;
	}

	/**
	 * @param orig
	 * @return altered domain name after applying suffix to it. Example, given
	 *         address : bob@example.com and new suffix is ruby, altered address
	 *         is bob@ruby
	 */
	public String applySuffix(String orig) {
		try {
			if (this.suffix == null || suffix.isEmpty() == true) {
				return orig;
			}
			int pos = orig.indexOf('@');
			if (pos == -1) {
				return orig;
			}
			String rval = orig.substring(0, pos + 1); // this includes '@' part
			rval += this.suffix;
			return rval;
		} catch (Throwable t) {
			LoggingFW.log(30000, this,
					StringDecoder.xorDecode("") + t.getMessage());
			return orig;
		}
	}

	public boolean processHeaderList(List<String> list, byte[] rawMsg,
			String authenticatedUser) {
		if (list == null || list.size() == 0) {
			return false;
		}
		boolean matched = false;
		// The Subject is read once and passed with every header. All headers are processed, even
		// after a match.
		RawMail rawMail = new RawMail(rawMsg);
		String subj = RawMail.getFirstHeader(rawMail.getText(),
				"Subject");
		for (int i = 0; i < list.size(); i++) {
			if (processHeader(list.get(i), rawMsg, authenticatedUser, subj) == true) {
				matched = true;
			}
		}
		return matched;
	}

}
