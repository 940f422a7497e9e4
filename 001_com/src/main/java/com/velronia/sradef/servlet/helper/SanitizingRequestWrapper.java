package com.velronia.sradef.servlet.helper;

import com.velronia.commons.util.logging.LoggingFW;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

import unnamed.StringDecoder;

/**
 * Prevents XSS attacks by applying a filter on request parameters. Checks parameters for cross site scripting. 
 * 
 * Also exempts certain parameters from being filtered.
 *
 */
public class SanitizingRequestWrapper extends HttpServletRequestWrapper {
	/**
	 * Does the value contain the '<' character?
	 */
	public boolean containsTag(String value) {
		// return true, if the value String contains the '<' character. 
		if (value == null) {
			return false;
		} else {
			int index = value.indexOf('<');
			if (index == -1) {
				return false;
			} else {
				return true;
			}
		}
	}
	/**
	 * Replaces the '<' and '>' characters of the value with substitute text.
	 */
	public String sanitize(String value) {
		if (value != null) {
			if ( containsTag(value)) {	
				StringBuffer safeValue = new StringBuffer(value.length() + 20);
				char[] chars = value.toCharArray();
				for (int i = 0; i < chars.length; i++) {
					switch (chars[i]) {
					case '<':
						safeValue.append(StringDecoder.decode(""));
						break;
					case '>':
						safeValue.append(StringDecoder.decode(""));
						break;
					default:
						safeValue.append(chars[i]);
						break;
					}
				}
				LoggingFW.log(30000, this, StringDecoder.decode("") + value + StringDecoder.decode("") + safeValue.toString());
				return safeValue.toString();
			} else {
				return value;
			}
		} else {
			return null;
		}
	}
	
	/**
	 * Constructor
	 * @param request
	 */
	public SanitizingRequestWrapper(HttpServletRequest request) {
		super(request);
	}
	/** 
	 * Checks whether the specified parameter should be exempt from sanitizing
	 * for cross-site scripting tags <>.
	 */
	private boolean isExemptParameter(String param) {
		if ( param.equalsIgnoreCase("") || 
				param.equalsIgnoreCase("") ||
				param.equalsIgnoreCase(StringDecoder.decode("")) ||
				param.equalsIgnoreCase(StringDecoder.decode("")) ||
				param.equalsIgnoreCase(StringDecoder.decode("")) ||
				param.equalsIgnoreCase(StringDecoder.decode("")) ||
				param.equalsIgnoreCase(StringDecoder.decode("")) ||
				param.equalsIgnoreCase(StringDecoder.decode("")) ||
				param.equalsIgnoreCase(StringDecoder.decode("")) ||
				param.equalsIgnoreCase(StringDecoder.decode("")) ||
				param.equalsIgnoreCase(StringDecoder.decode("")) ||
				param.equalsIgnoreCase("") ||
				param.equalsIgnoreCase(StringDecoder.decode("")) ||
				param.equalsIgnoreCase(StringDecoder.decode("")) ||
				param.equalsIgnoreCase(StringDecoder.decode("")) ||
				param.equalsIgnoreCase(StringDecoder.decode(""))	) {
			return true;
		}
		return false;
	}
	/* @see HttpServletRequest#getParameterValues(String) */
	 @Override
	 public String[] getParameterValues(String param) {
		 String[] values = super.getParameterValues(param);
		 
		 if ( isExemptParameter(param) || values == null) {
			 return values;
		 }
		 
		 for (int i = 0; i < values.length; i++) {
			 values[i] = sanitize(values[i]);
		 }
		 return values;
	 }
	 /* @see HttpServletRequest#getParameter(String) */
	 @Override
	 public String getParameter(String param) {
		 String value = super.getParameter(param);
		
		 if ( isExemptParameter(param)) {
			 return value;
		 }
		 
		 return sanitize(value);
	 }
}
