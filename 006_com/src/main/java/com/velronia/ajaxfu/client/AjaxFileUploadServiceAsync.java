/*
 * The asynchronous twin that the client calls: each method mirrors the service method and adds an
 * AsyncCallback for the result or failure.
 */
package com.velronia.ajaxfu.client;

import com.google.gwt.user.client.rpc.AsyncCallback;

import java.util.List;

public interface AjaxFileUploadServiceAsync {
	void getUploadingFileStatus(AsyncCallback<UploadingFileStatus> callback);
	void getConfigParameters(AsyncCallback<ConfigParamHolder> callback);
	void setFileComment(List<String> uploadedFileNames, String comments, AsyncCallback<Void> callback);
	void abortUploads(String formFieldName, String formFieldValue, String iSessionID, AsyncCallback<Void> callback);
}
