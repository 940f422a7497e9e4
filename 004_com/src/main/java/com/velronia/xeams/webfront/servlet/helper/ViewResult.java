package com.velronia.xeams.webfront.servlet.helper;

import javax.servlet.http.HttpServletRequest;

/**
 * Holds the result that tells which view to show.
 */

public class ViewResult extends HandlerResponse {

	public ViewResult(HttpServletRequest aRequest) {
		super(aRequest);
	}
}
