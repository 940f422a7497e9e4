package com.velronia.sradef.template;

import com.velronia.commons.util.DelimitedList;
import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.logging.LoggingFW;
/**
 *
 * This object represents a variable in a template. In the template content, they are written as
 * 3) $SYN_VAR(Anchor|NameOfVar|Alternate Text|Target|Attributes)$  - where Anchor can be replaced by Text or Image
 * 4) $SYN_VAR(Anchor|NameOfVar|Alternate Text|Target)$  - where Anchor can be replaced by Text or Image
 * 5) $SYN_VAR(Anchor|NameOfVar|Alternate Text|)$  - where Anchor can be replaced by Text or Image
 * 6) $SYN_VAR(Anchor|NameOfVar|Alternate Text)$  - where Anchor can be replaced by Text or Image
 *
 */
public final class TemplateVariable {

	private String type = "", key = "", alternateText = "", link = "", attributes;

	public final boolean equals(final Object obj) {
		return obj.toString().equals(key);
	}

	public final String getAttributes() {
		return attributes;
	}

	public final String getAlternateText() {
		return alternateText;
	}

	public final String getCleanKey(){
		return TGlob.extractAlphaNumericCharacters(key);
	}

	public final String getLink() {
		return link;
	}

	public final String getResolvedLink() {

 		String stringValue = ( this.link != null && this.link.trim().length() != 0 )? this.link : alternateText;

		if( stringValue == null || stringValue.trim().length() == 0 ){
			stringValue = this.key;
		}

		if( stringValue.toLowerCase().startsWith("http://") || stringValue.toLowerCase().startsWith("https://") ){
			return stringValue;
		} else {
			return TGlob.removeExtraWhiteSpaces(stringValue, true);
		}
	}

	public final String getKey() {
		return key;
	}

	public final String getType() {
		return type;
	}

	public final boolean parse(final String nameBlockStr) {
		final DelimitedList list1 = new DelimitedList(nameBlockStr, '|', true );
 		if( list1.getTokenCount() >= 2 ){

 			this.type 			= list1.getToken(0);
 			this.key 			= list1.getToken(1);
 			this.alternateText 	= list1.getToken(2);
 			// The fourth token is read but not stored
 			list1.getToken(3);
 			this.attributes 	= list1.getToken(4);
  			return true;

		} else {
			LoggingFW.log(40000, this, "Total tokens in the variable cannot be less than 2");
		}
		return false;
	}

 	public final void setAlternateText(final String alternateText) {
		this.alternateText = alternateText;
	}

	public final void setLink(final String link) {
		this.link = link;
	}

	public final String toString(){
		return key;
	}
}
