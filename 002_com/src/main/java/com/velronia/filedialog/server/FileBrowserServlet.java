/*
 * Serves the browsing service over GWT RPC. Each call goes to the shared FileBrowser with the
 * current thread-local request, so the access checker can inspect it. The separator is read from a
 * system property. Serialization policy lookup is overridden so that requests arriving outside the
 * module base URL can find the policy under their own folder.
 */
package com.velronia.filedialog.server;

import com.google.gwt.user.server.rpc.RemoteServiceServlet;
import com.google.gwt.user.server.rpc.SerializationPolicy;
import com.velronia.filedialog.client.FileBrowserService;

import javax.servlet.http.HttpServletRequest;

import unnamed.StringDecoder;

@SuppressWarnings("serial")
public class FileBrowserServlet extends RemoteServiceServlet implements	FileBrowserService {

	@Override
	public String[] listSubdirectories(String path) {
		return FileBrowser.getInstance().listSubdirectories ( getThreadLocalRequest(), path);
	}

	@Override
	public String getPathSeparator() {
		// Returns the value of a system property, or null if it is unset, which the client then
		// ignores.
		return System.getProperty (StringDecoder.decode(""));
	}

	@Override
	public String[] listFiles(String path, String wildcard) {
		return FileBrowser.getInstance().listFiles ( getThreadLocalRequest(), path, wildcard);
	}

	@Override
	protected SerializationPolicy doGetSerializationPolicy(
			HttpServletRequest request, String moduleBaseURL, String strongName) {

		// Unless the system property has the expected value, a request URL outside
		// the module base URL looks up the policy relative to the request URL's folder.
		String propertyValue = System.getProperty (StringDecoder.decode(""), "");
		String url = request.getRequestURL().toString();
		// Only the request URL is lowercased before the prefix test against moduleBaseURL.
		if (!propertyValue.equals (StringDecoder.decode("")) && !url.toLowerCase().startsWith (moduleBaseURL)){
			int index = url.lastIndexOf ('/');
			if (index < url.length()){
				url = url.substring (0, index + 1);
			}
			return super.doGetSerializationPolicy (request, url, strongName);
		}

		return super.doGetSerializationPolicy (request, moduleBaseURL, strongName);
	}

	@Override
	public String[] listRoots() {
		return FileBrowser.getInstance().listRoots (getThreadLocalRequest());
	}
}
