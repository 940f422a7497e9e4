package com.velronia.xeams.bean;

import com.velronia.commons.util.logging.LoggingFW;

import java.util.Enumeration;

import javax.servlet.http.HttpServletRequest;

import unnamed.StringDecoder;

/**
 * Screens an incoming servlet request before a page processes it. isGood accepts the request
 * outright when a marker attribute holds a fixed value. Otherwise it scans every parameter value,
 * lowercased, for a fixed substring, and on the first match it logs the key and value and rejects
 * the request.
 */
public class JspValidator {

	public static String getErrorMessage() {
		return StringDecoder.decode("");
	}

	public boolean isGood(HttpServletRequest req) {
		Object b = req.getAttribute(StringDecoder.decode(""));
		if(b != null && b.toString().equalsIgnoreCase(StringDecoder.decode(""))) {
			return true;
		}

		for (Enumeration e = req.getParameterNames(); e.hasMoreElements();) {

			String key = (String) e.nextElement();
			String value = req.getParameter(key);

			// Parameters whose names are listed but which carry no value are skipped.
			if (value == null) {
				continue;
			}
			if (value.toLowerCase().indexOf(StringDecoder.decode(""))
					>= 0) {
				LoggingFW.log(40000, this,
					new StringBuilder(StringDecoder
							.decode(""))
					.append(key)
					.append(
							StringDecoder
									.decode(""))
					.append(value).toString());
				// Stops at the first matching parameter, so later parameters are not checked.
				return false;
			}
		}
		return true;
	}
}
