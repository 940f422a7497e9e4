/*
 * Models a content-filter rule aimed at a single message header, storing that header as an int
 * code from 200 to 207. setHeaderPart turns a label into a code, and getHeaderPartStr turns a code
 * back into a label. copyFrom carries the code over along with the parent rule fields, and clone
 * is built on it. sameHeaderAs compares both.
 */
package com.velronia.xeams.rulesengine;

import com.velronia.xeams.bean.HeaderFilterBean;

import unnamed.StringDecoder;

/**
 * Represents a content filter on a message header.
 */
public class HeaderFilter extends ContentFilterRule implements HeaderFilterBean{
	
	/**
	 * Starts at 0, which matches no switch case, so getHeaderPartStr returns its fallback label
	 * until a code is set.
	 */
	private int headerType;
	
	@Override
	public String getHeaderPartStr() {
		switch(headerType) {
		case 200:
			return "Date";
		case 201:
			return "";
		case 203:
			return "CC";
		case 204:
			return "";
		case 205:
			return "Content Type";
		case 206:
			return "Custom Header";
		case 207:
			return "";

		}
		return StringDecoder.decode("");
	}
	
	public int getHeaderType() {
		return headerType;
	}
	
	public HeaderFilter() {
		
	}
	
	@Override
	public String getTypeLabel() {
		return StringDecoder.decode("");
	}

	@Override
	public int getFilterType() {
		return 2;
	}

	@Override
	public void copyFrom(ContentFilterRule source) {
		// A source of another rule type leaves this filter's code unchanged, but the parent fields
		// are copied either way.
		if (source instanceof HeaderFilter) {
			this.headerType = ((HeaderFilter)source).getHeaderType();
		} 
		super.copyFrom(source);
	}
	
	@Override
	public Object clone() {
		HeaderFilter f = new HeaderFilter();
		f.copyFrom(this);
		return f;
	}
	
	public void setHeaderPart(final String headerPart) {
		// Labels are compared case-sensitively and the first matching branch wins. An unmatched
		// label leaves headerType as it was, and a null label throws NullPointerException.
		if (headerPart.equals("")) {
			headerType = 204;
		} else if (headerPart.equals("CC")) {
			headerType = 203;
		} else if (headerPart.equals("")) {
			headerType = 201;
		} else if (headerPart.equals("Date")) {
			headerType = 200;
		} else if (headerPart.equals("Custom Header")) {
			headerType = 206;
		} else if (headerPart.equals("Content Type")) {
			headerType = 205;
		} else if (headerPart.equals("")) {
			headerType = 207;
		}
	}
	
	public HeaderFilter(String filter, int condition, int options) {
		super(filter, condition, options);
	}
	
	public void setHeaderType(int headerType) {
		this.headerType = headerType;
	}
	
	
	public boolean sameHeaderAs(Object obj2) {
		if (obj2 instanceof HeaderFilter) {
			// Both parent equality and the header code must match, so two filters with the same
			// text on different headers are not the same.
			boolean sameparent = super.equals(obj2);
			if (sameparent) {
				return ((HeaderFilter)obj2).headerType == this.headerType;
			} else return false;
		}
		return false;
	}

	

}
