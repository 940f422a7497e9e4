package com.velronia.xeams.bean;

import java.io.Serializable;

/**
 * A name and its value, both strings (written from its callers; NameIntegerPair extends it).
 */
@SuppressWarnings("serial")
public class NameValuePair implements Serializable {
	protected String name;
	protected String value;

	public NameValuePair() {
	}

	public NameValuePair(String name, String value) {
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	/**
	 * Reads a line "name,value" (the separator given): the name up to the first separator, the value after it; the
	 * carriage return of a CRLF line end is dropped.
	 */
	public void parse(String text, String separator) {
		if (text.endsWith("\r")) {
			text = text.substring(0, text.length() - 1);
		}
		int at = text.indexOf(separator);
		name = at < 0 ? text : text.substring(0, at);
		value = at < 0 ? "" : text.substring(at + separator.length());
	}

	/** The pair as "name,value", the form parse reads. */
	public String stringify() {
		return name + "," + value;
	}

	public String toString() {
		return name + "=" + value;
	}
}
