package com.velronia.ajaxofd.server;

import com.google.gwt.user.server.rpc.RemoteServiceServlet;
import com.google.gwt.user.server.rpc.SerializationPolicy;
import com.velronia.ajaxofd.client.OpenFileDlgService;

import javax.servlet.http.HttpServletRequest;

import unnamed.StringDecoder;

/**
 * Server side implementation of remote service.
 * 
 */
public class OpenFileDlgImpl extends RemoteServiceServlet implements OpenFileDlgService {

	/**
	 * @see com.velronia.ajaxofd.client.OpenFileDlgService#getFileSeparator()
	 */
	@Override
	public String getFileSeparator() {
		return System.getProperty(StringDecoder.decode(""));
	}

	/**
	 * @see com.velronia.ajaxofd.client.OpenFileDlgService#getFileNames(java.lang.String, java.lang.String) 
	 */
	@Override
	public String[] getFileNames(String path, String filter) {
		return FolderManager.getInstance().getFileNames(getThreadLocalRequest(), path, filter);
	}

	/**
	 * @see com.velronia.ajaxofd.client.OpenFileDlgService#getFolderNames(java.lang.String)
	 */
	@Override
	public String[] getFolderNames(String path) {
		return FolderManager.getInstance().getFolderNames(getThreadLocalRequest(), path);
	}
	
	/**
	 * @see com.velronia.ajaxofd.client.OpenFileDlgService#getRootNames()
	 */
	@Override
	public String[] getRootNames() {
		return FolderManager.getInstance().getRootNames(getThreadLocalRequest());
	}
	
	/**
	 * Unless the configured system property has the expected value, a request
	 * URL that does not start with the module base URL makes the serialization
	 * policy be looked up relative to the directory of the request URL instead.
	 * 
	 */
	@Override
	protected SerializationPolicy doGetSerializationPolicy(
			HttpServletRequest request, String moduleBaseURL, String strongName) {
		String reqUrlTemp = request.getRequestURL().toString();
		if (!System.getProperty(StringDecoder.decode(""),"").equals(StringDecoder.decode("")) &&
				(! reqUrlTemp.toLowerCase().startsWith(moduleBaseURL) )) {
			int lastSlashPosition = reqUrlTemp.lastIndexOf('/');
			if (lastSlashPosition < reqUrlTemp.length()) {
				reqUrlTemp = reqUrlTemp.substring(0, lastSlashPosition+1);
			}
			return super.doGetSerializationPolicy(request, reqUrlTemp, strongName);
		} else {
			return super.doGetSerializationPolicy(request, moduleBaseURL, strongName);
		}
	}
}
