package com.velronia.wefmanager.bean;

import com.velronia.commons.util.logging.LoggingFW;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import unnamed.StringDecoder;

/**
 * An instance of this class validates a request received by a JSP page.
 * It helps reject suspicious requests. 
 */
public class JspValidator {
	
	private static List<String> blockedTerms = new ArrayList<String> ();

	/**
	 * This methods checks each and every entry in the request; if it finds
	 * one of the banned keywords, it returns false at the earliest opportunity. 
	 * Otherwise, it returns true. It panics even if one of the keywords appears
	 * as a part of the content. 
	 * @param request The request submitted to the JSP file
	 * @return Status bolean indicating whether the request passed validation
	 */
	public boolean isGood (HttpServletRequest request) {
		Enumeration it = request.getParameterNames();
		while (it.hasMoreElements()) {
			String key = (String) it.nextElement();
			String str = request.getParameter(key);
			if (str == null) {
				continue;
			}
			for (Iterator it2 = blockedTerms.iterator(); it2.hasNext();) {
				String term = (String) it2.next();
				if (str.toLowerCase().indexOf(term) >= 0) {
					LoggingFW.log (40000, this, StringDecoder.decode("") + key + StringDecoder.decode("") + str);
					return false;
				}
			}
		}
		return true;		
	}

	public static String getErrorMessage() {
		return StringDecoder.decode("");
	}

	
	

}
