/*
 * Offers HandlerResponse under this name, passing the request straight through.
 */
package com.velronia.xeams.webfront.servlet.helper;

import javax.servlet.http.HttpServletRequest;

public class ServletRequestHelper extends HandlerResponse {

	public ServletRequestHelper(final HttpServletRequest req) {
		super(req);
	}
}
