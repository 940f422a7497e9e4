/*
 * Request filter: when the worker applies to the request, it sends a fixed response through that
 * worker and returns true; otherwise it returns false.
 */
package com.velronia.syncrify.util;

import com.velronia.sradef.api.RequestFilter;
import com.velronia.sradef.servlet.helper.AdminWorker;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ReadOnlyRequestHandler implements RequestFilter {

	@Override
	public boolean handleRequest(AdminWorker processor, HttpServletRequest request, HttpServletResponse response) {
		
		if (processor.appliesTo(request)) {
			processor.sendResponse(unnamed.G.L(""), request, response);
			return true;
		}
		return false;
	}

}
