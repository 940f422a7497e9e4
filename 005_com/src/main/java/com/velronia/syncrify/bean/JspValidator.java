package com.velronia.syncrify.bean;

import com.velronia.commons.util.logging.LoggingFW;

import java.util.Enumeration;

import javax.servlet.http.HttpServletRequest;

import unnamed.StringDecoder;

/**
 * Performs simple validation of request parameters for JSP pages.
 * 
 */
public class JspValidator {

	public static String getErrorMessage() {
		return StringDecoder.decode("");
	}

	/**
	 * Returns false, and logs the parameter, when a parameter value contains the blocked text
	 * @return
	 */
	public boolean isGood(HttpServletRequest request) {
		Enumeration<String> enm = request.getParameterNames();
		while (enm.hasMoreElements()) {
			String name = (String) enm.nextElement();
			String value = request.getParameter(name);
			if (value == null) {
				continue;
			}
			if (value.toLowerCase().indexOf(StringDecoder.decode("")) >= 0) {
				LoggingFW.log(40000, this, StringDecoder.decode("") + name + StringDecoder.decode("") + value);
				return false;
			}
		}
		return true;
	}
}
