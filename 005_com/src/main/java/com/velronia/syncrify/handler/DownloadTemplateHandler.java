/*
 * Returns the backup report HTML template as text when the type parameter is absent or matches one
 * constant; other types send nothing.
 */
package com.velronia.syncrify.handler;

import com.velronia.sradef.servlet.helper.BaseRequestHandler;
import com.velronia.syncrify.util.NotificationTemplates;

import unnamed.StringDecoder;

public class DownloadTemplateHandler extends BaseRequestHandler {

	@Override
	public boolean handle() {
		String type = request.getParameter(StringDecoder.xorDecode(""));
		if (type == null || type.equals(StringDecoder.xorDecode(""))) {
			serveReportTemplate();
		}
		return true;
	}
	
	private void serveReportTemplate(){
		String s = new NotificationTemplates().loadCachedFile("BackupReport.html", 
				"http://web.example/files/BackupReport.html"
				);
		// An empty result from loadCachedFile becomes a 404.
		if (s.isEmpty()){
			send404();
		} else {
			displayText(s);
		}
	}
}
