package com.velronia.sradef.client;

import com.google.gwt.http.client.URL;

import java.util.List;

import unnamed.StringDecoder;

/**
 * Form Encoder is used to encode HTML form submission.
 *
 */
public class FormEncoder {

	/**
	 * This method expects a NameValuePair2 list and creates a URL encoded string.
	 */
	public static String encode(List<NameValuePair2> nvpList) {
		StringBuffer sb = new StringBuffer();

		for(int ii=0;ii<nvpList.size();ii++) {
			NameValuePair2 nvp = nvpList.get(ii);

			if(ii > 0) sb.append(StringDecoder.decode(""));//$NON-NLS-1$
			sb.append(URL.encodeComponent(nvp.getName()));
			sb.append(StringDecoder.decode(""));//$NON-NLS-1$
			sb.append(URL.encodeComponent(nvp.getValue()));

		}
		return sb.toString();
	}

}
