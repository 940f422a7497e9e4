/*
 * Serves another page family through HtmController. It marks each request with a fixed attribute,
 * then reuses the parent's redirect, page-id and forwarding steps, with its own extension.
 */
package com.velronia.sradef.servlet;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class TipController extends HtmController {

	/**
	 * @see com.velronia.sradef.servlet.HtmController#getHandledExtension()
	 */
	@Override
	protected String getHandledExtension() {
		// extractPageId keeps the path text before the first match of this value, or returns empty
		// when there is no match.
		return unnamed.G.L("");
	}

	/**
	 * @see com.velronia.sradef.servlet.HtmController#handleRequest(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
	 */
	@Override
	protected void handleRequest(final HttpServletRequest request, final HttpServletResponse response) {
		// Runs before delegation, so the attribute is present during forwarding.
		request.setAttribute(unnamed.G.L(""), unnamed.G.L("")); //$NON-NLS-1$
		super.handleRequest(request, response);
	}

}
