package com.velronia.commons.util.net.smtp;

import unnamed.StringDecoder;

/**
 * Builds a text part made of headers, a name, a type, an optional body
 * and an optional footer.
 */
public class SmtpPart {
	private String partName  = null;	
	private String partType  = null; 
	private StringBuffer body = null;
	private String footer =  null;
	private StringBuffer headers = null;

	/** 
	 * Appends a header line.
	 */
	public void addHeader(String name, String value) {
		headers.append(name).append(StringDecoder.decode("")).append(value).append('\n');
	}

	/**
	 * Constructor
	 * 
	 * @param partName - part name
	 * @param partType - part type
	 * @param footer - optional footer
	 */
	public SmtpPart(String partName, String partType, String footer) {
		this.partType = partType;
		this.partName = partName;
		this.footer   = footer;
		headers = new StringBuffer ();
		body  = null;
	}

	/**
	 * Appends text to the body, separated from any text appended before.
	 */
	public void appendBody(String string) {
		if (body == null)
			body = new StringBuffer (); 
		else 
			body.append(StringDecoder.decode(""));
		body.append(string);
	}

	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer ();
		if (headers.length() > 0) sb.append(headers.toString());
		
		sb.append(StringDecoder.decode(""))
		.append(partName)
		.append(StringDecoder.decode(""))
		.append(partType);
		
		if (body != null) sb.append(StringDecoder.decode("")).append(body.toString());		
		if (footer != null) sb.append(StringDecoder.decode("")).append(footer);

		// Two newlines end the part
		sb.append('\n').append('\n');		
		return sb.toString();
	}
}
