package com.velronia.sradef.servlet;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import unnamed.StringDecoder;

/**
 * Sets a request attribute before passing the request on to <code>HtmController</code>.
 */
public class TipController extends HtmController {

	@Override
	protected String getHandledExtension() {
		return StringDecoder.decode("");
	}

	@Override
	protected void handleRequest(HttpServletRequest request, HttpServletResponse response) {
		request.setAttribute(StringDecoder.decode(""),StringDecoder.decode(""));
		super.handleRequest(request, response);
	}

}
