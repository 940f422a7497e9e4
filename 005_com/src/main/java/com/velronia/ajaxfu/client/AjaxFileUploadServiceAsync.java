/*
 * Asynchronous twin of the upload RPC service: each method returns at once, and its result or
 * failure arrives later in the given AsyncCallback.
 */
package com.velronia.ajaxfu.client;

import com.google.gwt.user.client.rpc.AsyncCallback;

import java.util.List;

/**
 * This is the asynchronous counterpart of AjaxFileUploadService.
 * 
 */
public interface AjaxFileUploadServiceAsync {


	void getConfigParameters(AsyncCallback<ConfigParamHolder> callback);

	void abortUploads(String userName, String isAdmin, String fileNameCSV, AsyncCallback<Void> callback);
	
	/**
	 * A null result means no upload is running.
	 */
	void getUploadingFileStatus(AsyncCallback<UploadingFileStatus> callback);

	void setFileComment(List<String> fileNames, String comment, AsyncCallback<Void> callback);


	
	
}
