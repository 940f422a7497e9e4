package com.velronia.sradef.util;

import com.velronia.commons.util.DelimitedFields;
import com.velronia.commons.util.FileUtils2;

import unnamed.StringDecoder;

public class TimedText implements Comparable<TimedText> {
	private long timestamp;
	private String text;

	public String getAge() {
		return FileUtils2.formatDuration(System.currentTimeMillis()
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
		DelimitedFields o = new DelimitedFields(originalText,
				StringDecoder.xorDecode(""));
		return o.getField(0) + StringDecoder.xorDecode("") + o.getField(1);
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
		DelimitedFields o = new DelimitedFields(originalText,
				StringDecoder.xorDecode(""));
		return new Long(o.getField(2));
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
