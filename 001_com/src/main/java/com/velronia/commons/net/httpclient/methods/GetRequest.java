package com.velronia.commons.net.httpclient.methods;

import com.velronia.commons.net.httpclient.AuditTarget;

import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.methods.GetMethod;

/**
 * The GET request of Commons HttpClient 3.1 with the redirect test {@link AuditTarget} adds.
 */
public class GetRequest extends GetMethod implements AuditTarget {

	public GetRequest(String uri) {
		super(uri);
	}

	public boolean isRedirect() {
		switch (getStatusCode()) {
			case HttpStatus.SC_MOVED_PERMANENTLY:
			case HttpStatus.SC_MOVED_TEMPORARILY:
			case HttpStatus.SC_SEE_OTHER:
			case HttpStatus.SC_TEMPORARY_REDIRECT:
				return true;
			default:
				return false;
		}
	}
}
