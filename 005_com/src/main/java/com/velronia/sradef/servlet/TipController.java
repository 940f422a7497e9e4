/*
 * Tags each request with a fixed attribute before HtmController forwards it; overriding the
 * extension selects the pages served here.
 */
package com.velronia.sradef.servlet;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class TipController extends HtmController {
	
	protected void handleRequest(HttpServletRequest req, HttpServletResponse res) {
		req.setAttribute(unnamed.F.c(""), unnamed.F.c(""));
		super.handleRequest(req, res);
	}

	protected String getHandledExtension() {
		return unnamed.F.c(""); 
	}
}
