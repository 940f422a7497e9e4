/*
 * Serves a download named by a token in the request. The token is resolved to a target, whose type
 * must match this worker's type, ignoring case. The target's values then go into the session and
 * the request before the worker writes the response. A failure at any step shows an error and
 * returns false, so nothing is served.
 */
package com.velronia.wefmanager.handler;

import com.velronia.wefmanager.util.DownloadRequest;
import com.velronia.wefmanager.util.DownloadTarget;

import unnamed.StringDecoder;

public class DirectFileDownloadHandler extends SynaManHandler {

	public boolean handle() {

		String token = request.getParameter("");
		if (token == null) {
			displayError(StringDecoder.decode(""),
					StringDecoder.decode(""));
			return false;
		}

		DownloadTarget dt = (new DownloadRequest(token)).resolve();

		if (dt == null) {
			displayError(StringDecoder.decode(""),
					StringDecoder.decode(""));
			return false;
		}

		// The type check keeps a token resolved for one kind of worker from being served by
		// another.
		if (!dt.getType().equalsIgnoreCase(worker.getWorkerType())) {
			displayError(StringDecoder.decode(""),
					StringDecoder.decode(""));
			return false;
		}

		request.getSession().setAttribute("", dt.getSessionValue());
		request.setAttribute("", dt.getValue());

		worker.serve(StringDecoder.decode(""), request, response);
		return true;
	}
}
