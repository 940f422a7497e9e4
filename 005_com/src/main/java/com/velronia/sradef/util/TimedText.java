package com.velronia.sradef.util;

import com.velronia.commons.util.TokenHolder;
import com.velronia.commons.util.CommonUtil;

import unnamed.StringDecoder;

public class TimedText implements Comparable<TimedText> {
	private long timestamp;
	private String text;

	public String getAge() {
		return CommonUtil.formatDuration(System.currentTimeMillis()
				- this.timestamp) + StringDecoder.xorDecode("");
	}

	/**
	 * Extracts the text from the combined info. The first two fields of the
	 * information are joined and returned; the third field holds the
	 * timestamp.
	 * 
	 * @param originalText
	 *            original text
	 * @return text
	 */
	public static String extractText(String originalText) {
		TokenHolder o = new TokenHolder(originalText,
				StringDecoder.xorDecode(""));
		return o.getTokenAt(0) + StringDecoder.xorDecode("") + o.getTokenAt(1);
	}

	public TimedText() {
	}

	/**
	 * Implements the compareTo method required by the Comparable interface
	 * 
	 * @param oThat
	 *            object to compare
	 * @return -1 if this object is newer than "that", otherwise 1
	 */
	public int compareTo(TimedText oThat) {
		if (this.timestamp > oThat.timestamp) {
			return -1;
		} else {
			return 1;
		}
	}

	public String getText() {
		return text;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	public static long parseTimestamp(String originalText) {
		TokenHolder o = new TokenHolder(originalText,
				StringDecoder.xorDecode(""));
		return new Long(o.getTokenAt(2));
	}

	public TimedText(String originalText) {
		this.text = extractText(originalText);
		this.timestamp = parseTimestamp(originalText);
	}

	public void setText(String text) {
		this.text = text;
	}

	public long getTimestamp() {
		return timestamp;
	}
}
