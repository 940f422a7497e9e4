/*
 * Supplies request details (user agent, host, remote address) and a token, either current or read
 * from an HttpServletRequest.
 */
package com.velronia.commons.callbacks;

import javax.servlet.http.HttpServletRequest;

public interface RequestResolver {
	public String getUserAgent();
	public String getHost();
	public String getRemoteAddress();
	public String getTokenFrom(HttpServletRequest httpreq);
	public String getToken();
}
