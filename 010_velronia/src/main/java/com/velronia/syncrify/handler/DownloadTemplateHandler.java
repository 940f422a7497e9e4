/*
 * Returns the cached BackupReport.html template as text, or 404 when the cache yields nothing.
 */
package com.velronia.syncrify.handler;

import com.velronia.sradef.servlet.helper.PageHandler;
import com.velronia.syncrify.util.EmailTemplateCache;

import unnamed.StringDecoder;

public class DownloadTemplateHandler extends PageHandler {

	private void loadReportTemplate() {
		EmailTemplateCache tc = new EmailTemplateCache();
		String s = tc.getCachedTemplate("BackupReport.html", "http://downloads.example/files/BackupReport.html");
		// An empty string from the cache means the template could not be had.
		if (s.isEmpty()) {
			send404();
		} else {
			displayText(s);
		}
	}

	@Override
	public boolean handle() {
		String action = request.getParameter(StringDecoder.decode(""));
		// Any other action value produces no output but still reports the request as handled.
		if (action == null || action.equals(StringDecoder.decode(""))) {
			loadReportTemplate();
		}
		return true;
	}

}
