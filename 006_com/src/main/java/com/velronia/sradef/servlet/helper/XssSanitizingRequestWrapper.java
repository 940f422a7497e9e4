/*
 * Wraps a request so that parameter reads return values with '<' and '>' replaced by escape
 * strings, unless the parameter name is on a case-insensitive exemption list. Both getParameter
 * and getParameterValues pass through escapeHtml. That method first checks containsAngleBracket
 * and returns the input unchanged when no '<' is present. Each rewrite is logged with the value
 * before and after.
 */
package com.velronia.sradef.servlet.helper;

import com.velronia.commons.util.logging.LoggingFW;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

/**
 * XSS protection class. Angle brackets found in HTTP request parameters are replaced, except for
 * exempt parameters. To do this, we override getParameter and getParameterValues
 */
public class XssSanitizingRequestWrapper extends HttpServletRequestWrapper{

    @Override
    public String getParameter(String name) {
        // A null value from the wrapped request passes through escapeHtml and comes back as null.
        String value = super.getParameter(name);

        // Some parameters need exemption
        if (isExcludedParam (name) == true)
        	return value;
        
        value = escapeHtml (value);
       
        return value;
   }
    
	@Override
	public String[] getParameterValues(String name) {
		String[] values = super.getParameterValues(name);
		
        // Exempt names get the wrapped request's array unchanged.
        if (isExcludedParam (name) == true)
        	return values;
        
        if (values == null)
        	return values;
        
		int len = values.length;
		// Escaped strings are written back into the array obtained from super before it is
		// returned.
		for(int i = 0; i < len; i++) {
			values[i] = escapeHtml(values[i]);
		}
		return values;
	}   
	
	public boolean containsAngleBracket (String value) {
		if (value == null)
			return false;
		
		if (value.indexOf ('<') == -1)
			return false;
		
		return true;
		
	}

	/**
	 * If <> is found replace with escaped values
	 */
	public String escapeHtml(String value) {
	
		if (value == null)
			return null;
		
		// Only '<' triggers escaping: "a>b" comes back unchanged, while "a<b>" has both brackets
		// replaced.
		if (containsAngleBracket(value) == false)		
			return value;

		// Adding 20 to the input length leaves room for a few replacements before the buffer has
		// to grow.
		StringBuffer buffer = new StringBuffer (value.length () + 20);
 		
		char[] c = value.toCharArray();
		
		for (int i=0; i < c.length; i++) {
			switch (c[i]) {
			case '<':
				buffer.append (unnamed.I.d(""));
				break;
			case '>':
				buffer.append (unnamed.I.d(""));
				break;				
			default:
				buffer.append (c[i]);				
			}
		}
		
		LoggingFW.log(30000, this, unnamed.I.d("") + value + unnamed.I.d("") + buffer.toString());
		return buffer.toString();	
	}
	
	/**
	 * Constructor
	 * @param request
	 */
	public XssSanitizingRequestWrapper(HttpServletRequest request) {
		super(request);
	}
	

	/**
	 * Check parameters exempt from clean up
	 * @param s
	 * @return true if the parameter is exempt
	 */
	private boolean isExcludedParam (String s) {
		// Matching ignores case, so each listed name exempts every casing of it; s must not be
		// null.
		if (s.equalsIgnoreCase ("")
				|| s.equalsIgnoreCase ("")
				|| s.equalsIgnoreCase (unnamed.I.d(""))
				|| s.equalsIgnoreCase (unnamed.I.d(""))
				|| s.equalsIgnoreCase (unnamed.I.d(""))
				|| s.equalsIgnoreCase (unnamed.I.d(""))
				|| s.equalsIgnoreCase (unnamed.I.d(""))
				|| s.equalsIgnoreCase (unnamed.I.d(""))
				|| s.equalsIgnoreCase (unnamed.I.d(""))
				|| s.equalsIgnoreCase (unnamed.I.d(""))
				|| s.equalsIgnoreCase (unnamed.I.d(""))
				|| s.equalsIgnoreCase ("")
				|| s.equalsIgnoreCase (unnamed.I.d(""))
				|| s.equalsIgnoreCase (unnamed.I.d(""))
				|| s.equalsIgnoreCase (unnamed.I.d(""))
				|| s.equalsIgnoreCase (unnamed.I.d(""))) {
			return true;
		}
		
		return false;
			
	}
}
