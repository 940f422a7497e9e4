/*
 * Holds one template entry read from a pipe-delimited line: parse fills type, name, fallback, alt
 * and extra from the first five tokens, and url is set separately. getLabel picks url, fallback or
 * name and URL-encodes it unless it starts with either of two decoded prefixes. Equality is by
 * name only.
 */
package com.velronia.sradef.template;

import com.velronia.util.FileUtils;
import com.velronia.util.Tokenizer;
import com.velronia.commons.util.logging.LoggingFW;
import unnamed.StringDecoder;

public class TemplateEntry {
	private String alt = "";
	private String url = "";
	private String type = "";
	private String name = "";

	public static final String TYPE_IMAGE = "Image";
	public static final String TYPE_ANCHOR = "Anchor";
	public static final String TYPE_TEXT = "Text";

	private String fallback = "";
	private String extra;

	public String getEscapedName() {
		return FileUtils.encodeUrl(name);
	}

	@Override
	public String toString() {
		return name;
	}
	
	public void setFallback(String fallback) {
		this.fallback = fallback;
	}

	public void setExtra(String extra) {
		this.extra = extra;
	}

	/*
	 ** Parses a pipe delimited line: type|name|fallback|alt|extra
	 **
	 ** Example text entries..
	 ** Text|Title|✩✩✩✩&nbsp;(335 reviews)|| 
	 ** Text|LongText|Featured|| 
	 ** Text|Price|&#36;1,099||
	 ** 
	 ** Example image entries ...
	 ** 
	 ** Image|ProductImage|ProductImage-1.jpg||Creative Cloud|ProductImage-1.jpg 
	 */
	public boolean parse(String line) {
		Tokenizer tk = new Tokenizer(line, '|', true);
		// With fewer than two tokens the line is logged and rejected before any field changes, so
		// the entry keeps its earlier values.
		if (tk.countTokens() < 2) {
			LoggingFW.log(40000, this, StringDecoder.decode(""));
			return false;
		}
		// Tokens map by position, so for Text|Price|&#36;1,099|| type is Text, name is Price and
		// fallback is &#36;1,099; a sixth token, as in the Image example, is never read.
		type = tk.getToken(0);
		name = tk.getToken(1);
		fallback = tk.getToken(2);
		alt = tk.getToken(3);
		extra = tk.getToken(4);
		return true;
	}

	public String getExtra() {
		return extra;
	}

	@Override
	public boolean equals(Object obj) {
		// Compares the other object's toString() with name, so a TemplateEntry or a String equal
		// to the name both match; a null argument throws NullPointerException.
		String n = obj.toString();
		return n.equals(name);
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getName() {
		return name;
	}

	public void setAlt(String alt) {
		this.alt = alt;
	}

	/**
	 * Returns URL if present, fallback if there is no URL and name if
	 * there is neither
	 */
	public String getLabel() {
        // For example, with url and fallback both blank and name Logo, the label is Logo, which is
        // then encoded below.
        String label;
        if (getUrl() != null && getUrl().trim().length() != 0)
            label = getUrl();
        else
            label = getFallback();
        if (label == null || label.trim().length() == 0)
            label = getName();
		
		if (label.toLowerCase().startsWith(StringDecoder.decode("")))
			return label;
		if (label.toLowerCase().startsWith(StringDecoder.decode("")))
			return label;

		return FileUtils.encodeUrl(label);
	}

	/**
	 * Returns a fallback value
	 */
	public String getFallback() {
		return fallback;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getAlt() {
		return alt;
	}
}
