/*
 * Extends HtmController. Before delegating to the parent's handleRequest it sets one fixed request
 * attribute, and it reports its own handled extension.
 */
package com.velronia.sradef.servlet;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import unnamed.StringDecoder;

public class BareController extends HtmController {

	@Override
	protected void handleRequest(HttpServletRequest request, HttpServletResponse response) {
		// This runs before the call to super, so the attribute is already on the request while the
		// parent handles it.
		request.setAttribute(StringDecoder.d(""), StringDecoder.d(""));
		super.handleRequest(request, response);
	}

	@Override
	protected String getHandledExtension() {
		return StringDecoder.d("");
	}
}
