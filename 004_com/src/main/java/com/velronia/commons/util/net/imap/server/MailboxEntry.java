/*
 * Holds a mailbox name with an int bit mask of flags, and renders the set flags as space-separated
 * text by testing the four low bits from lowest to highest.
 */
package com.velronia.commons.util.net.imap.server;

public class MailboxEntry {
	private String name;
	public static final int ATTRIBUTE_BIT3 = 8;
	public static final int NO_ATTRIBUTES = 0;
	public static final int ATTRIBUTE_BIT0 = 1;
	/**
	 * Combines the ATTRIBUTE_BIT constants; the constructor and setter store any int unchecked,
	 * but toString reads only bits 0 to 3.
	 */
	private int attributes;
	public static final int ATTRIBUTE_BIT2 = 4;
	public static final int ATTRIBUTE_BIT1 = 2;

	/** Lists the set attribute bits as space-separated text. */
	@Override
	public String toString() {
		// A zero mask has no flags, so it returns early without building a buffer.
		if (attributes == 0) {
			return "";
		}
		StringBuffer buffer = new StringBuffer(32);
		if ((attributes & 1) == 1) {
			buffer.append(unnamed.StringDecoder.decode(""));
		}
		if ((attributes & 2) == 2) {
			// A separator goes in only once earlier labels wrote text; mask 5, for example, passes
			// only the tests for 1 and 4.
			if (buffer.length() > 0) {
				buffer.append(" ");
			}
			buffer.append(unnamed.StringDecoder.decode(""));
		}
		if ((attributes & 4) == 4) {
			if (buffer.length() > 0) {
				buffer.append(" ");
			}
			buffer.append(unnamed.StringDecoder.decode(""));
		}
		if ((attributes & 8) == 8) {
			if (buffer.length() > 0) {
				buffer.append(" ");
			}
			buffer.append(unnamed.StringDecoder.decode(""));
		}
		return buffer.toString();
	}

	public int getAttributes() {
		return attributes;
	}

	public void setAttributes(int attributes) {
		this.attributes = attributes;
	}

	public MailboxEntry(String name, int attributes) {
		this.name = name;
		this.attributes = attributes;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
