package com.velronia.syncrify.bean;

import com.velronia.commons.util.logging.LoggingFW;

import java.util.Enumeration;

import javax.servlet.http.HttpServletRequest;

import unnamed.StringDecoder;

/**
 * This class validates requests for JSP pages.
 * 
 * 
 */
public class JspValidator {

	/**
	 * Returns a description of the validation error
	 * 
	 * @return Description of the error as a string
	 */
	public static String getErrorMessage() {
		return StringDecoder.decode("");
	}
	
	/**
	 * Checks every request parameter for a forbidden substring.
	 * 
	 * 
	 * @return true if the request is good or false if the substring was detected in it.
	 */
	public boolean isGood (HttpServletRequest request) {
		
		Enumeration<?> en = request.getParameterNames();
		for (;en.hasMoreElements();) {
			String param = (String) en.nextElement();
			String value = request.getParameter(param);
			if (value== null) continue;
			if (value.toLowerCase().indexOf(StringDecoder.decode(""))>=0) {
				LoggingFW.log(40000, this, new StringBuilder(StringDecoder.decode("")).append(param).append(StringDecoder.decode("")).append(value).toString());
				return false;
			} 
		}
		return true;
	}
}
