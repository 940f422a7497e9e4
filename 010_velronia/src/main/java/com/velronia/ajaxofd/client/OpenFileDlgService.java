/*
 * Declares the server calls that a GWT dialog uses to browse root, folder and file names.
 */
package com.velronia.ajaxofd.client;

import com.google.gwt.user.client.rpc.RemoteService;
import com.google.gwt.user.client.rpc.RemoteServiceRelativePath;

@RemoteServiceRelativePath("openfiledlg")
public interface OpenFileDlgService extends RemoteService {

	String getFileSeparator ();
	String[] getRootNames();
	String[] getFolderNames(String path) ;
	/**
	 * The client calls this only after getFolderNames succeeds for the same path.
	 */
	String[] getFileNames(String path, String fileFilter);
}
