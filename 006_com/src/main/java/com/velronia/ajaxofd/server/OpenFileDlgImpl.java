package com.velronia.ajaxofd.server;

import com.google.gwt.user.server.rpc.RemoteServiceServlet;
import com.google.gwt.user.server.rpc.SerializationPolicy;
import com.velronia.ajaxofd.client.OpenFileDlgService;

import javax.servlet.http.HttpServletRequest;

import unnamed.StringDecoder;

/**
 * 
 * The implementation of the "Open File Dialog" service. 
 *
 */

@SuppressWarnings("serial")
public class OpenFileDlgImpl extends RemoteServiceServlet implements OpenFileDlgService {

	public String[] getFileNames(String dirName, String fileNameStartsWith) {
		return FolderManager.getInstance().getFileNames(getThreadLocalRequest(), dirName, fileNameStartsWith);
	}
	
	public String[] getFolderNames(String dirName) {
		return FolderManager.getInstance().getFolderNames(getThreadLocalRequest(), dirName);
	}
	
	public String[] getRootNames() {
		return FolderManager.getInstance().getRootNames(getThreadLocalRequest());
	}
	
	/**
	 * Uses the module base URL when the system property matches or the request URL starts
	 * with it. Otherwise the folder part of the request URL is used instead.
	 */
	@Override
	protected SerializationPolicy doGetSerializationPolicy(
			HttpServletRequest request, String moduleBaseURL, String strongName) {
		String url = request.getRequestURL().toString();
		
		if (System.getProperty(StringDecoder.decode(""), "").equals(StringDecoder.decode("")) || url.toLowerCase().startsWith(moduleBaseURL)) {
			return super.doGetSerializationPolicy(request, moduleBaseURL, strongName);
		} else {
			int pos = url.lastIndexOf('/');
			if (pos < url.length()) {
				url = url.substring(0, pos + 1);
			}
		
			return super.doGetSerializationPolicy(request, url, strongName);
		}
	}
	
	public String getFileSeparator() {
		return System.getProperty(StringDecoder.decode(""));
	}
	
}
