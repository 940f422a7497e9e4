/*
 * Synchronous GWT RPC contract for browsing the server's filesystem. The relative-path annotation
 * binds client calls to the servlet that implements it.
 */
package com.velronia.filedialog.client;

import com.google.gwt.user.client.rpc.RemoteService;
import com.google.gwt.user.client.rpc.RemoteServiceRelativePath;

@RemoteServiceRelativePath("openfiledlg")
public interface FileBrowserService extends RemoteService {

	String[] listRoots ();

	String[] listFiles(String path, String filter);

	String[] listSubdirectories(String path);

	String getPathSeparator();

}
