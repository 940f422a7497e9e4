/*
 * Asks VersionManager whether a newer version exists, records the answer as a request attribute
 * and dispatches to a JSP. If the check throws VelroniaException, it logs the failure, shows an
 * error page and skips the dispatch.
 */
package com.velronia.sradef.handler;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.servlet.helper.BaseRequestHandler;
import com.velronia.sradef.util.VersionManager;

import unnamed.StringDecoder;

public class CheckForNewUpdates extends BaseRequestHandler {

	@Override
	public boolean handle() {

		try {
			if (VersionManager.getInstance().checkForNewVersion()) {
				request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
			} else {
				// An empty value marks the case where no newer version was found.
				request.setAttribute(StringDecoder.decode(""), "");
			}
		} catch (VelroniaException e) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + e.getMessage(),
					e);
			this.displayError(StringDecoder.decode(""), StringDecoder.decode(""));
			return true;
		}

		dispatchToJsp(StringDecoder.decode(""));
		return true;
	}
}
