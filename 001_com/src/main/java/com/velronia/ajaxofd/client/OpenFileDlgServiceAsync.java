/*
 * Callback form of OpenFileDlgService: each method mirrors one there, returns void and hands the
 * result or failure to its AsyncCallback.
 */
package com.velronia.ajaxofd.client;

import com.google.gwt.user.client.rpc.AsyncCallback;

/**
 * The client or asynchronous interface to the RPC service 
 *
 */
public interface OpenFileDlgServiceAsync
{
	public void getRootNames(AsyncCallback<String[]> callback);

	public void getFolderNames(String pOldPath, AsyncCallback<String[]> callback);
	
	public void getFileSeparator(AsyncCallback<String> callback);
	
	public void getFileNames(String locationToRead, String filter, AsyncCallback<String[]> callback);
}
