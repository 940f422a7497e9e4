/*
 * Holds one entry read from a vertical-bar-delimited record and turns it into display text. parse
 * fills type, name, link, target and path by position, while value only comes from setValue.
 * getDisplayName picks the first non-blank of value, link and name, then strips HTML tags unless
 * the text starts with one of two fixed prefixes. equals and toString both go through name, so an
 * entry matches any object whose string form equals its name, including a plain String.
 */
package com.velronia.sradef.template;

import com.velronia.commons.util.TokenHolder;
import com.velronia.commons.util.CommonUtil;
import com.velronia.commons.util.logging.LoggingFW;

import unnamed.StringDecoder;

public class ArchiveEntry2 {
	public static final String ANCHOR = "Anchor";
	public static final String TEXT = "Text";
	public static final String IMAGE = "Image";

	private String type= "";
	private String name= "";
	private String link= "";
	private String target = "";
	private String value = "";
	private String path;

  public void setPath(String path) {
    this.path = path;
  }

  public void setName(String name) {
    this.name = name;
  }

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public void setLink(String link) {
		this.link = link;
	}

	/**
	 * Blank means null or whitespace-only, so value "  " with link "a.htm" yields "a.htm"; name is
	 * the last fallback.
	 */
	public String getDisplayName() {
		String s = null;

		if (getValue()!= null && getValue().trim().length() != 0)
			s = getValue();
		else
			s = getLink();

		if (s== null || s.trim().length() == 0)
			s = getName();

		// The prefix test is case-insensitive because s is lowercased first; a matching string is
		// returned with its markup kept.
		if (s.toLowerCase().startsWith(StringDecoder.xorDecode("")) ||
			s.toLowerCase().startsWith(StringDecoder.xorDecode("")))

			return s;
		else s = CommonUtil.stripHtmlTags(s, true);

		return s;
	}

	public String getTarget() {
		return target;
	}

	public String getEncodedName (){
		return CommonUtil.keepLettersAndDigits(name);
	}

	public String getPath() {
		return path;
	}

	public String getValue() {
		return value;
	}

	public String getLink() {
		return link;
	}

	/**
	 * Compares the other object's toString with name, so an entry with name "Home" equals the
	 * String "Home".
	 */
	@Override
	public boolean equals (Object o ){
		return (o.toString().equals(name));
	}

	public String getName() {
		return name;
	}

	public ArchiveEntry2(){
		type = "";
		name = "";
	}

	/**
	 * Tokens map by position: type, name, link, target, path. A record with fewer than two tokens
	 * is logged and rejected with the fields left unchanged; "Anchor|Home|index.htm|_self|/a"
	 * fills all five.
	 */
	public boolean parse (String rec){
		TokenHolder df = new TokenHolder (rec, '|', true);

		//	Check validity of the record
		if (df.getTokenCount() < 2){
			LoggingFW.log(40000, this, StringDecoder.xorDecode(""));
			return false;
		}

		type	= df.getTokenAt(0);
		name 	= df.getTokenAt(1);
		link 	= df.getTokenAt(2);
		target 	= df.getTokenAt(3);
		path 	= df.getTokenAt(4);

		return true;
	}

	@Override
	public String toString (){
		return name;
	}

	public void setTarget(String string) {
		this.target = string;
	}

}
