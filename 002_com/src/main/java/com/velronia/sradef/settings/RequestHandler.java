/*
 * Single-method callback that handles an HTTP request and writes its output to a ResponseSink.
 */
package com.velronia.sradef.settings;

import javax.servlet.http.HttpServletRequest;

public interface RequestHandler {
	public abstract void handle(HttpServletRequest request, ResponseSink responseSink,
			String extractedContextPath);
}
