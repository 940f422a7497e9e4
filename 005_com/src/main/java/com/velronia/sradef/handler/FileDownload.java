/*
 * Serves a file named by a request parameter through serveFile, refusing a missing name, and
 * refusing a name that equals its own absolute path unless a force parameter is present.
 */
package com.velronia.sradef.handler;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.servlet.helper.BaseRequestHandler;

import java.io.File;

import unnamed.StringDecoder;

public class FileDownload  extends BaseRequestHandler {

	/**
	 * Serves the requested file. An absolute path is refused unless the force parameter is present.
	 */
	@Override
	public boolean handle() {

		String fileName = request.getParameter(StringDecoder.xorDecode(""));
		String force=request.getParameter(StringDecoder.xorDecode(""));
		// Any value counts as forcing, even an empty one.
		boolean forceDownload = force != null;

		if (fileName == null) {
			displayError(StringDecoder.xorDecode(""),StringDecoder.xorDecode(""));
			return true;
		}
		File file = new File(fileName);

		// The comparison ignores case, and a relative name normally differs from its absolute
		// path; this refusal returns false, unlike the other exits.
		if (! forceDownload && file.getAbsolutePath().equalsIgnoreCase(fileName)) {
			LoggingFW.log(30000, this, StringDecoder.xorDecode(""));
			displayError(StringDecoder.xorDecode(""),StringDecoder.xorDecode(""));
			return false;
		}

		serveFile(file, true);
		return true;
	}
}
