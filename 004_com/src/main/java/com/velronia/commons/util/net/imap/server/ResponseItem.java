/*
 * Models one item of a parsed response: a name, an optional detail taken from square brackets, a
 * list of sub-items, and an optional size and sequence pair. format and render rebuild text from
 * these parts; ResponseParser fills them through the setters while it scans. format adds the size
 * part only when both size and sequence are set. render applies a regex replacement to its output.
 */
package com.velronia.commons.util.net.imap.server;

import unnamed.StringDecoder;

import java.util.ArrayList;
import java.util.List;

public class ResponseItem {
	
	private String name;
	private String detail;
	private List<String> items;
	/**
	 * A value of -1 means unset. format and ResponseParser.serialize emit the size part only when
	 * this and sequence are both zero or more.
	 */
	private int size =-1;
	private int sequence = -1;
	
	public void setName(String name) {
		this.name = name;
	}
	
	public int getSize() {
		return size;
	}
	
	public int getSequence() {
		return sequence;
	}
	public void setSize(int parseInt) {
		size = parseInt;
	}
	
	public String format () {

		String s;
		// A name whose lowercase form starts with the prefix is replaced by fixed text when the
		// second marker occurs after index 0, and by an empty string otherwise. Any other name is
		// kept unchanged.
		if (getName().toLowerCase().startsWith(StringDecoder.decode(""))) {
			//(BODY.PEEK[HEADER]   {3
			if (getName().indexOf(StringDecoder.decode("")) > 0) {
				s = StringDecoder.decode("");
			} else
				s = "";
		} else
			s = getName();

		String value = s;

		// The detail and the items joined by single spaces are added only for a non-blank detail.
		// The items part also needs a non-null, non-empty list.
		if (getDetail().trim().length() > 0) {
			value += StringDecoder.decode("") + getDetail();
			if (items != null && items.size() > 0) {
				value += StringDecoder.decode("");
				for (int i = 0; i < items.size(); i++) {
					value += "" + items.get(i).toString() + "";
					if (i < items.size() - 1)
						value += " ";
				}
				value += "";
			}
			
			value += StringDecoder.decode("");
		}
		
		if (getSize() >= 0 && getSequence() >= 0) {
			value += StringDecoder.decode("") + getSize() + StringDecoder.decode("");
		}
		return value;
	}
	
	public ResponseItem() {
		sequence = -1;		// A negative value leaves size and sequence out of the output
	}
	
	/**
	 * grep is a regular expression passed to replaceAll on the whole built string, so its
	 * metacharacters take effect and wrep follows replaceAll's group-reference rules.
	 */
	public String render (String grep, String wrep) {
		StringBuffer out = new StringBuffer();
		
		out.append (name);
		
		if (!detail.equals(""))
			out.append (StringDecoder.decode("")).append(detail);
		
		if (items == null || items.size() == 0)
			out.append (StringDecoder.decode(""));
		else {
			out.append (StringDecoder.decode(""));
			for (int i = 0; i < items.size(); i++) {
				out.append (items.get(i).toString() + " ");
			}
			// Insert before the trailing blank space
			out.insert(out.length() - 1, StringDecoder.decode(""));
		}

		String result = out.toString();
		result = result.replaceAll(grep, wrep);

		return result;
	}
	
	/**
	 * set the items
	 * @param am
	 */
	public void setItems(List<String> am) {
		items = am;
	}

	/**
	 * Starts with an empty list, so getItems is non-null for items built this way. The no-argument
	 * constructor leaves items null until setItems is called.
	 */
	public ResponseItem(String name) {
		sequence = -1;
		this.name = name;
		items = new ArrayList<String>(2);
	}

	/**
	 * Works on getDetail, so a null detail returns false.
	 */
	public boolean startsWithDigit () {
		String detail = getDetail();
		if (detail.length() == 0)
			return false;
		
		return Character.isDigit(detail.charAt(0));
	}
	
	public String getDetail() {
		if (detail == null)
			return "";
		else
			return detail;
	}
	
	public List<String> getItems() {
		return items;
	}
	
	public void setSequence(int parseInt) {
		sequence = parseInt;
	}

	public String getName() {
		if (name == null)
			return "";
		else
			return name;
	}
	
	public String toString ()  {
		return name;
	}

	public void setDetail(String detail) {
		this.detail = detail;
	}

}
