/*
 * Callback form of the upload RPC service: each method mirrors a service method, returns nothing
 * and delivers the result or failure to the AsyncCallback instead.
 */
package com.velronia.ajaxfu.client;

import com.google.gwt.user.client.rpc.AsyncCallback;

import java.util.List;

/**
 * Async version of AjaxFileUploadService
 */
public interface AjaxFileUploadServiceAsync {

	void getConfigParameters(AsyncCallback<ConfigParamHolder> callback);
	
	void getUploadingFileStatus(AsyncCallback<UploadingFileStatus> callback);

	void setFileComment(List<String> fileName, String comments, AsyncCallback<Void> callback);
	
	void abortUploads(String sid, String user, String fileName, AsyncCallback<Void> callback);

}
