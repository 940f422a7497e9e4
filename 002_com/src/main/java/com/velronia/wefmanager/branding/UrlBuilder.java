package com.velronia.wefmanager.branding;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import unnamed.StringDecoder;

public class UrlBuilder {

	private String urlEncode(String v) {
		try {
			v = URLEncoder.encode(v, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// fall back to the unencoded value
		}
		return v;
	}

	/**
	 * Builds the URL from the given parameters, replacing or appending the given key.
	 * 
	 * @param url
	 * @param params
	 * @param key
	 * @param value
	 */
	@SuppressWarnings("unchecked")
	String buildUrl(final String url, final Map<String, String[]> params, final String key, final String value) {
		StringBuffer sb = new StringBuffer();
		sb.append(url);
		boolean modifiedPresent = false;
		boolean isFirst = false;

		Iterator iter = params.keySet().iterator();
		while (iter.hasNext()) {
			String k = (String) iter.next();
			String v = "";
			if (k.equals(key)) {
				v = value;
				modifiedPresent = true;
			} else {
				String[] values = params.get(k);
				v = values[0];
			}

			if (isFirst) {
				sb.append(StringDecoder.decode(""));
			} else {
				sb.append(StringDecoder.decode(""));
				isFirst = true;
			}

			v = urlEncode(v);

			// parameter name should not be url encoded
			sb.append(k).append(StringDecoder.decode("")).append(v);
		}

		if (! modifiedPresent) {
			if (isFirst) {
				sb.append(StringDecoder.decode(""));
			} else {
				sb.append(StringDecoder.decode(""));
			}
			sb.append(key).append(StringDecoder.decode("")).append(urlEncode(value));
		}

		return sb.toString();
	}

	public String getTutorialVideoUrl() {
		return System.getProperty("user.tutorial.video.url", StringDecoder.decode(""));
	}

	/**
	 * Builds the URL of the current request with the given key set to the given value.
	 * 
	 * @param req
	 * @param key
	 * @param value
	 * @return
	 */
	@SuppressWarnings("unchecked")
	public String buildRequestUrl(final HttpServletRequest req, final String key, final String value) {
		String reqUrl = req.getRequestURI();
		if (req.getAttribute(StringDecoder.decode("")) != null) {
			reqUrl = (String) req.getAttribute(StringDecoder.decode(""));
		}
		return buildUrl(reqUrl, req.getParameterMap(), key, value);
	}
}
