package com.velronia.sradef.servlet.helper;

import com.velronia.commons.util.logging.LoggingFW;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

public class SanitizingRequestWrapper extends HttpServletRequestWrapper {

	private boolean isExempt(String name) {
		if (name.equalsIgnoreCase("")
				|| name.equalsIgnoreCase("")
				|| name.equalsIgnoreCase(unnamed.F.c(""))
				|| name.equalsIgnoreCase(unnamed.F.c(""))
				|| name.equalsIgnoreCase(unnamed.F.c(""))
				|| name.equalsIgnoreCase(unnamed.F.c(""))
				|| name.equalsIgnoreCase(unnamed.F.c(""))
				|| name.equalsIgnoreCase(unnamed.F.c(""))
				|| name.equalsIgnoreCase(unnamed.F.c(""))
				|| name.equalsIgnoreCase(unnamed.F.c(""))
				|| name.equalsIgnoreCase(unnamed.F.c(""))
				|| name.equalsIgnoreCase("")
				|| name.equalsIgnoreCase(unnamed.F.c(""))
				|| name.equalsIgnoreCase(unnamed.F.c(""))
				|| name.equalsIgnoreCase(unnamed.F.c(""))
				|| name.equalsIgnoreCase(unnamed.F.c(""))) {
			return true;
		}
		return false;
	}
	
	public String sanitize(String input) {
		if (input == null) {
			return null;
		}
		// Only build a StringBuffer when a potential rogue value has been found
		if (!containsTag(input)) {
			return input;
		}
	
		StringBuffer filtered = new StringBuffer(input.length() + 20);
		char c;
		for (int i = 0; i < input.length(); i++) {
			c = input.toCharArray()[i];
			switch (c) {
				case '<':
					filtered.append(unnamed.F.c(""));
					break;
				case '>':
					filtered.append(unnamed.F.c(""));
					break;
				default:
					filtered.append(input.toCharArray()[i]);
			}
		}
	
		// --- Log the sanitized value ---
		LoggingFW.log(30000, this, new StringBuilder(unnamed.F.c("")).append(input).append(unnamed.F.c("")).append(filtered.toString()).toString());
		return filtered.toString();	
	}

	/**
	 * Override parent class implementation. Finds all parameters who may contain some special character and
	 * blocks them out
	 * 
	 * @param name Parameter name
	 */
	@Override
	public String[] getParameterValues(String name) {
		String[] vals = super.getParameterValues(name);
		if (isExempt(name)) {
			return vals;
		}
		if (vals == null) {
			return vals;
		}
		// Filter each value individually
		for (int i = 0; i < vals.length; i++) {
			vals[i] = sanitize(vals[i]);
		}
		return vals;
	}

	/**
	 * Returns the parameter value with '<' and '>' replaced, unless the parameter is exempt
	 * 
	 * @param name Name of parameter
	 * @return Value of the parameter, cleaned up
	 */
	@Override
	public String getParameter(String name) {
		String val = super.getParameter(name);
		if (isExempt(name)) {
			return val;
		}
		val = sanitize(val);
		return val;
	}

	public SanitizingRequestWrapper(HttpServletRequest req) {
		super(req);
	}

	public boolean containsTag(String input) {
		if (input == null) {
			return false;
		}
		
		// Check for the basic patterns
		if (input.indexOf('<') == -1) {
			return false;
		}
		return true;
	}
}
