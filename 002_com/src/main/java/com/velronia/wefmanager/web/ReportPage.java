/*
 * Reads a report file from the server home directory into a string and passes it to the view as a
 * request attribute. Default text is used when the file is missing or cannot be read, since either
 * case leaves report null.
 */
package com.velronia.wefmanager.web;

import com.velronia.util.FileUtils;
import com.velronia.sradef.auth.RequestHandler;
import com.velronia.sradef.settings.ServerConfig;

import java.io.File;
import java.io.IOException;

import unnamed.StringDecoder;

public class ReportPage extends RequestHandler {

	@Override
	public boolean process() {
		String report = null;
		File file = new File(new StringBuilder()
				.append(ServerConfig.getInstance().getHomeDirectoryPath())
				.append(StringDecoder.decode("")).toString());
		if (file.exists()) {
			try {
				report = FileUtils.readFileAsString(file);
			} catch (IOException e) {
				// an unreadable file falls back to the default text below
			}
		}
		if (report == null) {
			report = StringDecoder.decode("");
		}
		request.setAttribute("", report);
		redirectTo(StringDecoder.decode(""));
		return true;
	}

}
