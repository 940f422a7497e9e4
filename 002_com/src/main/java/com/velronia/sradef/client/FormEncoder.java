/*
 * Builds a form body from name/value pairs, URL-encoding each name and value and putting decoded
 * separator strings between them.
 */
package com.velronia.sradef.client;

import com.google.gwt.http.client.URL;

import java.util.List;

import unnamed.StringDecoder;

public class FormEncoder {

	public static String encodeForm( List<NameValuePair> nvp ) {
		StringBuffer buffer = new StringBuffer();
		for( int i = 0; i < nvp.size(); ++i ) {
			NameValuePair p = nvp.get(i);
			// There is no separator before the first pair, and an empty list gives an empty
			// string.
			if (i > 0) {
				buffer.append( StringDecoder.decode("") );
			}
			buffer.append(URL.encodeComponent(p.getName()));
			buffer.append( StringDecoder.decode("") );
			buffer.append(URL.encodeComponent(p.getValue()));
		}
		return buffer.toString();
	}	
}
