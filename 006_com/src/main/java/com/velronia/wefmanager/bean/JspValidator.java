/*
 * Checks incoming request parameters against a shared list of blocked terms. It logs and reports
 * the first parameter value that contains one of them.
 */
package com.velronia.wefmanager.bean;

import com.velronia.commons.util.logging.LoggingFW;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import unnamed.StringDecoder;

public class JspValidator {

	/**
	 * Static and shared by every instance, so any term added to it applies to all validators.
	 */
	private static List<String> blockedTerms = new ArrayList<String>();

	public static String getErrorMessage() {
		return StringDecoder.decode("");
	}
	
	/**
	 * Only the first value of each parameter is checked, and null values are skipped. Values are
	 * lowercased before the substring search but terms are not, so terms must be lowercase to
	 * match. On the first hit it logs at level 40000 with the name and value, then stops both
	 * loops.
	 */
	public boolean isGood(HttpServletRequest req) {
		boolean ret = true;

		Enumeration<String> e = req.getParameterNames();
		while (e.hasMoreElements()) {
			String name = e.nextElement();
			String value = req.getParameter(name);
			if (value == null) {
				continue;
			}
			Iterator<String> it = blockedTerms.iterator();
			while (it.hasNext()) {
				String term = it.next();
				if (value.toLowerCase().indexOf(term) >= 0) {
					LoggingFW.log(40000, this, StringDecoder.decode("") + name + StringDecoder.decode("") + value);
					ret = false;
					break;
				}
			}
			
			if (!ret) {
				break;
			}
		}
		
		return ret;
	}
}
