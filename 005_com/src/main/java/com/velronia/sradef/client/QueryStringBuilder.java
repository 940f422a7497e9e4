/*
 * Joins name/value pairs into one query string. Each name and value is encoded with
 * URL.encodeComponent and joined by decoded text, with a decoded separator only between pairs, so
 * an empty list gives an empty string.
 */
package com.velronia.sradef.client;

import com.google.gwt.http.client.URL;

import java.util.List;

import unnamed.StringDecoder;

public class QueryStringBuilder {

	public static String buildQuery(List<NameValuePair2> list) {
		StringBuffer sbReturn = new StringBuffer(); 
		for(int i=0; i<list.size(); i++) {
			NameValuePair2 nvp = list.get(i);
			if ( i > 0 ) {
				sbReturn.append( StringDecoder.decode("") );
			}
			
			sbReturn.append(URL.encodeComponent(nvp.getName()));
			sbReturn.append( StringDecoder.decode("") );
			sbReturn.append(URL.encodeComponent(nvp.getValue()));
		}
		return sbReturn.toString();
	}
	
}
