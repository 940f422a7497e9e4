/*
 * Builds links that reproduce the current request's query with one parameter replaced or added,
 * and supplies a tutorial link from a system property. transposeParam picks the base URL and hands
 * it, with the request's parameters, to replaceQueryParam, which URL-encodes every name and value.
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
	 * UTF-8 is a charset every JVM must support, so the catch branch is not expected to run. If it
	 * did, the text would be returned unencoded.
	 */
	private String urlEncode(String url) {
		try {
			return URLEncoder.encode(url, "UTF-8");
		} catch (UnsupportedEncodingException ignore) {
			// Ignore this. 
			return url;
		}
	}
	
	/**
	 * Walks the map in its key order and writes one name and value pair per key. Only the first
	 * value of each array is kept, and an empty array throws ArrayIndexOutOfBoundsException. The
	 * first pair gets one decoded separator and every later pair another. When key is present its
	 * value is swapped in place; otherwise it is appended last. Example: with params {a=[1]}, key
	 * b and value 2, the output is url, first separator, a, joiner, 1, second separator, b,
	 * joiner, 2.
	 */
	String replaceQueryParam(String url, Map<String, String[]> params, String key, String value) {
		StringBuffer sb = new StringBuffer();
		sb.append(url);
		Iterator<String> it = params.keySet().iterator();
		boolean useAmp = false;
		boolean foundParam = false;
		while (it.hasNext()) {
			String k = it.next();
			String v;
			if (k.equals(key)) {
				v = value;
				foundParam = true;
			} else {
				v = params.get(k)[0];
			}
			
			if (useAmp) {
				sb.append(StringDecoder.decode(""));
			} else {
				sb.append(StringDecoder.decode(""));
				useAmp = true;
			}
			
			sb.append(urlEncode(k)).append(StringDecoder.decode("")).append(urlEncode(v));
		}
		
		if (!foundParam) {
			if (useAmp) {
				sb.append(StringDecoder.decode(""));
			} else {
				sb.append(StringDecoder.decode(""));
			}
			sb.append(urlEncode(key)).append(StringDecoder.decode("")).append(urlEncode(value));
		}

		return sb.toString();
	}
	
	/**
	 * A request attribute, when set, overrides getRequestURI() as the base. The whole parameter
	 * map is passed on unchanged.
	 */
	public String transposeParam(HttpServletRequest req, String key, String value) {
		
		// Check if there is an override
		String ur = req.getRequestURI();
		if (req.getAttribute(StringDecoder.decode("")) != null) {
			ur = (String) req.getAttribute(StringDecoder.decode(""));
		}
		return replaceQueryParam(ur, req.getParameterMap(), key, value);
	}
	
	
	/**
	 * 
	 * @return url to be launched when the help icon is clicked
	 */
	public String getUrlForTutorialVideo() {
		// The decoded default is used only when the system property is absent.
		String url = System.getProperty("user.tutorial.video.url", StringDecoder.decode(""));
		return url;
	}
}
