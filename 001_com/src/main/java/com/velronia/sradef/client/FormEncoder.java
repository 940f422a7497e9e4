/*
 * Turns an ordered list of name/value pairs into a single form-encoded request body.
 */
package com.velronia.sradef.client;

import com.google.gwt.http.client.URL;

import java.util.List;

import unnamed.StringDecoder;

public class FormEncoder {

	public static String encodeParams(List<FormParam> fp){
		StringBuffer buf = new StringBuffer();
		FormParam p;
		for(int i=0; i < fp.size(); i++){
			p = fp.get(i);
			// The separator goes only between pairs, so an empty list yields "" and a single pair
			// has no separator.
			if(i > 0)
				buf.append(StringDecoder.decode(""));
			// Names and values are encoded one by one, so separators inside them cannot split a
			// pair.
			buf.append(URL.encodeComponent(p.getName()));
			buf.append(StringDecoder.decode("")); 
			buf.append(URL.encodeComponent(p.getValue()));
		}
		return buf.toString();
	}
}
