/*
 * Callback-based twin of the service interface, which GWT.create pairs with it. Each call delivers
 * its result to the callback instead of returning it.
 */
package com.velronia.filedialog.client;

import com.google.gwt.user.client.rpc.AsyncCallback;

public interface FileBrowserServiceAsync {
	void listFiles(String path, String wildcard, AsyncCallback<String[]> callback);
	void listSubdirectories(String path, AsyncCallback<String[]> callback);
	void getPathSeparator(AsyncCallback<String> callback);
	void listRoots(AsyncCallback<String[]> callback);
}
