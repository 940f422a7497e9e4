package com.velronia.sradef.backup;

import javax.servlet.http.HttpServletRequest;

import unnamed.StringDecoder;

/**
 * Marks a request with the page that answers it, for the view.
 */
public class RequestHelper {

	private static final String PAGE_ATTRIBUTE = StringDecoder.decode("");

	public static void prepare(HttpServletRequest request, String page) {
		request.setAttribute(PAGE_ATTRIBUTE, page);
	}
}
