package com.velronia.commons.net.httpclient;

import org.apache.commons.httpclient.HttpMethod;

/**
 * An HTTP request of Commons HttpClient 3.1 as {@link HttpFetcher} drives it:
 * the served {@link HttpMethod} and whether its response is a redirect, which
 * {@link HttpFetcher} follows itself.
 */
public interface AuditTarget extends HttpMethod {

	/** Returns true if the response status asks the client to go to its Location. */
	boolean isRedirect();
}
