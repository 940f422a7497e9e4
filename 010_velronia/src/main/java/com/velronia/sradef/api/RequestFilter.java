package com.velronia.sradef.api;

import com.velronia.sradef.servlet.helper.AdminWorker;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * A filter that gets a chance to handle a request.
 */
public interface RequestFilter {
	public boolean handleRequest(AdminWorker worker, HttpServletRequest req, HttpServletResponse res);
}
