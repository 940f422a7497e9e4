/*
 * Rejects a request when any parameter value contains a word from the shared static list. It logs
 * the parameter name and value of the first hit.
 */
package com.velronia.wefmanager.branding;

import com.velronia.commons.util.logging.LoggingFW;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

public class ParameterValidator {

	private static List<String> blockedWords = new ArrayList<String>();
	
	public boolean checkParameters(HttpServletRequest request) {
		Enumeration<String> names = request.getParameterNames();
		while( names.hasMoreElements()) {
			String paramName = names.nextElement();
			String value = request.getParameter( paramName);
			// Names without a value are skipped rather than treated as a match.
			if( value == null) {
				continue;
			}
			for( String bw : blockedWords) {
				// Only the value is lowercased, so a listed word must itself be lowercase to
				// match. The first hit logs and returns false, which ends the scan.
				if( value.toLowerCase().indexOf( bw) >= 0) {
					LoggingFW.log( 40000, this, unnamed.b.g("") + paramName + unnamed.b.g("") + value);
					return false;
				}
			}
		}		
		return true;
	}

	public static String getBlockedMessage() {
		return unnamed.b.g("");
	}

}
