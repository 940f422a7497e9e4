/*
 * A synchronous GWT RPC interface at the relative path fileupload: it loads the configuration,
 * attaches a comment to file names, polls upload status and aborts a session's uploads.
 */
package com.velronia.ajaxfu.client;

import com.google.gwt.user.client.rpc.RemoteService;
import com.google.gwt.user.client.rpc.RemoteServiceRelativePath;

import java.util.List;

@RemoteServiceRelativePath("fileupload")
public interface AjaxFileUploadService extends RemoteService {
	// Reads the configuration from the server.
	public ConfigParamHolder getConfigParameters();
	public void setFileComment(List<String> uploadedFileNames, String comments) ;
	public UploadingFileStatus getUploadingFileStatus();
	public void abortUploads(String formFieldName, String formFieldValue, String iSessionID);
}
