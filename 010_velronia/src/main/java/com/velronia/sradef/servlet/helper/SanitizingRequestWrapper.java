package com.velronia.sradef.servlet.helper;

import com.velronia.commons.util.logging.LoggingFW;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

/**
 * When the request came in, we need to sanitize the request to make sure there is no call for
 * "<" or ">" . As the "getParameter" method is called on the request, we check the values and
 * replace them with the sanitized value so that the client on this end will get the sanitized
 * value
 */
public class SanitizingRequestWrapper extends HttpServletRequestWrapper {

	/**
	 * Returns true if argument contains "<"
	 * 
	 * @param str
	 *            the string to be checked
	 * 
	 * @return <code>true</code> if argument contains "<". <code>false</code> otherwise,
	 *         also for null
	 */
	public boolean containsAngleBracket(String str) {
		if (str == null) {
			return false;
		}

		if (str.indexOf('<') == -1) {
			return false;
		}

		return true;
	}
	
	/**
	 * Returns the sanitized version of the argument. If the argument contains "<", the input
	 * is examined char by char and "<" and ">" are replaced
	 * 
	 * @param str
	 *            the string to be sanitized
	 * 
	 * @return the sanitized version of the argument
	 */

	public String sanitize(String str) {
		if (str == null) {
			return null;
		}

		if (!containsAngleBracket(str)) {
			return str;
		}

		StringBuffer bfr = new StringBuffer(str.length() + 20);
		char[] chars = str.toCharArray();

		for (int i = 0; i < chars.length; i++) {
			switch (chars[i]) {
				case '<' :
					bfr.append(unnamed.G.L(""));
					break;
				case '>' :
					bfr.append(unnamed.G.L(""));
					break;
				default :
					bfr.append(chars[i]);
			}
		}

		// Log the original and the sanitized value
		LoggingFW.log(30000, this, unnamed.G.L("")
				+ str + unnamed.G.L("")
				+ bfr.toString());

		return bfr.toString();
	}

	/**
	 * All calls made to this object are relayed to the wrapped request, except for
	 * getParameter() and getParameterValues(), whose values are sanitized.
	 * 
	 * @param request
	 */
	public SanitizingRequestWrapper(HttpServletRequest request) {
		super(request);
	}

	/**
	 * Parameters whose values are passed through unchanged
	 * 
	 * @param name
	 * @return true if the parameter is not to be sanitized
	 */
	private boolean isExcludedParam(String name) {
		if (name.equalsIgnoreCase("") || name.equalsIgnoreCase("")
				|| name.equalsIgnoreCase(unnamed.G.L("")) || name.equalsIgnoreCase(unnamed.G.L(""))
				|| name.equalsIgnoreCase(unnamed.G.L("")) || name.equalsIgnoreCase(unnamed.G.L(""))
				|| name.equalsIgnoreCase(unnamed.G.L("")) || name.equalsIgnoreCase(unnamed.G.L(""))
				|| name.equalsIgnoreCase(unnamed.G.L("")) || name.equalsIgnoreCase(unnamed.G.L(""))
				|| name.equalsIgnoreCase(unnamed.G.L("")) || name.equalsIgnoreCase("")
				|| name.equalsIgnoreCase(unnamed.G.L(""))
				|| name.equalsIgnoreCase(unnamed.G.L("")) || name.equalsIgnoreCase(unnamed.G.L(""))
				|| name.equalsIgnoreCase(unnamed.G.L(""))) {
			return true;
		}
		return false;
	}
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see javax.servlet.ServletRequestWrapper#getParameter(java.lang.String)
	 */
	@Override
	public String getParameter(String parm) {

		String value = super.getParameter(parm);
		if (isExcludedParam(parm)) {
			return value;
		}
		return sanitize(value);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see javax.servlet.ServletRequestWrapper#getParameterValues(java.lang.String)
	 */
	@Override
	public String[] getParameterValues(String param) {

		String[] values = super.getParameterValues(param);

		if (isExcludedParam(param)) {
			return values;
		}

		// The parameter is not present
		if (values == null) {
			return null;
		}

		// Santize the returned values
		for (int i = 0; i < values.length; i++) {
			values[i] = sanitize(values[i]);
		}

		// Return santized values
		return values;
	}
}
