/*
 * Rebuilds the URL of the current request with one query parameter set to a new value, so that
 * pages can link to themselves with that value changed.
 */
package com.velronia.wefmanager.bean;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import unnamed.StringDecoder;

public class JspUtils {

	/**
	 * When a certain request attribute is set, its value takes the place of getRequestURI() as the
	 * base of the URL.
	 */
	public String transposeParam (HttpServletRequest request, String paramName, String paramValue) {
		String reqUri = request.getRequestURI();
		if (request.getAttribute(StringDecoder.decode("")) != null) {
			reqUri = (String)request.getAttribute(StringDecoder.decode(""));
		}
		Map requestParamsMap = request.getParameterMap(); 
		return buildUrlWithParam (reqUri, requestParamsMap, paramName, paramValue);
	}
	
	/**
	 * Walks the map once. Each key keeps only its first value, except paramName, whose value is
	 * replaced where it stands; the first pair gets one separator and later pairs another. If
	 * paramName is absent, it is appended at the end. Example: {a:[1,2]} with paramName a and
	 * value 3 yields one pair, a with 3. Pairs follow the key set's iteration order.
	 */
	String buildUrlWithParam (String reqUri, Map<String, String[]> requestParamsMap, String paramName, String paramValue) {
		StringBuffer sb = new StringBuffer ();
		sb.append(reqUri);
		
		boolean paramExists = false;
		boolean firstTimeAppended = false;
		Iterator keysIterator = requestParamsMap.keySet().iterator();
		while (keysIterator.hasNext()) {
			String key = (String) keysIterator.next();
			String value = null;
			if (key.equals(paramName)) {
				paramExists = true;
				value = paramValue;
			} else {
				value = requestParamsMap.get(key)[0];
			}

			if (firstTimeAppended) {
				sb.append(StringDecoder.decode(""));
			} else {
				sb.append(StringDecoder.decode(""));
				firstTimeAppended = true;
			}
			value = encodeValue(value);
			
			sb.append(key).append(StringDecoder.decode("")).append(value);
		}
		
		if (paramExists == false) {
			if (firstTimeAppended) {
				sb.append(StringDecoder.decode(""));
			} else {
				sb.append(StringDecoder.decode(""));
			}
			sb.append(paramName).append(StringDecoder.decode("")).append(encodeValue(paramValue));
		}
		
		return sb.toString();
	}	

	/**
	 * Encodes with URLEncoder in UTF-8, so a space becomes +; UTF-8 is a standard charset in Java,
	 * so the catch only keeps the raw value.
	 */
	private String encodeValue (String value) {
		try {
			value = java.net.URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			//ignore
		}
		return value;
	}

	/**
	 * @return URL to tutorial video
	 */
	public String getUrlForTutorialVideo () {
		// The system property user.tutorial.video.url overrides the decoded default.
		return System.getProperty("user.tutorial.video.url",StringDecoder.decode(""));
	}
}
