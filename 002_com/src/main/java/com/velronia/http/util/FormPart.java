package com.velronia.http.util;

import unnamed.StringDecoder;

public class FormPart {

	// one form part

	private StringBuffer body;
	private String name;
	private StringBuffer headers;
	private String value;
	private String fileName;

	/**
	 * <p>
	 * Appends a piece of message in the body. If this is the first piece of body, no separator
	 * is added at the beginning. Otherwise, a separator is first added before appending the
	 * supplied message portion.
	 * 
	 * @param msg The message portion to be appended.
	 */
	public void appendBody(String msg) {
		if (body == null) {
			body = new StringBuffer();
		} else {
			body.append(StringDecoder.decode(""));
		}
		body.append(msg);
	}

	/**
	 * Appends a header line made of the header name, a separator and the header value.
	 * @param headerName Header name.
	 * @param headerValue Value associated with the supplied header name.
	 */
	public void appendHeader(String headerName, String headerValue) {
		headers.append(headerName);
		headers.append(StringDecoder.decode(""));
		headers.append(headerValue);
		headers.append('\n');
	}

	/**
	 * <p>Form part constructor
	 * 
	 * @param name name of the part
	 * @param value value of the part
	 * @param fileName associated file name, may be null
	 */
	public FormPart(String name, String value, String fileName) {
		this.value = value;
		this.name = name;
		this.fileName = fileName;
		this.headers = new StringBuffer();
		body = null;
	}

	public String toString() {
		StringBuffer buffer = new StringBuffer();

		if (headers.length() > 0)
			buffer.append(headers.toString());

		buffer.append(StringDecoder.decode(""));
		buffer.append(name);
		buffer.append(StringDecoder.decode(""));
		buffer.append(value);
		if (body != null) {
			buffer.append(StringDecoder.decode(""));
			buffer.append(body.toString());
		}
		if (fileName != null) {
			buffer.append(StringDecoder.decode(""));
			buffer.append(fileName);
		}
		buffer.append('\n');
		buffer.append('\n');

		return buffer.toString();
	}
}
