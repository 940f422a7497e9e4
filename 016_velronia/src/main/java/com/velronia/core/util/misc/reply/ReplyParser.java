package com.velronia.core.util.misc.reply;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Reads the enhanced status code (RFC 3463, like "5.1.1") of an SMTP reply line. */
public class ReplyParser {
	private static final Pattern STATUS = Pattern.compile("^\\d{3}[ -]([245])\\.(\\d{1,3})\\.(\\d{1,3})\\b");

	private final Matcher m;
	private final boolean valid;

	public ReplyParser(String reply) {
		m = STATUS.matcher(reply == null ? "" : reply);
		valid = m.find();
	}

	/** true if the reply carries an enhanced status code. */
	public boolean isValid() {
		return valid;
	}

	public ReplyType getType() {
		if (valid && m.group(1).equals("5") && m.group(2).equals("1") && m.group(3).equals("1")) {
			return ReplyType.NOT_FOUND;
		}
		return ReplyType.OTHER;
	}
}
