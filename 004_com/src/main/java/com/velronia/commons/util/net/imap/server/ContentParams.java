package com.velronia.commons.util.net.imap.server;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/** 
 * A header value split into its leading value and its parameters.
 * Used as a field type for the body structure; the parse method builds it from a header's values.
 */

class ContentParams {

	String value;
	Set<String> parameters = null;

	public static ContentParams parse(String[] headers) {
		if (headers==null || headers.length == 0)
			return null;
		if (headers.length > 1) {
			throw new IllegalArgumentException(unnamed.h.k(""));
		}
		return new ContentParams(headers[0]);
	}

	/**
	 * @return Returns the parameters.
	 */
	public Set<String> getParameters() {
		return parameters;
	}





	public ContentParams(String input) {

		String parts[] = input.split(unnamed.h.k(""));

		// The first part is the value itself
		value = parts[0];

		// Check the parts
		if (parts.length == 0)
			return;

		// Parse out the parameters
		parameters = new HashSet<String>();
		for (int i=1 ; i<parts.length ; i++) {
			String part = parts[i].trim();
			int index = part.indexOf(unnamed.h.k(""));
			if (index != -1) {
				String key = part.substring(0,index);
				String val = part.substring(index+1,part.length());

				String newPart = "" + stripMatches(key) + "" + " " + "" + stripMatches(val) + "";
				parameters.add(newPart);
			}
		}
	}

	@Override
	public String toString() {
		StringBuffer cp = new StringBuffer();
		if (parameters != null) {
			cp.append("");
			cp.append("" + value + "" + " ");
			cp.append("");
			int i=0;
			for (Iterator it = parameters.iterator();  it.hasNext() ; ) {
				if (i++>0) cp.append(" ");
				String p = (String) it.next();
				cp.append(p);
			}
			cp.append("");
			cp.append("");
		} else
			cp.append("" + value + "" + "");
		return cp.toString();
	}




	private String stripMatches(String input) {
		return input.replaceAll(unnamed.h.k(""),"");
	}
}
