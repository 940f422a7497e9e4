package com.velronia.sradef.servlet.helper;

import javax.servlet.http.HttpServletRequest;

/**
 * As the requests come in, interpret them and provide a key with which the request handler
 * will be looked up.
 */
public interface RequestKeyResolver {

	public String resolveKey(HttpServletRequest req);
}
